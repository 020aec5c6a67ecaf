/*
 * Turns a JSON object into an immutable DisplayTreatments value holding an optional PROVENANCE and
 * a required list of Treatment enum values. Parser has two entry points: one streams over a
 * JsonParser and one reads a JsonNode tree. Each wraps its parseInternal in a trace, fills a
 * Builder field by field and then calls build(). A field that fails to parse is reported through
 * ServiceTypesProxy and the rest of the object is still read. A missing or null eligibleTreatments
 * still fails at the final required-field check. The private constructor makes the Builder the
 * only way to create an instance.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * DisplayTreatments describes the provenance and eligibleTreatments.
 * 
 * This is a read-only view.
 */
@SuppressWarnings("PMD.TooManyMethods")
public class DisplayTreatments {
    /**
     * Absent when the JSON had no PROVENANCE field, had it as an explicit null, or its value
     * failed to parse.
     */
    public final Optional<Provenance> PROVENANCE;

    /**
     * Required list of eligible treatments.
     */
    public final ImmutableList<Treatment> eligibleTreatments;

    /**
     * Objects should be constructed with the Builder.
     */
    private DisplayTreatments(final Builder builder) {
        // fromNullable maps a null builder field to Optional.absent(), so this field itself is
        // never null.
        this.PROVENANCE = Optional.fromNullable(builder.PROVENANCE);
        // Throws NullPointerException with this message when the builder's list is still null, so
        // every built instance carries a non-null list.
        this.eligibleTreatments = Preconditions.checkNotNull(builder.eligibleTreatments, "Unexpected null field: eligibleTreatments");
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity short-circuits to true; otherwise both fields go through Objects.equal, and
        // Optional compares by content, so two instances with absent PROVENANCE and equal lists
        // are equal.
        if (obj != this) {
            if (!(obj instanceof DisplayTreatments)) {
                return false;
            }
            final DisplayTreatments other = (DisplayTreatments) obj;
            if (Objects.equal(PROVENANCE, other.PROVENANCE)
                    && Objects.equal(eligibleTreatments, other.eligibleTreatments)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hashCode(PROVENANCE,
                                eligibleTreatments);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("PROVENANCE", PROVENANCE)
                .add("eligibleTreatments", eligibleTreatments)
                .toString();
    }

    /**
     * Builder for the DisplayTreatments class.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        /**
         * Public mutable fields are read once by build(); assigning them afterwards does not
         * change an instance already built.
         */
        public Provenance PROVENANCE;
        public ImmutableList<Treatment> eligibleTreatments;

        @Nonnull
        public DisplayTreatments build() {
            // Each call makes a new instance from the current field values, and it throws if
            // eligibleTreatments is null.
            return new DisplayTreatments(this);
        }
    }

    /**
     * Parser for the DisplayTreatments class.
     */
    public static class Parser extends JacksonJsonParserBase<DisplayTreatments> {
        /**
         * Reads a JSON array whose items EnumParser turns into Treatment constants; it takes no
         * ObjectMapper, so it can be created at field initialisation.
         */
        private final ListParser<Treatment> mTreatmentListParser = ListParser.newParser(EnumParser.newParser(Treatment.class));
        private final Provenance.Parser mProvenanceParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested Provenance parser shares this parser's ObjectMapper.
            this.mProvenanceParser = new Provenance.Parser(objectMapper);
        }

        /**
         * Precondition: jp's current token is this value's START_OBJECT, checked first. Each
         * FIELD_NAME is then advanced past to its value, which the matching branch consumes.
         */
        @Nonnull
        private DisplayTreatments parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            //Ensure we are at the beginning of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            while (JsonValidator.isInsideObject(token)) {
                // Other tokens at this level are passed over; nested values are consumed inside
                // the branches, so the loop sees only this object's own field names.
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    //advance to field value
                    jp.nextToken();
                    final JsonToken fieldValToken = jp.getCurrentToken();

                    try {
                        switch(fieldName) {
                            case "PROVENANCE":
                                // An explicit JSON null is stored as null and becomes absent at
                                // build(); if the field repeats, the later value overwrites the
                                // earlier one.
                                builder.PROVENANCE = fieldValToken == JsonToken.VALUE_NULL ? null :
                                        mProvenanceParser.parse(jp);
                                break;
                            case "eligibleTreatments":
                                builder.eligibleTreatments = fieldValToken == JsonToken.VALUE_NULL ? null :
                                        mTreatmentListParser.parse(jp);
                                break;
                            default:
                                // skipChildren moves past an unknown field's object or array value
                                // and does nothing for a scalar, so the next nextToken lands on
                                // the following field name.
                                jp.skipChildren();
                        }
                    } catch (final JsonContractException ex) {
                        // If the failed sub-parser left jp on the value's opening token, this
                        // skips the rest of that value. The field keeps whatever it held before,
                        // null if unset.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing DisplayTreatments so we may drop "
                                         + "this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                token = jp.nextToken();
            }
            //Final sanity check for all required fields.
            JsonParsingUtils.checkNotNull(builder.eligibleTreatments, this, "eligibleTreatments");
            // The check above runs before build(); without it, a missing or null
            // eligibleTreatments would instead hit the constructor's NullPointerException.
            return builder.build();
        }

        @Nonnull
        private DisplayTreatments parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "DisplayTreatments");
            final Builder builder = new Builder();

            final Iterator<String> iterator = rootNode.fieldNames();
            while(iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode fieldValNode = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        case "PROVENANCE":
                            builder.PROVENANCE = fieldValNode.isNull() ? null :
                                    mProvenanceParser.parse(fieldValNode);
                            break;
                        case "eligibleTreatments":
                            builder.eligibleTreatments = fieldValNode.isNull() ? null :
                                    mTreatmentListParser.parse(fieldValNode);
                            break;
                        // Unknown fields are ignored; unlike the streaming path nothing needs
                        // skipping, because the tree is already built.
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A failed field is reported and the loop moves on; for eligibleTreatments
                    // this leaves it null, so the check below then fails the whole object.
                    ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing DisplayTreatments so we may drop "
                                         + "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            //Final sanity check for all required fields.
            JsonParsingUtils.checkNotNull(builder.eligibleTreatments, this, "eligibleTreatments");
            return builder.build();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public DisplayTreatments parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            // The trace is ended in finally, so it closes even when parseInternal throws; this
            // label differs from the tree path's ParseTree.
            final Object trace = proxy.beginTrace("DisplayTreatments:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        @Nonnull
        public DisplayTreatments parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            final Object trace = proxy.beginTrace("DisplayTreatments:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }
}
