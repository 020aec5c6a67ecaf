/*
 * Catalogs licensing and DRM failure codes as enum constants, each pairing a 32-bit integer code
 * with a readable description, and translates between raw native results and the media framework's
 * error types. A native status string is reduced to an int by errorCodeFromString. fromErrorString
 * then resolves that int through a static code-to-constant map, built once when the enum class
 * initializes; codes missing from the map resolve to UNKNOWN_PLAYREADY_ERROR. matchesErrorCode
 * reports whether an int belongs to this namespace, either because the map holds it or because it
 * falls in a reserved numeric window. getExternalCode turns a constant into a MediaErrorCode by
 * checking the licensing configuration's reset list before a fixed switch, so the configuration
 * can override any per-constant mapping.
 */
package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Namespace for liblicensing errors, which can be thrown up into the media framework.
 */
public enum LicenseError implements MediaInternalErrorCode {
    /* No error occurred */
    NO_ERROR(0, "DRM operation succeeded"),

    /* Software PlayReady initialization errors. */
    SOFTWARE_PLAYREADY_INITIALIZATION(0x60000000, "DRM sub-system provisioning error"),
    /**
     * The SOFTWARE_PLAYREADY_* codes start at 0x60000000, a positive int, so they lie outside the
     * DRM_E_BASE_CODE..DRM_E_MAX_CODE window. matchesErrorCode recognizes them only because the
     * static map holds them. None of them has its own case in licenseErrorToMediaErrorCode, so
     * each reports DrmErrorCode.LICENSE_ERROR unless the configured reset list names its code.
     */
    SOFTWARE_PLAYREADY_SESSION_CREATE_FAILED(0x60000001, "Failed to create a DRM session"),
    SOFTWARE_PLAYREADY_NATIVE_LIB_LOAD_TIMEOUT(0x60000002, "Loading the native libraries timed out"),

    /* Error codes for APIs. */
    UNKNOWN_PLAYREADY_ERROR(0x70000000, "DRM error"),
    /**
     * Lookups use only the numeric value; the grouping comments have no effect. Worked example:
     * the status string "70000001" is read as hex, gets the 0x prefix, decodes to 0x70000001 and
     * resolves to GENERATE_CHALLENGE_FAILURE.
     */
    GENERATE_CHALLENGE_FAILURE(0x70000001, "Failure generating license challenge"),
    PROCESS_RESPONSE_FAILURE(0x70000002, "Failure processing license response"),
    PLAYREADY_PROCESS_RESPONSE_TIMEOUT(0x70000003, "Timed out waiting for PlayReady to process license response"),
    /**
     * QUERY_RIGHTS_FAILURE through FIELD_PROVISIONING_FAILURE use the 0x1100000x family instead of
     * continuing 0x7000000x. The map is keyed on the number, so where a constant is declared in
     * the enum does not change how it is found.
     */
    QUERY_RIGHTS_FAILURE(0x1100000a, "Failure querying license details"),
    LICENSE_DELETE_FAILURE(0x1100000b, "Failure deleting license"),
    OPEN_SESSION_FAILURE(0x1100000c, "Failure opening new licensing session"),
    FIELD_PROVISIONING_FAILURE(0x1100000d, "Failure attempting DRM field provisioning"),

    /* Licensing module internal error codes */
    GET_RIGHTS_NULL(0x12000000, "The rights map returned by the drm module was null"),
    /**
     * These 0x12000000 codes cover checks on the rights map. Only the three expiry constants have
     * dedicated external mappings. LICENSE_RIGHTS_EXPIRED maps to DrmErrorCode.LICENSE_EXPIRED,
     * and the playback-clock and license-clock variants each map to their own more specific
     * DrmErrorCode value. The other rights-map constants fall through to LICENSE_ERROR.
     */
    INVALID_HEADER(0x12000001, "The license header/pssh was invalid"),
    INVALID_KEY_COUNT(0x12000002, "The rights map has an invalid number of keys"),
    INVALID_LICENSE_TYPE(0x12000003, "The rights map has an invalid license type"),
    INVALID_RIGHTS_MAP(0x12000004, "The rights map was malformed"),
    LICENSE_PARSING_FAILED(0x12000005, "Exception when parsing playback or license durations from the rights map"),
    NO_LICENSE_AVAILABLE(0x12000006, "The rights map says no license is available for this content"),
    RIGHTS_PLAYBACK_NOT_ALLOWED(0x12000007, "The rights map does not allow playback"),
    LICENSE_RIGHTS_EXPIRED(0x12000008, "The rights map has expired playback/license clock"),
    LICENSE_RIGHTS_PLAYBACK_CLOCK_EXPIRED(0x12000009, "The rights map has expired playback clock"),
    LICENSE_RIGHTS_LICENSE_CLOCK_EXPIRED(0x1200000a, "The rights map has expired license clock"),

    /* Error codes for AIV licensing service call */
    AIV_LICENSE_SERVICE_CALL_FAILURE(0x70000004, "License service call failure"),
    /**
     * AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR is the only constant that
     * licenseErrorToMediaErrorCode translates to a StandardErrorCode value (NETWORK_ERROR) rather
     * than to a DrmErrorCode or ServiceErrorCode.
     */
    AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR(0x70000005, "License service call failed: network error"),
    AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE(0x70000006, "Could not parse License response"),
    AIV_LICENSE_BAD_SERVER_RESPONSE(0x70000007, "Unparsable response from License service call"),
    AIV_PLAYREADY_INVALID_ARGUMENT(0x70000008, "Bad argument to some BaseDrmSystem method"),
    /**
     * The sequence skips 0x70000009. A status string carrying that value finds no map entry, so
     * fromErrorCode logs it and returns UNKNOWN_PLAYREADY_ERROR. matchesErrorCode also returns
     * false for it, because it is a positive int outside the DRM_E window.
     */
    AIV_DRM_FRAMEWORK_BUSY(0x7000000a, "The single global Drm framework instance is already in use"),
    /**
     * This key-ID mismatch is the one constant mapped to
     * DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE.
     */
    AIV_PLAYREADY_SERVICE_CALL_KEYID_MISMATCH(0x7000000b,
            "GetPlayReadyLicense returned a license with a KeyID that doesn't match the one requested"),
    /**
     * The two offline constants map differently. AIV_OFFLINE_LICENSE_MISSING maps to
     * DrmErrorCode.OFFLINE_LICENSE_MISSING. AIV_OFFLINE_LICENSE_EXPIRED shares
     * DrmErrorCode.LICENSE_EXPIRED with DRM_E_LICENSEEXPIRED and LICENSE_RIGHTS_EXPIRED.
     */
    AIV_OFFLINE_LICENSE_MISSING(0x7000000c, "Downloaded license is missing from store. Device is offline"),
    AIV_OFFLINE_LICENSE_EXPIRED(0x7000000d, "Downloaded license is expired according to DRM DB data and is missing from store. Device is offline"),
    AIV_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE(0x7000000e, "Failed to allocate native memory for decryption"),
    AIV_PLAYREADY_NATIVE_BUFFER_OVERFLOW(0x7000000f, "Buffer overflow in native memory while doing decryption"),
    AIV_PLAYREADY_SERVICE_REQUEST_DENIED(0x70000010, "PlayReady service claims that this account has no rights for the content"),
    AIV_PLAYREADY_SERVICE_REQUEST_DEGRADED(0x70000011, "PlayReady service returned a degraded license that may not reflect actual rights"),
    AIV_PLAYREADY_SERVICE_REQUEST_ERROR(0x70000012, "PlayReady service experienced an error when retrieving the license"),
    AIV_DRM_SYSTEM_MISSING_OWNER(0x70000013, "No owner found for the given asin in DRM content registry"),
    AIV_PLAYREADY_DRM_AUTO_RESET(0x70000014, "Drm System was in a bad state and was reset"),
    AIV_DRM_SYSTEM_MISSING_ASSET_ID(0x70000015, "No asset id found for the given asin in DRM content registry"),
    AIV_DRM_USERID_NOT_PROVIDED(0x70000016, "No userid provided for license acquisition service call"),

    /**
     * This constant still uses the 0x7000xxxx form and maps to
     * ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS. The service-outcome constants after it switch
     * to small decimal codes from 24 through 31.
     */
    AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS(0x70000017, "PlayReady Resource Service -> No rights -> No available streams"),
    /**
     * errorCodeFromString always reads digits as hex, so a plain decimal string does not reach
     * these codes. Worked example: "24" becomes 0x24, which is 36, finds no map entry and yields
     * UNKNOWN_PLAYREADY_ERROR. The string "18" or "0x18" decodes to 24 and resolves here. Passing
     * the int straight to fromErrorCode avoids the issue.
     */
    AIV_LICENSE_SERVICE_CALL_LOAD_SHED(24, "PlayReady Resource Service -> Cached load shed"),
    AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP(25, "PlayReady Resource Service -> No rights -> Invalid GeoIp"),
    /**
     * The service-outcome constants each map to a ServiceErrorCode with a matching name. The
     * exception is AIV_LICENSE_SERVICE_CALL_LOAD_SHED above, which maps to the generic
     * ServiceErrorCode.SERVICE_ERROR.
     */
    AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE(26, "PlayReady Resource Service -> Dependency"),
    AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_DOWNLOAD_RIGHTS(27, "PlayReady Resource Service -> No rights -> Not Owned"),
    AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED(28, "PlayReady Resource Service -> No rights -> Not Owned (Render Unplayable)"),
    AIV_LICENSE_HTTP_PROXY_ERROR(29, "PlayReady Resource Service -> No rights -> AnonymizerIP"),
    /**
     * AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED has no case in licenseErrorToMediaErrorCode, so
     * it reports DrmErrorCode.LICENSE_ERROR. The neighbouring download-rights and
     * download-not-owned constants map to ServiceErrorCode values.
     */
    AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED(30, "PlayReady Resource Service -> No rights -> Not Owned"),
    AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT(31, "PlayReady Resource Service -> No rights -> Blackout"),

    /**
     * The 0x7000xxxx form resumes at 0x70000020, leaving 0x70000018 through 0x7000001f with no map
     * entry. This constant maps to DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED.
     */
    AIV_DRM_SCHEME_NOT_SUPPORTED(0x70000020, "The chosen DRM scheme is not supported"),

    /* PlayReady errors. */
    DRM_E_OUTOFMEMORY(0x80000002, "Insufficient resources exist to complete the request"),
    /**
     * These hex literals exceed Integer.MAX_VALUE. Java accepts that for hex int literals and
     * stores the two's-complement bit pattern, so 0x80004001 is a negative int. It is still below
     * DRM_E_BASE_CODE in signed comparison (0x80004001 < 0x80040000), so the 0x80000002 and
     * 0x80004xxx codes count as matches only through the map.
     */
    DRM_E_NOTIMPL(0x80004001, "The requested operation isn't implemented"),
    DRM_E_FAIL(0x80004005, "The requested operation failed"),
    /**
     * DRM_E_INTERNAL_PLAYREADY_ERROR uses code 1, next to NO_ERROR's 0 rather than in any hex
     * family. The status string "1" or "0x1" parses to 1 and resolves here.
     */
    DRM_E_INTERNAL_PLAYREADY_ERROR(0x00000001, "Internal PlayReady error: possibly a resource leak"),
    DRM_E_HLOS_TAMPERED(0x80004006, "HLOS tampered"),
    DRM_E_OPL_BLOCKED(0x80004007, "OPL blocked"),
    DRM_E_LOAD_IMG(0x80004008, "Failed on loading PlayReady image"),
    DRM_E_VER_MISMATCH(0x80004009, "Version mismatch between HLOS and TZ"),
    DRM_E_SET_BANDWIDTH(0x8000400a, "Failed on setting bandwidth"),
    DRM_E_OUT_OF_BOUND(0x8000400b, "Out of bounds"),

    /**
     * The 0x8003xxxx codes of DRM_E_FILENOTFOUND and DRM_E_FILEOPEN also sort below
     * DRM_E_BASE_CODE, so, like the codes above, they are recognized only via the map.
     */
    DRM_E_FILENOTFOUND(0x80030002, "A requested file could not be found"),
    DRM_E_FILEOPEN(0x8003006e, "A request failed due to a file being open"),
    /**
     * In declaration order, DRM_E_CH_VERSION_MISSING (0x80041103) is the first constant inside the
     * DRM_E window. From here through DRM_E_HDCP_NON_SECURE (0x8004DFFF), every declared code
     * passes the range test in matchesErrorCode even without the map.
     */
    DRM_E_CH_VERSION_MISSING(0x80041103, "Missing content header version"),
    DRM_E_CH_KID_MISSING(0x80041104, "Missing KID attribute in content header"),
    DRM_E_CH_LAINFO_MISSING(0x80041105, "Missing LAINFO attribute in content header"),
    DRM_E_CH_CHECKSUM_MISSING(0x80041106, "Missing content header checksum"),
    DRM_E_CH_ATTR_MISSING(0x80041107, "Missing content header attribute"),
    DRM_E_CH_INVALID_HEADER(0x80041108, "Invalid PlayReady header object"),
    DRM_E_CH_INVALID_CHECKSUM(0x80041109, "Invalid checksum in the header"),
    DRM_E_CH_UNABLE_TO_VERIFY(0x8004110A, "Unable to verify signature of content header"),
    DRM_E_CH_UNSUPPORTED_VERSION(0x8004110B, "Unsupported content header version"),
    DRM_E_CH_UNSUPPORTED_HASH_ALGORITHM(0x8004110C, "Unsupported hash algorithm"),
    DRM_E_CH_UNSUPPORTED_SIGN_ALGORITHM(0x8004110D, "Unsupported signature algorithm"),
    DRM_E_CH_BAD_KEY(0x8004110E, "Invalid decryption key in license store"),
    DRM_E_CH_INCOMPATIBLE_HEADER_TYPE(0x8004110F, "Incompatible content header type"),
    DRM_E_HEADER_ALREADY_SET(0x80041110, "Content header type is already set. Reinitialize is required"),
    DRM_E_CH_NOT_SIGNED(0x80041113, "The header was not signed"),
    DRM_E_CH_UNKNOWN_ERROR(0x80041116, "Unknown content header error"),

    /**
     * Example of toString output for this group: LIC_INVALID_LICENSE renders as "error 0x80041205:
     * LIC_INVALID_LICENSE: Invalid license". None of the LIC_* constants has a dedicated switch
     * case, so all of them report LICENSE_ERROR externally.
     */
    LIC_INIT_FAILURE(0x80041201, "License parser initialization failure"),
    LIC_LICENSE_NOTSET(0x80041202, "License not set"),
    LIC_PARAM_NOT_OPTIONAL(0x80041203, "License parser missing parameter"),
    LIC_MEMORY_ALLOCATION_ERROR(0x80041204, "License parser memory allocation failure"),
    LIC_INVALID_LICENSE(0x80041205, "Invalid license"),
    LIC_FIELD_MISSING(0x80041206, "License field missing"),
    LIC_UNSUPPORTED_VALUE(0x80041207, "Unsupported value in license"),
    LIC_UNKNOWN_ERROR(0x80041208, "Unknown license parsing error"),
    LIC_INVALID_REVLIST(0x80041209, "License has invalid revocation list"),
    LIC_EXPIRED_CERT(0x8004120a, "Expired certificate"),

    DRM_E_LIC_KEY_DECODE_FAILURE(0x80048007, "Key decode failure"),
    DRM_E_LIC_SIGNATURE_FAILURE(0x80048008, "License signature failure"),
    DRM_E_LIC_KEY_AND_CERT_MISMATCH(0x80048013, "Key and cert mismatch"),
    DRM_E_KEY_MISMATCH(0x80048014, "A public/private keypair is mismatched"),
    DRM_E_INVALID_SIGNATURE(0x800480cf, "License signature failure"),

    DRM_E_SYNC_ENTRYNOTFOUND(0x800480d0, "An entry was not found in the sync store"),
    DRM_E_STACKTOOSMALL(0x800480d1, "The stack supplied to the PlayReady API was too small"),
    /**
     * DRM_E_CIPHER_NOTINITIALIZED is mapped to DrmErrorCode.PLAYREADY_CIPHERNOTINITIALIZED. The
     * neighbouring store and crypto codes fall to the default LICENSE_ERROR.
     */
    DRM_E_CIPHER_NOTINITIALIZED(0x800480d2, "Drm_Reader_Decrypt failing because DRM_Reader_Bind failed"),
    DRM_E_DECRYPT_NOTINITIALIZED(0x800480d3, "The DRM decrypt routines were not correctly initialized before trying to decrypt data"),
    DRM_E_SECURESTORE_LOCKNOTOBTAINED(0x800480d4, "Before reading or writing data to securestore in raw mode, first the lock must be obtained using DRM_SST_OpenData"),
    DRM_E_PKCRYPTO_FAILURE(0x800480d5, "An error occurred in an asymmetric cryptographic operation"),
    DRM_E_INVALID_DSTSLOTSIZE(0x800480d6, "Invalid DST slot size is specified"),

    DRMUTIL_UNSUPPORTED_VERSION(0x80049005, "Unsupported version"),
    DRMUTIL_EXPIRED_CERT(0x80049006, "Expired certificate"),
    DRMUTIL_INVALID_CERT(0x80049007, "Invalid certificate"),

    /* PlayReady internal errors */
    DRM_E_DEVICE_NOT_REGISTERED(0x8004A000, "The DEVICEID doesn't exist in the device store"),
    DRM_E_TOO_MANY_INCLUSION_GUIDS(0x8004A001, "The license contained more than DRM_MAX_INCLUSION_GUIDS entries in its inclusion list"),
    DRM_E_REVOCATION_GUID_NOT_RECOGNIZED(0x8004A002, "The revocation list type GUID wasn't recognized"),
    DRM_E_LIC_CHAIN_TOO_DEEP(0x8004A003, "The license chained deeper than this implementation can handle"),
    DRM_E_DEVICE_SECURITY_LEVEL_TOO_LOW(0x8004A004, "The security level of the remote device is too low to receive the license"),
    DRM_E_DST_BLOCK_CACHE_CORRUPT(0x8004A005, "The block header cache returned invalid data"),
    DRM_E_CONTRACT_FAILED(0x8004A006, "The error code returned by the API isn't present in the contract"),
    DRM_E_DST_BLOCK_CACHE_MISS(0x8004A007, "The block header cache didn't contain the requested block header"),

    DRM_E_INVALID_METERRESPONSE_SIGNATURE(0x8004A013, "Invalid signature in meter response"),
    DRM_E_INVALID_LICENSE_REVOCATION_LIST_SIGNATURE(0x8004A014, "Invalid signature in license revocation list"),
    DRM_E_INVALID_METERCERT_SIGNATURE(0x8004A015, "Invalid signature in metering certificate"),
    DRM_E_METERSTORE_DATA_NOT_FOUND(0x8004A016, "Metering data slot not found due to bad data in response file"),
    DRM_E_NO_LICENSES_TO_SYNC(0x8004A017, "No more licenses to sync"),

    DRM_E_INVALID_REVOCATION_LIST(0x8004A018, "The revocation list version doesn't match the current revocation version"),
    DRM_E_ENVELOPE_CORRUPT(0x8004A019, "The envelope archive or file is corrupt"),
    DRM_E_ENVELOPE_FILE_NOT_COMPATIBLE(0x8004A01A, "The envelope file isn't compatible with this version of the porting kit"),
    DRM_E_EXTENDED_RESTRICTION_NOT_UNDERSTOOD(0x8004A01B, "An extensible restriction wasn't understood by the app, and is mark as being required"),
    DRM_E_INVALID_SLK(0x8004A01C, "An ILA SLK (symmetric session key) was found, but didn't contain valid data"),
    DRM_E_DEVCERT_MODEL_MISMATCH(0x8004A01D, "The model string in the certificate doesn't match the model of the device and so the cert must be re-generated"),

    DRM_E_DEVICENOTINIT(0x8004C001, "This device hasn't been initialized against a PlayReady init service"),
    /**
     * DRM_E_DRMNOTINIT has its own external mapping, DrmErrorCode.PLAYREADY_DRMNOTINIT.
     * DRM_E_DEVICENOTINIT just above it falls to LICENSE_ERROR.
     */
    DRM_E_DRMNOTINIT(0x8004C002, "Call failed because PlayReady is not initialized"),
    DRM_E_INVALIDRIGHT(0x8004C003, "A right in the license in invalid"),
    DRM_E_INCOMPATABLELICENSESIZE(0x8004C004, "The size of the license is incompatable. PlayReady doesn't understand this license"),
    DRM_E_INVALIDLICENSEFLAGS(0x8004C005, "The flags in the license are invalid (unknown or conflicting)"),
    DRM_E_INVALIDLICENSE(0x8004C006, "The license is invalid"),
    /**
     * DRM_E_CONDITIONFAIL shares DrmErrorCode.PLAYREADY_HDCPFAIL with DRM_E_HDCP_NON_SECURE, so a
     * failed license condition is reported externally the same way as an insecure output path.
     */
    DRM_E_CONDITIONFAIL(0x8004C007, "A condition in the license failed to pass"),
    DRM_E_CONDITIONNOTSUPPORTED(0x8004C008, "A condition in the license is not supported by this version of PlayReady"),
    /**
     * DRM_E_LICENSEEXPIRED, AIV_OFFLINE_LICENSE_EXPIRED and LICENSE_RIGHTS_EXPIRED all map to
     * DrmErrorCode.LICENSE_EXPIRED. The external code cannot tell them apart, but toString and
     * toReportableString still can.
     */
    DRM_E_LICENSEEXPIRED(0x8004C009, "The license's playback period has ended"),
    DRM_E_LICENSENOTYETVALID(0x8004C00a, "The license playback period hasn't begun yet"),
    /**
     * DRM_E_RIGHTSNOTAVAILABLE is the only constant mapped to DrmErrorCode.SYSTEM_CLOCK_ERROR.
     */
    DRM_E_RIGHTSNOTAVAILABLE(0x8004C00b, "Cannot play content, probably due to clock rollback"),
    DRM_E_LICENSEMISMATCH(0x8004C00c, "The license content ID / SKU ID doesn't match that requested by the app"),
    DRM_E_WRONGTOKENTYPE(0x8004C00d, "The token parameter was of an incompatible type"),
    DRM_E_NORIGHTSREQUESTED(0x8004C00e, "The app hasn't requested any rights before trying to bind"),
    DRM_E_LICENSENOTBOUND(0x8004C00f, "A license hasn't been bound to. Decrypt can't happen without a successful bind call"),
    DRM_E_HASHMISMATCH(0x8004C010, "A Keyed Hash check failed"),
    DRM_E_INVALIDTIME(0x8004C011, "A time structure is invalid"),
    DRM_E_LICENSESTORENOTFOUND(0x8004C012, "The external license store wasn't found"),
    /**
     * DRM_E_LICENSENOTFOUND maps to DrmErrorCode.PLAYREADY_LICENSENOTFOUND. That is separate from
     * AIV_OFFLINE_LICENSE_MISSING, which maps to OFFLINE_LICENSE_MISSING.
     */
    DRM_E_LICENSENOTFOUND(0x8004C013, "No license found for selected content"),
    DRM_E_LICENSEVERSIONNOTSUPPORTED(0x8004C014, "The license version isn't supported by the PlayReady version on the device"),
    DRM_E_INVALIDBINDID(0x8004C015, "The bind ID is invalid"),
    DRM_E_UNSUPPORTEDALGORITHM(0x8004C016, "The encryption algorithm required for this operation isn't supported"),
    DRM_E_ALGORITHMNOTSET(0x8004C017, "The encryption algorithm required for this operation isn't supported"),
    DRM_E_LICENSESERVERNEEDSKEY(0x8004C018, "The license server needs a version of the device bind key from the init service"),
    DRM_E_INVALIDLICENSESTORE(0x8004C019, "Invalid license store (e.g. bad version number)"),
    DRM_E_FILEREADERROR(0x8004C01a, "There was an error reading a file"),
    DRM_E_FILEWRITEERROR(0x8004C01b, "There was an error writing a file"),
    DRM_E_CLIENTTIMEINVALID(0x8004C01c, "The time/clock on the device isn't in sync with the license server within tolerance"),
    DRM_E_DSTSTOREFULL(0x8004C01d, "The data store is full"),
    DRM_E_NOXMLOPENTAG(0x8004C01e, "XML open tag not found"),
    DRM_E_NOXMLCLOSETAG(0x8004C01f, "XML close tag not found"),
    DRM_E_INVALIDXMLTAG(0x8004C020, "Invalid XML tag"),
    DRM_E_NOXMLCDATA(0x8004C021, "No XML CDATA found"),
    DRM_E_DSTNAMESPACEFULL(0x8004C022, "No more room for DST Namespace"),
    DRM_E_DSTNAMESPACENOTFOUND(0x8004C023, "No DST Namespace found"),
    DRM_E_DSTSLOTNOTFOUND(0x8004C024, "DST Dataslot not found"),
    DRM_E_DSTSLOTEXIST(0x8004C025, "DST Dataslot already exists"),
    DRM_E_DSTCORRUPTED(0x8004C026, "The license store is corrupted"),
    DRM_E_DSTSEEKERROR(0x8004C027, "There was an error attempting to seek in the Data Store"),
    DRM_E_DSTNAMESPACEINUSE(0x8004C028, "No DST Namespace in use"),
    DRM_E_INVALID_SECURESTORE_PASSWORD(0x8004C029, "The password used to open the secure store key wasn't able to validate the secure store hash"),
    DRM_E_SECURESTORE_CORRUPT(0x8004C02a, "The secure store is corrupt"),
    DRM_E_SECURESTORE_FULL(0x8004C02b, "The current secure store key is full. No more data can be added"),
    DRM_E_NOACTIONINLICENSEREQUEST(0x8004C02c, "No action(s) added for license request"),
    DRM_E_DUPLICATEDHEADERATTRIBUTE(0x8004C02d, "Duplicated attribute in Header"),
    DRM_E_NOKIDINHEADER(0x8004C02e, "No KID attribute in Header"),
    DRM_E_NOLAINFOINHEADER(0x8004C02f, "No LAINFO attribute in Header"),
    DRM_E_NOCHECKSUMINHEADER(0x8004C030, "No Checksum attribute in Header"),
    DRM_E_DSTBLOCKMISMATCH(0x8004C031, "DST block mismatch"),
    DRM_E_BACKUP_EXISTS(0x8004C032, "Backup file already exist"),
    DRM_E_LICENSE_TOOLONG(0x8004C033, "License size is too long"),
    DRM_E_DSTEXISTS(0x8004C034, "A DST already exists in the specified location"),
    DRM_E_INVALIDDEVICECERTIFICATE(0x8004C035, "The device certificate is invalid"),
    DRM_E_DSTLOCKFAILED(0x8004C036, "Locking a segment of the DST failed"),
    DRM_E_FILESEEKERROR(0x8004C037, "File Seek Error"),
    DRM_E_DSTNOTLOCKEDEXCLUSIVE(0x8004C038, "Existing lock isn't exclusive"),
    DRM_E_DSTEXCLUSIVELOCKONLY(0x8004C039, "Only exclusive lock is accepted"),
    DRM_E_DSTRESERVEDKEYDETECTED(0x8004C03a, "DST reserved key value detected in UniqueKey"),
    DRM_E_V1_NOT_SUPPORTED(0x8004C03b, "V1 Lic Acquisition isn't supported"),
    DRM_E_HEADER_NOT_SET(0x8004C03c, "Content header isn't set"),
    DRM_E_NEEDDEVCERTINDIV(0x8004C03d, "The device certificate is template. It need Devcert Indiv"),
    DRM_E_MACHINEIDMISMATCH(0x8004C03e, "The device has Machine Id different from that in devcert"),
    DRM_E_CLK_INVALID_RESPONSE(0x8004C03f, "The secure clock response is invalid"),
    DRM_E_CLK_INVALID_DATE(0x8004C040, "The secure clock response is invalid"),
    DRM_E_CLK_UNSUPPORTED_VALUE(0x8004C041, "The secure clock response has unsupported value"),
    DRM_E_INVALIDDEVICECERTIFICATETEMPLATE(0x8004C042, "The device certificate is invalid"),
    DRM_E_DEVCERTEXCEEDSIZELIMIT(0x8004C043, "The device certificate exceeds max size"),
    DRM_E_DEVCERTTEMPLATEEXCEEDSSIZELIMIT(0x8004C044, "The device certificate template exceeds max size"),
    DRM_E_DEVCERTREADERROR(0x8004C045, "Device certificate read error; device is probably not provisioned"),
    DRM_E_DEVCERTWRITEERROR(0x8004C046, "Can't store the device certificate"),
    DRM_E_PRIVKEYREADERROR(0x8004C047, "Can't get device private key"),
    DRM_E_PRIVKEYWRITEERROR(0x8004C048, "Can't store device private key"),
    DRM_E_DEVCERTTEMPLATEREADERROR(0x8004C049, "Can't get the device certificate template; is it provisioned?"),
    DRM_E_CLK_NOT_SUPPORTED(0x8004C04a, "The secure clock isn't supported"),
    DRM_E_DEVCERTINDIV_NOT_SUPPORTED(0x8004C04b, "The Devcert Indiv isn't supported"),
    DRM_E_METERING_NOT_SUPPORTED(0x8004C04c, "The Metering isn't supported"),
    DRM_E_CLK_RESETSTATEREADERROR(0x8004C04d, "Can't read Secure clock Reset State"),
    DRM_E_CLK_RESETSTATEWRITEERROR(0x8004C04e, "Can't write Secure clock Reset State"),
    DRM_E_XMLNOTFOUND(0x8004C04f, "A required XML tag wasn't found"),
    DRM_E_METERING_WRONG_TID(0x8004C050, "Wrong TID sent on metering response"),
    DRM_E_METERING_INVALID_COMMAND(0x8004C051, "Wrong command sent on metering response"),
    DRM_E_METERING_STORE_CORRUPT(0x8004C052, "The metering store is corrupt"),
    DRM_E_CERTIFICATE_REVOKED(0x8004C053, "A certificate given to PlayReady was revoked"),
    DRM_E_CRYPTO_FAILED(0x8004C054, "A cryptographic operation failed"),
    DRM_E_STACK_CORRUPT(0x8004C055, "The stack allocator context is corrupt. Likely a buffer overrun problem"),
    DRM_E_UNKNOWN_BINDING_KEY(0x8004C056, "A matching binding key couldn't be found for the license"),
    DRM_E_V1_LICENSE_CHAIN_NOT_SUPPORTED(0x8004C057, "License chaining with V1 content isn't supported"),
    DRM_E_WRONG_TOKEN_TYPE(0x8004C058, "The wrong type of token was used"),
    DRM_E_POLICY_METERING_DISABLED(0x8004C059, "Metering code was called but metering is disabled by group or user policy"),
    DRM_E_POLICY_ONLINE_DISABLED(0x8004C05a, "Online communication is disabled by group policy"),
    DRM_E_CLK_NOT_SET(0x8004C05b, "License may be there but can't be used as secure clock not set"),
    DRM_E_NO_CLK_SUPPORTED(0x8004C05c, "This device doesn't support any Clock. So time bound licenses can't be played"),
    DRM_E_NO_URL(0x8004C05d, "Can't find URL info"),
    DRM_E_UNKNOWN_DEVICE_PROPERTY(0x8004C05e, "Unknown device property"),
    DRM_E_METERING_MID_MISMATCH(0x8004C05f, "The metering ID isn't same in Metering Cert and metering response data"),
    DRM_E_METERING_RESPONSE_DECRYPT_FAILED(0x8004C060, "The encrypted section of metering response can't be decrypted"),
    /**
     * The codes jump from 0x8004C060 to 0x8004C063. For 0x8004C061, matchesErrorCode returns true
     * through the range test, yet fromErrorCode finds no entry and returns
     * UNKNOWN_PLAYREADY_ERROR.
     */
    DRM_E_RIV_TOO_SMALL(0x8004C063, "RIV on the machine is too small"),
    DRM_E_STACK_ALREADY_INITIALIZED(0x8004C064, "DRM_STK_Init called for initialized stack"),
    DRM_E_DEVCERT_REVOKED(0x8004C065, "The device certificate given to PlayReady is revoked"),
    DRM_E_OEM_RSA_DECRYPTION_ERROR(0x8004C066, "Error in OEM RSA Decryption"),
    DRM_E_INVALID_DEVSTORE_ATTRIBUTE(0x8004C067, "Invalid device attributes in the device store"),
    DRM_E_INVALID_DEVSTORE_ENTRY(0x8004C068, "The device store data entry is corrupted"),
    DRM_E_OEM_RSA_ENCRYPTION_ERROR(0x8004C069, "Error in OEM RSA Encryption process"),
    DRM_E_DSTNAMESPACEEXIST(0x8004C06a, "The DST Namespace already exists"),
    DRM_E_PERF_SCOPING_ERROR(0x8004C06b, "Error in performance scope context"),
    DRM_E_PRECISION_ARITHMETIC_FAIL(0x8004C06c, "Operation involving multiple precision arithmetic fails"),
    DRM_E_OEM_RSA_INVALID_PRIVATE_KEY(0x8004C06d, "Invalid private key"),
    DRM_E_NO_OPL_CALLBACK(0x8004C06e, "There is no callback function to process the output restrictions specified in the license"),
    DRM_E_INVALID_PLAYREADY_OBJECT(0x8004C06f, "Structure of PlayReady object is invalid"),
    DRM_E_DUPLICATE_LICENSE(0x8004C070, "There is already a license in the store with the same KID & LID"),
    DRM_E_REVOCATION_NOT_SUPPORTED(0x8004C071, "Device doesn't support revocation, while revocation data was placed into license policy structure"),
    DRM_E_RECORD_NOT_FOUND(0x8004C072, "Record with requested type wasn't found in PlayReady object"),
    DRM_E_BUFFER_BOUNDS_EXCEEDED(0x8004C073, "An array is being referenced outside of its bounds"),
    DRM_E_INVALID_BASE64(0x8004C074, "An input string contains invalid Base64 characters"),
    DRM_E_PROTOCOL_VERSION_NOT_SUPPORTED(0x8004C075, "The protocol version isn't supported"),
    DRM_E_INVALID_LICENSE_RESPONSE_SIGNATURE(0x8004C076, "Can't verify license acquisition's response because signature is invalid"),
    DRM_E_INVALID_LICENSE_RESPONSE_RESPONSEID(0x8004C077, "Can't verify license acquisition's response because response ID is invalid"),
    DRM_E_LICENSE_RESPONSE_SIGNATURE_MISSING(0x8004C078, "Can't verify license acquisition's response because either response ID, license nonce or signature is missing"),
    DRM_E_INVALID_DOMAIN_JOIN_RESPONSE_SIGNATURE(0x8004C079, "Can't verify domain join response because signature is invalid"),
    DRM_E_DOMAIN_JOIN_RESPONSE_SIGNATURE_MISSING(0x8004C07a, "Can't verify domain join response because either signing certificate chain or signature is missing"),
    DRM_E_ACTIVATION_REQUIRED(0x8004C07b, "The device must be activated before initialization can succeed"),
    DRM_E_ACTIVATION_INTERNAL_ERROR(0x8004C07c, "A server error occurred during device activation"),
    DRM_E_ACTIVATION_GROUP_CERT_REVOKED_ERROR(0x8004C07d, "The activation group cert has been revoked and the application must be updated with a new client lib"),
    DRM_E_ACTIVATION_NEW_CLIENT_LIB_REQUIRED_ERROR(0x8004C07e, "The client lib used by the application isn't supported and must be updated"),
    DRM_E_ACTIVATION_BAD_REQUEST(0x8004C07f, "The activation request is invalid"),
    DRM_E_FILEIO_ERROR(0x8004C080, "Encountered a system error during file I/O"),
    DRM_E_DISKSPACE_ERROR(0x8004C081, "Out of disk space for storing playready files"),
    DRM_E_UPLINKLICENSENOTFOUND(0x8004C082, "A license was found in the license store but no license was found for its uplink ID"),
    /* LRB specific error codes */
    DRM_E_LRB_NOLGPUBKEY(0x8004C0a0, "LRB doesn't contain a valid LGPUBKEY"),
    DRM_E_LRB_INVALIDSIGNATURE(0x8004C0a1, "Signature inside LRB is invalid"),
    DRM_E_LRB_LGPUBKEY_MISMATCH(0x8004C0a2, "LRB is signed with a pubkey different from LGPUBKEY"),
    DRM_E_LRB_INVALIDLICENSEDATA(0x8004C0a3, "LRB is signed with a pubkey different from LGPUBKEY"),

    DRM_E_LICEVAL_LICENSE_NOT_SUPPLIED(0x8004C0c0, "License not supplied in the liceval context"),
    DRM_E_LICEVAL_KID_MISMATCH(0x8004C0c1, "Mismatch between KID from header and the one inside license"),
    DRM_E_LICEVAL_LICENSE_REVOKED(0x8004C0c2, "License for this content has been revoked"),
    DRM_E_LICEVAL_UPDATE_FAILURE(0x8004C0c3, "Failed to update content revocation"),
    DRM_E_LICEVAL_REQUIRED_REVOCATION_LIST_NOT_AVAILABLE(0x8004C0c4, "Failed to update content revocation"),

    DRM_E_XMR_OBJECT_ALREADY_EXISTS(0x8004C0e0, "XMR builder context already has this object"),
    DRM_E_XMR_OBJECT_NOTFOUND(0x8004C0e1, "XMR object wasn't found"),
    DRM_E_XMR_REQUIRED_OBJECT_MISSING(0x8004C0e2, "XMR license doesn't have one or more required objects"),
    DRM_E_XMR_INVALID_UNKNOWN_OBJECT(0x8004C0e3, "Invalid unknown object"),
    DRM_E_XMR_LICENSE_BINDABLE(0x8004C0e4, "XMR license doesn't contain the Cannot Bind right"),
    DRM_E_XMR_LICENSE_NOT_BINDABLE(0x8004C0e5, "XMR license can't be bound to because of the Cannot Bind right"),
    DRM_E_XMR_UNSUPPORTED_XMR_VERSION(0x8004C0e6, "The version of XMR license isn't supported for the current action"),

    DRM_E_NOT_CRL_BLOB(0x8004C100, "CRL blob provided for parsing doesn't start with CBLB. It means file is not CRL blob at all"),
    DRM_E_BAD_CRL_BLOB(0x8004C101, "The file is structured as CRL blob, but there is some error in file structure or one of CRLs inside is invalid"),
    DRM_E_INVALID_DEVCERT_ATTRIBUTE(0x8004C200, "The attributes in the Device certificate are invalid"),

    /**
     * The step from 0x8004C200 to 0x8004C3e8 leaves many undeclared values. Every one of them lies
     * inside the window, so each counts as a match while resolving to UNKNOWN_PLAYREADY_ERROR.
     */
    DRM_E_LOGICERR(0x8004C3e8, "PlayReady code has a logic error in it.  This result should never be returned.  There is an unhandled code path if it is returned"),
    DRM_E_INVALIDREVINFO(0x8004C3e9, "The device certificate is invalid"),
    DRM_E_SYNCLISTNOTSUPPORTED(0x8004C3ea, "The device doesn't support synclist"),
    DRM_E_REVOCATION_BUFFERTOOSMALL(0x8004C3eb, "The revocation buffer is too small"),
    DRM_E_DEVICE_ALREADY_REGISTERED(0x8004C3ec, "There exists already a device in the device store with the same DEVICEID that was given"),
    DRM_E_DST_NOT_COMPATIBLE(0x8004C3ed, "The data store version is incompatible with this version of PlayReady"),
    DRM_E_RSA_DECRYPTION_ERROR(0x8004C3f0, "The data block/Encoded message used in OAEP decoding is incorrect"),
    DRM_E_OEM_RSA_MESSAGE_TOO_BIG(0x8004C3f1, "The base message buffer is larger than the given modulus"),
    DRM_E_METERCERTNOTFOUND(0x8004C3f2, "The metering certificate wasn't found in the store"),
    DRM_E_MODULAR_ARITHMETIC_FAILURE(0x8004C3f3, "A failure occurred in bignum modular arithmetic"),
    DRM_E_FEATURE_NOT_SUPPORTED(0x8004C3f4, "The feature isn't supported in this release"),
    DRM_E_REVOCATION_INVALID_PACKAGE(0x8004C3f5, "The revocation package is invalid"),
    DRM_E_HWID_ERROR(0x8004C3f6, "Failed to get the hardware ID"),
    DRM_E_LICACQ_TOO_MANY_LICENSES(0x8004C700, "There are too many licenses in the license response"),
    DRM_E_LICACQ_ACK_TRANSACTIONID_TOO_BIG(0x8004C701, "The Transaction ID specified by the server exceeds the allocated buffer"),
    DRM_E_LICACQ_ACK_MESSAGE_NOT_CREATED(0x8004C702, "The license acquisition acknowledgement message couldn't be created"),

    DRM_E_INITIATORS_UNKNOWN_TYPE(0x8004C780, "The initiator type is unknown"),
    DRM_E_INITIATORS_INVALID_SERVICEID(0x8004C781, "The service ID data isn't valid"),
    DRM_E_INITIATORS_INVALID_ACCOUNTID(0x8004C782, "The account ID data isn't valid"),
    DRM_E_INITIATORS_INVALID_MID(0x8004C783, "The MID data isn't valid"),
    DRM_E_INITIATORS_MISSING_DC_URL(0x8004C784, "Domain Controller URL is missing"),
    DRM_E_INITIATORS_MISSING_CONTENT_HEADER(0x8004C785, "Content header is missing"),
    DRM_E_INITIATORS_MISSING_LAURL_IN_CONTENT_HEADER(0x8004C786, "Missing license acquisition URL in content header"),
    DRM_E_INITIATORS_MISSING_METERCERT_URL(0x8004C787, "Meter certificate server URL is missing"),

    /* Errors for SoapXmlKeyInfoContext */
    DRM_E_XMLSIG_ECDSA_VERIFY_FAILURE(0x8004C900, "Error in ECDSA signature verification"),
    DRM_E_XMLSIG_SHA_VERIFY_FAILURE(0x8004C901, "Error in SHA verification"),
    DRM_E_XMLSIG_FORMAT(0x8004C902, "The format of XML signature or encryption segment is incorrect"),
    DRM_E_XMLSIG_PUBLIC_KEY_ID(0x8004C903, "Invalud pre-shared public key ID"),
    DRM_E_XMLSIG_INVALID_KEY_FORMAT(0x8004C904, "Invalid type of public/private key format"),
    DRM_E_XMLSIG_SHA_HASH_SIZE(0x8004C905, "Size of hash is unexpected"),
    DRM_E_XMLSIG_ECDSA_SIGNATURE_SIZE(0x8004C906, "Size of ECDSA signature is unexpected"),

    /* Error codes for UTF parser/decoders */
    DRM_E_UTF_UNEXPECTED_END(0x8004CA00, "Unexpected end of data in the middle of multibyte character"),
    DRM_E_UTF_INVALID_CODE(0x8004CA01, "UTF character maps into a code with invalid value"),

    /* Error codes for SoapXmlParser module */
    DRM_E_SOAPXML_INVALID_STATUS_CODE(0x8004CB00, "Status code contained in the server error response is invalid"),
    DRM_E_SOAPXML_XML_FORMAT(0x8004CB01, "Can't parse out expected XML node"),
    DRM_E_SOAPXML_WRONG_MESSAGE_TYPE(0x8004CB02, "The message type associated with the soap message is wrong"),
    DRM_E_SOAPXML_SIGNATURE_MISSING(0x8004CB03, "The message didn't have a signature and needed one"),
    DRM_E_SOAPXML_PROTOCOL_NOT_SUPPORTED(0x8004CB04, "The requested protocol isn't supported by the PlayReady SOAP parser"),
    DRM_E_SOAPXML_DATA_NOT_FOUND(0x8004CB05, "The requested data isn't found in the response"),

    DRM_E_CRYPTO_PUBLIC_KEY_NOT_MATCH(0x8004CC00, "The public key associated with an encrypted "
            + "domain private from the server doesn't match any public key on the device"),
    DRM_E_UNABLE_TO_RESOLVE_LOCATION_TREE(0x8004CC01, "Unable to derive the key.  Maybe due to blackout or no rights to the service, etc"),

    DRM_E_NONCE_STORE_TOKEN_NOT_FOUND(0x8004D000, "The matching nonce store token isn't found"),
    DRM_E_NONCE_STORE_OPEN_STORE(0x8004D001, "Fail to open nonce store"),
    DRM_E_NONCE_STORE_CLOSE_STORE(0x8004D002, "Fail to close nonce store"),
    DRM_E_NONCE_STORE_ADD_LICENSE(0x8004D003, "There is already a license associated with the nonce store token"),

    DRM_E_LICGEN_POLICY_NOT_SUPPORTED(0x8004D100, "The license generation policy combination isn't supported"),
    DRM_E_POLICYSTATE_NOT_FOUND(0x8004D200, "The policy state isn't found in the secure store"),
    DRM_E_POLICYSTATE_CORRUPTED(0x8004D201, "The policy state isn't stored as a valid internal format in the secure store"),

    DRM_E_MOVE_DENIED(0x8004D300, "The requested move operation was denied by the service"),
    DRM_E_INVALID_MOVE_RESPONSE(0x8004D301, "The move response was incorrectly formed"),
    DRM_E_MOVE_NONCE_MISMATCH(0x8004D302, "The nonce in the response did not match the expected value"),
    DRM_E_MOVE_TXID_MISMATCH(0x8004D303, "The transaction ID in the response did not match the expected value"),
    DRM_E_MOVE_STORE_OPEN_STORE(0x8004D304, "Failed to open the move store"),
    DRM_E_MOVE_STORE_CLOSE_STORE(0x8004D305, "Failed to close the move store"),
    DRM_E_MOVE_STORE_ADD_DATA(0x8004D306, "Failed to add data to the move store"),
    DRM_E_MOVE_STORE_GET_DATA(0x8004D307, "Failed to retrieve data from the move store"),
    DRM_E_MOVE_FORMAT_INVALID(0x8004D308, "The format of a move page or index is invalid"),
    DRM_E_MOVE_SIGNATURE_INVALID(0x8004D309, "The signature of a move index is invalid"),
    DRM_E_COPY_DENIED(0x8004D30a, "The requested copy operation was denied by the service"),

    DRM_E_XB_OBJECT_NOTFOUND(0x8004D400, "The extensible binary object was not found"),
    DRM_E_XB_INVALID_OBJECT(0x8004D401, "The extensible binary object format was invalid"),
    DRM_E_XB_OBJECT_ALREADY_EXISTS(0x8004D402, "A single instance extensible binary object was encountered more than once"),
    DRM_E_XB_REQUIRED_OBJECT_MISSING(0x8004D403, "A required extensible binary object was not found during building"),
    DRM_E_XB_UNKNOWN_ELEMENT_TYPE(0x8004D404, "An extensible binary object description contained an element of an unknown type"),

    DRM_E_KEYFILE_INVALID_PLATFORM(0x8004D500, "The keyfile does not support the current platform"),
    DRM_E_KEYFILE_TOO_LARGE(0x8004D501, "The keyfile is larger than the maximum supported size"),
    DRM_E_KEYFILE_PRIVATE_KEY_NOT_FOUND(0x8004D502, "The private key requested was not found in the keyfile"),
    DRM_E_KEYFILE_CERTIFICATE_CHAIN_NOT_FOUND(0x8004D503, "The certificate chain requested was not found in the keyfile"),
    DRM_E_KEYFILE_KEY_NOT_FOUND(0x8004D504, "The AES Key ID was not found in the keyfile"),
    DRM_E_KEYFILE_UNKNOWN_DECRYPTION_METHOD(0x8004D505, "Unknown keyfile decryption method"),
    DRM_E_KEYFILE_INVALID_SIGNATURE(0x8004D506, "The keyfile signature was not valid"),
    DRM_E_KEYFILE_INTERNAL_DECRYPTION_BUFFER_TOO_SMALL(0x8004D507, "The internal decryption buffer is too small to hold the encrypted key from the keyfile"),
    DRM_E_KEYFILE_PLATFORMID_MISMATCH(0x8004D508, "Platform ID in the certificate does not match expected value"),
    DRM_E_KEYFILE_CERTIFICATE_ISSUER_KEY_MISMATCH(0x8004D509, "Issuer key of the device certificate does not match public key of the model certificate"),
    DRM_E_KEYFILE_ROBUSTNESSVERSION_MISMATCH(0x8004D50a, "Robustness version in the certificate does not match expected value"),
    DRM_E_KEYFILE_FILE_NOT_CLOSED(0x8004D50b, "The KeyFile Close function was not called before trying to unintialize the KeyFile context"),
    DRM_E_KEYFILE_NOT_INITED(0x8004D50c, "The KeyFile Context was not initialized before trying to use it"),
    DRM_E_KEYFILE_FORMAT_INVALID(0x8004D50d, "The format of the KeyFile was invalid"),
    DRM_E_KEYFILE_UPDATE_NOT_ALLOWED(0x8004D50e, "The keyfile of the device is read only, and updates are not permitted"),

    /**
     * 0x8004DFFF is the highest declared code in the window. No constant uses 0x8004E000 through
     * 0x8004FFFF, but matchesErrorCode still accepts those values through the range test.
     */
    DRM_E_HDCP_NON_SECURE(0x8004DFFF, "Attempt to play back through insecure HDMI output path"),

    /* OEM error codes */
    DRM_E_WIN32_FILE_NOT_FOUND(0x80070002, "The system can't find the file specified"),
    /**
     * The 0x8007xxxx codes are greater than DRM_E_MAX_CODE in signed comparison (0x80070002 >
     * 0x8004FFFF), so, like the codes below the window, they match only through the map.
     */
    DRM_E_WIN32_NO_MORE_FILES(0x80070012, "There are no more files"),
    /**
     * DRM_E_INVALIDARG lies outside the window but has a dedicated mapping to
     * DrmErrorCode.PLAYREADY_INVALIDARG.
     */
    DRM_E_INVALIDARG(0x80070057, "Invalid argument: typically caused by a PlayReady setup problem (not provisioned, wrong signatures), but can also indicate an actual invalid argument, such as the PlayReady header"),
    DRM_E_BUFFERTOOSMALL(0x8007007a, "The data area passed to a function is too small"),
    DRM_E_NOMORE(0x80070103, "No more data is available"),
    DRM_E_ARITHMETIC_OVERFLOW(0x80070216, "Arithmetic result exceeded maximum value"),
    DRM_E_NOT_FOUND(0x80070490, "Element not found"),
    DRM_E_INVALID_COMMAND_LINE(0x80070667, "Invalid command line argument"),

    /* Generic error codes */
    S_ERROR_GENERIC(-(1 << 16), "Trustonic: generic error"),
    /**
     * Each code in this negative group is -(1 << 16), which is -65536 with bit pattern 0xFFFF0000,
     * plus an offset. Worked example: toString prints "error 0xffff0001: S_ERROR_ACCESS_DENIED:
     * ...". Parsing "ffff0001" gives the long 4294901761, whose high 32 bits are zero, so the cast
     * yields -65535 and the lookup resolves here.
     */
    S_ERROR_ACCESS_DENIED(-(1 << 16) + 1, "Trustonic: the underlying security system denies access to the object"),
    S_ERROR_CANCEL(-(1 << 16) + 2, "Trustonic error: the pending operation is cancelled"),
    S_ERROR_ACCESS_CONFLICT(-(1 << 16) + 3, "Trustonic error: the underlying system detects a conflict"),
    S_ERROR_EXCESS_DATA(-(1 << 16) + 4, "Trustonic error: too much data for the operation or some data remains unprocessed by the operation"),
    S_ERROR_BAD_FORMAT(-(1 << 16) + 5, "Trustonic error: invalid data format"),
    S_ERROR_BAD_PARAMETERS(-(1 << 16) + 6, "Trustonic error: invalid parameters"),
    S_ERROR_BAD_STATE(-(1 << 16) + 7, "Trustonic error: illegal state for the operation"),
    S_ERROR_ITEM_NOT_FOUND(-(1 << 16) + 8, "Trustonic error: the item is not found"),
    S_ERROR_NOT_IMPLEMENTED(-(1 << 16) + 9, "Trustonic error: the specified operation is not implemented"),
    S_ERROR_NOT_SUPPORTED(-(1 << 16) + 10, "Trustonic error: the specified operation is not supported"),
    S_ERROR_NO_DATA(-(1 << 16) + 11, "Trustonic error: insufficient data is available for the operation"),
    S_ERROR_OUT_OF_MEMORY(-(1 << 16) + 12, "Trustonic error: not enough memory to perform the operation"),
    S_ERROR_BUSY(-(1 << 16) + 13, "Trustonic error: the service is currently unable to handle the request; try later"),
    S_ERROR_COMMUNICATION(-(1 << 16) + 14, "Trustonic communication error"),
    S_ERROR_SECURITY(-(1 << 16) + 15, "Trustonic error: security violation"),
    S_ERROR_SHORT_BUFFER(-(1 << 16) + 16, "Trustonic error: the buffer is too short"),
    S_ERROR_ASYNC_OPERATIONS_NOT_SUPPORTED(-(1 << 16) + 17, "Trustonic error: SControl Asynchronous Operations are not supported"),
    /**
     * Offset 18 is skipped. The string "ffff0012" decodes to -65518, finds no entry and yields
     * UNKNOWN_PLAYREADY_ERROR. It also fails matchesErrorCode, because these negative values are
     * above DRM_E_MAX_CODE.
     */
    S_ERROR_NO_MORE_HANDLES(-(1 << 16) + 19, "Trustonic error: too many handles created for a specific resource"),
    S_ERROR_CORRUPTED(-(1 << 16) + 20, "Trustonic error: the monotonic counter is corrupted"),

    /* Trustonic service specific error codes */
    S_ERROR_SERVICE(-(1 << 16) + 0x1000, "Trustonic: the application reported an error"),

    /* Error code for asynchronous invocations (operation in progress) */
    S_PENDING(-(1 << 16) + 0x2000, "Trustonic error: the operation is not terminated"),

    /* Communication error codes */
    S_ERROR_TIMEOUT(-(1 << 16) + 0x3001, "Trustonic error: a timeout occurred"),
    /**
     * None of the negative-code constants appears in licenseErrorToMediaErrorCode, so each reports
     * LICENSE_ERROR unless the configured reset list names its code.
     */
    S_ERROR_UNDERLYING_OS(-(1 << 16) + 0x3002, "Trustonic error: error of the underlying OS"),
    S_ERROR_CANCELLED_BY_SIGNAL(-(1 << 16) + 0x3003, "Trustonic error: the operation is cancelled by a signal"),

    /* Generic error codes used in several API domains */
    S_ERROR_OVERFLOW(-(1 << 16) + 0x300F, "Trustonic generic error: overflow"),
    S_ERROR_CRITICAL(-(1 << 16) + 0x3010, "Trustonic generic error: critical error causing the platform to shut down"),
    S_ERROR_ITEM_EXISTS(-(1 << 16) + 0x3012, "Trustonic generic error: the item already exists"),
    S_ERROR_UNREACHABLE(-(1 << 16) + 0x3013, "Trustonic generic error: the underlying peripheral is unreachable"),

    /* Communication error codes */
    S_ERROR_CONNECTION_PROTOCOL(-(1 << 16) + 0x3020, "Trustonic communication error: protocol error"),
    S_ERROR_CONNECTION_BROKEN(-(1 << 16) + 0x3021, "Trustonic communication error: the connection is broken"),
    S_ERROR_CONNECTION_SETUP(-(1 << 16) + 0x3022, "Trustonic communication error: error during connection setup"),
    S_ERROR_CONNECTION_REFUSED(-(1 << 16) + 0x3023, "Trustonic communication error: the connection is refused by the remote target"),
    S_ERROR_TARGET_DEAD(-(1 << 16) + 0x3024, "Trustonic communication error: the target of the connection is dead"),

    /* File system error codes */
    S_ERROR_STORAGE_NO_SPACE(-(1 << 16) + 0x3041, "Trustonic file system error: not enough space to complete the operation"),
    S_ERROR_STORAGE_CORRUPTED(-(1 << 16) + 0x3045, "Trustonic file system error: the file system is corrupted"),
    S_ERROR_STORAGE_UNREACHABLE(-(1 << 16) + 0x3046, "Trustonic file system error: the file system is unreachable"),

    /* Authentication / X509 error codes */
    S_ERROR_AUTHENTICATION_FAILED(-(1 << 16) + 0x3060, "Trustonic authentication / X509 error: authentication failed"),
    S_ERROR_WRONG_SIGNATURE(-(1 << 16) + 0x3061, "Trustonic authentication / X509 error: wrong signature"),
    S_ERROR_BAD_CERTIFICATE(-(1 << 16) + 0x3062, "Trustonic authentication / X509 error: bad certificate"),
    S_ERROR_WRONG_ISSUER(-(1 << 16) + 0x3063, "Trustonic authentication / X509 error: wrong issuer"),
    S_ERROR_CERTIFICATE_EXPIRED(-(1 << 16) + 0x3064, "Trustonic authentication / X509 error: certificate expired"),

    /* Cryptographic error codes */
    S_ERROR_BAD_KEY(-(1 << 16) + 0x3070, "Trustonic crypto error: bad key"),

    /* Error code for Trustonic Arm */
    S_ERROR_ARM_MEMORY_IS_TCM(-(1 << 16) + 0x3100, "Trustonic error: physical memory is in TCM");

    // Lower and upper bounds of the range of PlayReady DRM error codes
    private static final int DRM_E_BASE_CODE = 0x80040000;
    /**
     * Both bounds are negative ints, because their hex literals set the sign bit. Signed
     * comparison therefore still orders them correctly: the window holds exactly the 65536 bit
     * patterns 0x8004xxxx. Worked example: 0x8004C00b is greater than or equal to 0x80040000 and
     * less than or equal to 0x8004FFFF, so it passes.
     */
    private static final int DRM_E_MAX_CODE = 0x8004FFFF;
    /**
     * The map is keyed by each constant's integer code and filled once in the static block below.
     * fromErrorCode, matchesErrorCode and getErrorMap all read this same instance.
     */
    private static final Map<Integer, LicenseError> mErrorCodeMap = new HashMap<>();

    /**
     * The numeric code used as the map key, compared against the reset list and printed in hex by
     * toString.
     */
    private final int mErrorCode;
    /**
     * Free text shown only by toString. toReportableString leaves it out.
     */
    private final String mDescription;

    static {
        // The map is filled here rather than in the constructor because Java runs enum
        // constructors before the enum's static field initializers, so mErrorCodeMap would still
        // be null there. EnumSet.allOf iterates in declaration order. If two constants ever shared
        // a code, put would keep the one declared later.
        for (LicenseError errorCode : EnumSet.allOf(LicenseError.class)) {
            // The int key is autoboxed to Integer. Lookups by an int key box the same way, so
            // equal codes find the same entry.
            mErrorCodeMap.put(errorCode.mErrorCode, errorCode);
        }
    }

    private LicenseError(final int errorCode, final String description) {
        mErrorCode = errorCode;
        mDescription = description;
    }

    /**
     * Parse the error code out of a Status String as used by the native PlayReady interface.
     *
     * @param statusString A status string in the form "HexErrorNumber (optional text)"
     * @return An integer error code, falling back to UNKNOWN_PLAYREADY_ERROR.
     */
    public static int errorCodeFromString(final String statusString) {
        // UNKNOWN_PLAYREADY_ERROR's code (0x70000000) is the result whenever the string is null,
        // unparsable or too wide for 32 bits.
        int errorCode = UNKNOWN_PLAYREADY_ERROR.getIntegerErrorCode();
        // A null input skips parsing and returns the default without logging.
        if (statusString != null) {
            // The string is lowercased, then split on runs of characters other than hex digits and
            // 'x'; only the first token is used. Worked example: "8004C00B (expired)" becomes
            // "8004c00b (expired)". Its first token is "8004c00b", because the space and the
            // letters outside a-f end the token. A string that opens with a separator produces an
            // empty first token, which neither pattern below accepts.
            final String[] parts = statusString.toLowerCase(Locale.US).split("[^0-9a-fx]+", 0);
            // split returns an empty array when the whole string consists of separators. The
            // fallback then uses the original string, which also fails both patterns, so the
            // default is returned.
            String possibleNumber = parts.length > 0 ? parts[0] : statusString;
            // A bare run of hex digits gets the prefix added, so every digit string is treated as
            // hex, never decimal. Example: "10" becomes "0x10", which is 16.
            if (possibleNumber.matches("^[0-9a-f]+$")) {
                possibleNumber = "0x" + possibleNumber;
            }
            // This accepts only the form 0x followed by hex digits. Tokens such as "x12", a lone
            // "0x", or an 'x' in the middle of the digits are rejected here, and the default
            // stays.
            if (possibleNumber.matches("^0x[0-9a-f]+$")) {
                try {
                    // Long.decode parses the 0x form as hex. More than sixteen significant hex
                    // digits overflow a long and throw NumberFormatException, which is caught
                    // below.
                    final long longValue = Long.decode(possibleNumber);
                    // The unsigned shift keeps only values whose top 32 bits are clear. Example:
                    // "0x100000000" gives 1 after the shift and is ignored, while "0xffffffff"
                    // passes and the cast turns it into -1. Values from 0x80000000 upward become
                    // negative ints whose bit patterns match the hex literals declared above.
                    if (longValue >>> 32 == 0) {
                        // Value fits in 32 bits
                        errorCode = (int) longValue;
                    }
                } catch (final NumberFormatException nfe) {
                    // The failure is only logged, and errorCode keeps the default. Callers never
                    // see the exception.
                    DLog.devf("Could not parse \"%s\" as a hex number", possibleNumber);
                }
            }
        }
        // The result may be a code with no enum constant. fromErrorCode handles that by falling
        // back to UNKNOWN_PLAYREADY_ERROR.
        return errorCode;
    }

    /**
     * Resolves an int to its constant by exact map lookup. Any unlisted value, including an
     * unlisted one inside the DRM_E window, returns UNKNOWN_PLAYREADY_ERROR rather than null.
     */
    public static LicenseError fromErrorCode(final int errorCode) {
        final LicenseError licenseError;
        // The map holds no null values, so containsKey followed by get always yields a constant.
        // The separate check exists so that the miss can be logged.
        if (mErrorCodeMap.containsKey(errorCode)) {
            licenseError = mErrorCodeMap.get(errorCode);
        } else {
            // The miss is only logged at development level. The caller still gets a usable
            // constant.
            DLog.devf("Error code %s does not correspond to a known PlayReady HRESULT", errorCode);
            licenseError = UNKNOWN_PLAYREADY_ERROR;
        }
        return licenseError;
    }

    /**
     * Combines parsing and lookup. Worked example: "0x80004005" resolves to DRM_E_FAIL, while null
     * or "oops" resolves to UNKNOWN_PLAYREADY_ERROR.
     */
    public static LicenseError fromErrorString(final String errorString) {
        return fromErrorCode(errorCodeFromString(errorString));
    }

    /** The map from integer error code to LicenseError. */
    public static Map<Integer, LicenseError> getErrorMap() {
        // This returns the map instance the lookups use, not a copy, so any change made through it
        // also changes what fromErrorCode and matchesErrorCode see.
        return mErrorCodeMap;
    }

    /**
     * Its only caller is getExternalCode, which passes this, so the switch never receives null.
     * Constants listed in the same case block share one external code.
     */
    private static MediaErrorCode licenseErrorToMediaErrorCode(final LicenseError error) {
        final MediaErrorCode retVal;
        switch (error) {
            case DRM_E_RIGHTSNOTAVAILABLE:
                retVal = DrmErrorCode.SYSTEM_CLOCK_ERROR;
                break;
            case DRM_E_HDCP_NON_SECURE:
            case DRM_E_CONDITIONFAIL:
                retVal = DrmErrorCode.PLAYREADY_HDCPFAIL;
                break;
            case DRM_E_DRMNOTINIT:
                retVal = DrmErrorCode.PLAYREADY_DRMNOTINIT;
                break;
            case DRM_E_LICENSEEXPIRED:
            case AIV_OFFLINE_LICENSE_EXPIRED:
            case LICENSE_RIGHTS_EXPIRED:
                retVal = DrmErrorCode.LICENSE_EXPIRED;
                break;
            case LICENSE_RIGHTS_PLAYBACK_CLOCK_EXPIRED:
                retVal = DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK;
                break;
            case LICENSE_RIGHTS_LICENSE_CLOCK_EXPIRED:
                retVal = DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK;
                break;
            case DRM_E_LICENSENOTFOUND:
                retVal = DrmErrorCode.PLAYREADY_LICENSENOTFOUND;
                break;
            case AIV_PLAYREADY_SERVICE_CALL_KEYID_MISMATCH:
                retVal = DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE;
                break;
            case DRM_E_CIPHER_NOTINITIALIZED:
                retVal = DrmErrorCode.PLAYREADY_CIPHERNOTINITIALIZED;
                break;
            case AIV_OFFLINE_LICENSE_MISSING:
                retVal = DrmErrorCode.OFFLINE_LICENSE_MISSING;
                break;
            case DRM_E_INVALIDARG:
                retVal = DrmErrorCode.PLAYREADY_INVALIDARG;
                break;
            case AIV_DRM_SCHEME_NOT_SUPPORTED:
                retVal = DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED;
                break;
            case AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR:
                retVal = StandardErrorCode.NETWORK_ERROR;
                break;
            case AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS:
                retVal = ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS;
                break;
            case AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_DOWNLOAD_RIGHTS:
                retVal = ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS;
                break;
            case AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED:
                retVal = ServiceErrorCode.DOWNLOAD_NOT_OWNED;
                break;
            case AIV_LICENSE_SERVICE_CALL_LOAD_SHED:
                retVal = ServiceErrorCode.SERVICE_ERROR;
                break;
            case AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP:
                retVal = ServiceErrorCode.INVALID_GEO_IP;
                break;
            case AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE:
                retVal = ServiceErrorCode.TEMPORARILY_UNAVAILABLE;
                break;
            case AIV_LICENSE_HTTP_PROXY_ERROR:
                retVal = ServiceErrorCode.HTTP_PROXY_ERROR;
                break;
            case AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT:
                retVal = ServiceErrorCode.GAME_BLACKOUT;
                break;
            // Every constant not named above, including NO_ERROR and UNKNOWN_PLAYREADY_ERROR,
            // reports the generic DrmErrorCode.LICENSE_ERROR.
            default:
                retVal = DrmErrorCode.LICENSE_ERROR;
                break;
        }
        return retVal;
    }

    /**
     * This is a wider test than fromErrorCode. A value passes if it is a declared code or lies
     * anywhere in 0x80040000..0x8004FFFF. Worked example: 0x8004C061 returns true even though it
     * maps to UNKNOWN_PLAYREADY_ERROR, while 0x70000009 returns false.
     */
    public static boolean matchesErrorCode(final int errorCode) {
        return mErrorCodeMap.containsKey(errorCode) || (errorCode >= DRM_E_BASE_CODE && errorCode <= DRM_E_MAX_CODE);
    }

    @Override
    public MediaErrorCode getExternalCode() {
        // Uses the shared LicensingConfig instance. The overload below takes an explicit config so
        // that tests can supply their own reset list.
        return getExternalCode(LicensingConfig.getInstance());
    }

    @VisibleForTesting
    public MediaErrorCode getExternalCode(final LicensingConfig config) {
        // The reset list is checked before the switch, so it overrides every per-constant mapping.
        // Example: if DRM_E_LICENSEEXPIRED's code is listed, the result is DRM_SYSTEM_NEEDS_RESET
        // rather than LICENSE_EXPIRED. The int code is boxed for the contains check.
        if (config.getErrorsToSuggestDrmResetFor().contains(getIntegerErrorCode())) {
            return DrmErrorCode.DRM_SYSTEM_NEEDS_RESET;
        }

        // Reached only when the configuration does not list this code. The result then depends on
        // the constant alone.
        return licenseErrorToMediaErrorCode(this);
    }

    /**
     * This returns the raw code, which may be negative. For example, DRM_E_FAIL returns the int
     * whose bit pattern is 0x80004005.
     */
    public int getIntegerErrorCode() {
        return mErrorCode;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // Only the constant name is included. Example: "LicenseError:DRM_E_FAIL", with no numeric
        // code and no description.
        return String.format("LicenseError:%s", name());
    }

    @Override
    public String toString() {
        // %x prints an int's two's-complement bits as unsigned hex. NO_ERROR renders as "error
        // 0x0: NO_ERROR: DRM operation succeeded", and S_ERROR_GENERIC shows "error 0xffff0000".
        return String.format("error 0x%x: %s: %s", mErrorCode, this.name(), mDescription);
    }
}
