package com.amazon.avod.profile.manager;

import com.amazon.avod.core.remotetransform.RemoteTransformResponseParser;
import com.amazon.bolthttp.Request;

import javax.annotation.Nonnull;

/**
 * Parser for a {@link GetActiveProfilePermissionsResponse} via remote transformation.
 */
public class GetActiveProfilePermissionsResponseParser
        extends RemoteTransformResponseParser<GetActiveProfilePermissionsResponse> {

    /**
     * getSaveFilename ignores the request, so every request saves its raw response under this one
     * name.
     */
    private static final String FILE_NAME = "get-active-profile-permissions-response.json";

    /**
     * Creates a parser for a {@link GetActiveProfilePermissionsResponse} with filename
     * used for saving raw response {@link #FILE_NAME}
     */
    public GetActiveProfilePermissionsResponseParser() {
        super(GetActiveProfilePermissionsResponse.class);
    }

    /**
     * Returns the raw saved response filename {@link #FILE_NAME}.
     */
    @Nonnull
    @Override
    protected String getSaveFilename(@Nonnull Request<GetActiveProfilePermissionsResponse> request) {
        // Same name for every request, whatever its contents.
        return FILE_NAME;
    }
}
