package com.amazon.avod.profile.create;

import com.amazon.avod.core.remotetransform.RemoteTransformResponseParser;
import com.amazon.bolthttp.Request;

import javax.annotation.Nonnull;

/**
 * Parser for a {@link GetNextAvailableAvatarResponse} via remote transformation.
 */
public class GetNextAvailableAvatarResponseParser extends RemoteTransformResponseParser<GetNextAvailableAvatarResponse> {

    /**
     * getSaveFilename ignores the request, so every request saves its raw response under this one
     * name.
     */
    private static final String FILE_NAME = "next-available-avatar-response.json";

    /**
     * Creates a parser for a {@link GetNextAvailableAvatarResponse} with filename
     * used for saving raw response {@link #FILE_NAME}
     */
    public GetNextAvailableAvatarResponseParser() {
        super(GetNextAvailableAvatarResponse.class);
    }

    /**
     * Returns the raw saved response filename {@link #FILE_NAME}.
     */
    @Nonnull
    @Override
    protected String getSaveFilename(@Nonnull Request<GetNextAvailableAvatarResponse> request) {
        // Same name for every request, whatever its contents.
        return FILE_NAME;
    }
}
