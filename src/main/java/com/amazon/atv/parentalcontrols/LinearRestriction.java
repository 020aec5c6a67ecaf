package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Both reason and type are required. A missing or null value for either means no instance can be
 * built.
 */
public class LinearRestriction
{

    public final RestrictionReason reason;

    public final TitleRestrictionType type;



    private LinearRestriction(final Builder builder)
    {

        // Throws NullPointerException with this message if the builder left reason null. The same
        // applies to type below.
        this.reason = Preconditions.checkNotNull(builder.reason, "Unexpected null field: reason");

        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");

    }


    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof LinearRestriction))
        {
            return false;
        }
        final LinearRestriction rhs = (LinearRestriction) obj;
        return Objects.equal(this.reason, rhs.reason) && Objects.equal(this.type, rhs.type);

    }


    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.reason, this.type);

    }


    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this).add("reason", this.reason).add("type", this.type).toString();

    }


    @NotThreadSafe
    @VisibleForTesting
    public static class Builder
    {
        /**
         * Both fields start null, so calling build() before setting both throws.
         */
        public RestrictionReason reason;

        public TitleRestrictionType type;



        public Builder()
        {
            super();
        }


        public LinearRestriction build()
        {
            return new LinearRestriction(this);

        }



    }

    public static class Parser extends JacksonJsonParserBase<LinearRestriction>
    {

        // Field Parsers.
        private final EnumParser<RestrictionReason> mrestrictionReasonParser =  EnumParser.newParser(RestrictionReason.class);
        private final EnumParser<TitleRestrictionType> mtitleRestrictionTypeParser =  EnumParser.newParser(TitleRestrictionType.class);


        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
        }


        /**
         * Parses LinearRestriction from a JSON stream.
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
        private LinearRestriction parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // Check first token: jp has a current token, thus parse starting from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken()))
            {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken innerJson = jp.getCurrentToken();
                    try
                    {
                        switch(fieldName){
                            case "reason":
                                // An explicit JSON null leaves the field null. The required-field
                                // checks after the loop then stop the parse.
                                builder.reason = innerJson == JsonToken.VALUE_NULL ? null : mrestrictionReasonParser.parse(jp);
                                break;
                            case "type":
                                builder.type = innerJson == JsonToken.VALUE_NULL ? null : mtitleRestrictionTypeParser.parse(jp);
                                break;
                            default:
                                // Skips an unknown field's nested object or array so that the next
                                // token read is the following field name.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        jp.skipChildren();
                        // Parsing this field failed, which is okay if it's optional or not allowed when current rootType.
                        // Otherwise parsing of struct will fail down the line.
                        ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing LinearRestriction so "
                                + "we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Runs after every field has been seen, so a required field that is missing, null, or
            // failed to parse (and was only logged above) is caught here, by name, before build().
            JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }


        /**
         * Parses LinearRestriction from a JsonNode tree.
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
        private LinearRestriction parseInternal(@Nonnull final JsonNode json) throws IOException, JsonContractException
        {
            // Rejects non-object input before any field is read.
            JsonParsingUtils.throwIfNotObject(json, "LinearRestriction");

            final Builder builder = new Builder();

            final Iterator<String> fieldNameIter = json.fieldNames();
            while (fieldNameIter.hasNext())
            {
                final String fieldName = fieldNameIter.next();
                final JsonNode innerJson = json.get(fieldName);
                try {
                    // There is no default branch, so unknown fields are ignored.
                    switch(fieldName){
                        case "reason":
                            builder.reason = innerJson.isNull() ? null : mrestrictionReasonParser.parse(innerJson);
                            break;
                        case "type":
                            builder.type = innerJson.isNull() ? null : mtitleRestrictionTypeParser.parse(innerJson);
                            break;
                    }
                }
                catch (JsonContractException jce)
                {
                    // Parsing this field failed, which is okay if it's optional or not allowed when current rootType.
                    // Otherwise parsing of struct will fail down the line.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName + " failed to parse when parsing LinearRestriction so "
                            + "we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, so both entry points accept and
            // reject the same input.
            JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }


        @Nonnull
        @Override
        public LinearRestriction parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The finally block ends the trace even when parseInternal throws.
            final Object serviceTypesContext = serviceTypesProxy.beginTrace("LinearRestriction:Parse");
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
        public LinearRestriction parse(@Nonnull final JsonNode json) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object serviceTypesContext = serviceTypesProxy.beginTrace("LinearRestriction:ParseTree");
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
