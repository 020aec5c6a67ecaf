/*
 * Exposes Android storage and Bluetooth details through the FileSystem and ExternalDevices
 * interfaces. Storage queries and storage requests go to the injected StorageHelper, and the
 * general files directory is the default for disk-space checks and the license store. Bluetooth
 * permission is checked once at construction. The adapter is fetched lazily by posting to the
 * handler, so the first call that needs it gets none, and later calls see the cached adapter once
 * the posted task has run.
 */
package com.amazon.avod.media.framework.platform;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Android Implementation of FileSystem and ExternalDevices interfaces.
 */
public class AndroidPlatform implements FileSystem, ExternalDevices {

    private final StorageHelper mStorageHelper;
    /**
     * Set once in the constructor, so a permission granted later is not seen by this instance.
     */
    private final boolean mHasBluetoothPermission;
    /**
     * Thread on which the adapter lookup runs; the public constructor passes the UI handler.
     */
    private final Handler mHandler;

    // The reference to this will only change when calling #getBluetoothAdapter method,
    // which will make sure it will get set on the handler thread.
    private volatile BluetoothAdapter mBluetoothAdapter = null;

    @Inject
    public AndroidPlatform(final Context context) {
        // Production path: uses the StorageHelper singleton and the UI handler, while tests can
        // inject both through the other constructor.
        this(context, StorageHelper.getInstance(), Handlers.getUIHandler());
    }

    @VisibleForTesting
    AndroidPlatform(final Context context, final StorageHelper storageHelper, final Handler handler) {
        this.mStorageHelper = storageHelper;
        this.mHandler = handler;
        this.mHasBluetoothPermission = appHasBluetoothPermission(context);
    }

    private static boolean appHasBluetoothPermission(final Context context) {
        // True when either the calling process or this app holds BLUETOOTH.
        return (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Gets this application's BluetoothAdapter, if that's available and the host application has been
     * granted the appropriate permission.
     */
    @Nullable
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter result = null;
        if (mHasBluetoothPermission) {
            // Reads the volatile field once, so the null check and the returned value come from
            // the same read.
            final BluetoothAdapter bluetoothAdapter = mBluetoothAdapter;

            if (bluetoothAdapter == null) {
                // Only schedules the lookup; this call still returns null. Each call made before
                // the task runs posts another lookup.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        } catch (RuntimeException e) {
                            // The failure is handed to Throwables2. If control returns here, the
                            // field stays null and the next call posts a new lookup.
                            Throwables2.propagateIfWeakMode(
                                    AndroidPlatform.class.getSimpleName(),
                                    "Encountered BluetoothAdapter issue on JB or above (unexpected)",
                                    e
                            );
                        }                    }
                });
            } else {
                result = bluetoothAdapter;
            }
        }
        return result;
    }

    @Override
    public List<String> getBluetoothDeviceNames() {
        // Yields an immutable empty list when there is no adapter yet (including the first call)
        // or no bonded devices. Otherwise it yields a new LinkedList with one entry per bonded
        // device, taken from the string form of its Bluetooth class; for example, two bonded
        // devices give two entries.
        List<String> deviceNames;
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

            if (bondedDevices != null && !bondedDevices.isEmpty()) {
                deviceNames = Lists.newLinkedList();
                for (BluetoothDevice device : bondedDevices) {
                    deviceNames.add(device.getBluetoothClass().toString());
                }
            } else {
                deviceNames = Collections.emptyList();
            }
        } else {
            deviceNames = Collections.emptyList();
        }
        return deviceNames;
    }

    @Override
    public File getFilesDir() {
        return mStorageHelper.getGeneralFileDir();
    }

    @Override
    public File getGlobalSharedFileDir() {
        return mStorageHelper.getGlobalSharedDir();
    }

    @Override
    public File getLicenseStoreRootDir() {
        // The license store shares the general files directory rather than having its own root.
        return getFilesDir();
    }

    @Override
    public long getRemainingDiskSpaceInBytes() {
        // Passing null selects the general files directory in the overload below.
        return getRemainingDiskSpaceInBytes(null);
    }

    @Override
    public long getRemainingDiskSpaceInBytes(final File storageDirectory) {
        File directoryToCheck = (storageDirectory == null) ? getFilesDir() : storageDirectory;
        return mStorageHelper.getAvailableStorageInBytes(directoryToCheck);
    }

    @Override
    public boolean requestStorage(@Nonnegative final long requestedStorageSizeInBytes,
            @Nonnull final File location) {
        // A negative size fails here before reaching StorageHelper; a size of zero is passed
        // through.
        Preconditions2.checkNonNegative(requestedStorageSizeInBytes, "Cannot request a negative amount of storage");
        Preconditions.checkNotNull(location, "location");
        return mStorageHelper.requestStorage(requestedStorageSizeInBytes, location);
    }
}
