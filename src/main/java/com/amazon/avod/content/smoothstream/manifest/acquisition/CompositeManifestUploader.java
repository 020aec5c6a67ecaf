/*
 * Fans each upload call out to a fixed list of uploaders, in list order, passing every one the
 * same payload list.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Hands the captured manifests to each of several uploaders, in order.
 */
public class CompositeManifestUploader implements ManifestUploader {
    private final ImmutableList<ManifestUploader> mManifestUploaders;

    public CompositeManifestUploader(@Nonnull final List<ManifestUploader> manifestUploaders) {
        // copyOf takes a snapshot, so later changes to the caller's list do not change which
        // uploaders are called. It also rejects null elements.
        mManifestUploaders = ImmutableList.copyOf(Preconditions.checkNotNull(manifestUploaders, "manifestUploaders"));
    }

    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        Preconditions.checkNotNull(payloads, "payloads");
        // An exception thrown by one uploader ends the loop, so the uploaders after it never get
        // the payloads.
        for (final ManifestUploader manifestUploader : mManifestUploaders) {
            manifestUploader.upload(payloads);
        }
    }
}
