/*
 * Immutable triple of a RestrictionReason, a RestrictableAction and a TitleRestrictionType, all
 * required, with a parser that builds it from JSON. Parser reads each of the three keys through
 * its own EnumParser, either while streaming a JsonParser or while walking a JsonNode tree, and
 * stores them in a Builder. A field whose parse throws JsonContractException is logged through
 * ServiceTypesProxy and left null. After the keys are read, each field is passed to
 * JsonParsingUtils.checkNotNull and then to build(), whose constructor rejects any null with a
 * NullPointerException. The public parse methods run inside a trace span.
 */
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

public class TitleRestriction {
    
    /**
     * The reason that a title is restricted
     */
    public final RestrictionReason reason;
    
    /**
     * The action that is restricted for this title
     */
    public final RestrictableAction action;
    
    /**
     * The type of title restriction
     */
    public final TitleRestrictionType type;
    
    /* ---------- Begin boilerplate ---------- */

    private TitleRestriction(Builder builder)
    {
        // Guava's Preconditions.checkNotNull throws NullPointerException with the given message,
        // so no TitleRestriction exists with a null field; a Builder used directly must set all
        // three fields before build().
        reason = Preconditions.checkNotNull(builder.reason, "Unexpected null field: reason");
        action = Preconditions.checkNotNull(builder.action, "Unexpected null field: action");
        type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }
    
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else if (!(obj instanceof TitleRestriction))
        {
            return false;
        }
        
        final TitleRestriction rhs = (TitleRestriction) obj;
        // The constructor forbids nulls, so this comes down to comparing the three enum values.
        return Objects.equal(this.reason, rhs.reason) &&
            Objects.equal(this.action, rhs.action) &&
            Objects.equal(this.type, rhs.type);
    }
    
    @Override
    public int hashCode()
    {
        // Combines the same three enum values that equals compares.
        return Objects.hashCode(reason, action, type);
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("reason", reason)
            .add("action", action)
            .add("type", type)
            .toString();
    }
    
    /**
     * {@link TitleRestriction} builder static inner class.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        /**
         * These stay null until set; build() throws NullPointerException if any of the three is
         * still null.
         */
        public RestrictionReason reason;
        public RestrictableAction action;
        public TitleRestrictionType type;
        
        public TitleRestriction build() {
            return new TitleRestriction(this);
        }
    }

    /**
     * {@link TitleRestriction} jackson Json parser
     */
    public static class Parser extends JacksonJsonParserBase<TitleRestriction>
    {

        /**
         * One EnumParser per enum type, made once by EnumParser.newParser and reused across
         * documents.
         */
        private final EnumParser<RestrictionReason> mrestrictionReasonParser;
        private final EnumParser<TitleRestrictionType> mtitleRestrictionTypeParser;
        private final EnumParser<RestrictableAction> mrestrictableActionParser;

        public Parser(@Nonnull final ObjectMapper objMapper)
        {
            super(objMapper);
            mrestrictionReasonParser= EnumParser.newParser(RestrictionReason.class);
            mtitleRestrictionTypeParser= EnumParser.newParser(TitleRestrictionType.class);
            mrestrictableActionParser= EnumParser.newParser(RestrictableAction.class);

        }

        @Nonnull
        private TitleRestriction parseInternal(@Nonnull final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final TitleRestriction.Builder builder= new Builder();

            // Requires START_OBJECT as the current token; nextToken moves to the first field name
            // or to END_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken tk= jp.nextToken();

            while (JsonValidator.isInsideObject(tk)) {
                if (tk == JsonToken.FIELD_NAME) {
                    final String fieldName= jp.getCurrentName();

                    // Steps from the name onto its value; that value's token type decides the null
                    // branch below.
                    tk= jp.nextToken();
                    final JsonToken fieldValueToken= jp.getCurrentToken();

                    try {
                        switch (fieldName) {
                        case "reason":
                            // An explicit null sets the field to null without calling the
                            // EnumParser, and the checks after the loop then see it.
                            builder.reason= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mrestrictionReasonParser.parse(jp);
                            break;
                        case "action":
                            builder.action= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mrestrictableActionParser.parse(jp);
                            break;
                        case "type":
                            builder.type= fieldValueToken == JsonToken.VALUE_NULL ? null
                                    : mtitleRestrictionTypeParser.parse(jp);
                            break;
                        // For an unknown key, skipChildren passes over an object or array value
                        // and leaves a scalar where it is.
                        default :jp.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // After a failed enum value the same skip keeps the loop aligned; the
                        // error is logged and the field stays as before, null if this was its
                        // first occurrence.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(e, fieldName +
                                " failed to parse when parsing TitleRestriction" +
                                " so we may drop this from the response" +
                                " (if field was required). Will try to continue parsing.");
                    }
                }

                // Moves to the next field name or END_OBJECT, relying on each branch ending on its
                // value's last token.
                tk= jp.nextToken();
            }

            // For {"reason":R,"action":A} with valid enum strings R and A, type stays null and
            // reaches these checks; should a check let a null through, build() still throws
            // NullPointerException from the constructor.
            JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
            JsonParsingUtils.checkNotNull(builder.action, this, "action");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Nonnull
        private TitleRestriction parseInternal(@Nonnull final JsonNode rootNode)
                throws IOException, JsonContractException {
            // The root goes through throwIfNotObject before its fields are looked up by name.
            JsonParsingUtils.throwIfNotObject(rootNode, "TitleRestriction");
            final TitleRestriction.Builder builder= new Builder();

            String fieldName;
            JsonNode currNode;
            // Only keys present in the tree are visited; their order does not matter because each
            // key sets its own builder field.
            final Iterator<String> nodeIter= rootNode.fieldNames();

            while (nodeIter.hasNext()) {
                fieldName= nodeIter.next();
                currNode= rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                    // isNull() matches an explicit JSON null and stores null for the checks below;
                    // an absent key is simply never visited.
                    case "reason":
                        builder.reason= currNode.isNull() ? null
                                : mrestrictionReasonParser.parse(currNode);
                        break;
                    case "action":
                        builder.action= currNode.isNull() ? null
                                : mrestrictableActionParser.parse(currNode);
                        break;
                    case "type":
                        builder.type= currNode.isNull() ? null
                                : mtitleRestrictionTypeParser.parse(currNode);
                        break;
                    // A fully built tree leaves nothing to skip for unknown keys.
                    default :
                    }
                } catch (final JsonContractException e) {
                    // Logs the failed field and goes on with the next key.
                    ServiceTypesProxy.getInstance().exception(e, fieldName +
                            " failed to parse when parsing TitleRestriction" +
                            " so we may drop this from the response" +
                            " (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming route.
            JsonParsingUtils.checkNotNull(builder.reason, this, "reason");
            JsonParsingUtils.checkNotNull(builder.action, this, "action");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            return builder.build();
        }

        @Override
        @Nonnull
        public TitleRestriction parse(@Nonnull final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypes= ServiceTypesProxy.getInstance();
            // endTrace in finally closes the TitleRestriction:Parse span both on return and on
            // exception.
            final Object traceHandle = serviceTypes.beginTrace("TitleRestriction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypes.endTrace(traceHandle);
            }
        }

        @Override
        @Nonnull
        public TitleRestriction parse(@Nonnull final JsonNode rootNode) throws IOException,
                JsonContractException {
            final ServiceTypesProxy serviceTypes= ServiceTypesProxy.getInstance();
            // The tree route is traced separately under TitleRestriction:ParseTree.
            final Object traceHandle = serviceTypes.beginTrace("TitleRestriction:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypes.endTrace(traceHandle);
            }
        }

    }
    /* ---------- End boilerplate ---------- */

}
