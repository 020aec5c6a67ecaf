package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.history.useractivityitem.wiremodel.UserActivityItemWireModel;
import com.amazon.avod.http.Parser;
import com.amazon.avod.mobileservice.AssimilatorObjectMapper;
import com.amazon.avod.mobileservice.TransformResponse;
import com.amazon.bolthttp.Request;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Companion class of {@link UserActivityItemServiceClient} that handles parsing the response
 */
class UserActivityItemObjectMapperParser implements Parser<Optional<LauncherItem.Builder>> {

    private final AssimilatorObjectMapper mObjectMapper;
    private final UserActivityItemTransformer mDownloadActionTransformer;

    /**
     * Creates a new instance of {@link UserActivityItemObjectMapperParser}.
     */
    public UserActivityItemObjectMapperParser() {
        // The default wiring builds its own mapper and transformer. The transformer takes the
        // current Identity instance when it is constructed.
        this(new AssimilatorObjectMapper(), new UserActivityItemTransformer());
    }

    /**
     * Creates a new instance of {@link UserActivityItemObjectMapperParser}.
     *
     * @param assimilatorObjectMapper The object mapper.
     * @param userActivityItemTransformer The transformer that will be used in the parsing.
     */
    @VisibleForTesting
    public UserActivityItemObjectMapperParser(@Nonnull final AssimilatorObjectMapper assimilatorObjectMapper,
                                              @Nonnull final UserActivityItemTransformer userActivityItemTransformer) {
        mObjectMapper = Preconditions.checkNotNull(assimilatorObjectMapper, "assimilatorObjectMapper");
        mDownloadActionTransformer= Preconditions.checkNotNull(userActivityItemTransformer, "downloadActionTransformer");
    }

    /**
     * Returns the {@link LauncherItem.Builder} parsed from the headers and body.
     *
     * @param request HttpRequest to parse, must not be null
     * @param headers HttpResponseHeaders to parse, must not be null
     * @param body Response body to parse
     * @return a {@link LauncherItem.Builder} for the serialized {@link UserActivityItemWireModel} populated from the body, or absent if
     * no model is populated in the tranformed response
     * @throws IOException If error deserializing the body.
     */
    @Override
    public Optional<LauncherItem.Builder> parse(@Nonnull Request<Optional<LauncherItem.Builder>> request, @Nonnull Headers headers,
                                                @Nonnull byte[] body) throws IOException {
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(headers, "headers");
        Preconditions.checkNotNull(body, "body");
        // The mapper returns a TransformResponse that wraps the model, and resource is null when
        // the transform produced no model. A deserialization IOException goes to the caller;
        // UserActivityItemResponseHandler turns it into absent.
        final TransformResponse response = mObjectMapper.readValue(body, UserActivityItemWireModel.class);
        // The cast holds because readValue was given UserActivityItemWireModel.class. A null
        // resource yields absent, and the transformer can also return absent, for example when the
        // model has no externalCard.
        return response.resource == null ? Optional.<LauncherItem.Builder>absent()
            : mDownloadActionTransformer.apply((UserActivityItemWireModel) response.resource);
    }
}
