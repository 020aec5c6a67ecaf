package com.amazon.avod.acos.internal;

/**
 * Representation of the supported file permissions
 */
class FilePermissions {
    /** Shared file permissions (group read/write) */
    public static final FilePermissions SHARED_FILE = new FilePermissions(true, true, false, false);

    /** Shared directory permissions (group read/write/execute with set-GID) */
    public static final FilePermissions SHARED_DIRECTORY = new FilePermissions(true, true, true, true);

    private final boolean mRead;
    private final boolean mWrite;
    private final boolean mExecute;
    private final boolean mSetGroupId;

    /**
     * The private constructor limits instances to the constants above, so they can be compared and
     * reused freely.
     */
    private FilePermissions(final boolean read, final boolean write, final boolean execute, final boolean setGroupId) {
        mRead = read;
        mWrite = write;
        mExecute = execute;
        mSetGroupId = setGroupId;
    }

    /** If true, execute permissions are granted to the group associated with the file */
    public boolean getExecute() {
        return mExecute;
    }

    /** If true, read permissions are granted to the group associated with the file */
    public boolean getRead() {
        return mRead;
    }

    /** If true, child files will inherit the same group ID */
    public boolean getSetGroupId() {
        return mSetGroupId;
    }

    /** If true, write permissions are granted to the group associated with the file */
    public boolean getWrite() {
        return mWrite;
    }

    @Override
    public String toString() {
        // Used in logs; all four flags are printed even when false.
        return String.format("Read: %b, Write: %b, Execute: %b, SetGroupId: %b", mRead, mWrite, mExecute, mSetGroupId);
    }
}
