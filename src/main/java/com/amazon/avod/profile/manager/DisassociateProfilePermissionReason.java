package com.amazon.avod.profile.manager;

/**
 * The possible reasons for disassociate permission allowed or denied.
 */
public enum DisassociateProfilePermissionReason {
    /** default reason for allowed permission */
    NO_RESTRICTIONS,

    /** default reason for denied permission on implicit profiles */
    IMPLICIT_PROFILE,

    /** default reason for denied permission on household profiles */
    HOUSEHOLD_PROFILE
}
