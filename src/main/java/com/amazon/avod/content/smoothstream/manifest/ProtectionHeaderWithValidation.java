/*
 * Repairs the length fields of a PlayReady protection header. It Base64-decodes the data, reads it
 * little-endian, and rewrites the total length, the record count and the length of a single record
 * to match the real byte count. Other DRM schemes, headers under 10 bytes, and records that can't
 * be walked return the original header unchanged. Otherwise a new header with the re-encoded bytes
 * and the same scheme is returned.
 */
package com.amazon.avod.content.smoothstream.manifest;

import android.util.Base64;

import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;

/**
 * Takes in a {@link ProtectionHeader} and generates a ProtectionHeader that has corrected
 * values for record length fields.
 */
@Deprecated
public class ProtectionHeaderWithValidation implements ProtectionHeader {

    private final String mEncodedData;
    private final DrmScheme mDrmScheme;

    // Byte offsets of the fields within the PSSH data
    private static final int HEADER_LEN_POS = 0;
    private static final int RECORD_COUNT_POS = 4;
    private static final int FIRST_RECORD_LEN_POS = 8;

    @VisibleForTesting
    ProtectionHeaderWithValidation(final String encodedData, final DrmScheme drmScheme) {
        mEncodedData = encodedData;
        mDrmScheme = drmScheme;
    }

    @Override
    @Nonnull
    public String getBase64EncodedData() {
        return mEncodedData;
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    public static @Nonnull ProtectionHeader fromRawProtectionHeader(
            @Nonnull final ProtectionHeader originalProtectionHeader) {
        Preconditions.checkNotNull(originalProtectionHeader, "originalProtectionHeader");
        if (originalProtectionHeader.getDrmScheme() != DrmScheme.PLAYREADY) {
            DLog.logf("Skip validation because drm scheme is not playready");
            return originalProtectionHeader;
        } else {
            final ByteBuffer buffer = ByteBuffer.wrap(
                    Base64.decode(originalProtectionHeader.getBase64EncodedData(), Base64.NO_WRAP));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            final int capacity = buffer.capacity();

            if (capacity < 10) {
                // The minimum size of a pssh should be ~10 bytes. (Header size 4 bytes,
                // RecordCount 2 bytes, Record Length 2 bytes and empty value 2 bytes). So
                // if we have less then 10 bytes, we do nothing and return
                DLog.logf("Skip validation because pssh header is too short: length->%s", capacity);
                return originalProtectionHeader;
            }

            // These reads leave the position at offset 6, where the first record starts.
            final int headerLength = buffer.getInt();
            final short recordCount = buffer.getShort();
            // A wrong total length means the record count can't be relied on either, so records
            // are walked and counted from offset 6 to the end of the buffer.
            if (headerLength != capacity) {
                buffer.putInt(HEADER_LEN_POS, capacity);
                DLog.logf("Changed PSSH header length from %s bytes to %s bytes", headerLength, capacity);
                int recordCountAfterValidation = 0;
                int position = buffer.position();
                try {
                    while (buffer.position() < capacity) {
                        recordCountAfterValidation++;
                        // Each record is a 2-byte type, a 2-byte length, then that many bytes;
                        // this read skips the type.
                        buffer.getShort();
                        // record length is read first, then added to the position after it
                        ((Buffer) buffer).position(buffer.getShort() + buffer.position());
                    }

                    buffer.putShort(RECORD_COUNT_POS, (short) recordCountAfterValidation);
                } catch (BufferUnderflowException | IllegalArgumentException ex) {
                    // Too few bytes for a record header cause an underflow, and a length that
                    // jumps past the end makes position throw IllegalArgumentException.
                    DLog.logf("There is error when trying to validate record count. "
                            + "Returning original protection header");
                    return originalProtectionHeader;
                }

                ((Buffer) buffer).position(position);
            }

            // Uses the recounted value when the records were walked above.
            final short currentRecordCount = buffer.getShort(RECORD_COUNT_POS);
            // Only a header with exactly one record has its record length checked.
            if (currentRecordCount != 1) {
                DLog.logf("Skip validating record length because number of record count is %s", currentRecordCount);
            } else {
                buffer.getShort(); // skip record type
                final short recordLength = buffer.getShort();
                // The only record's data fills everything but the 10 header bytes; e.g. a 50-byte
                // buffer needs a record length of 40.
                final int totalLengthMinusRecordHeaderAndHeaderLength = capacity - 10;
                if (recordLength != totalLengthMinusRecordHeaderAndHeaderLength) {
                    final short fixedRecordLength = (short) totalLengthMinusRecordHeaderAndHeaderLength;
                    buffer.putShort(FIRST_RECORD_LEN_POS, (short) totalLengthMinusRecordHeaderAndHeaderLength);
                    DLog.logf("Changed the only record length from %s bytes to %s bytes", recordLength, fixedRecordLength);
                }
            }

            // The backing array already holds the edits made by the absolute put calls.
            return new ProtectionHeaderWithValidation(Base64.encodeToString(buffer.array(), Base64.NO_WRAP), originalProtectionHeader.getDrmScheme());
        }
    }
}
