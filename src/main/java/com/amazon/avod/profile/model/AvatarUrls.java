/*
 * Immutable holder of an avatar image's two URL variants, round and square, read from JSON
 * properties of those names; both are required and never null once constructed.
 */
package com.amazon.avod.profile.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Model class representing all the different sized urls for an Avatar image.
 */
@Immutable
public class AvatarUrls implements Serializable {
    private final String mRound;
    private final String mSquare;

    @JsonCreator
    AvatarUrls(@JsonProperty("round") @Nonnull String round,
                   @JsonProperty("square") @Nonnull String square) {
        // A null or absent round or square property throws NullPointerException here, which stops
        // Jackson from building the Avatar that holds it.
        mRound = Preconditions.checkNotNull(round, "round");
        mSquare = Preconditions.checkNotNull(square, "square");
    }

    @Nonnull
    public String getRoundAvatarUrl() {
        return mRound;
    }

    @Nonnull
    public String getSquareAvatarUrl() {
        return mSquare;
    }
}
