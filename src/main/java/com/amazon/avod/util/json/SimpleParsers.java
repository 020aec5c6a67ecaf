package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Implementation of simple json parsers that can be used in different context.
 * Thread Safe: yes
 */
public class SimpleParsers {

    /**
     * Convert a primitive boolean value from the JsonParser.
     * The parser is not advanced.
     *
     * @return the consumed boolean
     * @throws NullPointerException    if the provided arguments are empty/null
     * @throws JsonParseException      if an unexpected token is encountered
     * @throws JsonProcessingException if the parser cannout parse the data in the buffer
     * @throws IOException             if an I/O error occurs reading data from the parser
     */ 
    public static final boolean parsePrimitiveBoolean(@Nonnull final JsonParser parser)
        throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        // The current token is not checked here. getBooleanValue accepts only true and false
        // tokens and fails on anything else.
        return parser.getBooleanValue();
    }

    /**
     * Extract a boolean value from a jsonNode.
     *
     * @return the boolean value contained in the node
     * @throws NullPointerException     if the provided arguments are empty/null
     */
    public static final boolean parsePrimitiveBoolean(@Nonnull final JsonNode jsonNode) {

        Preconditions.checkNotNull(jsonNode, "jsonNode");

        // booleanValue gives false for any non-boolean node, so the text "true" or a null node
        // reads as false with no error.
        return jsonNode.booleanValue();
    }

    /**
     * Convert a primitive byte value from the JsonParser.
     * The parser is not advanced.
     *
     * @return the consumed byte
     * @throws NullPointerException    if the provided arguments are empty/null
     * @throws JsonParseException      if an unexpected token is encountered
     * @throws JsonProcessingException if the parser cannout parse the data in the buffer
     * @throws IOException             if an I/O error occurs reading data from the parser
     */
    public static final byte parsePrimitiveByte(@Nonnull final JsonParser parser) throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        return parser.getByteValue();
    }

    /**
     * Convert a primitive byte value from the JsonNode.
     * 
     * @return the byte value held in the provided jsonNode
     * @throws NullPointerException      if the provided arguments are empty/null
     */
    public static final byte parsePrimitiveByte(@Nonnull final JsonNode jsonNode)
        throws IOException {

        Preconditions.checkNotNull(jsonNode, "jsonNode");

        // Only the low 8 bits of the int survive the cast, so 300 becomes 44 and 255 becomes -1. A
        // non-numeric node has intValue 0, so this returns 0 instead of failing.
        return (byte) jsonNode.intValue();
    }

    /**
     * Convert a primitive character value from the JsonParser.
     * The parser is not advanced.
     *
     * @return the consumed char
     * @throws NullPointerException    if the provided arguments are empty/null
     * @throws JsonParseException      if the current text is not of length 1
     * @throws JsonProcessingException if the parser cannout parse the data in the buffer
     * @throws IOException             if an I/O error occurs reading data from the parser
     */ 
    public static final char parsePrimitiveChar(@Nonnull final JsonParser parser)
        throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        // The length is counted in UTF-16 code units. A single character outside the Basic
        // Multilingual Plane is stored as a surrogate pair of length 2, so it is rejected here. An
        // empty string is rejected too.
        if (parser.getTextLength() != 1) {
            throw new JsonParseException("Expected char, got string", parser.getTokenLocation());
        }
        // getTextCharacters returns the parser's own buffer, which can hold more than the current
        // token, so the index must start at getTextOffset. Reading index 0 could return a
        // character from elsewhere in the buffer. The parser reuses this array, so it must not be
        // kept or modified.
        return parser.getTextCharacters()[parser.getTextOffset()];
    }

    /**
     * Convert a primitive character value from the provided JsonNode.
     * 
     * @return the char value held in the provided JsonNode
     * @throws JsonParseException if the jsonNode text value is not of length 1
     * @throws NullPointerException if the provided arguments are empty/null
     */
    public static final char parsePrimitiveChar(
                @Nonnull final JsonNode jsonNode) throws JsonParseException {

        Preconditions.checkNotNull(jsonNode, "jsonNode");

        final String textOfNode = jsonNode.textValue();

        if (textOfNode == null || textOfNode.length() != 1) {
            // A tree node carries no source position, so the exception is created without a
            // location.
            throw new JsonParseException("Expected char, got string", null);
        }
        return textOfNode.charAt(0);
    }

    /**
     * Convert a primitive double value directly from the JsonParser.
     * The parser is not advanced.
     *
     * @return the consumed double
     * @throws NullPointerException    if the provided arguments are empty/null
     * @throws IOException if an I/O error occurs reading data from the parser
     */ 
    public static final double parsePrimitiveDouble(@Nonnull final JsonParser parser)
        throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        return parser.getDoubleValue();
    }

    /**
     * Convert a primitive double value from the JsonNode.
     * 
     * @return the primitive double value held in the provided JsonNode
     * @throws NullPointerException     if the provided arguments are empty/null
     */
    public static final double parsePrimitiveDouble(@Nonnull final JsonNode jsonNode) {

        // A non-numeric node gives 0.0 here rather than an error.
        return jsonNode.doubleValue();
    }

    /**
     * Convert a primitive float value from the JsonParser.
     * The parser is not advanced.
     *
     * @return the consumed float
     * @throws NullPointerException    if the provided arguments are empty/null
     * @throws JsonParseException      if an unexpected token is encountered
     * @throws JsonProcessingException if the parser cannout parse the data in the buffer
     * @throws IOException             if an I/O error occurs reading data from the parser
     */ 
    public static final float parsePrimitiveFloat(@Nonnull final JsonParser parser) throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        return parser.getFloatValue();
    }

    /**
     * Convert a primitive float value from the JsonNode.
     * 
     * @return the float value held in the provided jsonNode
     * @throws NullPointerException if the provided arguments are empty/null 
     */
    public static final float parsePrimitiveFloat(@Nonnull final JsonNode jsonNode) {

        Preconditions.checkNotNull(jsonNode, "jsonNode");

        // The value is read as a double and then narrowed, so it rounds to the nearest float. A
        // non-numeric node gives 0.0.
        return (float) jsonNode.doubleValue();
    }

    /**
     * Convert a primitive integer value from the JsonParser.
     * The parser is not advanced.
     *
     * @return the consumed int
     * @throws NullPointerException    if the provided arguments are empty/null
     * @throws JsonParseException      if an unexpected token is encountered
     * @throws JsonProcessingException if the parser cannout parse the data in the buffer
     * @throws IOException             if an I/O error occurs reading data from the parser
     */ 
    public static final int parsePrimitiveInt(@Nonnull final JsonParser parser) throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        return parser.getIntValue();
    }

    /**
     * Convert a primitive integer value from the JsonNode.
     * 
     * @return the int value held in the provided JsonNode.
     * @throws NullPointerException  if the provided arguments are empty/null 
     */
    public static final int parsePrimitiveInt(@Nonnull final JsonNode jsonNode) {

        Preconditions.checkNotNull(jsonNode, "jsonNode");

        // There is no type check here. A non-numeric node gives 0, and a fractional node is
        // truncated, so 2.9 gives 2.
        return jsonNode.intValue();
    }

    /**
     * Convert a primitive long value directly from the JsonParser.
     * 
     * @return the long value present in the parser
     * @throws NullPointerException    if the provided arguments are empty/null 
     * @throws JsonParseException      if an unexpected token is encountered
     * @throws JsonProcessingException if the parser cannout parse the data in the buffer
     * @throws IOException             if an I/O error occurs reading data from the parser
     */ 
    public static final long parsePrimitiveLong(@Nonnull final JsonParser parser) throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        return parser.getLongValue();
    }

    /**
     * Convert a primitive long value from the JsonNode.
     * 
     * @return the long value held in the provided JsonNode
     * @throws NullPointerException  if the provided arguments are empty/null 
     */
    public static final long parsePrimitiveLong(@Nonnull final JsonNode jsonNode) {

        Preconditions.checkNotNull(jsonNode, "jsonNode");

        // There is no type check here. A non-numeric node gives 0, and a fractional node is
        // truncated toward zero.
        return jsonNode.longValue();
    }

    /**
     * Convert a primitive short value from the JsonParser.
     * 
     * @return the short value stored in the provided JsonParser
     * @throws IOException                                   if an I/O error occurs reading data from the parser
     * @throws NullPointerException                          if the provided arguments are empty/null 
     */
    public static final short parsePrimitiveShort(@Nonnull final JsonParser parser)
        throws IOException {

        Preconditions.checkNotNull(parser, "parser");

        return parser.getShortValue();
    }

    /**
     * Convert a primitive short value from a JsonNode.
     * 
     * @return the short value held in the JsonNode
     * @throws NullPointerException                          if the provided arguments are empty/null 
     */
    public static final short parsePrimitiveShort(@Nonnull final JsonNode jsonNode) {

        Preconditions.checkNotNull(jsonNode, "jsonNode");

        // Only the low 16 bits of the int survive the cast, so 70000 becomes 4464 (70000 - 65536).
        // A non-numeric node gives 0 with no error.
        return (short) jsonNode.intValue();
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code String}.
     */
    public static class StringParser implements JacksonJsonParser<String> {

        /**
         * Implementation instance of {@code StringParser}.
         */
        public static final StringParser INSTANCE = new StringParser();
        
        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull String parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            JsonToken token = parser.getCurrentToken();
            // FIELD_NAME is accepted too, so this parser can read an object key while the parser
            // is positioned on it. In that case getText returns the key.
            if ((token != JsonToken.VALUE_STRING) && (token != JsonToken.FIELD_NAME)) {
                throw new JsonContractException("Expected string", parser.getCurrentLocation());
            }

            return parser.getText();
        }

        /**
         * Get a string from a text node.
         * 
         * @return the string value held in the TextNode.
         * @throws NullPointerException if the provided arguments are empty/null 
         * @throws JsonContractException in case the provided jsonNode is not a text node.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull String parse(@Nonnull final JsonNode jsonNode)
             throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            if (!jsonNode.isTextual()) {
                throw new JsonContractException("expected string"); 
            }
            // isTextual has already excluded numbers, booleans and null nodes, so textValue is a
            // non-null string here.
            return jsonNode.textValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code Byte}.
     */
    public static class ByteParser implements JacksonJsonParser<Byte> {

        /**
         * Implementation instance of {@code ByteParser}.
         */
        public static final ByteParser INSTANCE = new ByteParser();

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull Byte parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // Only integer tokens pass, so 1.0 is rejected. Range checking is left to
            // getByteValue.
            if (token != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected byte", parser.getCurrentLocation());
            }

            return parser.getByteValue();
        }

        /**
         * Get a byte from a JsonNode.
         * 
         * @throws JsonContractException in case the provided Json nodes if not recognized by this 
         *         parser.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Byte parse(@Nonnull final JsonNode jsonNode)
             throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Any numeric node passes, including fractional and large ones. Narrowing to byte
            // happens on return.
            if (!jsonNode.isNumber()) {
                throw new JsonContractException("expected byte");
            }

            // isNumber also admits fractional nodes. intValue drops the fraction before the byte
            // cast keeps the low 8 bits, so 2.7 gives 2 and 300 gives 44.
            return (byte) jsonNode.intValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code Character}.
     */
    public static class CharParser implements JacksonJsonParser<Character> {

           /**
            * Implementation instance of {@code CharParser}.
            */
        public static final CharParser INSTANCE = new CharParser();

        /**
         * {@inheritDoc}.
         */
        @Override
        public @Nonnull Character parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // The token is checked before the length, so getTextLength is only relied on for
            // string tokens. A number or field name is rejected even when its text is one
            // character long.
            if ((token != JsonToken.VALUE_STRING) || (parser.getTextLength() != 1)) {
                throw new JsonContractException("expected char");
            }

            // The same offset rule applies: the buffer is shared with the parser and the token's
            // text begins at getTextOffset, not at index 0.
            return parser.getTextCharacters()[parser.getTextOffset()];
        }

        /**
         * Get a character from a jsonNode.
         * 
         * @return the character value held in the provided jsonNode
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode is not of type text node, or the value is
         *         not of length 1.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Character parse(@Nonnull final JsonNode jsonNode)
             throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // The isTextual test runs first, so textValue is only read from text nodes and is
            // never null at the length check.
            if (!jsonNode.isTextual() || jsonNode.textValue().length() != 1) {
                throw new JsonContractException("expected char");
            }

            // At this point the text is exactly one UTF-16 code unit long, so index 0 is the whole
            // value.
            return jsonNode.textValue().charAt(0);
        }
    }
    
    /**
     * Implements {@code JacksonJsonParser} for {@code Short}.
     */
    public static class ShortParser implements JacksonJsonParser<Short> {

        /**
         * Implementation instance of {@code ShortParser}.
         */
        public static final ShortParser INSTANCE = new ShortParser();

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull Short parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // Only integer tokens pass. Range checking for short is left to getShortValue.
            if (token != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected short", parser.getCurrentLocation());
            }

            return parser.getShortValue();
        }

        /**
         * Get a short from the provided jsonNode.
         * 
         * @return the short value held in the provided jsonNode.
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode is not an integer.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Short parse(@Nonnull final JsonNode jsonNode)
                 throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Only nodes holding an int pass. A fractional number, the text "5", or an integer the
            // tree stored as a long is rejected.
            if (!jsonNode.isInt()) {
                throw new JsonContractException("expected short");
            }

            // After the isInt check the value fits an int but not necessarily a short. The cast
            // keeps the low 16 bits, so 70000 becomes 4464.
            return (short) jsonNode.intValue();
        }
    }
    
    /**
     * Implements {@code JacksonJsonParser} for {@code Integer}.
     */
    public static class IntegerParser implements JacksonJsonParser<Integer> {

        /**
         * Implementation instance of {@code IntegerParser}.
         */
        public static final IntegerParser INSTANCE = new IntegerParser();
        
        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull Integer parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // Only integer tokens pass, so fractional input such as 2.0 is rejected before
            // getIntValue runs.
            if (token != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected int", parser.getCurrentLocation());
            }

            return parser.getIntValue();
        }

        /**
         * Get an integer value from the provided jsonNode.
         * 
         * @return the integer value held in the provided jsonNode.
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode does not hold an integer.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Integer parse(@Nonnull final JsonNode jsonNode)
             throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Only nodes holding an int pass. An integer too large for int is held in the tree as
            // a long node and is rejected here, as are fractional numbers.
            if (!jsonNode.isInt()) {
                throw new JsonContractException("expected int");
            }

            return jsonNode.intValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code Long}.
     */
    public static class LongParser implements JacksonJsonParser<Long> {

        /**
         * Implementation instance of {@code LongParser}.
         */
        public static final LongParser INSTANCE = new LongParser();

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull Long parse(@Nonnull final JsonParser parser)
                    throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // Only integer tokens pass, so fractional input such as 2.0 is rejected before
            // getLongValue runs.
            if (token != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected long", parser.getCurrentLocation());
            }

            return parser.getLongValue();
        }

        /**
         * Get a long from the provided jsonNode.
         * 
         * @return the long value held in the provided jsonNode.
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode is not an integer.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Long parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Any integral node passes, including integers held as BigInteger. Fractional values
            // such as 3.0 are rejected.
            if (!jsonNode.isIntegralNumber()) {
                throw new JsonContractException("expected long");
            }

            return jsonNode.longValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code Float}.
     */
    public static class FloatParser implements JacksonJsonParser<Float> {

        /**
         * Implementation instance of {@code FloatParser}.
         */
        public static final FloatParser INSTANCE = new FloatParser();
        
        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull Float parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // Only fractional tokens pass. A JSON 3 is an integer token and is rejected, while 3.0
            // and exponent forms such as 1e3 are accepted.
            if (token != JsonToken.VALUE_NUMBER_FLOAT) {
                throw new JsonContractException("expected float", parser.getCurrentLocation());
            }

            return parser.getFloatValue();
        }
        
        /**
         * Get a float from the provided jsonNode.
         * 
         * @return a float value held in the provided jsonNode
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode is not a double.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Float parse(@Nonnull final JsonNode jsonNode)
             throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // isDouble holds only for nodes that store a double. An integer such as 3 is rejected,
            // as is a decimal the mapper stored as BigDecimal. This matches the parser method,
            // which rejects integer tokens.
            if (!jsonNode.isDouble()) {
                throw new JsonContractException("expected float");
            }

            // The narrowing rounds to the nearest float: 0.1 becomes about 0.10000000149. Values
            // beyond float range become infinity.
            return (float) jsonNode.doubleValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code Double}.
     */
    public static class DoubleParser implements JacksonJsonParser<Double> {

        /**
         * Implementation instance of {@code DoubleParser}.
         */
        public static final DoubleParser INSTANCE = new DoubleParser();

        /**
         * {@inheritDoc} 
         */
        @Override
        public @Nonnull Double parse(@Nonnull final JsonParser parser) 
                            throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // Only fractional tokens pass, so a JSON 3 is rejected while 3.0 or 1e3 is accepted.
            if (token != JsonToken.VALUE_NUMBER_FLOAT) {
                throw new JsonContractException("expected double", parser.getCurrentLocation());
            }

            return parser.getDoubleValue();
        }
        
        /**
         * Get a double from the provided jsonNode.
         * 
         * @return a double value held in the provided jsonNode
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode is not a double.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Double parse(@Nonnull final JsonNode jsonNode) 
                                 throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Only nodes storing a double pass. Integer nodes and nodes holding a BigDecimal are
            // rejected.
            if (!jsonNode.isDouble()) {
                throw new JsonContractException("expected double");
            }

            return jsonNode.doubleValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code Boolean}.
     */
    public static class BooleanParser implements JacksonJsonParser<Boolean> {

        /**
         * Implementation instance of {@code BooleanParser}.
         */
        public static final BooleanParser INSTANCE = new BooleanParser();
        
        /** 
         * {@inheritDoc} 
         */
        @Override
        public @Nonnull Boolean parse(@Nonnull final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            final JsonToken token = parser.getCurrentToken();
            // Only the literals true and false pass. The strings "true" and "false" and the
            // numbers 0 and 1 are rejected.
            if (token != JsonToken.VALUE_FALSE && token != JsonToken.VALUE_TRUE) {
                throw new JsonContractException("expected boolean");
            }

            return parser.getBooleanValue();
        }

        /**
         * Get a boolean from the provided jsonNode.
         * 
         * @return a boolean value held in the provided jsonNode
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode is not a boolean.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Boolean parse(@Nonnull final JsonNode jsonNode) 
                           throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Only boolean nodes pass. Text such as "true" and the numbers 0 and 1 are rejected.
            if (!jsonNode.isBoolean()) {
                throw new JsonContractException("expected boolean");
            }

            return jsonNode.booleanValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code Date}.
     */
    public static class DateParser implements JacksonJsonParser<Date> {

        /**
         * Implementation instance of {@code DateParser}.
         */
        public static final DateParser INSTANCE = new DateParser();
        
        /**
         * {@inheritDoc}.
         */
        @Override
        public @Nonnull Date parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(parser, "parser");

            JsonToken token = parser.getCurrentToken();
            // Both integer and fractional seconds are accepted. The value is read as a double and
            // multiplied by 1000, so 1.5 becomes 1500 ms and 1.2345 becomes 1234 ms, with the cast
            // dropping the leftover fraction.
            if (token != JsonToken.VALUE_NUMBER_INT &&
                    token != JsonToken.VALUE_NUMBER_FLOAT) {
                throw new JsonContractException("expected date");
            }

            // Convert from secs to ms before converting to date
            return new Date((long) (parser.getValueAsDouble() * 1000));

        }

        /**
         * Get a date value form the provided jsonNode, where the epoch number in seconds was stored.
         * 
         * @return the date that corresponds to the epoch time encoded in the provided jsonNode
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode is not a number.
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull Date parse(@Nonnull final JsonNode jsonNode)
                          throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Integer and fractional nodes are both accepted as seconds. Text such as "1500" is
            // rejected.
            if (!jsonNode.isNumber()) {
                throw new JsonContractException("expected date");
            }

            // Seconds since the epoch are scaled to milliseconds and then truncated toward zero.
            // For example, 1.2345 gives 1234 ms and -0.0015 gives -1 ms. Any integer or fractional
            // number passes the check above.
            return new Date((long) (jsonNode.doubleValue() * 1000));
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for Blob type.
     */
    public static class BlobParser implements JacksonJsonParser<ByteBuffer> {

        /**
         * Implementation instance of {@code BlobParser}.
         */
        public static final BlobParser INSTANCE = new BlobParser();
        
        /**
         * {@inheritDoc}.
         */
        @Override
        public @Nonnull ByteBuffer parse(final @Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            
            Preconditions.checkNotNull(parser, "parser");
            
            // Only string tokens pass. JSON null, numbers and arrays are rejected before any
            // decoding.
            if (parser.getCurrentToken() != JsonToken.VALUE_STRING) {
                throw new JsonContractException("expected blob");
            }

            // getBinaryValue decodes the base64 text of the current string, and malformed text
            // fails with an exception. The wrapped buffer shares the decoded array, starts at
            // position 0, and has a limit equal to the decoded length.
            return ByteBuffer.wrap(parser.getBinaryValue());
        }

        /**
         * Get a byte buffer from the base 64 text held in the provided jsonNode.
         * 
         * @return a byte buffer that contains the binary values stored in base 64 binary format
         *         held in the provided jsonNode.
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode does not contain a String
         *         within which binary data in base64 is encoded
         * @throws IOException if the text cannot be decoded as base 64
         */
        @Override
        public @Nonnull ByteBuffer parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            if (!jsonNode.isTextual()) {
                throw new JsonContractException("expected blob");
            }

            // binaryValue decodes the node's base64 text. The buffer wraps the decoded array
            // directly, with position 0 and limit equal to its length.
            return ByteBuffer.wrap(jsonNode.binaryValue());
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code BigInteger}.
     */
    public static class BigIntParser implements JacksonJsonParser<BigInteger> {

        /**
         * Implementation instance of {@code BigIntParser}.
         */
        public static final BigIntParser INSTANCE = new BigIntParser();
        
        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull BigInteger parse(final @Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            
            Preconditions.checkNotNull(parser, "parser");

            // Only integer tokens pass, so 2.9 is rejected here even though the JsonNode form
            // accepts it and truncates it.
            if (parser.getCurrentToken() != JsonToken.VALUE_NUMBER_INT) {
                throw new JsonContractException("expected big integer");
            }

            return parser.getBigIntegerValue();
        }

        /**
         * Get a BigInteger from the provided jsonNode.
         * 
         * @return a BigInteger equivalent to the provided jsonNode
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonContractException in case the provided jsonNode does not contain a number.
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull BigInteger parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Fractional numbers pass this check as well, and bigIntegerValue drops the fraction,
            // so 2.9 gives 2. The parser form of this method rejects the same input.
            if (!jsonNode.isNumber()) {
                throw new JsonContractException("expected big integer");
            }

            return jsonNode.bigIntegerValue();
        }
    }

    /**
     * Implements {@code JacksonJsonParser} for {@code BigDecimal}.
     */
    public static class BigDecimalParser implements JacksonJsonParser<BigDecimal> {

        /**
         * Implementation instance of {@code BigDecimalParser}.
         */
        public static final BigDecimalParser INSTANCE = new BigDecimalParser();
        
        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull BigDecimal parse(final @Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            
            Preconditions.checkNotNull(parser, "parser");

            JsonToken token = parser.getCurrentToken();
            // Integer tokens are accepted as well as fractional ones. A JSON 5 gives a BigDecimal
            // of 5 with scale 0, and 5.0 gives scale 1.
            if ((token != JsonToken.VALUE_NUMBER_FLOAT)
                    && (token != JsonToken.VALUE_NUMBER_INT)) {
                throw new JsonContractException("expected big decimal");
            }

            return parser.getDecimalValue();
        }

        /**
         * Convert a json node into a big decimal.
         * 
         * @return the equivalent big decimal corresponding to the conversion of the provided 
         *         jsonNode into BigDecimal.
         * @throws NullPointerException if the provided arguments are empty/null
         * @throws JsonParseException cannot be thrown by this parser
         * @throws JsonContractException in case the provided jsonNode does not contain a number.
         * @throws JsonProcessingException cannot be thrown by this parser
         * @throws IOException cannot be thrown by this parser, only kept for interface compatibility
         */
        @Override
        public @Nonnull BigDecimal parse(@Nonnull final JsonNode jsonNode) 
                throws IOException, JsonParseException, JsonContractException {

            Preconditions.checkNotNull(jsonNode, "jsonNode");

            // Any numeric node passes. Integer nodes convert to a BigDecimal with scale 0.
            if (!jsonNode.isNumber()) {
                throw new JsonContractException("expected big decimal");
            }

            return jsonNode.decimalValue();
        }
    }
}
