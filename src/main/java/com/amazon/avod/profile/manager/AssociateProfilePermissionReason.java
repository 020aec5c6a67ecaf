package com.amazon.avod.profile.manager;

/**
 * The possible reasons for associate permission allowed or denied.
 */
public enum AssociateProfilePermissionReason {
    /** default reason for allowed permission */
    NO_RESTRICTIONS,
    /** default reason for denied permission on teen accounts*/
    TEEN_ACCOUNT,
    /** default reason for denied permission on accounts that have reached the limit of active profiles */
    REACHED_LIMIT
}
