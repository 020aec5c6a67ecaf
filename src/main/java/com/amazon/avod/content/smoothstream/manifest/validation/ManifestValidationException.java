package com.amazon.avod.content.smoothstream.manifest.validation;

/**
 * Thrown when a parsed manifest fails a check of its structure.
 */
public class ManifestValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ManifestValidationException(final String message) {
        super(message);
    }
}
