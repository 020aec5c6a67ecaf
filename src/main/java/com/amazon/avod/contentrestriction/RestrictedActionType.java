package com.amazon.avod.contentrestriction;

import com.google.common.base.Optional;

/**
 * The set of Restrictions that can be applied.
 * Some are included from external sources; for these every
 * locale may have the ability to decide how to define them.
 */
public enum RestrictedActionType {
    /** Guard the entire app behind a PIN, preventing access to everything. */
    APPLICATION_LOCK("VIDEO_STORE_BLOCKED"),
    /** Guard the playback button behind a PIN. */
    PLAYBACK("PASSWORD_PROTECT_VIDEO_PLAYBACK"),
    /** Guard the purchase/rent button behind a PIN. */
    PURCHASE("PASSWORD_PROTECT_PURCHASE"),
    /** Download restriction; has no admin name. */
    DOWNLOAD;

    /**
     * Absent only for DOWNLOAD. The other constants carry the name used when reading Admin files.
     */
    private final Optional<String> mAdminName;

    /** Creates a new instance of the RestrictedActionType enum class for fields w/o admin names defined. */ 
    RestrictedActionType() {
        mAdminName = Optional.absent();
    }

    /** Creates a new instance of the RestrictedActionType enum class for fields w/ admin names defined. */
    RestrictedActionType(final String adminName) {
        // Optional.of rejects null, so every constant declared with an admin name must pass a
        // non-null one.
        mAdminName = Optional.of(adminName);
    }

    /**
     * Returns the external name of the Constraint.
     * If a Constraint is absent, then no admin name was
     * entered, and the internal name should instead be used.
     * <p/>
     * This is exclusively for reading Admin files; do not use this
     * for display strings.
     *
     * @return The external name of this Constraint, or absent if
     * none was defined.
     */
    public Optional<String> getRestrictionAdminName() {
        return mAdminName;
    }
}
