package com.amazon.avod.xray.clickstream;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/** RefMarker POJO class.
 */
public class RefMarker {
    public final String refMarker;

    /**
     * refMarker is required. Building with it null throws NullPointerException, so an instance
     * never holds null.
     */
    private RefMarker(final Builder builder) {
        this.refMarker = Preconditions.checkNotNull(builder.refMarker, "Unexpected null field: refMarker");
    }

    @Override
    public boolean equals(final Object obj) {
        final boolean isEqual;
        if (obj == this) {
            isEqual = true;
        } else if (!(obj instanceof RefMarker)) {
            isEqual = false;
        } else {
            final RefMarker rhs = (RefMarker) obj;
            // Equality rests on refMarker alone, matching hashCode.
            isEqual = (Objects.equal(this.refMarker, rhs.refMarker));
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(refMarker);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("refMarker", refMarker)
                .toString();
    }


    /**
     * The public field may be changed after build(). Each build() creates a new instance from the
     * current value.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        public String refMarker;

        public RefMarker build() {
            return new RefMarker(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<RefMarker> {
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
         */
        @Nonnull
        private RefMarker parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder typeBuilder = new Builder();
            // NOTE: This parser does *not* call parser.nextToken() on entry, thus the state of the current token at entry is assumed
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Walks this object's tokens. A repeated refMarker key overwrites the earlier value
            // when it parses.
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                // NOTE: isInsideObject does *not* protect against malformed JSON (ie "wrongFieldName1:wrongFieldName2:wrongFieldName3") so we must explicitly check for FIELD_NAME
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value so the null test and the string parser read the value,
                    // not the key.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "refMarker":
                                // A JSON null leaves refMarker null, which the check after the
                                // loop rejects.
                                typeBuilder.refMarker = valueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            // skipChildren consumes an object or array value whole so the next key
                            // is read correctly. Scalars need no skipping.
                            default:
                                // Unknown fields are skipped
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException ex) {
                        parser.skipChildren();
                        // This field failed to parse but it may be optional so just try to continue
                        final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
                        // The failure is logged and the loop continues. Since refMarker is
                        // required, a failed value ends in the check below unless an earlier
                        // duplicate parsed.
                        forensics.exception(ex, fieldName + " failed to parse when parsing RefMarker so we may drop this from the response "
                                + "(if field was required). Will try to continue parsing.");
                    }
                }
            }

            // A missing, null or unparseable refMarker is reported here rather than as a
            // NullPointerException from build().
            JsonParsingUtils.checkNotNull(typeBuilder.refMarker, this, "refMarker");

            return typeBuilder.build();
        }

        /**
         * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
         */
        @Nonnull
        private RefMarker parseInternal(@Nonnull final JsonNode jtree) throws IOException, JsonContractException {
            // Anything but a JSON object is rejected before fields are read.
            JsonParsingUtils.throwIfNotObject(jtree, "RefMarker");
            final Builder typeBuilder = new Builder();
            final Iterator<String> fieldNames = jtree.fieldNames();
            while (fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode jfield = jtree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "refMarker":
                            typeBuilder.refMarker = jfield.isNull() ? null : mStringParser.parse(jfield);
                            break;
                        default:
                            // Unknown fields are ignored
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // This field failed to parse but it may be optional so just try to continue
                    final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
                    forensics.exception(ex, fieldName + " failed to parse when parsing RefMarker so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(typeBuilder.refMarker, this, "refMarker");

            return typeBuilder.build();
        }

        /**
         * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
         */
        @Nonnull
        @Override
        public RefMarker parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
            // endTrace runs in finally so a parse that throws still closes the trace.
            final Object traceId = forensics.beginTrace("RefMarker:Parse");
            try {
                return parseInternal(parser);
            } finally {
                forensics.endTrace(traceId);
            }
        }

        /**
         * @throws JsonContractException This indicates the incoming JSON represents an illegal model instance and therefore has failed the contract.
         */
        @Nonnull
        @Override
        public RefMarker parse(@Nonnull final JsonNode jtree) throws IOException, JsonContractException {
            final ServiceTypesProxy forensics = ServiceTypesProxy.getInstance();
            final Object traceId = forensics.beginTrace("RefMarker:ParseTree");
            try {
                return parseInternal(jtree);
            } finally {
                forensics.endTrace(traceId);
            }
        }
    }
}
