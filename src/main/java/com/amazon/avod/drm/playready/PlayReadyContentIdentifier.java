package com.amazon.avod.drm.playready;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Names a piece of PlayReady content for a license request: the title and the PlayReady header of
 * its DRM asset id, with the key id the header names.
 */
public class PlayReadyContentIdentifier {
    private final String mTitleId;
    private final PlayReadyHeader mHeader;

    private PlayReadyContentIdentifier(@Nonnull final String titleId, @Nullable final PlayReadyHeader header) {
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mHeader = header;
    }

    /**
     * @param titleId the title (ASIN) of the content.
     * @param drmAssetId the base64 PlayReady header of the content; a value that is not one leaves
     *                   the identifier without header and key id.
     */
    @Nonnull
    public static PlayReadyContentIdentifier createUsingTitleIdAndDrmAssetId(@Nonnull final String titleId,
            @Nullable final String drmAssetId) {
        return new PlayReadyContentIdentifier(titleId, PlayReadyHeader.fromBase64(drmAssetId));
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nullable
    public PlayReadyHeader getHeader() {
        return mHeader;
    }

    /**
     * @return the key id as a GUID string, null without a header.
     */
    @Nullable
    public String getKeyId() {
        return mHeader != null ? mHeader.getKeyIDAsString() : null;
    }

    /**
     * @return the key id as written in the header (base64 of its bytes), null without a header.
     */
    @Nullable
    public String getKeyIdBase64() {
        return mHeader != null ? mHeader.getKeyIdBase64() : null;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlayReadyContentIdentifier)) {
            return false;
        }
        final PlayReadyContentIdentifier that = (PlayReadyContentIdentifier) other;
        return mTitleId.equals(that.mTitleId) && Objects.equal(getKeyIdBase64(), that.getKeyIdBase64());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTitleId, getKeyIdBase64());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("titleId", mTitleId)
                .add("keyId", getKeyId())
                .toString();
    }
}
