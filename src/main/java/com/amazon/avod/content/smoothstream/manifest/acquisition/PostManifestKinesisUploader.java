/*
 * Uploads captured manifests through PostManifestKinesisService. Each payload's JSON is saved as a
 * record in the MANIFESTS stream, and a single submitAllRecords call follows the loop.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.postmanifest.PostManifestKinesisService;
import com.amazon.avod.postmanifest.PostManifestKinesisService.PostManifestKinesisStreamType;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Sends captured manifests to the manifests stream of {@link PostManifestKinesisService}: each
 * payload is saved as a record, then all saved records are submitted.
 */
public class PostManifestKinesisUploader implements ManifestUploader {
    private final PostManifestKinesisService mKinesisService;

    /**
     * The public constructor uses the service's shared instance. The package-private one lets
     * another service instance be passed in.
     */
    public PostManifestKinesisUploader() {
        this(PostManifestKinesisService.getInstance());
    }

    PostManifestKinesisUploader(@Nonnull final PostManifestKinesisService kinesisService) {
        mKinesisService = Preconditions.checkNotNull(kinesisService, "kinesisService");
    }

    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        Preconditions.checkNotNull(payloads, "payloads");
        for (final PostManifestPayload payload : payloads) {
            mKinesisService.saveRecord(payload.toJSON(), PostManifestKinesisStreamType.MANIFESTS);
        }
        // An empty list saves no records in the loop, so the submit is skipped.
        if (!payloads.isEmpty()) {
            mKinesisService.submitAllRecords();
        }
    }
}
