/*
 * Turns the profile-listing JSON into a GetProfilesResponse through the inherited remote-transform
 * parsing, then enforces two contract rules before returning it: profile ids are unique and
 * exactly one profile is the default. A failure of either rule surfaces as JsonContractException
 * from parse, so a response that breaks them is never returned. getSaveFilename gives the same
 * file name for every request.
 */
package com.amazon.avod.profile.network;

import com.amazon.avod.core.remotetransform.RemoteTransformResponseParser;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Parser to turn the JSON response from /profile/listPrimeVideoProfiles/v1 into a
 * GetProfilesResponse object.
 */
public class GetProfilesResponseParser extends RemoteTransformResponseParser<GetProfilesResponse> {
    private static final String FILE_NAME = "profiles-data.json";

    public GetProfilesResponseParser() {
        super(GetProfilesResponse.class);
    }

    @Nonnull
    @Override
    protected String getSaveFilename(@Nonnull final Request<GetProfilesResponse> request) {
        return FILE_NAME;
    }

    private void validate(@Nonnull final GetProfilesResponse response) throws JsonContractException {
        try {
            // uniqueIndex throws IllegalArgumentException when two profiles share an id; the built
            // map is discarded, since only the check matters.
            Maps.uniqueIndex(response.getProfiles(), model -> model.getProfileId());
        } catch (IllegalArgumentException e) {
            throw new JsonContractException("profiles list contains duplicates", e);
        }
        final Collection<ProfileModel> defaultProfiles = Collections2.filter(response.getProfiles(),
                model -> model.isDefaultProfile());
        // Zero defaults and several defaults both fail; for example, two default profiles give the
        // message with a count of 2.
        if (defaultProfiles.size() != 1) {
            throw new JsonContractException(
                    String.format("Expected exactly 1 default profile; got %d", defaultProfiles.size()));
        }
    }

    @Override
    public GetProfilesResponse parse(@Nonnull final JsonParser parser)
            throws IOException, JsonContractException {
        final GetProfilesResponse response = super.parse(parser);
        validate(response);
        return response;
    }
}
