package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.smoothstream.manifest.Manifest;

/**
 * Checks a parsed manifest before a session uses it.
 */
public interface ManifestValidator {
    /**
     * @return the manifest to use, which passed the checks.
     * @throws ManifestValidationException if the manifest fails a check.
     */
    Manifest validate(Manifest manifest) throws ManifestValidationException;
}
