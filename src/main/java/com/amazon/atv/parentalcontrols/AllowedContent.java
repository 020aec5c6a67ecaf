package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Parsed content permission with one flag, adultAllowed. No field is required, so an empty object
 * gives adultAllowed false.
 */
public class AllowedContent {

    private AllowedContent(@Nonnull final Builder builder) {
        // The value is copied from the builder, whose default is false, so absent, null or
        // unparsable input yields false.
        adultAllowed = builder.adultAllowed;
    }

    public final boolean adultAllowed;

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = obj == this;
        if (!result) {
            if (obj instanceof AllowedContent) {
                final AllowedContent bean = (AllowedContent) obj;
                result =
                        Objects.equal(adultAllowed, bean.adultAllowed);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(
                adultAllowed);
    }

    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("adultAllowed", adultAllowed)
                .toString();
    }

    /* ----------- BUILDER classes ---------------------- */

    /**
     * Builder object for access to mutable state during parsing prior to creating an immutable
     * AllowedContent object.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public boolean adultAllowed;

        /**
         * Returns the AllowedContent object.
         */
        @Nonnull
        public AllowedContent build() {
            return new AllowedContent(this);
        }
    }

    /**
     * A class capable of parsing instances of AllowedContent. This class uses {@link JsonParser} or
     * {@link JsonNode} to parse through the JSON content and figure out which field name is encountered.
     * Depending on the field name encountered, corresponding parser uses appropriate parsers for each
     * sub-objects of the parent object and constructs a builder object of type {@link Builder} object.
     * Once the tree is completely parsed, it will call {@link Builder#build()} method to get the object
     * graph constructed up the chain.
     */
    public static class Parser extends JacksonJsonParserBase<AllowedContent> {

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
        private AllowedContent parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // Construct the builder object that we can pass down later on to construct the object.
            final Builder builder = new Builder();

            // The caller must leave jp on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // we are in main object
            for (JsonToken t = jp.nextToken(); JsonValidator.isInsideObject(t); t = jp.nextToken()) {
                // Only field names start work; values are consumed in the switch before the loop
                // advances.
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // advance
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                // A failure in one field is reported and parsing continues with the next, so a bad
                // value never aborts the whole object.
                try {
                    switch (fieldName) {
                        case "adultAllowed":
                            // The boolean primitive has no null form, so null becomes a contract
                            // error. The catch reports it while adultAllowed keeps its earlier
                            // value, false by default.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field adultAllowed can't be null");
                            }
                            // A repeated adultAllowed key overwrites the earlier value, so the
                            // last one wins.
                            builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        default:
                            // skipChildren passes the nested object or array of an unknown field
                            // so the loop resumes at the next field name. A scalar needs nothing.
                            jp.skipChildren();
                    }
                }
                catch (final JsonContractException jce) {
                    jp.skipChildren();
                    // Append a more specific error message
                    ServiceTypesProxy.getInstance()
                                    .exception(jce,
                                            fieldName
                                                    + " failed to parse when parsing AllowedContent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Once we have the builder object, return back the instance of AllowedContent object.
            return builder.build();
        }

        /**
         * Parses the provided {@link JsonNode} to constructs its corresponding {@link AllowedContent} object
         * using a chain of delegated parsers.
         */
        @Nonnull
        private AllowedContent parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException {
            // Throw exception if the root token (i.e., the node itself) is not an object
            JsonParsingUtils.throwIfNotObject(root, "AllowedContent");

            // The root is known to be an object here; unknown fields fall through the empty
            // default.
            final Builder builder = new Builder();
            for (final Iterator<String> fnItr = root.fieldNames(); fnItr.hasNext(); ) {
                final String fieldName = fnItr.next();
                final JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "adultAllowed":
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field adultAllowed can't be null");
                            }
                            builder.adultAllowed = SimpleParsers.parsePrimitiveBoolean(fieldValue);
                            break;
                        default:
                    }
                }
                catch (final JsonContractException jce) {
                    // Append a more specific error message
                    ServiceTypesProxy.getInstance()
                            .exception(jce,
                                    fieldName
                                            + " failed to parse when parsing AllowedContent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Once we have the builder object, return back the instance of AllowedContent object.
            return builder.build();
        }

        /**
         * Parses sub-fields of {@link AllowedContent} object using corresponding delegated parsers.
         */
        @Override
        @Nonnull
        public AllowedContent parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace scope is ended in finally, so it closes even if parsing throws.
            final Object scope = proxy.beginTrace("AllowedContent:Parse");
            try {
                return parseInternal(jp);
            }
            finally {
                proxy.endTrace(scope);
            }
        }

        /**
         * Parses sub-fields of {@link AllowedContent} object using corresponding delegated parsers.
         */
        @Override
        @Nonnull
        public AllowedContent parse(@Nonnull final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // This will help us in determining how much time it is been taken to parse the JSONNode
            // value for a response field.
            final Object scope = proxy.beginTrace("AllowedContent:ParseTree");
            // The tree entry point is traced as ParseTree, apart from the stream form.
            try {
                return parseInternal(node);
            }
            finally {
                proxy.endTrace(scope);
            }
        }
    }
}
