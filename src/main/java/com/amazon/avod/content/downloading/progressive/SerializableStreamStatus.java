package com.amazon.avod.content.downloading.progressive;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.serialization.SerializationException;
import com.amazon.avod.util.serialization.SerializationUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents the status of a stream being progressively downloaded,
 * including the total number of chunks to be downloaded and the index
 * of the last downloaded chunk.
 *
 * Instances of this class (along with proper serialization adaptor) must be persistent.
 * Take care to ensure that class content remains stable and backwards compatible.
 */
public class SerializableStreamStatus implements Serializable {
    /**
     * Index of the last chunk in the leading run of downloaded chunks; -1 when none are
     * downloaded.
     */
    private final int mLastDownloaded;
    private final int mTotalChunks;

    /**
     *  Make sure the serialVersionUID for the object type remains consistent by pinning
     *  it explicitly to ensure objects can only be deserialized if the version matches.
     */
    private static final long serialVersionUID = -8235364848320757401L;

    /**
     * Argument order is total first, then last downloaded; both ints, so a swap still compiles.
     */
    public SerializableStreamStatus(final int totalChunks, final int lastDownloaded) {
        mTotalChunks = totalChunks;
        mLastDownloaded = lastDownloaded;
    }

    /**
     * Use to handle the backwards compatibility with old information stored in ProgressiveChunkInfo instances.
     *
     * @param activityContextInfoStream stream holding the serialized status
     * @return A valid SerializableStreamStatus object
     * @throws ContentException on error deserializing
     */
    public static SerializableStreamStatus deserialize(final InputStream activityContextInfoStream)
            throws ContentException {
        final SerializableStreamStatus activityContextInfo;
        try {
            final Object activityContextInfoRaw = SerializationUtils.deserialize(activityContextInfoStream);

            // The Activity Context Info is either a SerializableStreamStatus object or a direct list of
            // ProgressiveChunkInfo objects. Convert to a valid SerializableStreamStatus object.
            if (activityContextInfoRaw instanceof SerializableStreamStatus) {
                activityContextInfo = (SerializableStreamStatus) activityContextInfoRaw;
            } else {
                // Any raw object that is not a SerializableStreamStatus is assumed to be this list
                // type.
                final ArrayList<ProgressiveChunkInfo> chunkInfoList =
                        (ArrayList<ProgressiveChunkInfo>) activityContextInfoRaw;
                int lastDownloaded = -1;
                // Stops at the first chunk not downloaded, so later downloaded chunks are ignored.
                // Example: downloaded, downloaded, missing, downloaded gives lastDownloaded 1 of
                // 4. An empty list gives -1 of 0.
                for (int i = 0; i < chunkInfoList.size(); ++i) {
                    final ProgressiveChunkInfo chunk = chunkInfoList.get(i);
                    if (chunk.isDownloaded()) {
                        lastDownloaded = i;
                    } else {
                        break;
                    }
                }
                activityContextInfo = new SerializableStreamStatus(chunkInfoList.size(), lastDownloaded);
            }
        } catch (final SerializationException se) {
            DLog.exceptionf(se);
            // Serialization failures surface as DISK_ERROR so callers handle them like other
            // storage faults.
            throw new ContentException(ContentError.DISK_ERROR, "Serialization exception.", se);
        }

        return activityContextInfo;
    }

    /**
     * Returns the index of the last chunk be downloaded.
     *
     * @return the last downloaded chunk
     */
    public int getLastDownloaded() {
        return mLastDownloaded;
    }

    /**
     * Returns the total number of chunks to be downloaded.
     *
     * @return the total number of chunks
     */
    public int getTotalChunks() {
        return mTotalChunks;
    }

    /**
     * Serialize the status.
     *
     * @return byte array representation of object, typically stored by the caller
     * @throws ContentException on error serialization.
     */
    public byte[] serialize() throws ContentException {
        final byte[] serializedStatus;
        try {
            // Writes this class's current form; the older list form is only read, never written.
            serializedStatus = SerializationUtils.serialize(this);
        } catch (final SerializationException se) {
            DLog.exceptionf(se);
            throw new ContentException(ContentError.DISK_ERROR, "Serialization exception.", se);
        }

        return serializedStatus;
    }
}
