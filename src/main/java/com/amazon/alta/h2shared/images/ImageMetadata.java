package com.amazon.alta.h2shared.images;

import com.amazon.alta.h2shared.utils.Utils;

import java.io.File;

/**
 * Pairs a remote URI with a local cache path, and caches the local File together with whether it
 * existed when loaded.
 */
public class ImageMetadata {
    private static final String TAG = Utils.getTag(ImageMetadata.class);
    
    private File mFile;
    private final String mRemoteUri;
    private final String mLocalUri;
    private boolean mLocalFileExists;
    private int mHeight;
    private int mWidth;
    
    /**
     * Building an image metadata model.  Note we're expecting non-null values
     * for both local and remote uris but will not enforce this as there are many
     * cases where one or both can be null.
     * 
     * @param remoteUri Uri of the remote file.
     * @param localUri Uri of the cached file, pointing to the local path where
     * the file is now stored.
     */
    public ImageMetadata(final String remoteUri, final String localUri) {
        this.mRemoteUri = remoteUri;
        this.mLocalUri = localUri;
        // setup loading the file so we can access and modify it here w/o specifically
        // having to load it
        loadFile();
    }

    /**
     * Get the height of this image.
     *
     * @return The height of this image.
     */
    public int getHeight() {
        return this.mHeight;
    }

    /**
     * Get the local file
     * 
     * @return A file containing the local loaded image.  Will be <code>null</code> if
     * there is no local uri.
     */
    public File getLocalFile() {
        // With a null local URI, mFile stays null, so every call retries loadFile and still
        // returns null.
        if (mFile == null) {
            loadFile();
        }
        return mFile;
    }

    /**
     * Get the local path on local memory.
     * 
     * @return The path to the local file.
     */
    public String getLocalPath() {
        return this.mLocalUri;
    }

    /**
     * Get the remote path to where this file is stored.
     * 
     * @return The path to the remote file.
     */
    public String getRemoteUri() {
        return this.mRemoteUri;
    }

    /**
     * Get the width of this image.
     *
     * @return The width of this image.
     */
    public int getWidth() {
        return this.mWidth;
    }

    /**
     * Loads the local file once so we have access to it.
     */
    public void loadFile() {
        if (mLocalUri != null) {
            mFile = new File(mLocalUri);
            // Existence is read once at load. If the file is created or deleted later, the flag is
            // stale until loadFile is called again.
            mLocalFileExists = mFile.exists();
        }
    }

    /**
     * Check to see if the file used in this instance exists.
     * Will attempt to load the file if the File instance is
     * null.
     * 
     * @return <code>true</code> if the local file exists, <code>false</code>
     * otherwise.
     */
    public boolean localFileExists() {
        // With a null local URI the flag stays false. Once mFile is set, the cached value is
        // returned without checking the disk.
        if (this.mFile == null) {
            loadFile();
        }
        return mLocalFileExists;
    }

    @Override
    public String toString() {
        // Reports the cached existence flag; it does not check the disk.
        return String.format("[localUri=%s,remoteUri=%s,localFileExists=%s]",
                this.mLocalUri, this.mRemoteUri, this.mLocalFileExists);
    }
}
