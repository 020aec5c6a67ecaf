/*
 * Immutable value read by Jackson from JSON that says whether a profile may be associated, as an
 * ALLOWED or DENIED action plus a reason such as a teen account or reaching the active profile
 * limit.
 */
package com.amazon.avod.profile.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents the ability to associate a profile.
 */
@Immutable
public class AssociateProfilePermission {

    private final ProfilePermissionAction mAction;
    private final AssociateProfilePermissionReason mReason;

    /**
     * Action and reason are both required; a null for either, including an absent JSON property,
     * throws NullPointerException here.
     */
    @JsonCreator
    public AssociateProfilePermission(
            @JsonProperty("action") @Nonnull ProfilePermissionAction action,
            @JsonProperty("reason") @Nonnull AssociateProfilePermissionReason reason
    ) {
        mAction = Preconditions.checkNotNull(action, "action");
        mReason = Preconditions.checkNotNull(reason, "reason");
    }

    @Nonnull
    public ProfilePermissionAction getAction() { return mAction; }

    @Nonnull
    public AssociateProfilePermissionReason getReason() { return mReason; }
}
