package com.amazon.avod.core.remotetransform;

import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.http.Parser;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.json.ServiceResponsePersistence;
import com.amazon.avod.mobileservice.AssimilatorObjectMapper;
import com.amazon.avod.mobileservice.TransformResponse;
import com.amazon.avod.mobileservice.TransformResponseMetadataUtils;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Implementation of {@link Parser} that can parse the result of the parameterized type from a transform response.
 *
 * @param <T> The type of class that this parser can return.
 */
public abstract class RemoteTransformResponseParser<T> implements Parser<T> {
    private final Class<T> mClass;
    private final JsonFactory mJsonFactory;
    /**
     * Memoized, so the mapper is created on first use and then reused for every later parse.
     */
    protected final Supplier<AssimilatorObjectMapper> mObjectMapper;
    private final ServiceDebugConfig mDebugConfig;

    public RemoteTransformResponseParser(@Nonnull final Class<T> clazz) {
        this(clazz, Suppliers.memoize(() -> new AssimilatorObjectMapper()), JacksonJsonFactoryCache.JSON_FACTORY,
                ServiceDebugConfig.getInstance());
    }

    @VisibleForTesting
    RemoteTransformResponseParser(@Nonnull final Class<T> clazz, @Nonnull final Supplier<AssimilatorObjectMapper> objectMapper,
            @Nonnull final JsonFactory jsonFactory, @Nonnull ServiceDebugConfig debugConfig) {
        mClass = Preconditions.checkNotNull(clazz, "clazz");
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        mJsonFactory = Preconditions.checkNotNull(jsonFactory, "jsonFactory");
        mDebugConfig = Preconditions.checkNotNull(debugConfig, "debugConfig");
    }

    /**
     * @param request Request that produced the response we are going to parse.
     * @return Name of the file to persist the response as.
     */
    @Nonnull
    protected abstract String getSaveFilename(@Nonnull final Request<T> request);

    /**
     * Parses data from a http response, persisting it to disk first if the debug config asks for it.
     */
    @Nonnull
    @Override
    public final T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers, @Nonnull final byte[] responseBody) throws Exception {
        // The body is persisted before parsing, so a response that fails to parse is still saved
        // to disk.
        if (mDebugConfig.shouldWriteServerResponseToDisk()) {
            ServiceResponsePersistence.persistToDisk(responseBody, getSaveFilename(request));
        }

        final JsonParser jp = mJsonFactory.createParser(responseBody);
        return parse(jp);
    }

    /**
     * Helper method to parse the parameterized type from a transform response.
     *
     * @param parser Parser to read the response.
     * @return The de-serialized Java object.
     * @throws IOException Error in reading the contents of the transform response.
     * @throws JsonContractException Invalid response returns by the transform.
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public T parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        Preconditions.checkNotNull(parser, "parser");
        // The result is treated as a TransformResponse, and its resource is then cast to T.
        final TransformResponse transformResponse = mObjectMapper.get().readValue(parser, mClass);
        // Errors in the metadata are only logged. Parsing still goes on and returns the resource
        // if there is one.
        TransformResponseMetadataUtils.logErrorsIfAppropriate(transformResponse.metadata);
        // A missing resource throws JsonContractException instead of returning null, so the
        // @Nonnull result holds.
        if (transformResponse.resource != null) {
            // Unchecked because of erasure. A resource of another type shows up as a
            // ClassCastException where the caller uses it, not here.
            return (T) transformResponse.resource;
        }

        throw new JsonContractException(String.format("Unable to parse response for class %s", mClass.getSimpleName()));
    }
}
