/*
 * Decodes JSON into Jackson-bound types: error payloads as GetDataByTransformErrorWireModel and
 * successful payloads as TransformResponse parameterised by a class the caller supplies. By
 * default it uses the shared JacksonCache.OBJECT_MAPPER, while tests can inject their own mapper.
 */
package com.amazon.avod.mobileservice;

import com.amazon.avod.json.JacksonCache;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

public class AssimilatorObjectMapper {

    private final ObjectMapper mObjectMapper;

    public AssimilatorObjectMapper() {
        this(JacksonCache.OBJECT_MAPPER);
    }

    //Visibility is for unit test only.
    @VisibleForTesting
    AssimilatorObjectMapper(@Nonnull final ObjectMapper objectMapper) {
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
    }

    public GetDataByTransformErrorWireModel readErrorValue(final byte[] errorData) throws IOException {
        JavaType getDataByTransformErrorType = mObjectMapper.getTypeFactory().constructType(GetDataByTransformErrorWireModel.class);
        // Malformed or unmappable JSON surfaces as an IOException from readValue.
        return mObjectMapper.readValue(errorData, getDataByTransformErrorType);
    }

    public <T> TransformResponse<T> readValue(@Nonnull final JsonParser jsonParser, final Class<T> underlyingTargetClass) throws IOException {
        Preconditions.checkNotNull(jsonParser, "parser");
        try {
            // constructParametricType builds TransformResponse<T>, so Jackson binds the generic
            // payload to underlyingTargetClass rather than to generic maps.
            JavaType getDataByTransformResponseType = mObjectMapper.getTypeFactory().constructParametricType(TransformResponse.class, underlyingTargetClass);
            return mObjectMapper.readValue(jsonParser, getDataByTransformResponseType);
        } finally {
            // The parser is closed whether reading succeeds or throws, so callers must not reuse
            // it afterwards.
            jsonParser.close();
        }
    }

    public <T> TransformResponse<T> readValue(final byte[] byteArrayData, final Class<T> underlyingTargetClass) throws IOException {
        JavaType getDataByTransformResponseType = mObjectMapper.getTypeFactory().constructParametricType(TransformResponse.class, underlyingTargetClass);
        // Unlike the parser overload, this reads from an in-memory array, so there is nothing to
        // close.
        return mObjectMapper.readValue(byteArrayData, getDataByTransformResponseType);
    }
}
