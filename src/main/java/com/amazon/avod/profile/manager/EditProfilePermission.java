/*
 * Immutable value read by Jackson from JSON that says whether a profile may be edited, as an
 * ALLOWED or DENIED action plus a reason.
 */
package com.amazon.avod.profile.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents the ability to edit a profile.
 */
@Immutable
public class EditProfilePermission {

    private final ProfilePermissionAction mAction;
    private final EditProfilePermissionReason mReason;

    /**
     * Both fields must be non-null; the reason enum has only NO_RESTRICTIONS, so every instance
     * carries that reason whatever its action.
     */
    @JsonCreator
    public EditProfilePermission(
            @JsonProperty("action") @Nonnull ProfilePermissionAction action,
            @JsonProperty("reason") @Nonnull EditProfilePermissionReason reason
    ) {
        mAction = Preconditions.checkNotNull(action, "action");
        mReason = Preconditions.checkNotNull(reason, "reason");
    }

    @Nonnull
    public ProfilePermissionAction getAction() { return mAction; }

    @Nonnull
    public EditProfilePermissionReason getReason() { return mReason; }
}
