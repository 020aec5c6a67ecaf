package com.amazon.avod.profile.manager;

/**
 * The possible actions for permission allowed or denied.
 */
public enum ProfilePermissionAction {
    /**
     * Each permission pairs one of these with its own reason enum.
     */
    ALLOWED,
    DENIED;
}
