/*
 * Immutable value read by Jackson from JSON that says whether a profile may be disassociated, as
 * an ALLOWED or DENIED action plus a reason such as the profile being implicit or a household
 * profile.
 */
package com.amazon.avod.profile.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents the ability to disassociate a profile.
 */
@Immutable
public class DisassociateProfilePermission {

    private final ProfilePermissionAction mAction;
    private final DisassociateProfilePermissionReason mReason;

    /**
     * Action and reason are both required; a null for either, including an absent JSON property,
     * throws NullPointerException here.
     */
    @JsonCreator
    public DisassociateProfilePermission(
            @JsonProperty("action") @Nonnull ProfilePermissionAction action,
            @JsonProperty("reason") @Nonnull DisassociateProfilePermissionReason reason
    ) {
        mAction = Preconditions.checkNotNull(action, "action");
        mReason = Preconditions.checkNotNull(reason, "reason");
    }

    @Nonnull
    public ProfilePermissionAction getAction() { return mAction; }

    @Nonnull
    public DisassociateProfilePermissionReason getReason() { return mReason; }
}
