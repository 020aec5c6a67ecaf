package com.amazon.avod.profile.manager;

/**
 * The possible reasons for edit permission allowed or denied.
 */
public enum EditProfilePermissionReason {
    /** default reason for allowed permission */
    NO_RESTRICTIONS;
}
