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
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Value type for an invalid-title error. Both fields are optional, so an empty JSON object still
 * yields an instance with both fields absent.
 */
public class InvalidTitleIdentifier
{

    public final Optional<String> message;

    public final Optional<String> titleIdentifier;



    private InvalidTitleIdentifier(final Builder builder)
    {

        // A null builder field becomes Optional.absent(); nothing here is required, so the
        // constructor never throws.
        this.message = Optional.fromNullable(builder.message);

        this.titleIdentifier = Optional.fromNullable(builder.titleIdentifier);

    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof InvalidTitleIdentifier))
        {
            return false;
        }
        final InvalidTitleIdentifier rhs = (InvalidTitleIdentifier) obj;
        // Compares the Optionals themselves, so absent equals absent, and absent never equals a
        // present value.
        return Objects.equal(this.message, rhs.message) && Objects.equal(this.titleIdentifier, rhs.titleIdentifier);

    }


    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.message, this.titleIdentifier);

    }


    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("message", this.message).add("titleIdentifier", this.titleIdentifier).toString();

    }


    /**
     * Fields are public and mutable. build() reads their current values, so one builder can be
     * reused, but it must not be shared across threads.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    {
        public String titleIdentifier;

        public String message;



        public Builder()
        {
            super();
        }


        public InvalidTitleIdentifier build()
        {
            return new InvalidTitleIdentifier(this);

        }



    }

    /**
     * Reads this type from either a streaming JsonParser or an already-built JsonNode tree. Both
     * paths apply the same field rules.
     */
    public static class Parser extends JacksonJsonParserBase<InvalidTitleIdentifier>
    {

        // Field Parsers.
        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
        }


        /**
         * Parses InvalidTitleIdentifier from a JSON stream.
         *
         * Invariant: either throws or parsed entity.
         *
         * @param jp
         *            JSON parser.
         * @return Parsed entity.
         * @throws IOException
         *             I/O exception prevented a field value from being parsed.
         * @throws JsonParseException
         *             A JSON parsing error prevented a field value from being parsed.
         * @throws JsonContractException
         *             A JSON contract error prevented a field value from being parsed.
         */
        @Nonnull
        private InvalidTitleIdentifier parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            // Precondition: jp must already sit on START_OBJECT. The loop then consumes tokens up
            // to the matching END_OBJECT.
            final Builder builder = new Builder();

            // Check first token: jp has a current token, thus parse starting from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken()))
            {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final String fieldName = jp.getCurrentName();
                    // Moves onto the value token, so the null check and the field parser see the
                    // value and not the field name.
                    jp.nextToken();
                    final JsonToken innerJson = jp.getCurrentToken();
                    try
                    {
                        switch(fieldName){
                            case "titleIdentifier":
                                // An explicit JSON null leaves the field null, which build() turns
                                // into absent. If a key repeats, the last occurrence wins.
                                builder.titleIdentifier = innerJson == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jp);
                                break;
                            case "message":
                                builder.message = innerJson == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp);
                                break;
                            default:
                                // For an unknown field whose value is an object or array, this
                                // skips the nested content, so the loop resumes at the next field
                                // name. For a scalar value it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        jp.skipChildren();
                        // Parsing this field failed, which is okay if it's optional or not allowed when current rootType.
                        // Otherwise parsing of struct will fail down the line.
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing InvalidTitleIdentifier so "
                                + "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }


        /**
         * Parses InvalidTitleIdentifier from a JsonNode tree.
         *
         * Invariant: either throws or parsed entity.
         *
         * @param json
         *            JSON object.
         * @return Parsed entity.
         * @throws IOException
         *             I/O exception prevented a field value from being parsed.
         * @throws JsonContractException
         *             A JSON contract error prevented a field value from being parsed.
         */
        @Nonnull
        private InvalidTitleIdentifier parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException
        {
            // Rejects non-object input before any field is read.
            JsonParsingUtils.throwIfNotObject(json, "InvalidTitleIdentifier");

            final Builder builder = new Builder();

            final Iterator<String> fieldNameIter = json.fieldNames();
            while (fieldNameIter.hasNext())
            {
                final String fieldName = fieldNameIter.next();
                final JsonNode innerJson = json.get(fieldName);
                try {
                    // There is no default branch, so unknown fields are simply ignored. The tree
                    // is already built, so nothing needs skipping.
                    switch(fieldName){
                        case "titleIdentifier":
                            builder.titleIdentifier = innerJson.isNull() ? null : mbasicStringParser.parse(innerJson);
                            break;
                        case "message":
                            builder.message = innerJson.isNull() ? null : merrorMessageParser.parse(innerJson);
                            break;
                    }
                }
                catch (JsonContractException jce)
                {
                    // Parsing this field failed, which is okay if it's optional or not allowed when current rootType.
                    // Otherwise parsing of struct will fail down the line.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing InvalidTitleIdentifier so "
                            + "we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }


        @Nonnull
        @Override
        public InvalidTitleIdentifier parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parsing throws, so every beginTrace is
            // paired with an endTrace.
            final Object serviceTypesContext = serviceTypesProxy.beginTrace("InvalidTitleIdentifier:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                serviceTypesProxy.endTrace(serviceTypesContext);
            }
        }


        @Nonnull
        @Override
        public InvalidTitleIdentifier parse(@Nonnull final JsonNode json) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming path, so tree parsing is recorded
            // separately.
            final Object serviceTypesContext = serviceTypesProxy.beginTrace("InvalidTitleIdentifier:ParseTree");
            try
            {
                return parseInternal(json);
            }
            finally
            {
                serviceTypesProxy.endTrace(serviceTypesContext);
            }
        }


    }


}
