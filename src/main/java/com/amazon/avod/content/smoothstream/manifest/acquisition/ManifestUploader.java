package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Sends captured manifests away for diagnosis.
 */
public interface ManifestUploader {
    void upload(@Nonnull List<PostManifestPayload> payloads);
}
