package com.amazon.avod.service.downloadaction.wiremodel;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Wire model for a DownloadAction json fragment in the downloadability service response.
 * Wire model only used as intermediate class for parsed data from service response.
 * Populated by the ObjectMapper.
 */
@SuppressFBWarnings(
        justification = "POJO for ObjectMapper",
        value = {"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"}
)
public class DownloadActionWireModel {
    // Boxed so a missing value stays null. A null value makes the transformer return absent.
    public Boolean canDownload;
    public String entitlementType;
    public String failure;
    public String failureMessageBody;
    public String failureMessageHeader;
    // May be null. Offer type and window end then stay unset.
    public DownloadActionEntitlementMetadataWireModel userEntitlementMetadata;
}
