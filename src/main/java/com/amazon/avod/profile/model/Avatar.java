/*
 * Immutable pairing of an avatar id with its image URLs, built by Jackson from the avatarId and
 * avatarUrls properties; the package-private constructor rejects null for both, so neither getter
 * returns null.
 */
package com.amazon.avod.profile.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Model class representing an Avatar.
 */
@Immutable
public class Avatar implements Serializable {

    private final String mAvatarId;
    private final AvatarUrls mAvatarUrls;

    @JsonCreator
    Avatar(@JsonProperty("avatarId") @Nonnull String avatarId,
                   @JsonProperty("avatarUrls") @Nonnull AvatarUrls avatarUrls) {
        // checkNotNull throws NullPointerException naming the missing property, so JSON without
        // avatarId or avatarUrls fails while the object is built.
        mAvatarId = Preconditions.checkNotNull(avatarId, "avatarId");
        mAvatarUrls = Preconditions.checkNotNull(avatarUrls, "avatarUrls");
    }

    @Nonnull
    public String getAvatarId() {
        return mAvatarId;
    }

    @Nonnull
    public AvatarUrls getAvatarUrls() {
        return mAvatarUrls;
    }
}
