package com.amazon.avod.core.constants;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An enumeration of restriction types and the reasons behind those restrictions.
 */
public enum RestrictionType {

    /**
     * Returned when a user hasn't confirmed being an 'adult' to gain access to some content.
     */
    NEEDS_AGE_CONFIRMATION("ageVerificationRequired", "adult"),

    /**
     * Returned when a user hasn't verified their age for restricted content.
     */
    NEEDS_FSK_VERIFICATION("ageVerificationRequired", "ageRestrictedRating"),

    /**
     * Returned when a user hasn't setup a PIN for restricted content.
     */
    NEEDS_FSK_PIN_SETUP("pinSetupRequired", "ageRestrictedRating"),

    /**
     * Returned when a profile has come across FSK18 content and a PIN hasn't been entered
     * during the session or the previously entered PIN has expired.
     */
    NEEDS_FSK_PIN_ENTRY("pinRequired", "ageRestrictedRating"),

    /**
     * Returned when a user must enter their PIN to view content restricted by rating.
     */
    NEEDS_RATING_PIN_ENTRY("pinRequired", "rating"),

    /**
     * Returned when a PIN is required because purchase PIN is enabled.
     */
    NEEDS_WEBSITE_PURCHASE("pinRequired", "purchasePinEnabled"),

    /**
     * The current profile needs to setup a PIN for TR content.
     */
    NEEDS_TIME_RESTRICTED_PIN_SETUP("pinSetupRequired", "timeRestrictedRating"),

    /**
     * Returned when a profile has come across TR content and a PIN hasn't been entered during
     * the session, or the entered PIN has expired.
     */
    NEEDS_TIME_RESTRICTED_PIN_ENTRY("pinRequired", "timeRestrictedRating"),

    /**
     * Returned when there's no restriction.
     */
    NONE,

    /**
     * Returned when the restriction state is unable to be determined.
     */
    UNDETERMINED,

    /**
     * Returned when we receive some other restriction type from the server.
     */
    OTHER_RESTRICTION,

    /**
     * NONE, UNDETERMINED, OTHER_RESTRICTION and BYPASS_PIN_PREVIOUSLY_VALIDATED use the
     * no-argument constructor, so their type and reason are both empty strings.
     */
    BYPASS_PIN_PREVIOUSLY_VALIDATED;

    /**
     * @return If the current profile is blocked from viewing a requested title due to reasons other than an external
     * interaction
     */
    public static boolean blockedFromOtherServerRestriction(final RestrictionType restrictionType) {
        return restrictionType == OTHER_RESTRICTION;
    }

    /**
     * @return if the current profile is blocked from viewing a requested title because of a rating restriction
     */
    public static boolean blockedFromViewingRestrictionRating(final RestrictionType restrictionType) {
        return restrictionType == NEEDS_RATING_PIN_ENTRY;
    }

    /**
     * @return if bypassing of the PIN check is allowed.
     */
    public static boolean bypassPINCheckAllowed(final RestrictionType restrictionType) {
        return restrictionType == BYPASS_PIN_PREVIOUSLY_VALIDATED;
    }

    /**
     * @return the RestrictionType object that matches the RestrictionType & RestrictionReason argument. If no match is found, returns
     * OTHER_RESTRICTION.
     */
    public static RestrictionType forTypeString(@Nonnull final String restrictionTypeString,
                                                @Nonnull final String restrictionReasonString) {
        Preconditions.checkNotNull(restrictionTypeString, "restrictionTypeString");
        Preconditions.checkNotNull(restrictionReasonString, "restrictionReasonString");

        // Scans in declaration order and returns the first match. Each constant with arguments has
        // a distinct type and reason pair. Among the blank constants, a blank pair matches NONE
        // because it is declared first, so reordering the blank constants changes the result.
        for (final RestrictionType restrictionType : RestrictionType.values()) {
            // Both strings must match. For example, "pinRequired" with "rating" gives
            // NEEDS_RATING_PIN_ENTRY, while "pinRequired" with an unlisted reason falls through.
            if (restrictionType.getRestrictionType().equals(restrictionTypeString)
                    && restrictionType.getRestrictionReason().equals(restrictionReasonString)) {
                return restrictionType;
            }
        }

        // An unrecognised pair maps here instead of throwing.
        return OTHER_RESTRICTION;
    }

    public static boolean isFSK18Content(final RestrictionType restrictionType) {
        // needsExternalSetup also covers time-restricted PIN setup, so this returns true for
        // NEEDS_TIME_RESTRICTED_PIN_SETUP as well as the FSK cases.
        return needsExternalSetup(restrictionType) || restrictionType == NEEDS_FSK_PIN_ENTRY;
    }

    public static boolean isTimeRestrictedContent(final RestrictionType restrictionType) {
        // needsExternalSetup also covers FSK verification and FSK PIN setup, so this returns true
        // for those too.
        return needsExternalSetup(restrictionType) || restrictionType == NEEDS_TIME_RESTRICTED_PIN_ENTRY;
    }

    public static boolean needsExternalSetup(final RestrictionType restrictionType) {
        // Covers three constants: FSK age verification, FSK PIN setup and time-restricted PIN
        // setup. NEEDS_AGE_CONFIRMATION is not included.
        return needsFSKUserAgeVerification(restrictionType) || needsFSKUserPinSetup(restrictionType) || needsTimeRestrictedUserPinSetup(
                restrictionType);
    }

    public static boolean needsFSK18TitlePinEntry(final RestrictionType restrictionType) {
        return NEEDS_FSK_PIN_ENTRY == restrictionType;
    }

    public static boolean needsFSKUserAgeVerification(final RestrictionType restrictionType) {
        return NEEDS_FSK_VERIFICATION == restrictionType;
    }

    public static boolean needsFSKUserPinSetup(final RestrictionType restrictionType) {
        return NEEDS_FSK_PIN_SETUP == restrictionType;
    }

    public static boolean needsServerRefresh(final RestrictionType restrictionType) {
        // True for every external-setup case plus UNDETERMINED.
        return needsExternalSetup(restrictionType) || UNDETERMINED == restrictionType;
    }

    public static boolean needsTimeRestrictedPinEntry(final RestrictionType restrictionType) {
        return NEEDS_TIME_RESTRICTED_PIN_ENTRY == restrictionType;
    }

    public static boolean needsTimeRestrictedUserPinSetup(final RestrictionType restrictionType) {
        return NEEDS_TIME_RESTRICTED_PIN_SETUP == restrictionType;
    }

    public static boolean needsTitlePinEntry(final RestrictionType restrictionType) {
        // NEEDS_WEBSITE_PURCHASE shares the "pinRequired" type but is not included here.
        return NEEDS_FSK_PIN_ENTRY == restrictionType ||
                NEEDS_RATING_PIN_ENTRY == restrictionType ||
                NEEDS_TIME_RESTRICTED_PIN_ENTRY == restrictionType;
    }

    public static boolean needsUserAgeConfirmation(final RestrictionType restrictionType) {
        return NEEDS_AGE_CONFIRMATION == restrictionType;
    }

    /**
     * Initializes a RestrictionType enum item with a restriction type and a restriction reason. A restriction reason is required.
     */
    private RestrictionType(final String restrictionType, final String restrictionReason) {
        mRestrictionType = Preconditions.checkNotNull(restrictionType, "restrictionType cannot be null");
        mRestrictionReason = Preconditions.checkNotNull(restrictionReason, "restrictionReason cannot be null");
    }

    /**
     * Initializes a RestrictionType enum item with a blank restriction type and reason.
     */
    private RestrictionType() {
        // Delegating with empty strings satisfies the null checks in the two-argument constructor.
        this("", "");
    }

    String getRestrictionReason() {
        return mRestrictionReason;
    }

    String getRestrictionType() {
        return mRestrictionType;
    }

    private final String mRestrictionType;
    private final String mRestrictionReason;
}
