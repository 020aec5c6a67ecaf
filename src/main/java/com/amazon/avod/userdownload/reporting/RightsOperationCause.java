package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum to represent possible causes for release/consume rights operations on downloads.
 */
public enum RightsOperationCause implements Cause {
    /**
     * The sub-type is "AppRightsReleased" for all constants except the marketplace change, which
     * reports "AppLicenseRemoved".
     */
    RIGHTS_RELEASED_DOWNLOAD_DELETED("AppRightsReleased:DownloadDeletion", "AppRightsReleased"),
    RIGHTS_RELEASED_PRS_DIRECTIVE("AppRightsReleased:PrsDirective", "AppRightsReleased"),
    RIGHTS_RELEASED_NO_SERVER_ENTITLEMENTS("AppRightsReleased:NoServerEntitlements", "AppRightsReleased"),
    RIGHTS_RELEASED_AV_MARKETPLACE_CHANGE("AppRightsReleased:AvMarketplaceChange", "AppLicenseRemoved");

    /**
     * Must stay a compile-time constant, because the enum constructor reads it.
     */
    private static final String OPERATION_NAME = "DownloadRightsOperation";

    private final String mCauseMessage;
    private final String mEventSubType;

    /**
     * Constructs a {@code RightsOperationCause} with a given cause name.
     *
     * @param causeName The type of {@code RightsOperationCause}.
     * @param eventSubType The download event sub-type.
     */
    RightsOperationCause(final String causeName, final String eventSubType) {
        Preconditions.checkNotNull(causeName, "causeMessage");
        // For example, RIGHTS_RELEASED_DOWNLOAD_DELETED gives
        // "DownloadRightsOperation:AppRightsReleased:DownloadDeletion".
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeName);
        mEventSubType = Preconditions.checkNotNull(eventSubType, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Override
    public String getEventSubType() {
        return mEventSubType;
    }

    @Override
    @Nonnull
    public String toReportableString()  {
        return getCauseMessage();
    }
}
