/*
 * Describes how an error is to be shown and handled: optional formatted texts, message IDs with
 * string-to-string argument maps, and a required ErrorActionHandler, along with parsing that
 * structure from JSON. The nested Builder collects values in public mutable fields, and build
 * passes it to the private constructor, which wraps each optional field in Optional and requires a
 * non-null handler. The nested Parser reads either a streaming JsonParser or a JsonNode tree,
 * fills a Builder per field, logs fields that fail with JsonContractException and carries on, then
 * checks handler before building. Each public parse call runs inside a trace opened and closed
 * through ServiceTypesProxy.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.ErrorActionHandler;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Structure containing the error message as well as additional information
 * about how the application should handle the error.
 */
public class ErrorAction
{
    /**
     * Wrapped service error that contains the locale-sensitive message to be
     * displayed as the error in an UI context.
    
     */
    public final Optional<String> formattedMessage;

    /**
     * Wrapped service error that contains the locale-sensitive title to be
     * displayed as the error title in an UI context.
    
     */
    public final Optional<String> formattedTitle;

    /**
     * Message ID that indicates the title for the alert dialog to be presented
     * in order to present the error.
    
     */
    public final Optional<String> titleId;

    /**
     * Message ID that indicates the message for the alert dialog to be
     * presented in order to present the error.
    
     */
    public final Optional<String> messageId;

    /**
     * An optional map of values that contain additional information about the
     * error used as title args.
    
     */
    public final Optional<ImmutableMap<String, String>> titleArgs;

    /**
     * A required identifier that provides additional information about what the
     * client should do.
    
     */
    public final ErrorActionHandler handler;

    /**
     * An optional map of values that contain additional information about the
     * error used as message args.
    
     */
    public final Optional<ImmutableMap<String, String>> messageArgs;

    /**
     * Runs only through Builder.build; six fields become Optional.absent() when the builder value
     * is null, and handler is the one field that must be set.
     */
    private ErrorAction(Builder builder) {
        this.formattedMessage = Optional.fromNullable(builder.formattedMessage);
        this.formattedTitle = Optional.fromNullable(builder.formattedTitle);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.messageId = Optional.fromNullable(builder.messageId);
        this.titleArgs = Optional.fromNullable(builder.titleArgs);
        // Guava's checkNotNull throws NullPointerException with this message when handler is null,
        // so no ErrorAction exists without a handler.
        this.handler = Preconditions.checkNotNull(builder.handler, "Unexpected null field: handler");
        this.messageArgs = Optional.fromNullable(builder.messageArgs);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } 
        // instanceof also returns false for null, so equals(null) answers false without throwing.
        if (!(obj instanceof ErrorAction)) {
            return false;
        }
        final ErrorAction errorAction = (ErrorAction) obj;
        // All seven fields take part, and the wrapped ImmutableMaps compare by content, so two
        // actions built from equal but distinct map instances are equal.
        return Objects.equal(formattedMessage, errorAction.formattedMessage) && Objects.equal(formattedTitle, errorAction.formattedTitle) && Objects.equal(titleId, errorAction.titleId) && Objects.equal(messageId, errorAction.messageId) && Objects.equal(titleArgs, errorAction.titleArgs) && Objects.equal(handler, errorAction.handler) && Objects.equal(messageArgs, errorAction.messageArgs);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal actions produce the same hash.
        return Objects.hashCode(formattedMessage, formattedTitle, titleId, messageId, titleArgs, handler, messageArgs);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("formattedMessage", formattedMessage)
            .add("formattedTitle", formattedTitle)
            .add("titleId", titleId)
            .add("messageId", messageId)
            .add("titleArgs", titleArgs)
            .add("handler", handler)
            .add("messageArgs", messageArgs)
            .toString();
    }
    /**
    
     * Builder for {@link com.amazon.atv.purchase.ErrorAction}
    
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        /**
         * Wrapped service error that contains the locale-sensitive message to be
         * displayed as the error in an UI context.
        
         */
        public String formattedMessage;
        
        /**
         * Wrapped service error that contains the locale-sensitive title to be
         * displayed as the error title in an UI context.
        
         */
        public String formattedTitle;
        
        /**
         * Message ID that indicates the title for the alert dialog to be presented
         * in order to present the error.
        
         */
        public String titleId;
        
        /**
         * Message ID that indicates the message for the alert dialog to be
         * presented in order to present the error.
        
         */
        public String messageId;
        
        /**
         * An optional map of values that contain additional information about the
         * error used as title args.
        
         */
        public ImmutableMap<String, String> titleArgs;
        
        /**
         * A required identifier that provides additional information about what the
         * client should do.
        
         */
        public ErrorActionHandler handler;
        
        /**
         * An optional map of values that contain additional information about the
         * error used as message args.
        
         */
        public ImmutableMap<String, String> messageArgs;
        
        /**
         * Each call builds a new ErrorAction from the current builder values and throws if handler
         * is still null; the builder remains usable afterwards.
         */
        public ErrorAction build() {
            return new com.amazon.atv.purchase.ErrorAction(this);
        }
    }
    
    
    static public class Parser extends JacksonJsonParserBase<ErrorAction> {
        /**
         * Seven JSON fields share four parsers: one for the handler enum, one for both argument
         * maps, one for both formatted texts and one for both message IDs.
         */
        private final EnumParser<com.amazon.atv.purchase.activity.ErrorActionHandler> mErrorActionHandlerParser;
        private final MapParser<String,String> mErrorMessageArgsParser;
        private final SimpleParsers.StringParser mFormattedErrorMessageParser;
        private final SimpleParsers.StringParser mErrorMessageIdParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            
            this.mErrorActionHandlerParser = EnumParser.newParser(com.amazon.atv.purchase.activity.ErrorActionHandler.class);
            // Keys and values of titleArgs and messageArgs both go through StringParser.INSTANCE.
            this.mErrorMessageArgsParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            this.mFormattedErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
            this.mErrorMessageIdParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        /**
         * Streaming path: the parser must sit on the START_OBJECT of the error action, and the
         * loop reads fields until JsonValidator.isInsideObject rejects a token.
         */
        @Nonnull
        private ErrorAction parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ErrorAction.Builder builder = new com.amazon.atv.purchase.ErrorAction.Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name to its value, so the VALUE_NULL tests below
                    // inspect the value.
                    token = parser.nextToken();
                    
                    try {
                        
                        switch (fieldName) {
                            case "formattedMessage" : 
                                // formattedMessage and formattedTitle are read with the same
                                // string parser; a JSON null stores null, which the constructor
                                // turns into Optional.absent().
                                builder.formattedMessage = (token == JsonToken.VALUE_NULL ? null : mFormattedErrorMessageParser.parse(parser));

                                break;
                                
                                
                            case "formattedTitle" : 
                                builder.formattedTitle = (token == JsonToken.VALUE_NULL ? null : mFormattedErrorMessageParser.parse(parser));

                                break;
                                
                                
                            case "titleId" : 
                                builder.titleId = (token == JsonToken.VALUE_NULL ? null : mErrorMessageIdParser.parse(parser));

                                break;
                                
                                
                            case "messageId" : 
                                builder.messageId = (token == JsonToken.VALUE_NULL ? null : mErrorMessageIdParser.parse(parser));

                                break;
                                
                                
                            case "titleArgs" : 
                                // titleArgs and messageArgs share one map parser; an explicit null
                                // leaves the map unset rather than empty.
                                builder.titleArgs = (token == JsonToken.VALUE_NULL ? null : mErrorMessageArgsParser.parse(parser));

                                break;
                                
                                
                            case "handler" : 
                                // A null handler is stored as null rather than rejected here; the
                                // missing handler then meets the check after the loop and the
                                // constructor's checkNotNull.
                                builder.handler = (token == JsonToken.VALUE_NULL ? null : mErrorActionHandlerParser.parse(parser));

                                break;
                                
                                
                            case "messageArgs" : 
                                builder.messageArgs = (token == JsonToken.VALUE_NULL ? null : mErrorMessageArgsParser.parse(parser));

                                break;
                                
                                
                            default:

                                // Unknown fields are skipped whole, nested objects and arrays
                                // included, so the next token read is the next field name or the
                                // end of this object.
                                parser.skipChildren();

                        }
                    } catch (final JsonContractException ex) {
                        // Moves past the rest of a structured value whose parse failed so the loop
                        // resumes at a field boundary; on a scalar value this call does nothing.
                        parser.skipChildren();
                        // The failing field keeps its earlier builder value, null unless an
                        // earlier duplicate key set it, and parsing continues; a handler that
                        // fails to parse, for example, leaves handler null.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing ErrorAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // validate field handler
            
            {
                // handler is the only field checked after reading; if it is still null, build
                // would throw NullPointerException from the constructor's checkNotNull.
                JsonParsingUtils.checkNotNull(builder.handler, this, "handler");
            }
            // The builder is local to this call, so each parse yields an independent ErrorAction.
            return builder.build();
        }
        
        /**
         * Tree path, applying the same field rules as the streaming path to a JsonNode already in
         * memory.
         */
        @Nonnull
        private ErrorAction parseInternal(@Nonnull final JsonNode jsTree) throws IOException, JsonContractException {
          
                // Non-object nodes are rejected before any field is read.
                JsonParsingUtils.throwIfNotObject(jsTree, "ErrorAction");
                
                final ErrorAction.Builder builder = new com.amazon.atv.purchase.ErrorAction.Builder();
                
                // Keys are visited in the tree's iteration order, each once, with get returning
                // that key's value node.
                for (final Iterator<String> fieldIt = jsTree.fieldNames(); fieldIt.hasNext();) {
                
                    final String fieldName = fieldIt.next();
                    final JsonNode value = jsTree.get(fieldName);
                    
                    try {
                        
                        switch (fieldName) {
                            case "formattedMessage" : 
                                builder.formattedMessage = (value.isNull() ? null : mFormattedErrorMessageParser.parse(value));

                                break;
                                
                                
                            case "formattedTitle" : 
                                builder.formattedTitle = (value.isNull() ? null : mFormattedErrorMessageParser.parse(value));

                                break;
                                
                                
                            case "titleId" : 
                                builder.titleId = (value.isNull() ? null : mErrorMessageIdParser.parse(value));

                                break;
                                
                                
                            case "messageId" : 
                                builder.messageId = (value.isNull() ? null : mErrorMessageIdParser.parse(value));

                                break;
                                
                                
                            case "titleArgs" : 
                                builder.titleArgs = (value.isNull() ? null : mErrorMessageArgsParser.parse(value));

                                break;
                                
                                
                            case "handler" : 
                                // A JSON null node stores null; any other node goes to the enum
                                // parser.
                                builder.handler = (value.isNull() ? null : mErrorActionHandlerParser.parse(value));

                                break;
                                
                                
                            case "messageArgs" : 
                                builder.messageArgs = (value.isNull() ? null : mErrorMessageArgsParser.parse(value));

                                break;
                                
                                
                            // Unknown keys need no skipping in a tree, so they are ignored.
                            default:

                                /* Do nothing */

                        }
                    } catch (final JsonContractException ex) {
                        // A failing field is logged and left as it was in the builder; unlike the
                        // streaming path there is no position to skip past.
                        ServiceTypesProxy.getInstance().exception(ex, fieldName + " failed to parse when parsing ErrorAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                
                // validate field handler
                
                {
                    // The same handler check as the streaming path, so both entry points treat the
                    // required field alike.
                    JsonParsingUtils.checkNotNull(builder.handler, this, "handler");
                }
                return builder.build();
            }

        
        /**
         * Streaming entry point; the finally block ends the trace on both success and exception.
         */
        @Override @Nonnull
        public ErrorAction parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            // The label ErrorAction:Parse marks the streaming path; the tree path uses
            // ErrorAction:ParseTree.
            final Object op = serviceTypesProxy.beginTrace("ErrorAction:Parse");
            
            try {
                return parseInternal(parser);
                
            } finally {
                serviceTypesProxy.endTrace(op);
            }
        }
        
        /**
         * Tree entry point, traced like the streaming one under its own label.
         */
        @Override @Nonnull
        public ErrorAction parse(@Nonnull final JsonNode jsTree) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.getInstance();
            final Object op = serviceTypesProxy.beginTrace("ErrorAction:ParseTree");
            
            try {
                return parseInternal(jsTree);
                
            } finally {
                serviceTypesProxy.endTrace(op);
            }
        }
    }
}
