package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cheap wrapper on the Jackson JsonGenerator for generating simple JSON strings with the option to skip writing
 * negative numbers and null objects.  Will use either an OutputStream or a Writer currently as the underlying output
 * mechanism depending on what is passed into the constructor.
 */
public class ATVAndroidJsonGenerator {

    /**
     * Every write goes through this generator. mWriter and mOutputStream are kept only so generate
     * can read back the output.
     */
    private final JsonGenerator mJsonGenerator;
    private Writer mWriter;
    private OutputStream mOutputStream;
    /** Property to indicate whether we should write anything if the value of the object is negative */
    private boolean mWriteOnlyNonnegatives = false;
    /** Property to indicate whether we should write anything if the object itself is null */
    private boolean mWriteOnlyNonnullObjects = false;

    /**
     * Constructor with a JsonGenerator for unit testing
     */
    @VisibleForTesting
    ATVAndroidJsonGenerator(@Nonnull final JsonGenerator jsonGenerator) {
        // This constructor leaves both mWriter and mOutputStream null, so generate returns null
        // for instances built with it.
        mJsonGenerator = Preconditions.checkNotNull(jsonGenerator, "JsonGenerator cannot be null");
    }

    /**
     * Constructor that takes a non-null OutputStream
     *
     * @throws IOException if there is a issue creating the JsonGenerator due to OutputStream manipulation
     */
    public ATVAndroidJsonGenerator(@Nonnull final OutputStream outputStream) throws IOException {
        // The null check happens before the factory sees the stream. Public constructors always
        // use a fresh default JsonFactory.
        this(Preconditions.checkNotNull(outputStream, "OutputStream cannot be null"), new JsonFactory());
    }

    /**
     * Constructor that takes a non-null OutputStream and a JsonFactory which is useful for unit testing
     *
     * @throws IOException if there is a issue creating the JsonGenerator due to OutputStream manipulation
     */
    ATVAndroidJsonGenerator(@Nonnull final OutputStream outputStream,
            @Nonnull final JsonFactory jsonFactory) throws IOException {
        this(jsonFactory.createJsonGenerator(outputStream));
        // Assigned after the delegating call because this(...) must be the first statement.
        mOutputStream = outputStream;
    }

    /**
     * Constructor that takes a non-null Writer
     *
     * @throws IOException if there is a issue creating the JsonGenerator due to Writer manipulation
     */
    public ATVAndroidJsonGenerator(@Nonnull final Writer writer) throws IOException {
        this(Preconditions.checkNotNull(writer, "Writer cannot be null"), new JsonFactory());
    }

    /**
     * Constructor that takes a non-null Writer and a JsonFactory which is useful for unit testing
     *
     * @throws IOException if there is a issue creating the JsonGenerator due to Writer manipulation
     */
    ATVAndroidJsonGenerator(@Nonnull final Writer writer, @Nonnull final JsonFactory jsonFactory) throws IOException {
        this(jsonFactory.createJsonGenerator(writer));
        // Same ordering constraint as the OutputStream constructor.
        mWriter = writer;
    }

    /**
     * Finishes writing and returns the JSON string generated to the OutputStream or Writer
     *
     * @return the JSON String that was written internally to to the OutputStream or Writer
     *     object provided to the constructor of this {@link ATVAndroidJsonGenerator}
     * @throws IOException if there is a issue closing the created JsonGenerator
     */
    public @Nullable String generate() throws IOException {
        // Closing flushes buffered output into the target before it is read back. With Jackson's
        // default settings it also closes the target, so no further writes are possible.
        mJsonGenerator.close();
        // A Writer takes precedence. toString returns the JSON only for targets that override it,
        // such as StringWriter or ByteArrayOutputStream. A ByteArrayOutputStream decodes with the
        // platform default charset.
        return mWriter != null ? mWriter.toString() : mOutputStream != null ? mOutputStream.toString() : null;
    }

    /**
     * Will cause all numbers to be written, including negatives. This is the default behavior
     *
     * @return reference to the {@link ATVAndroidJsonGenerator} for method chaining purposes
     */
    public ATVAndroidJsonGenerator includeAllNumbers() {
        // These switches may be flipped between writes and affect only later calls.
        mWriteOnlyNonnegatives = false;
        return this;
    }

    /**
     * Will cause all objects to be written, including null objects.  This is the default behavior
     *
     * @return reference to the {@link ATVAndroidJsonGenerator} for method chaining purposes
     */
    public ATVAndroidJsonGenerator includeNulls() {
        mWriteOnlyNonnullObjects = false;
        return this;
    }

    /**
     * Will cause all negative numbers to be skipped
     *
     * @return reference to the {@link ATVAndroidJsonGenerator} for method chaining purposes
     */
    public ATVAndroidJsonGenerator skipNegatives() {
        mWriteOnlyNonnegatives = true;
        return this;
    }

    /**
     * Will cause all null objects to be skipped
     *
     * @return reference to the {@link ATVAndroidJsonGenerator} for method chaining purposes
     */
    public ATVAndroidJsonGenerator skipNulls() {
        mWriteOnlyNonnullObjects = true;
        return this;
    }

    public ATVAndroidJsonGenerator writeArrayFieldStart(@Nonnull final String fieldName)
            throws JsonProcessingException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        mJsonGenerator.writeArrayFieldStart(fieldName);
        return this;
    }

    public ATVAndroidJsonGenerator writeBoolean(final boolean state) throws JsonGenerationException, IOException {
        mJsonGenerator.writeBoolean(state);
        return this;
    }

    public ATVAndroidJsonGenerator writeBooleanField(@Nonnull final String fieldName,
            final boolean value) throws JsonGenerationException, IOException {
        mJsonGenerator.writeBooleanField(fieldName, value);
        return this;
    }

    public ATVAndroidJsonGenerator writeEndArray() throws JsonProcessingException, IOException {
        mJsonGenerator.writeEndArray();
        return this;
    }

    public ATVAndroidJsonGenerator writeEndObject() throws JsonProcessingException, IOException {
        mJsonGenerator.writeEndObject();
        return this;
    }

    public ATVAndroidJsonGenerator writeFieldName(@Nonnull final String name)
            throws JsonProcessingException, IOException {
        Preconditions.checkNotNull(name, "Cannot have a null fieldname");
        mJsonGenerator.writeFieldName(name);
        return this;
    }

    public ATVAndroidJsonGenerator writeNumber(final double value) throws JsonGenerationException, IOException {
        // Uses !(value < 0) rather than value >= 0 so NaN and -0.0 are still written. Both compare
        // false against 0.
        if (!mWriteOnlyNonnegatives || !(value < 0)) {
            mJsonGenerator.writeNumber(value);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeNumber(final float number) throws JsonGenerationException, IOException {
        // Same comparison as the double overload, so NaN and -0.0 floats are written.
        if (!mWriteOnlyNonnegatives || !(number < 0)) {
            mJsonGenerator.writeNumber(number);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeNumber(final int number) throws JsonGenerationException, IOException {
        // Zero is written. Only strictly negative integers are skipped.
        if (!mWriteOnlyNonnegatives || number >= 0) {
            mJsonGenerator.writeNumber(number);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeNumber(final long number) throws JsonGenerationException, IOException {
        if (!mWriteOnlyNonnegatives || number >= 0) {
            mJsonGenerator.writeNumber(number);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeNumberField(@Nonnull final String fieldName,
            final double value) throws JsonGenerationException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        // When skipped, the field name is omitted too, so the key is absent from the output rather
        // than left without a value.
        if (!mWriteOnlyNonnegatives || !(value < 0)) {
            mJsonGenerator.writeNumberField(fieldName, value);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeNumberField(@Nonnull final String fieldName,
            final float value) throws JsonGenerationException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        if (!mWriteOnlyNonnegatives || !(value < 0)) {
            mJsonGenerator.writeNumberField(fieldName, value);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeNumberField(@Nonnull final String fieldName,
            final int value) throws JsonGenerationException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        if (!mWriteOnlyNonnegatives || value >= 0) {
            mJsonGenerator.writeNumberField(fieldName, value);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeNumberField(@Nonnull final String fieldName,
            final long value) throws JsonGenerationException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        if (!mWriteOnlyNonnegatives || value >= 0) {
            mJsonGenerator.writeNumberField(fieldName, value);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeObject(final Object pojo) throws JsonGenerationException, IOException {
        // Skipping drops only the value. After a separate writeFieldName the generator would still
        // expect a value, so use writeObjectField when nulls are skipped.
        if (!mWriteOnlyNonnullObjects || pojo != null) {
            mJsonGenerator.writeObject(pojo);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeObjectField(@Nonnull final String fieldName,
            final Object pojo) throws JsonGenerationException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        // When skipped, the name and value are both omitted, so the key is absent from the output.
        if (!mWriteOnlyNonnullObjects || pojo != null) {
            mJsonGenerator.writeObjectField(fieldName, pojo);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeObjectFieldStart(@Nonnull final String fieldName)
            throws JsonProcessingException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        mJsonGenerator.writeObjectFieldStart(fieldName);
        return this;
    }

    public ATVAndroidJsonGenerator writeStartArray() throws JsonProcessingException, IOException {
        mJsonGenerator.writeStartArray();
        return this;
    }

    public ATVAndroidJsonGenerator writeStartObject() throws JsonProcessingException, IOException {
        mJsonGenerator.writeStartObject();
        return this;
    }

    public ATVAndroidJsonGenerator writeString(final String value) throws JsonGenerationException, IOException {
        // Strings follow the null-object switch, not a separate one. An empty string is not null
        // and is always written.
        if (!mWriteOnlyNonnullObjects || value != null) {
            mJsonGenerator.writeString(value);
        }

        return this;
    }

    public ATVAndroidJsonGenerator writeStringField(@Nonnull final String fieldName,
            final String value) throws JsonGenerationException, IOException {
        Preconditions.checkNotNull(fieldName, "Cannot have a null fieldname");
        if (!mWriteOnlyNonnullObjects || value != null) {
            mJsonGenerator.writeStringField(fieldName, value);
        }

        return this;
    }
}
