/*
 * Defines an immutable purchase-service error that declares no fields of its own. The errorAction
 * and message it carries are assigned on the inherited PurchaseServiceException builder, and build
 * hands that builder to the superclass constructor. The nested Parser reads those two fields from
 * either a streaming JsonParser or a JsonNode tree. It passes errorAction to an ErrorAction.Parser
 * and message to the shared string parser. A field that fails is reported through
 * ServiceTypesProxy and skipped, and errorAction is passed to JsonParsingUtils.checkNotNull before
 * building.
 */
package com.amazon.atv.purchase;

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
import javax.annotation.concurrent.NotThreadSafe;

public class PurchaseInternalException extends PurchaseServiceException {

    /**
     * The superclass constructor sets all state, using the values that were placed in the
     * inherited builder fields.
     */
    private PurchaseInternalException(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof PurchaseInternalException)) {
            return false;
        } else {
            final PurchaseInternalException otherObject = (PurchaseInternalException) other;
            // Once the instanceof test passes, equality is decided entirely by
            // PurchaseServiceException.equals. From this side, a plain PurchaseServiceException
            // with the same values is still unequal, because it fails that test.
            return super.equals(other);
        }
    }

    @Override
    public int hashCode() {
        // Wrapping the superclass hash in a one-element Guava hashCode gives 31 +
        // super.hashCode(). For example, a superclass hash of 10 yields 41, so the value differs
        // from the superclass's own hash.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the output is only "PurchaseInternalException{}"
        // and shows neither errorAction nor message.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * Builder for PurchaseInternalException objects.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PurchaseServiceException.Builder {
        /**
         * This covariant override lets code holding this Builder get a PurchaseInternalException
         * from build without a cast.
         */
        @Override
        public PurchaseInternalException build() {
            return new PurchaseInternalException(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<PurchaseInternalException> {
        /**
         * Created once from the same mapper in the constructor, then reused for every errorAction
         * value in both the streaming and the tree path.
         */
        private final ErrorAction.Parser mErrorActionParser;
        private final SimpleParsers.StringParser mexceptionMessageParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);

            this.mErrorActionParser = new ErrorAction.Parser(mapper);
            this.mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        private PurchaseInternalException parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // A new builder per call; errorAction and message are the inherited builder fields.
            final Builder targetBuilder = new Builder();

            // Precondition: jp must already be on the object's START_OBJECT token; otherwise
            // checkEqual rejects the input before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken = jp.nextToken();

            while (JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Moves onto the value, so both the null test and the nested parsers see the
                    // value token.
                    currentToken = jp.nextToken();
                    final JsonToken fieldValueToken = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "errorAction":
                                // A JSON null stores null without calling the nested parser.
                                // Otherwise the nested parser gets jp on the value's first token,
                                // and the nextToken at the bottom of the loop assumes it is left
                                // on that value's last token.
                                targetBuilder.errorAction = fieldValueToken == JsonToken.VALUE_NULL ? null : mErrorActionParser.parse(jp);
                                break;
                            case "message":
                                // message may stay null; nothing after the loop checks it.
                                targetBuilder.message = fieldValueToken == JsonToken.VALUE_NULL ? null : mexceptionMessageParser.parse(jp);
                                break;
                            default:
                                // Unknown fields are skipped whole when they are objects or
                                // arrays, and left for the next nextToken when they are scalars.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException e) {
                        // Moves past a failed container value if the cursor is still on its start
                        // token, then reports the error with the field name. errorAction or
                        // message keeps whatever it held before.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing "
                            + "PurchaseInternalException so we may drop this from the response (if field was required). Will try to "
                            + "continue parsing.");
                    }
                }
                currentToken = jp.nextToken();
            }
            // errorAction is the only field passed to checkNotNull here, whether it was missing,
            // explicitly null, or left unset by a failed nested parse.
            JsonParsingUtils.checkNotNull(targetBuilder.errorAction, this, "errorAction");
            return targetBuilder.build();
        }

        @Nonnull
        private PurchaseInternalException parseInternal(@Nonnull final JsonNode jp) throws IOException, JsonContractException {
            // In the tree form each field is a complete child node, so the default case and the
            // catch have no cursor to move.
            JsonParsingUtils.throwIfNotObject(jp, "PurchaseInternalException");

            final Builder targetBuilder = new Builder();

            for (final Iterator<String> fieldIterator = jp.fieldNames(); fieldIterator.hasNext();) {
                final String fieldName = fieldIterator.next();
                final JsonNode fieldValueToken = jp.get(fieldName);
                try {
                    switch (fieldName) {
                        case "errorAction":
                            // The nested parser receives the child node itself, not the parent
                            // object.
                            targetBuilder.errorAction = fieldValueToken.isNull() ? null : mErrorActionParser.parse(fieldValueToken);
                            break;
                        case "message":
                            targetBuilder.message = fieldValueToken.isNull() ? null : mexceptionMessageParser.parse(fieldValueToken);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.getInstance().exception(e, fieldName + " failed to parse when parsing "
                            + "PurchaseInternalException so we may drop this from the response (if field was required). Will "
                            + "try to continue parsing.");
                }
            }
            // Applies the same errorAction check as the streaming path, so both forms accept and
            // reject the same inputs on this field.
            JsonParsingUtils.checkNotNull(targetBuilder.errorAction, this, "errorAction");

            return targetBuilder.build();
        }

        @Override
        @Nonnull
        public PurchaseInternalException parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // Opens a trace named for the streaming path. The finally block ends it even when
            // parsing throws, for example on a JsonContractException raised by the errorAction
            // check.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseInternalException:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public PurchaseInternalException parse(@Nonnull final JsonNode jp) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The tree path uses its own trace name, "PurchaseInternalException:ParseTree", so the
            // two entry points can be told apart.
            final Object trace = serviceTypesProxy.beginTrace("PurchaseInternalException:ParseTree");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

    }
}
