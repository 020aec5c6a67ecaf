/*
 * Turns a model object into a JSON request body when the request is sent. The constructor only
 * stores the generator, factory and object. Each call to toRequestBody writes the object, as it is
 * at that moment, into a byte buffer and wraps the bytes with the JSON media type.
 */
package com.amazon.avod.http;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A request body holding a model object, written as UTF-8 JSON by its {@link JacksonJsonGenerator}
 * when the request is sent.
 *
 * @param <T> the type of the model object
 */
public class JsonRequestBody<T> extends Request.Body {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final JacksonJsonGenerator<T> mGenerator;
    private final JsonFactory mJsonFactory;
    private final T mObject;

    public JsonRequestBody(@Nonnull final JacksonJsonGenerator<T> generator,
            @Nonnull final JsonFactory jsonFactory,
            @Nonnull final T object) {
        mGenerator = Preconditions.checkNotNull(generator, "generator");
        mJsonFactory = Preconditions.checkNotNull(jsonFactory, "jsonFactory");
        mObject = Preconditions.checkNotNull(object, "object");
    }

    @Nonnull
    @Override
    public RequestBody toRequestBody() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the generator flushes its buffered output into the byte stream; without the
        // close, toByteArray could miss the tail of the JSON.
        try (JsonGenerator jsonGenerator = mJsonFactory.createGenerator(out, JsonEncoding.UTF8)) {
            mGenerator.generate(mObject, jsonGenerator);
        }
        return RequestBody.create(JSON_MEDIA_TYPE, out.toByteArray());
    }

    @Override
    public String toString() {
        // Names only the model's class, so logging the body doesn't print its contents.
        return String.format("JsonRequestBody[%s]", mObject.getClass().getSimpleName());
    }
}
