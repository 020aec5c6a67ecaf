package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SerializationUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a payload containing a manifest, serializable to JSON for upload
 */
class PostManifestPayload {
    private final long mMsSinceEpoch;
    @Nonnull
    private final String mGZippedBase64MPD;
    @Nullable
    private final String mConsumptionId;
    @Nonnull
    private final String mDeviceId;
    @Nonnull
    private final String mURL;
    @Nullable
    private String mException;


    /**
     * Private: instances come only from generate, which performs the compression.
     */
    private PostManifestPayload(final long msSinceEpoch,
                                @Nonnull final String gzippedBase64MPD,
                                @Nullable final String consumptionId,
                                @Nonnull final String deviceId,
                                @Nonnull final String url) {
        mMsSinceEpoch = msSinceEpoch;
        mGZippedBase64MPD = Preconditions.checkNotNull(gzippedBase64MPD, "gzippedBase64MPD");
        mConsumptionId = consumptionId;
        mDeviceId = Preconditions.checkNotNull(deviceId, "deviceId");
        mURL = Preconditions.checkNotNull(url, "url");
        // Stays null unless setException is called, and is then serialized as null.
        mException = null;
    }

    /**
     * Generates a new post manifest payload
     * @param msSinceEpoch date in millisecond since epoch that this manifest was acquired at
     * @param uncompressedMPD the MPD this uploader is uploading
     * @param consumptionId the consumption id that this manifest is associated with, if any
     * @param deviceId the id of the device this data came from
     * @param url the manifest url that this manifest was downloaded from
     * @return a new post manifest payload that can be used to post this manifest
     */
    @Nonnull
    public static PostManifestPayload generate(final long msSinceEpoch,
                                               @Nonnull final String uncompressedMPD,
                                               @Nullable final String consumptionId,
                                               @Nonnull final String deviceId,
                                               @Nonnull final String url){
        // If compression fails, the payload is still built and carries an empty MPD rather than
        // failing the upload.
        String gzippedBase64Data = "";

        try {
            // UTF-8 bytes are gzipped, then base64-encoded, so the binary data fits in a JSON
            // string field.
            final byte[] gzippedRaw = SerializationUtils.gzipStringToBytes(Charset.forName("UTF-8"), uncompressedMPD);
            gzippedBase64Data = BaseEncoding.base64().encode(gzippedRaw);
        } catch (final IOException ioexe) {
            DLog.errorf("Failed to compress manifest, sending empty string instead");
        }

        return new PostManifestPayload(msSinceEpoch, gzippedBase64Data, consumptionId, deviceId, url);
    }

    @JsonProperty
    @Nonnull
    public String getConsumptionId() {
        // A missing consumption id is sent as the literal string "null", not as JSON null.
        return null == mConsumptionId ? "null" : mConsumptionId;
    }

    @JsonProperty
    @Nonnull
    public String getDeviceId() {
        return mDeviceId;
    }

    @JsonProperty
    @Nullable
    public String getException() {
        return mException;
    }

    @JsonProperty
    @Nonnull
    public String getGZippedBase64MPD() {
        return mGZippedBase64MPD;
    }

    @JsonProperty
    public long getMsSinceEpoch() {
        return mMsSinceEpoch;
    }

    @JsonProperty
    @Nonnull
    public String getURL() {
        return mURL;
    }

    public void setException(@Nonnull final Exception exceptionTriggeringUpload) {
        Preconditions.checkNotNull(exceptionTriggeringUpload, "exceptionTriggeringUpload");
        // Only the message is kept. getMessage may return null, which leaves the field null.
        mException = exceptionTriggeringUpload.getMessage();
    }

    @Nonnull
    public String toJSON() {
        // Jackson serializes the @JsonProperty getters.
        final ObjectMapper objectMapper = new ObjectMapper();
        String jsonPayload = "";

        try {
            jsonPayload = objectMapper.writeValueAsString(this);
        } catch (final JsonProcessingException jpexe) {
            DLog.errorf("Failed to JSON serialize manifest: " + jpexe.getMessage());
        }

        // Returns an empty string on serialization failure, so callers must handle "" instead of
        // an exception.
        return jsonPayload;
    }
}
