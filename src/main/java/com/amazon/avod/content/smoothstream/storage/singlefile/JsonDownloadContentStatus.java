package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.acos.StorageHelper;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * JSON implementation of the {@link DownloadContentStatus}. Provides methods to construct
 * objects from a JSON file or to save JSON to file. It's not thread safe, putting that
 * burden on the caller.
 *
 */
@NotThreadSafe
public class JsonDownloadContentStatus implements DownloadContentStatus {
    @JsonIgnore
    private final ObjectMapper mObjectMapper;
    @JsonProperty("path")
    private String mFilePath;
    @JsonProperty("files")
    private Map<String, MediaFileStatus> mFileStatusMap;

    private JsonDownloadContentStatus() {
        // Only fields are visible to Jackson, so getters such as getFileNames are not written as
        // extra properties and the JSON holds just "path" and "files".
        mObjectMapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }

    @VisibleForTesting
    JsonDownloadContentStatus(final String filePath,
                              final ObjectMapper objectMapper,
                              final Map<String, MediaFileStatus> fileStatusMap) {
        mFilePath = filePath;
        mObjectMapper = objectMapper;
        mFileStatusMap = fileStatusMap;
    }

    /**
     * Attempts to create an instance from the given file path. If the file
     * can't be found or is empty it will return an instance with a new empty download map.
     *
     * @param filePath The file path to try and read.
     * @return The newly created or deserialized instance.
     */
    public static JsonDownloadContentStatus fromFileOrNew(@Nonnull final String filePath) throws IOException {
        Preconditions.checkNotNull(filePath, "filePath");

        ObjectMapper objectMapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        final File file = new File(filePath);
        if (!file.exists() || file.length() == 0) {
            // A missing or zero-length file gives an empty concurrent map. Nothing is written to
            // disk until save is called.
            return new JsonDownloadContentStatus(filePath, objectMapper, Maps.<String, MediaFileStatus>newConcurrentMap());
        }

        // Malformed or unreadable content throws IOException to the caller instead of falling back
        // to a new instance.
        return objectMapper.readValue(file, JsonDownloadContentStatus.class);
    }

    /**
     * Used by Jackson when reading. The mapper is excluded from the JSON, so each deserialized
     * instance builds its own with the same field-only visibility.
     */
    @JsonCreator
    static JsonDownloadContentStatus newInstance(@JsonProperty("path") @Nonnull String filePath,
                                                 @JsonProperty("files") @Nonnull Map<String, MediaFileStatus> fileStatusMap) {
        Preconditions.checkNotNull(filePath, "filePath");
        Preconditions.checkNotNull(fileStatusMap, "fileStatusMap");
        ObjectMapper objectMapper = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        return new JsonDownloadContentStatus(filePath, objectMapper, fileStatusMap);
    }

    @Override
    public MediaFileStatus addMediaFileStatus(@Nonnull final String fileName,
                                              final int bitRate,
                                              final long fileSize) {
        Preconditions.checkNotNull(fileName, "fileName");
        // Replaces any existing status for this name with a fresh one that has no downloaded
        // ranges. Returns the replaced status, or null if there was none.
        return mFileStatusMap.put(fileName, new MediaFileStatus(bitRate, fileSize));
    }

    @Override
    public Set<String> getFileNames() {
        // Returns the map's live key set, not a copy.
        return mFileStatusMap.keySet();
    }

    @Override
    public MediaFileStatus getMediaFileStatus(@Nonnull final String fileName) {
        Preconditions.checkNotNull(fileName, "fileName");
        // Returns null for an unknown file name.
        return mFileStatusMap.get(fileName);
    }

    /**
     * Saves itself as JSON to the file path this instance was created with,
     * creating parent folders where needed.
     * The file is marked as shareable at the end of the method.
     */
    @Override
    public void save() throws IOException {
        final StorageHelper helper = StorageHelper.getInstance();
        final File file = new File(mFilePath);
        // Create parent folder(s)
        final File parentFile = file.getParentFile();
        // The existence check is needed because mkdirs returns false for a folder that already
        // exists, which would otherwise raise the exception.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("Cannot create parent folder(s)");
        }

        mObjectMapper.writeValue(file, this);
        // Reached only after the write succeeds; a failed write throws before the file is shared.
        helper.shareFile(file);
    }
}
