/*
 * Holds a client entitlement, made of a list of display-treatment strings and a type string. It is
 * parsed from JSON either by streaming a JsonParser or by walking a JsonNode tree. Both paths fill
 * a mutable Builder field by field and then build the immutable value, where any field left null
 * becomes Optional.absent. A field whose value fails to parse is logged through ServiceTypesProxy
 * and left unset, without failing the whole object. Each public parse wraps its work in a trace
 * that is ended even when parsing throws.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/** Represents how an entitlement is being offered via the service aka what display treatment it is
 *  being offered to the user as. */
public class ClientEntitlement {

    public final Optional<ImmutableList<String>> displayTreatments;
    public final Optional<String> type;

    private ClientEntitlement(final Builder builder) {
        // A field that was never sent, was sent as JSON null, or was dropped after a parse error
        // arrives here as null and becomes absent.
        this.displayTreatments = Optional.fromNullable(builder.displayTreatments);
        this.type = Optional.fromNullable(builder.type);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof ClientEntitlement)) return false;
        ClientEntitlement otherVal = (ClientEntitlement) other;
        return Objects.equal(displayTreatments, otherVal.displayTreatments)
                && Objects.equal(type, otherVal.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(displayTreatments, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("displayTreatments", displayTreatments)
                .add("type", type)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    @SuppressWarnings("unchecked")
    public static class Builder {
        public ImmutableList<String> displayTreatments;
        public String type;

        public ClientEntitlement build() {
            return new ClientEntitlement(this);
        }
    }

    /** A parser for JSON formatted ClientEntitlement. */
    public static class Parser extends JacksonJsonParserBase<ClientEntitlement> {

        private final ListParser<String> mDisplayTreatmentParser;
        private final SimpleParsers.StringParser mstringTypeParser;

        {
            // Display treatments are read as a JSON array, and each element goes through the
            // shared string parser.
            mDisplayTreatmentParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        public Parser(@Nonnull final ObjectMapper jsonParser) {
             super(jsonParser);
        }


        @Nonnull
        private ClientEntitlement parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already be on the object's opening token, because this method checks
            // it and does not advance to it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Example: {"displayTreatments":["A","B"],"type":null,"extra":{"x":1}} yields a
            // two-entry list, an absent type and a skipped extra. If a key appears twice, its
            // later value overwrites the earlier one.
            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (JsonToken.FIELD_NAME == token) {
                    final String field = jp.getCurrentName();
                    // Steps from the field name onto its value, so the null check and the value
                    // parsers start at the value token.
                    jp.nextToken();
                    final JsonToken value = jp.getCurrentToken();
                    try {
                        switch (field) {
                            case "displayTreatments":
                                // An explicit JSON null leaves the field null, so
                                // {"displayTreatments":null} gives the same absent result as
                                // omitting the key.
                                builder.displayTreatments = value == JsonToken.VALUE_NULL ? null : mDisplayTreatmentParser.parse(jp);
                                break;
                            case "type":
                                builder.type = value == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jp);
                                break;
                            default:
                                // For an object or array value under an unknown key, skipChildren
                                // jumps to its closing token, so the next nextToken resumes at the
                                // following field. For a scalar it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        // If the failed value is an object or array, this moves past it so the
                        // loop stays aligned. The error is then logged and parsing continues, and
                        // the field keeps whatever the builder already held.
                        jp.skipChildren();
                        ServiceTypesProxy.getInstance()
                                .exception(e, field + " failed to parse when parsing ClientEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return builder.build();
        }

        @Nonnull
        private ClientEntitlement parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // The tree path rejects a non-object node up front instead of checking a start token.
            JsonParsingUtils.throwIfNotObject(node, "ClientEntitlement");

            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = node.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String field = fieldNamesIterator.next();
                final JsonNode value = node.get(field);
                try {
                    switch (field) { 
                        case "displayTreatments":
                                builder.displayTreatments = value.isNull() ? null : mDisplayTreatmentParser.parse(value);
                                break;
                        case "type":
                                builder.type = value.isNull() ? null : mstringTypeParser.parse(value);
                                break;
                        default:
                            // Unknown keys need no skipping here because the whole tree is already
                            // read.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.getInstance()
                        .exception(e, field + " failed to parse when parsing ClientEntitlement so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return builder.build();
        }

        /** parse method from JsonParser */
        @Nonnull
        @Override
        public ClientEntitlement parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("ClientEntitlement:Parse");
            try {
                // The trace is named "Parse" here and "ParseTree" on the node path, which keeps
                // the two input kinds apart. The finally block ends it even when parseInternal
                // throws.
                return parseInternal(jp);
            } finally {
                instance.endTrace(trace);
            }
        }

        /** parse method from JsonNode */
        @Nonnull
        @Override
        public ClientEntitlement parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy instance = ServiceTypesProxy.getInstance();
            Object trace = instance.beginTrace("ClientEntitlement:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                instance.endTrace(trace);
            }
        }
    }

}
