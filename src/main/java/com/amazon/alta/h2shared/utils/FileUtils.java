/*
 * Wraps file work for icon and avatar storage in a shared secured-storage area. getAppDirectory
 * resolves a per-package subdirectory there, creating and sharing each missing level through
 * SharedAssetStorage. Every path getter goes through it, so asking for a path can create
 * directories. Icons are copied or re-encoded into those directories and then shared, with
 * copyNormalizedIcon choosing between a raw copy and a crop-and-scale. URLs become flat file names
 * by replacing each "/" with "%2F". Failures are mostly logged and reported as false or null;
 * argument checks throw IllegalArgumentException instead.
 */
package com.amazon.alta.h2shared.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.amazon.android.os.AmazonEnvironment;
import com.amazon.android.os.SharedAssetStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

public final class FileUtils {

    private final static String TAG = Utils.getTag(FileUtils.class);
    private static final boolean CAN_EXECUTE = true;
    private static final boolean CAN_WRITE = true;
    private static final boolean CAN_READ = true;
    /**
     * The %s is filled with the user identifier, so "42" yields "user_42_icon.png".
     */
    private static final String USER_FILE_NAME = "user_%s_icon.png";
    private static final String PLACEHOLDER_FILE_NAME = "icon_placeholder.png";
    private static final String FORWARD_SLASH = "/";
    private static final String FORWARD_SLASH_HTML = "%2F";
    private static final String AVATAR_STORE_FILE_NAME = "icon_%s.png";

    private static final String PLACEHOLDER_URL = "http://cdn.example/avatars/placeholder.png";

    private FileUtils() {

    }

    /**
     * Returns false without touching the destination when the source is missing, and false when
     * creating, copying or sharing throws. An existing destination is overwritten, since
     * FileOutputStream truncates it on open.
     */
    public static boolean copyFile(final File source, final File destination) {
        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        boolean status = true;
        try {
            if (!source.exists()) {
                Log.e(TAG, "Source file passed to copyFile does not exist (source=" + source.toString() + ").");
                return false;
            }
            if (!destination.exists()) {
                destination.createNewFile();
            }
            sourceChannel = new FileInputStream(source).getChannel();
            destinationChannel = new FileOutputStream(destination).getChannel();
            // Moves sourceChannel.size() bytes, starting at destination position 0, in one
            // transfer.
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());

            // Shares the copy with false in place of CAN_READ, unlike
            // shareFileOrDirectory(String), which passes all three flags as true.
            SharedAssetStorage.shareFileOrDirectory(destination.getAbsolutePath(), CAN_EXECUTE,
                    CAN_WRITE, false);
        } catch (Exception e) {
            Log.e(TAG, "Received an exception while trying to copy file.", e);
            status = false;
        } finally {
            // Close failures are only logged and do not change the returned status.
            if (sourceChannel != null) {
                try {
                    sourceChannel.close();
                } catch (IOException e1) {
                    Log.e(TAG, "Could not close sourceChannel due to IOException.", e1);
                }
            }
            if (destinationChannel != null) {
                try {
                    destinationChannel.close();
                } catch (IOException e1) {
                    Log.e(TAG, "Could not close destinationChannel due to IOException.", e1);
                }
            }
        }

        return status;
    }

    public static boolean copyFile(final String sourcePath, final String destinationPath) {
        return FileUtils.copyFile(new File(sourcePath), new File(destinationPath));
    }

    /**
     * Writes a user's icon to the path from getIconPath(userIdentifier) and returns that path.
     * Returns null when the source cannot be decoded or the write fails. Null or empty strings and
     * a non-positive maxIconDimension throw before any file work.
     */
    public static String copyNormalizedIcon(final String userIdentifier, final String iconAsset, final int maxIconDimension) {
        if (Utils.isNullOrEmpty(userIdentifier)) {
            throw new IllegalArgumentException("Received a null or empty fileIdentifier in copyNormalizedIcon.");
        }
        if (Utils.isNullOrEmpty(iconAsset)) {
            throw new IllegalArgumentException("Received a null or empty filePath in copyNormalizedIcon.");
        }
        if (maxIconDimension <= 0) {
            throw new IllegalArgumentException("Received an invalid maxWidth in copyNormalizedIcon.");
        }

        final Bitmap originalBitmap = BitmapFactory.decodeFile(iconAsset);
        if (originalBitmap == null) {
            Log.e(TAG, "Could not decode Bitmap (filePath=" + iconAsset + ").");
            return null;
        }

        final String newIconPath = getIconPath(userIdentifier);
        boolean success;

        // Square icons within the size limit are copied as they are.
        if (originalBitmap.getWidth() == originalBitmap.getHeight()
                && originalBitmap.getWidth() <= maxIconDimension) {
            success = FileUtils.copyFile(iconAsset, newIconPath);
        } else {
            // For example, a 300x200 source with a limit of 128 is cropped to a square, scaled to
            // 128 by 128 and re-encoded as PNG. A square 512x512 source also lands here, because
            // its size exceeds the limit.
            final Bitmap normalizedBitmap = Utils.getScaledBitmap(Utils.getSquareCroppedBitmap(originalBitmap),
                    maxIconDimension, maxIconDimension);
            success = FileUtils.writeBitmap(normalizedBitmap, newIconPath);
        }

        return success ? newIconPath : null;
    }

    public static boolean copyResourceToFile(Context context, int resourceId, File fileToCopyTo) {
        if (fileToCopyTo == null) {
            throw new IllegalArgumentException("Must provide a File resource to write to.");
        }

        // The resource stream is opened first. If the output file cannot be opened, the input is
        // closed here and false is returned.
        InputStream in = context.getResources().openRawResource(resourceId);
        FileOutputStream out;
        try {
            out = new FileOutputStream(fileToCopyTo);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open FileOutputStream.", e);
            try {
                in.close();
            } catch (IOException e1) {
                Log.d(TAG, "IOException occurred while closing resource input stream.", e1);
            }
            return false;
        }
        byte[] buff = new byte[1024];
        int read;
        try {
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException occurred while trying to copy resource to file.", e);
            return false;
        } finally {
            // A failure while closing turns the result into false, even after a complete copy.
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                Log.d(TAG, "IOException occurred while trying to copy resource to file.", e);
                return false;
            }
        }
        return true;
    }

    public static void deleteFolderContents(final String pathToContentDirectory) {
        final File contentDirectory = new File(pathToContentDirectory);
        // Deletes only direct children; a subdirectory that still has contents stays, and delete
        // results are not checked. A path that is not a directory is left alone.
        if (contentDirectory.isDirectory()) {
            for (final File file : contentDirectory.listFiles()) {
                file.delete();
            }
        }
    }

    public static String escapeURL(final String url) {
        // replaceAll treats the pattern as a regex, but "/" has no special meaning there, so
        // "a/b/c.png" becomes "a%2Fb%2Fc.png".
        return url.replaceAll(FORWARD_SLASH, FORWARD_SLASH_HTML);
    }

    public static String getAdultIconStorePath(String iconFileName) {
        final File adultIconStoreDirectory = getAppDirectory("com.amazon.alta.h2clientservice", AppDirectory.AVATAR_ADULT);

        // An empty iconFileName yields the directory path ending in a separator, which
        // AvatarSortOrderUtils relies on when appending file names.
        return adultIconStoreDirectory.getAbsolutePath() + File.separator + FileUtils.escapeURL(iconFileName);
    }

    /**
     * Resolves secured storage, then packageName, then the AppDirectory name beneath it. The
     * package level is created first because mkdir makes one level only. Each newly made level is
     * shared with all flags true. mkdir results are not checked, so the returned File may name a
     * directory that does not exist.
     */
    public static File getAppDirectory(final String packageName, final AppDirectory directory) {
        final File amazonSecuredStorageParentDirectory = AmazonEnvironment.getSecuredStorageDirectory();

        final File packageParentDirectory = new File(amazonSecuredStorageParentDirectory.getAbsolutePath() + File.separator + packageName);
        if (!packageParentDirectory.exists()) {
            Log.d(TAG, "Creating " + packageName + " subdirectory in Amazon shared asset storage location.");

            packageParentDirectory.mkdir();
            FileUtils.shareFileOrDirectory(packageParentDirectory.getAbsolutePath());
        }

        final File conversationDirectory = new File(packageParentDirectory.getAbsolutePath() + File.separator + directory.getDirectoryName());
        if (!conversationDirectory.exists()) {
            Log.d(TAG, "Creating " + directory.getDirectoryName() + " subdirectory in this package's SharedAssetStorage location.");

            conversationDirectory.mkdir();
            FileUtils.shareFileOrDirectory(conversationDirectory.getAbsolutePath());
        }

        return conversationDirectory;
    }

    public static String getChildIconStorePath(String iconFileName) {
        final File childIconStoreDirectory = FileUtils.getAppDirectory("com.amazon.alta.h2clientservice", AppDirectory.AVATAR_CHILD);

        return childIconStoreDirectory.getAbsolutePath() + File.separator + FileUtils.escapeURL(iconFileName);
    }

    public static String getIconPath(final String userIdentifier) {
        // Returns null for a null identifier; otherwise, for "7", the icons directory path plus
        // "user_7_icon.png".
        return userIdentifier == null ? null : FileUtils.getAppDirectory("com.amazon.alta.h2clientservice", AppDirectory.ICON).getAbsolutePath() + File.separator + String.format(Locale.US, USER_FILE_NAME, userIdentifier);
    }

    public static String getPlaceholderIconPath() {
        return FileUtils.getAppDirectory("com.amazon.alta.h2clientservice", AppDirectory.ICON).getAbsolutePath() + File.separator + PLACEHOLDER_FILE_NAME;
    }

    public static String getPlaceholderIconUrl() {
        return PLACEHOLDER_URL;
    }

    /**
     * Canonicalizes both paths, resolving ".", ".." and symbolic links. It then walks up the
     * candidate's parents until one equals the base or the root is passed, and a candidate equal
     * to the base counts as inside it. For base /a and candidate /a/b/../c, the canonical /a/c has
     * parent /a, so the result is true. Any exception during canonicalization gives false.
     */
    public static boolean isSubDirectory(final File baseDirectory, final File subDirectoryCandidate) {
        File canonicalBaseDirectory;
        File canonicalSubDirectoryCandidate;
        try {
            canonicalBaseDirectory = baseDirectory.getCanonicalFile();
            canonicalSubDirectoryCandidate = subDirectoryCandidate.getCanonicalFile();
        } catch (final Exception e) {
            Log.e(TAG, "Caught exception while trying to determine isSubDirectory (baseFile=" + baseDirectory.toString() + ", childFile=" + subDirectoryCandidate.toString() + ").");
            return false;
        }

        while (canonicalSubDirectoryCandidate != null) {
            if (canonicalBaseDirectory.equals(canonicalSubDirectoryCandidate)) {
                return true;
            } else {
                canonicalSubDirectoryCandidate = canonicalSubDirectoryCandidate.getParentFile();
            }
        }

        return false;
    }

    public static void shareFileOrDirectory(final String path) {
        SharedAssetStorage.shareFileOrDirectory(path, CAN_EXECUTE, CAN_WRITE, CAN_READ);
    }

    public static String unEscapeURL(final String escapedURL) {
        // Reverses escapeURL, but a "%2F" already present before escaping also becomes "/", so a
        // round trip is exact only for URLs without that sequence.
        return escapedURL.replaceAll(FORWARD_SLASH_HTML, FORWARD_SLASH);
    }

    /**
     * Creates the file if missing, writes the bitmap as PNG and shares it with false in place of
     * CAN_READ. Returns false when any of these steps throws. PNG is lossless, so the quality
     * value 100 does not change the output.
     */
    public static boolean writeBitmap(final Bitmap bitmap, final String fileName) {
        FileOutputStream out = null;
        boolean success = true;
        try {
            File outputFile = new File(fileName);
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            out = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            SharedAssetStorage.shareFileOrDirectory(fileName, CAN_EXECUTE, CAN_WRITE, false);
        } catch (final Exception e) {
            Log.e(TAG, "Received an exception while trying to write bitmap.", e);
            success = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close FileOutputStream due to IOException.", e);
                }
            }
        }

        return success;
    }

    /**
     * Subdirectory names that getAppDirectory places beneath each package's folder in secured
     * storage.
     */
    public enum AppDirectory {
        DATABASE("databases"),
        ICON("icons"),
        AVATAR_CHILD("icon_store_child"),
        AVATAR_ADULT("icon_store_adult");

        private final String mDirectoryName;

        AppDirectory(String directoryName) {
            mDirectoryName = directoryName;
        }

        public String getDirectoryName() {
            return mDirectoryName;
        }
    }
}
