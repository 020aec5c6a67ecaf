package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nullable;

/**
 * Class which specifies the ad server used to transmit serve the ad. For identification
 * purposes only.
 */
public class VastAdSystem {
    private final String mVersion;
    private final String mAdServer;

    /**
     * Both values are optional and stored unchanged, so either getter can return null.
     */
    public VastAdSystem(@Nullable final String version, @Nullable final String adServer) {
        mVersion = version;
        mAdServer = adServer;
    }

    /**
     * Returns the string identifying the server.
     *
     * @return The identifying server.
     */
    @Nullable
    public String getAdServer() { return mAdServer; }

    /**
     * Returns the version of the VAST response, i.e. 1.0, 2.0, or 3.0.
     *
     * @return The version string.
     */
    @Nullable
    public String getVersion() { return mVersion; }
}
