package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Fieldless data type. Every instance carries the same information, so any two instances compare
 * equal and the parser only checks the JSON shape.
 */
public class AgeVerificationRequiredException {

    private AgeVerificationRequiredException(@Nonnull final Builder builder) {
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // With no fields to compare, any instance of this type equals any other.
        boolean result = obj == this
                || obj instanceof AgeVerificationRequiredException;

        return result;
    }

    @Override
    public int hashCode() {

        // The hash depends only on the runtime class, so all instances of this class share one
        // hash, consistent with equals.
        return getClass().hashCode();
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /* ----------- BUILDER classes ---------------------- */

    /**
     * Builder object for access to mutable state during parsing prior to creating an immutable
     * AgeVerificationRequiredException object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        /**
         * Returns the AgeVerificationRequiredException object.
         */
        @Nonnull
        public AgeVerificationRequiredException build() {
            // The builder holds no state; each call returns a fresh instance.
            return new AgeVerificationRequiredException(this);
        }
    }

    /**
     * A class capable of parsing instances of AgeVerificationRequiredException. This class uses
     * {@link JsonParser} or {@link JsonNode} to parse through the JSON content. The type has no fields,
     * so parsing just constructs a builder object of type {@link Builder} and calls {@link
     * Builder#build()}.
     */
    public static class Parser extends JacksonJsonParserBase<AgeVerificationRequiredException> {

        /**
         * Instantiates a parser with {@code ObjectMapper}.
         *
         * @param mapper Instance of {@code ObjectMapper}
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * This method will try to build the object from the {@link JsonParser} stream using {@code
         * JsonParser}.
         */
        @Nonnull
        private AgeVerificationRequiredException parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // Consume the object's tokens so the enclosing parser stays in step.
            jp.skipChildren();

            // Construct the builder object that we can pass down later on to construct the object.
            final Builder builder = new Builder();

            return builder.build();
        }

        /**
         * Parses the provided {@link JsonNode} to constructs its corresponding {@link
         * AgeVerificationRequiredException} object.
         */
        @Nonnull
        private AgeVerificationRequiredException parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Throw exception if the root token (i.e., the node itself) is not an object
            JsonParsingUtils.throwIfNotObject(root, "AgeVerificationRequiredException");

            // A non-object root is still rejected before building, while any fields it holds are
            // ignored.
            final Builder builder = new Builder();

            // Once we have the builder object, return back the instance of
            // AgeVerificationRequiredException object.
            return builder.build();
        }

        /**
         * Parses {@link AgeVerificationRequiredException} object from the stream.
         */
        @Override
        @Nonnull
        public AgeVerificationRequiredException parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace scope is ended in finally, so it closes even if parsing throws.
            final Object scope = proxy.beginTrace("AgeVerificationRequiredException:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                proxy.endTrace(scope);
            }
        }

        /**
         * Parses {@link AgeVerificationRequiredException} object from the tree.
         */
        @Override
        @Nonnull
        public AgeVerificationRequiredException parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final Object scope = proxy.beginTrace("AgeVerificationRequiredException:ParseTree");
            // The tree variant is traced under its own name, ParseTree, so the two entry points
            // can be told apart.
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(scope);
            }
        }
    }
}
