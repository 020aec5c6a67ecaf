package com.amazon.avod.core.remotetransform;

import com.amazon.avod.config.RemoteTransformsConfig;
import com.amazon.avod.core.BorgTransformResponseHandler;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.bolthttp.Request;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Helper class that creates an {@link Request} using the supplied parameters, utilizing the Remote Transforms system. The factory uses
 * {@link BorgTransformResponseHandler} to fetch and parse response's metadata.
 *
 * @param <T> The type being parsed from the response received from the created transform.
 */
public class RemoteTransformRequestFactory<T> {
    /**
     * The request path is BASE_PATH + bucket + transform path, with no separator added. For
     * example, bucket "b" and path "/x.js" give "/cdp/mobile/getDataByTransform/v1/b/x.js", so the
     * transform path must start with a slash.
     */
    private static final String BASE_PATH = "/cdp/mobile/getDataByTransform/v1/";
    private static final String TRANSFORM_TIMEOUT_PARAM = "jsTimeout";
    private static final String TRANSFORM_STAGE = "transformStage";
    public static final boolean SUPPORTS_EDGE_CACHING = true;

    private final RemoteTransformsConfig mTransformsConfig;
    private final Optional<RemoteTransformsConfig.TransformStage> mTransformSpecificStage;
    private final boolean mTransformSupportsEdgeCaching;
    private final Optional<String> mTransformPath;
    /**
     * Not final: it is replaced each time a request is built, so getErrorId reports only on the
     * most recently built request.
     */
    private BorgTransformResponseHandler<T> mBorgTransformResponseHandler;

    public RemoteTransformRequestFactory() {
        // Has no transform path, so only the overloads that take an explicit path work. The others
        // fail their checkState.
        this(Optional.absent(), /* transformSupportsEdgeCaching */ false);
    }

    /**
     * Creates a factory for a transform.
     *
     * @param transformPath The path to the transform. Should start with a slash
     * @param transformSupportsEdgeCaching Should the transform be edge cached?
     */
    public RemoteTransformRequestFactory(@Nonnull final Optional<String> transformPath,
                                         final boolean transformSupportsEdgeCaching) {
        this(transformPath, transformSupportsEdgeCaching, Optional.absent());
    }

    /**
     * Creates a factory for a transform.
     *
     * @param transformPath             The path to the transform. Should start with a slash
     * @param transformSupportsEdgeCaching     Should the transform be edge cached? Note: Not all transforms support edge caching.
     * @param transformSpecificStage    An optional stage that can be passed as param for the transform call
     *
     */
    public RemoteTransformRequestFactory(@Nonnull final Optional<String> transformPath,
                                         final boolean transformSupportsEdgeCaching,
                                         @Nonnull final Optional<RemoteTransformsConfig.TransformStage> transformSpecificStage) {
        // Falls back to the shared RemoteTransformsConfig instance.
        this(transformPath, transformSupportsEdgeCaching, transformSpecificStage, RemoteTransformsConfig.getInstance());
    }

    @VisibleForTesting
    RemoteTransformRequestFactory(@Nonnull final Optional<String> transformPath,
                                         final boolean transformSupportsEdgeCaching,
                                         @Nonnull  final Optional<RemoteTransformsConfig.TransformStage> transformSpecificStage,
                                          @Nonnull final RemoteTransformsConfig transformsConfig) {
        mTransformPath = Preconditions.checkNotNull(transformPath, "transformPath");
        mTransformSupportsEdgeCaching = transformSupportsEdgeCaching;
        mTransformSpecificStage = Preconditions.checkNotNull(transformSpecificStage, "transformSpecificStage");
        mTransformsConfig = Preconditions.checkNotNull(transformsConfig, "transformsConfig");
    }

    /**
     * Creates a factory for a transform that does not use edge caching
     *
     * @param transformPath The path to the transform. Should start with a slash
     */
    public RemoteTransformRequestFactory(@Nonnull final String transformPath) {
        this(Optional.of(transformPath), /* transformSupportsEdgeCaching */ false, Optional.absent());
    }

    /*
     * Constructs an {@link ATVRequestBuilder} using the given transformPath, params, priority and parser.
     */
    @Nonnull
    private ATVRequestBuilder<T> createRequestBuilder(@Nonnull final String transformPath,
            @Nonnull final ImmutableMap<String, String> urlParams,
            @Nonnull final RequestPriority requestPriority,
            @Nonnull final Parser<T> parser) {
        Preconditions.checkNotNull(transformPath, "transformPath");
        Preconditions.checkNotNull(urlParams, "params");
        Preconditions.checkNotNull(requestPriority, "priority");
        Preconditions.checkNotNull(parser, "parser");

        // Caller params are added after the stage and environment params. ImmutableMap.Builder
        // rejects duplicate keys when built, so a caller key that repeats one of these, or
        // jsTimeout, throws instead of overriding it.
        final ImmutableMap.Builder<String, String> urlParamMapBuilder = ImmutableMap.<String, String>builder()
                .putAll(getAdditionalParameters()).putAll(urlParams);

        // The timeout param is added only when enabled and positive, so zero or a negative value
        // sends no jsTimeout. The check uses intValue, but the sent value is the full toString.
        if (mTransformsConfig.getTransformTimeoutEnabled() && mTransformsConfig.getTransformTimeout().intValue() > 0) {
            urlParamMapBuilder.put(TRANSFORM_TIMEOUT_PARAM, mTransformsConfig.getTransformTimeout().toString());
        }

        // Replaced before the request exists, so getErrorId follows this latest request even if
        // building it later fails.
        mBorgTransformResponseHandler = new BorgTransformResponseHandler<>(parser, transformPath);

        final String transformBucket = mTransformsConfig.getTransformBucket();
        final ATVRequestBuilder<T> requestBuilder = ATVRequestBuilder.<T>newBuilder()
                .setUrlPath(BASE_PATH + transformBucket + transformPath)
                .setUrlParamMap(urlParamMapBuilder.build())
                .setResponseHandler(Optional.of(mBorgTransformResponseHandler))
                .setRequestPriority(requestPriority);

        // Edge caching is requested only when the factory was created with it enabled.
        if (mTransformSupportsEdgeCaching) {
            requestBuilder.supportsEdgeCaching();
        }
        return requestBuilder;
    }

    /*
     * @return Map of URL query parameters.
     */
    @Nonnull
    private ImmutableMap<String, String> getAdditionalParameters() {
        final ImmutableMap.Builder<String, String> additionalParams = ImmutableMap.builder();

        // A per-transform stage takes precedence over the config-wide override.
        final RemoteTransformsConfig.TransformStage stageOverride = mTransformSpecificStage.or(mTransformsConfig.getTransformStageOverride());
        // DEFAULT, or a stage without a name, adds no stage param.
        if (!RemoteTransformsConfig.TransformStage.DEFAULT.equals(stageOverride) && stageOverride.getStageName().isPresent()) {
            additionalParams.put(TRANSFORM_STAGE, stageOverride.getStageName().get());
        }

        // The environment param is added only when the config enables the gamma stage.
        if (mTransformsConfig.isBorgGammaStageEnabled()) {
            additionalParams.put("environment", "gamma");
        }
        return additionalParams.build();
    }

    /**
     * Creates a library TPS {@link Request} for this factory's transform path.
     * @return Request to perform.
     */
    @Deprecated
    @Nonnull public Request<T> createLibraryTpsRequest(@Nonnull final ImmutableMap<String, String> urlParams,
                                                       @Nonnull final RequestPriority requestPriority,
                                                       @Nonnull final Parser<T> parser) throws RequestBuildException {
        // Needs the constructor-supplied path; there is no overload of this method that takes one.
        Preconditions.checkState(mTransformPath.isPresent(),
                "Must call createRequestBuilder with an explicit transform path if none was provided at compile-time.");
        Preconditions.checkNotNull(urlParams, "params");
        Preconditions.checkNotNull(requestPriority, "priority");
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableMap<String, String> urlParamMap = ImmutableMap.<String, String>builder()
                .putAll(getAdditionalParameters()).putAll(urlParams).build();

        // Unlike createRequestBuilder, this path adds no jsTimeout param and never requests edge
        // caching.
        mBorgTransformResponseHandler = new BorgTransformResponseHandler<>(parser, mTransformPath.get());
        final String transformBucket = mTransformsConfig.getTransformBucket();
        // The library TPS builder gets a fixed script path no matter what request context it is
        // given.
        final ATVRequestBuilder<T> requestBuilder = ATVRequestBuilder.<T>newLibraryTpsRequestBuilder(requestContext -> "/library/libraryInitial/noOp.js")
                .setUrlPath(BASE_PATH + transformBucket + mTransformPath.get()).setUrlParamMap(urlParamMap)
                .setResponseHandler(Optional.of(mBorgTransformResponseHandler)).setRequestPriority(requestPriority);
        return requestBuilder.legacyBuildWithFillerAuth();
    }

    /**
     * Creates a {@link Request} for this factory's transform path.
     * @return Request to perform.
     */
    @Nonnull public Request<T> createRequest(@Nonnull final ImmutableMap<String, String> urlParams,
                                             @Nonnull final RequestPriority requestPriority,
                                             @Nonnull final Parser<T> parser) throws RequestBuildException {
        return createRequestBuilder(urlParams, requestPriority, parser).legacyBuildWithFillerAuth();
    }

    @Nonnull
    public Request<T> createRequest(@Nonnull final String transformPath,
                                              @Nonnull final ImmutableMap<String, String> urlParams,
                                              @Nonnull final RequestPriority requestPriority,
                                              @Nonnull final Parser<T> parser) throws RequestBuildException {
        return createRequestBuilder(transformPath, urlParams, requestPriority, parser).legacyBuildWithFillerAuth();
    }
    
    /*
     * @return a {@link ATVRequestBuilder} that is pre-configured based on RemoteTransformsConfig
     */
    @VisibleForTesting
    @Nonnull public ATVRequestBuilder<T> createRequestBuilder(@Nonnull final ImmutableMap<String, String> urlParams,
                                                              @Nonnull final RequestPriority requestPriority,
                                                              @Nonnull final Parser<T> parser) {
        // Fails when the factory was created without a path. Use the overload that takes a
        // transform path instead.
        Preconditions.checkState(mTransformPath.isPresent(),
                "Must call createRequestBuilder with an explicit transform path if none was provided at compile-time.");
        return createRequestBuilder(mTransformPath.get(), urlParams, requestPriority, parser);
    }

    /*
     * @return Optional error ID from the Borg http response received by the BorgTransformResponseHandler
     */
    @Nonnull
    public Optional<String> getErrorId() {
        // Absent until a request has been built. Afterwards it reflects the most recently built
        // request.
        return mBorgTransformResponseHandler == null ? Optional.absent() : mBorgTransformResponseHandler.getErrorId();
    }
}
