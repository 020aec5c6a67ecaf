package com.amazon.urlvending;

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
 * Has no fields, so every instance holds the same empty content.
 */
public class AssetProperties {

    private AssetProperties(@Nonnull final Builder builder) {
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // With no state to compare, any two instances are equal.
        return obj == this || obj instanceof AssetProperties;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the class, which matches equals, since equals ignores content.
        return getClass().hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        @Nonnull
        public AssetProperties build() {
            return new AssetProperties(this);
        }
    }

    /**
     * Parser for AssetProperties.
     */
    public static class Parser extends JacksonJsonParserBase<AssetProperties> {

        public Parser(final @Nonnull ObjectMapper mapper) {
            super(mapper);
        }
        /**
         * Returns an empty instance after skipping the object's tokens, so the result does not
         * depend on the input.
         */
        @SuppressWarnings("unused")
        @Nonnull
        private AssetProperties parseInternal(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            p.skipChildren();
            return new Builder().build();
        }
        @SuppressWarnings("unused")
        @Nonnull
        private AssetProperties parseInternal(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            // The node must be an object before the empty instance is returned.
            JsonParsingUtils.throwIfNotObject(node, "AssetProperties");
            return new Builder().build();
        }
        /**
         * Performs validation and constructs an instance of AssetProperties from the passed in parser.
         *
         * @param p
         *            the JsonParser from which to de-serialize an AssetProperties
         * @return the newly built AssetProperties instance de-serialized from the passed in
         *         parser
         */
        @Override
        @Nonnull
        public AssetProperties parse(@Nonnull final JsonParser p)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes even if parsing throws.
            final ServiceTypesProxy r = ServiceTypesProxy.getInstance();
            final Object requestHandle = r.beginTrace("AssetProperties:Parse");
            try {
                return parseInternal(p);
            } finally {
                r.endTrace(requestHandle);
            }
        }
        /**
         * Performs validation and constructs an instance of AssetProperties from the passed in
         * JsonNode.
         *
         * @param node
         *            the JsonNode from which to de-serialize an AssetProperties
         * @return the newly built AssetProperties instance de-serialized from the passed in
         *         JsonNode
         */
        @Override
        @Nonnull
        public AssetProperties parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy r = ServiceTypesProxy.getInstance();
            final Object requestHandle = r.beginTrace("AssetProperties:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                r.endTrace(requestHandle);
            }
        }

    }

}
