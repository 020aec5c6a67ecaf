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
 * Value type carrying error details. It extends no Throwable type, so it is parsed and returned,
 * never thrown. Both fields are optional.
 */
public class NoSuchTitleException
{

    public final Optional<String> titleIdentifier;

    public final Optional<String> message;



    private NoSuchTitleException(final Builder builder)
    {

        // A null builder field becomes Optional.absent(); nothing here is required.
        this.titleIdentifier = Optional.fromNullable(builder.titleIdentifier);

        this.message = Optional.fromNullable(builder.message);

    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof NoSuchTitleException))
        {
            return false;
        }
        final NoSuchTitleException rhs = (NoSuchTitleException) obj;
        // Compares the Optionals, so absent equals absent.
        return Objects.equal(this.titleIdentifier, rhs.titleIdentifier) && Objects.equal(this.message, rhs.message);

    }


    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.titleIdentifier, this.message);

    }


    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("titleIdentifier", this.titleIdentifier).add("message", this.message).toString();

    }


    /**
     * Public mutable fields. build() reads their current values, so the builder must not be shared
     * across threads.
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


        public NoSuchTitleException build()
        {
            return new NoSuchTitleException(this);

        }



    }

    /**
     * Reads this type from either a streaming JsonParser or a JsonNode tree, with the same field
     * rules on both paths.
     */
    public static class Parser extends JacksonJsonParserBase<NoSuchTitleException>
    {

        // Field Parsers.
        private final SimpleParsers.StringParser mbasicStringParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;


        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
        }


        /**
         * Parses NoSuchTitleException from a JSON stream.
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
        private NoSuchTitleException parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            // Precondition: jp is already on START_OBJECT. The loop reads through the matching
            // END_OBJECT.
            final Builder builder = new Builder();

            // Check first token: jp has a current token, thus parse starting from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken()))
            {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final String fieldName = jp.getCurrentName();
                    // Steps from the field name onto its value before checking for null.
                    jp.nextToken();
                    final JsonToken innerJson = jp.getCurrentToken();
                    try
                    {
                        switch(fieldName){
                            case "titleIdentifier":
                                // An explicit JSON null leaves the field null, which becomes
                                // absent. If a key repeats, the last occurrence wins.
                                builder.titleIdentifier = innerJson == JsonToken.VALUE_NULL ? null : mbasicStringParser.parse(jp);
                                break;
                            case "message":
                                builder.message = innerJson == JsonToken.VALUE_NULL ? null : merrorMessageParser.parse(jp);
                                break;
                            default:
                                // Skips the nested content of an unknown object or array field so
                                // the loop resumes at the next field name.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        jp.skipChildren();
                        // Parsing this field failed, which is okay if it's optional or not allowed when current rootType.
                        // Otherwise parsing of struct will fail down the line.
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing NoSuchTitleException so "
                                + "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            return builder.build();
        }


        /**
         * Parses NoSuchTitleException from a JsonNode tree.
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
        private NoSuchTitleException parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException
        {
            // Rejects non-object input before any field is read.
            JsonParsingUtils.throwIfNotObject(json, "NoSuchTitleException");

            final Builder builder = new Builder();

            final Iterator<String> fieldNameIter = json.fieldNames();
            while (fieldNameIter.hasNext())
            {
                final String fieldName = fieldNameIter.next();
                final JsonNode innerJson = json.get(fieldName);
                try {
                    // There is no default branch; unknown fields are ignored.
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
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing NoSuchTitleException so "
                            + "we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return builder.build();
        }


        @Nonnull
        @Override
        public NoSuchTitleException parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parsing throws.
            final Object serviceTypesContext = serviceTypesProxy.beginTrace("NoSuchTitleException:Parse");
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
        public NoSuchTitleException parse(@Nonnull final JsonNode json) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Uses a separate trace name from the streaming path.
            final Object serviceTypesContext = serviceTypesProxy.beginTrace("NoSuchTitleException:ParseTree");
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
