/*
 * Turns a downloadability response body into a DownloadActions that holds one entry for the title
 * ID given at construction. parse reads the bytes into a DownloadActionResponseWireModel through
 * the AssimilatorObjectMapper, passes the first wire entry to the DownloadActionTransformer, and
 * stores the result under that title ID. The public constructor creates its own mapper and
 * transformer, while the package-private one takes them from tests.
 */
package com.amazon.avod.service.downloadaction;

import com.amazon.avod.http.Parser;
import com.amazon.avod.mobileservice.AssimilatorObjectMapper;
import com.amazon.avod.mobileservice.TransformResponse;
import com.amazon.avod.service.downloadaction.wiremodel.DownloadActionResponseWireModel;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.bolthttp.Request;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * An ObjectMapper-based DownloadActions specific parser for service responses.
 */
class DownloadActionObjectMapperParser implements Parser<DownloadActions> {
    private final AssimilatorObjectMapper mObjectMapper;
    private final DownloadActionTransformer mDownloadActionTransformer;
    /**
     * This is the key of the single map entry that each parse produces, since parse never reads a
     * title ID from the body.
     */
    private final String mTitleId;

    @VisibleForTesting
    DownloadActionObjectMapperParser(@Nonnull final AssimilatorObjectMapper assimilatorObjectMapper,
                                     @Nonnull final DownloadActionTransformer downloadActionTransformer,
                                     @Nonnull final String titleId) {
        mObjectMapper = Preconditions.checkNotNull(assimilatorObjectMapper, "assimilatorObjectMapper");
        mDownloadActionTransformer = Preconditions.checkNotNull(downloadActionTransformer, "downloadActionTransformer");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
    }

    public DownloadActionObjectMapperParser(@Nonnull final String titleId){
        this(new AssimilatorObjectMapper(), new DownloadActionTransformer(), titleId);
    }

    @Override
    public DownloadActions parse(@Nonnull final Request<DownloadActions> request,
                                 @Nonnull final Headers headers, @Nonnull final byte[] body) throws IOException {
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(headers, "headers");
        Preconditions.checkNotNull(body, "body");

        final ImmutableMap.Builder<String, Optional<DownloadAction>> downloadActions = ImmutableMap.builder();
        Optional<DownloadAction> transformedDownloadAction;
        // Any IOException from readValue leaves parse and reaches the caller.
        final TransformResponse<DownloadActionResponseWireModel> objectMapperResponse =  mObjectMapper.readValue(
                body, DownloadActionResponseWireModel.class);
        // Only the first wire entry is used. An empty list stores absent rather than leaving the
        // title out, so the built map always has exactly one key.
        if (!objectMapperResponse.resource.downloadAction.isEmpty()) {
            transformedDownloadAction = mDownloadActionTransformer.apply(objectMapperResponse.resource.downloadAction.get(0));
        } else {
            transformedDownloadAction = Optional.absent();
        }
        // The transformer can also return absent, for example when canDownload is null, so an
        // absent value means no usable action for a title that is still present in the map.
        downloadActions.put(mTitleId, transformedDownloadAction);
        return new DownloadActions(downloadActions.build());
    }
}
