/*
 * Converts one DownloadActionWireModel into an optional DownloadAction by copying its fields into
 * a DownloadAction.Builder. Input without canDownload, and input that the builder rejects, come
 * back as absent rather than as an exception, so the parser can still store an entry for the
 * title.
 */
package com.amazon.avod.service.downloadaction;

import com.amazon.avod.service.downloadaction.wiremodel.DownloadActionWireModel;
import com.amazon.avod.userdownload.DownloadAction;
import com.amazon.avod.userdownload.DownloadActionException;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Function;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transformer to translate service {@link DownloadActionWireModel} objects into {@link DownloadAction} objects.
 */
class DownloadActionTransformer implements Function<DownloadActionWireModel, Optional<DownloadAction>> {
    @Nonnull
    @Override
    public Optional<DownloadAction> apply(@Nullable final DownloadActionWireModel downloadAction) {
        // canDownload is the only field this method requires, and without it no action is built.
        if (downloadAction == null || downloadAction.canDownload == null) {
            return Optional.absent();
        }
        // When userEntitlementMetadata is missing, both the offer type and the window end are set
        // to null. The offer type is taken from the nested entitlementType, not from the top-level
        // one.
        final boolean entitlementIsMissing = downloadAction.userEntitlementMetadata == null;
        final DownloadAction.Builder builder = new DownloadAction.Builder()
                .setIsDownloadRightAvailable(downloadAction.canDownload)
                .setFailure(downloadAction.failure)
                .setFailureMessageBody(downloadAction.failureMessageBody)
                .setFailureMessageHeader(downloadAction.failureMessageHeader)
                .setPredictedOfferTypeFromEntitlement(entitlementIsMissing ?
                        null :
                        downloadAction.userEntitlementMetadata.entitlementType)
                .setWindowEnd(entitlementIsMissing ?
                        null :
                        downloadAction.userEntitlementMetadata.windowEnd);

        Optional<DownloadAction> transformedDownloadAction;
        try {
            // build throws DownloadActionException for field combinations it rejects. In that case
            // the error is logged and reported through failWeakly, and the method returns absent.
            transformedDownloadAction = Optional.of(builder.build());
        } catch (DownloadActionException e) {
            DLog.exceptionf(e, String.format("Retrieved invalid DownloadAction from service. Reason: %s", e.getMessage()));
            Preconditions2.failWeakly("Invalid DownloadAction provided by service");
            transformedDownloadAction = Optional.absent();
        }
        return transformedDownloadAction;
    }
}
