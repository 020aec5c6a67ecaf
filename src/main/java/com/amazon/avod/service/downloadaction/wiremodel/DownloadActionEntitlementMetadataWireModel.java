package com.amazon.avod.service.downloadaction.wiremodel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire model for user entitlement metadata.
 * Wire model only used as intermediate class for parsed data from service response.
 * Populated by the ObjectMapper.
 */
@SuppressFBWarnings(
        justification = "POJO for ObjectMapper",
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"}
)
public class DownloadActionEntitlementMetadataWireModel {
    public String benefitId;
    public String benefitName;
    // Only entitlementType and windowEnd are copied into the DownloadAction. Boxed types let a
    // value missing from the JSON stay null.
    public String entitlementType;
    public Boolean isRentalClockStarted;
    public Long rentalTermHoursToPlayback;
    public Long rentalTermHoursToStart;
    public Long windowEnd;
    public Long windowStart;
}
