package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Objects of this class represent parsed VMAP documents. These represent both sequences (0+) of
 * ad breaks and (0+) extensions specified in the document.
 */
public class VmapDocument {
    private final String mVersion;
    private final List<VmapAdBreak> mAdBreaks;
    private final List<VmapExtension> mExtensions;

    /**
     * Constructor for VmapDocument objects.
     * @param version the VMAP spec version string.
     * @param adBreaks a list of ad breaks or null if none were specified.
     * @param extensions the list of extensions or null if none were specified.
     */
    public VmapDocument(@Nonnull final String version, @Nullable final List<VmapAdBreak> adBreaks, @Nullable List<VmapExtension> extensions) {
        // The version is required and fails fast on null.
        this.mVersion = Preconditions.checkNotNull(version, "version");
        // The lists are stored as given, neither copied nor replaced with empty lists. Null means
        // none were specified, and later changes to the caller's lists show through the getters.
        this.mAdBreaks = adBreaks;
        this.mExtensions = extensions;
    }

    /**
     * @return a List of ad breaks defined in this VMAP document, or null if none were specified.
     */
    @Nullable
    public List<VmapAdBreak> getAdBreaks() {
        return mAdBreaks;
    }

    /**
     * @return the extensions If null, the caller should handle it.
     */
    @Nullable
    public List<VmapExtension> getExtensions() {
        return mExtensions;
    }

    /**
     * @return the mVersion
     */
    @Nonnull
    public String getVersion() {
        return mVersion;
    }
}
