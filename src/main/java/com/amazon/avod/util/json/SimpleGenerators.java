/*
 * Static methods write Java primitives to a Jackson JsonGenerator, and nested generator classes
 * write boxed numbers, characters, booleans, strings, dates, big numbers and byte buffers. Each
 * nested generator holds no state and is used through its shared INSTANCE; it checks the generator
 * argument, writes JSON null for a null value, and otherwise picks the JsonGenerator write call
 * that fits the type. Characters become one-character strings, bytes are written as signed
 * numbers, dates become fractional seconds since the epoch, and buffers become Jackson binary
 * output, which is base64 text by default.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Contains JsonGenerator implementations and static methods for generating primitives and Java types that are final.
 */
public class SimpleGenerators {

    /**
     * Serializes a primitive char.
     */
    public static final void generatePrimitiveChar(@CheckForNull final char obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        // The generator is checked before anything is written, so a null generator fails with a
        // NullPointerException whose message is "generator" and no partial output is produced.
        Preconditions.checkNotNull(jsonGen, "generator");
        // JSON has no character type, so the char becomes a one-character string; for example 'A'
        // is written as "A".
        jsonGen.writeString(String.valueOf(obj));
    }

    /**
     * Serializes a primitive byte.
     */
    public static final void generatePrimitiveByte(@CheckForNull final byte obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        Preconditions.checkNotNull(jsonGen, "generator");
        // The signed value is kept through the widening cast, so a byte of -1 is written as -1,
        // not 255.
        jsonGen.writeNumber((short) obj);
    }

    /**
     * Serializes a primitive boolean.
     */
    public static final void generatePrimitiveBoolean(@CheckForNull final boolean obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        Preconditions.checkNotNull(jsonGen, "generator");
        jsonGen.writeBoolean(obj);
    }

    /**
     * Serializes a primitive short.
     */
    public static final void generatePrimitiveShort(@CheckForNull final short obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        jsonGen.writeNumber(obj);
    }

    /**
     * Serializes a primitive int.
     */
    public static final void generatePrimitiveInt(@CheckForNull final int obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        Preconditions.checkNotNull(jsonGen, "generator");
        jsonGen.writeNumber(obj);
    }

    /**
     * Serializes a primitive long.
     */
    public static final void generatePrimitiveLong(@CheckForNull final long obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        Preconditions.checkNotNull(jsonGen, "generator");
        jsonGen.writeNumber(obj);
    }

    /**
     * Serializes a primitive float.
     */
    public static final void generatePrimitiveFloat(@CheckForNull final float obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        Preconditions.checkNotNull(jsonGen, "generator");
        // The float overload keeps float formatting; 0.1f is written as 0.1 rather than the
        // widened double 0.10000000149011612.
        jsonGen.writeNumber(obj);
    }

    /**
     * Serializes a primitive double.
     */
    public static final void generatePrimitiveDouble(@CheckForNull final double obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
        Preconditions.checkNotNull(jsonGen, "generator");
        jsonGen.writeNumber(obj);
    }

    /**
     * Serializes a bytebuffer.
     */
    public static final class BlobGenerator implements JacksonJsonGenerator<ByteBuffer> {
        /**
         * The class has no fields, so one shared instance serves every caller and no new objects
         * are needed.
         */
        public static final BlobGenerator INSTANCE = new BlobGenerator();

        @Override
        public void generate(@CheckForNull final ByteBuffer obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            // A null buffer becomes JSON null instead of an empty binary value.
            if (obj == null) {
                jsonGen.writeNull();
            } else if (obj.hasArray()) {
                // For a heap buffer the bytes are written straight from the backing array without
                // copying; the start is arrayOffset plus position, so a slice with arrayOffset 4,
                // position 2 and 10 remaining writes array bytes 6 through 15.
                jsonGen.writeBinary(obj.array(), obj.arrayOffset() + obj.position(), obj.remaining());
            } else {
                // Buffers without an accessible array, such as direct or read-only ones, need
                // their remaining bytes copied into a new array first.
                final byte[] b64 = new byte[obj.remaining()];
                // Reading through a duplicate leaves the caller's buffer position where it was,
                // matching the array branch, which also does not move it.
                obj.duplicate().get(b64);
                jsonGen.writeBinary(b64);
            }
        }
    }

    /** Serializes a Date. */
    public static final class DateGenerator implements JacksonJsonGenerator<Date> {
        public static final DateGenerator INSTANCE = new DateGenerator();

        @Override
        public void generate(@CheckForNull final Date obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                // A null date is written as JSON null rather than a timestamp.
                jsonGen.writeNull();
            } else {
                // Milliseconds since the epoch are divided by the double 1000., so the result is
                // seconds with a fraction; 1500 ms is written as 1.5, whereas integer division
                // would give 1.
                jsonGen.writeNumber(obj.getTime() / 1000.);
            }
        }
    }

    /**
     * Serializes a BigInteger.
     */
    public static final class BigIntGenerator implements JacksonJsonGenerator<BigInteger> {
        public static final BigIntGenerator INSTANCE = new BigIntGenerator();

        @Override
        public void generate(@CheckForNull final BigInteger obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                // Null is handled before writing because the BigInteger overload is only called
                // with a value.
                jsonGen.writeNull();
            } else {
                // The BigInteger overload writes every digit, so values beyond the long range are
                // not truncated.
                jsonGen.writeNumber(obj);
            }
        }
    }

    /**
     * Serializes a BigDecimal.
     */
    public static final class BigDecimalGenerator implements JacksonJsonGenerator<BigDecimal> {
        public static final BigDecimalGenerator INSTANCE = new BigDecimalGenerator();

        @Override
        public void generate(@CheckForNull final BigDecimal obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // The BigDecimal overload writes the decimal's own digits, avoiding the rounding a
                // conversion to double would add.
                jsonGen.writeNumber(obj);
            }
        }
    }

    /**
     * Serializes a Boolean.
     */
    public static final class BooleanGenerator implements JacksonJsonGenerator<Boolean> {
        public static final BooleanGenerator INSTANCE = new BooleanGenerator();

        @Override
        public void generate(@CheckForNull final Boolean obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // Auto-unboxing is reached only after the null check above, so it cannot throw
                // here.
                jsonGen.writeBoolean(obj);
            }
        }
    }

    /**
     * Serializes a Character.
     */
    public static final class CharGenerator implements JacksonJsonGenerator<Character> {
        public static final CharGenerator INSTANCE = new CharGenerator();

        @Override
        public void generate(@CheckForNull final Character obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // Like the primitive char method, the character is written as a one-character
                // string.
                jsonGen.writeString(String.valueOf(obj));
            }
        }
    }

    /**
     * Serializes a Byte.
     */
    public static final class ByteGenerator implements JacksonJsonGenerator<Byte> {
        public static final ByteGenerator INSTANCE = new ByteGenerator();

        @Override
        public final void generate(@CheckForNull final Byte obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // The byte is unboxed and widened to short so the signed value is written, as in
                // the primitive byte method.
                jsonGen.writeNumber((short) obj.byteValue());
            }
        }
    }

    /**
     * Serializes a Double.
     */
    public static final class DoubleGenerator implements JacksonJsonGenerator<Double> {
        public static final DoubleGenerator INSTANCE = new DoubleGenerator();

        @Override
        public void generate(@CheckForNull final Double obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // Unboxing to double happens only after the null check, so a null Double never
                // raises a NullPointerException here.
                jsonGen.writeNumber(obj.doubleValue());
            }
        }
    }

    /**
     * Serializes a Float.
     */
    public static final class FloatGenerator implements JacksonJsonGenerator<Float> {
        public static final FloatGenerator INSTANCE = new FloatGenerator();

        @Override
        public void generate(@CheckForNull final Float obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // The float is written with float formatting rather than widened to double, as in
                // the primitive float method.
                jsonGen.writeNumber(obj.floatValue());
            }
        }
    }

    /**
     * Serializes an Integer.
     */
    public static final class IntegerGenerator implements JacksonJsonGenerator<Integer> {
        public static final IntegerGenerator INSTANCE = new IntegerGenerator();

        @Override
        public void generate(@CheckForNull final Integer obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // The int overload is used, so the value is written as a plain integer with no
                // decimal point.
                jsonGen.writeNumber(obj.intValue());
            }
        }
    }

    /**
     * Serializes a Long.
     */
    public static final class LongGenerator implements JacksonJsonGenerator<Long> {
        public static final LongGenerator INSTANCE = new LongGenerator();

        @Override
        public void generate(@CheckForNull final Long obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // The long overload keeps the full 64-bit range, so values above the int range are
                // written exactly.
                jsonGen.writeNumber(obj.longValue());
            }
        }
    }

    /**
     * Serializes a Short.
     */
    public static final class ShortGenerator implements JacksonJsonGenerator<Short> {
        public static final ShortGenerator INSTANCE = new ShortGenerator();

        @Override
        public void generate(@CheckForNull final Short obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // The short is unboxed and written with the short overload after the null check
                // above.
                jsonGen.writeNumber(obj.shortValue());
            }
        }
    }

    /**
     * Serializes a String.
     */
    public static final class StringGenerator implements JacksonJsonGenerator<String> {
        public static final StringGenerator INSTANCE = new StringGenerator();

        @Override
        public void generate(@CheckForNull final String obj, @Nonnull final JsonGenerator jsonGen) throws IOException {
            Preconditions.checkNotNull(jsonGen, "generator");
            if (obj == null) {
                jsonGen.writeNull();
            } else {
                // The generator's writeString quotes the text and escapes characters as JSON
                // requires; an empty string is written as "" and is not treated as null.
                jsonGen.writeString(obj);
            }
        }
    }

}
