package com.amazon.avod.media.framework.libraries;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.util.DLog;
import com.google.common.collect.Maps;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * PlaybackNativeLibrariesLoader controls the order in which the native libraries are
 * loaded/initialized.
 */
@Singleton
public class PlaybackNativeLibrariesLoader {
    /**
     * Upper bound for waitForInitialization: 20000 ms, which is 20 seconds.
     */
    private static final long NATIVE_LIBRARIES_LOADING_TIMEOUT_MILLIS = 20000;

    /**
     * Indicates that the library not loaded or failed to load
     */
    @Nullable
    public static final String NATIVE_LIBRARY_PATH_NOT_LOADED = null;

    /**
     * Indicates that the library was loaded indirectly and the path is not known
     */
    public static final String NATIVE_LIBRARY_PATH_LOADED_INDIRECT = "";

    /**
     * Counted down after every library name has loaded, or as soon as one fails to load; a failed
     * load also sets mLoadFailed, so waitForInitialization returns false without waiting.
     */
    private final CountDownLatch mLatch = new CountDownLatch(1);
    private volatile boolean mLoadFailed;
    private final Object mMapSyncObject = new Object();
    /**
     * Keyed by the library's class. Read and written only while holding mMapSyncObject.
     */
    private final Map<Type, LibraryListenerEntry> mListenerMap = Maps.newHashMap();
    private final ExecutorService mExecutor;
    private final LibraryPathResolver mLibraryPathResolver;

    /** Listener interface for callers to get notified when a native library is loaded/available */
    public interface LibraryLoadedListener {
        /**
         * The event will be notified on a thread off the main thread and should be treated as such
         * (i.e. one should not update the UI directly from this method but rather post a Task
         * to the application controller thread)
         *
         * A null path to the library indicates that the library couldn't be loaded
         * An empty path to the library indicated the library was indirectly loaded (through System.loadLibrary())
         * @param libraryPath path to the loaded library that was loaded
         */
        void onLibraryLoaded(@Nullable String libraryPath);
    }

    /**
     * Holds information about which listeners to notify when the library is loaded
     * */
    private static class LibraryListenerEntry {
        public boolean mIsLoaded;
        @Nullable
        public String mLibraryPath;
        public List<LibraryLoadedListener> mListeners;

        public LibraryListenerEntry(final boolean isLoaded) {
            mIsLoaded = isLoaded;
        }

        /**
         * The listener may be null; addListener ignores it, which lets a loaded entry be stored
         * without listeners.
         */
        public LibraryListenerEntry(final boolean isLoaded, @Nullable final String libraryPath,
                final LibraryLoadedListener listener) {
            mIsLoaded = isLoaded;
            mLibraryPath = libraryPath;
            addListener(listener);
        }

        public void addListener(final LibraryLoadedListener listener) {
            if (listener != null) {
                if (mListeners == null) {
                    mListeners = new ArrayList<>();
                }
                mListeners.add(listener);
            }
        }

        /**
         * Each call notifies every registered listener with the current path, not only the newest
         * one. It runs while the caller holds mMapSyncObject.
         */
        public void notifyListeners() {
            if (mListeners != null) {
                for (final LibraryLoadedListener listener : mListeners) {
                    if (listener != null) {
                        listener.onLibraryLoaded(mLibraryPath);
                    }
                }
            }

        }
    }

    /**
     * Constructor for the loader
     * @param context the applications context
     */
    @Inject
    public PlaybackNativeLibrariesLoader(@Nonnull final MediaSystemSharedContext context) {
        // The same executor runs the loading task and every listener notification.
        mExecutor = context.getExecutorService();
        mLibraryPathResolver = LibraryPathResolver.createResolver(context.getAppContext());
    }

    /**
     * initialize the libraries set. This loops through all the
     * NativeLibrary objects and calls initialize on them
     */
    private void initializeNativeLibraries(final Set<LoadableNativeLibrary> libraries) {
        // Every library is initialized before any is loaded, because loadLibrariesAsync calls this
        // first.
        for (final LoadableNativeLibrary library : libraries) {
            library.initialize();
        }
    }

    /**
     * loadNativeLibraries
     * This loops through all the NativeLibrary objects and loads each of their native libraries.
     * The Loading of libraries can be off the main thread
     */
    private void loadNativeLibraries(final Set<LoadableNativeLibrary> libraries) {
        for (final LoadableNativeLibrary library : libraries) {
            final List<String> libraryNameList = library.getLibraryNames();
            // A library with no names is skipped: its listeners are never notified, but loading
            // goes on with the next library.
            if (libraryNameList == null || libraryNameList.size() == 0) {
                DLog.errorf("Native library list is null or empty");
                continue;
            }
            for (final String libraryName : libraryNameList) {
                DLog.logf("Loading library %s", libraryName);

                final String libraryPath = loadNativeLibrary(libraryName);
                // An indirect load returns "", which is not null, so it counts as success here.
                if (libraryPath == NATIVE_LIBRARY_PATH_NOT_LOADED) {
                    // if we couldn't load it, we can't continue with the others
                    DLog.warnf("Failed to load Library: %s", libraryName);
                    // Notify this library's listeners with a null path, release the latch, and
                    // skip all remaining libraries.
                    mExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            notifyListenerOnLoad(library.getClass(), NATIVE_LIBRARY_PATH_NOT_LOADED);
                        }
                    });
                    mLoadFailed = true;
                    mLatch.countDown();
                    return;
                }

                // notify on a separate thread so that a callback method doesn't take
                // up the time in the unfortunate event that its ill-implemented and is time consuming.
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs once per library name, so a library with two names notifies its
                        // listeners twice, each time with that name's directory.
                        notifyListenerOnLoad(library.getClass(), libraryPath);
                    }
                });
            }
        }
        mLatch.countDown();
    }

    /**
     * Loads the native library with the given name
     * @param libraryName the name of the native library minus the lib prefix and .so suffix
     * @return the path to the library that was successfully loaded,
     * nulll indicates loading external library has failed,
     * empty path indicates the library was loaded indirectly through System.loadLibrary()
     */
    @Nullable
    private String loadNativeLibrary(@Nonnull final String libraryName) {

        // For example "foo" becomes "/libfoo.so", which is appended directly to a directory path.
        final String libraryFullName = "/lib" + libraryName + ".so";

        // the library path's need to be listed in precedence order.
        // the library path's are not guaranteed that they will be non-null so we need to check
        final String[] libraryPaths = {   mLibraryPathResolver.getDataLibraryPath(),
                                    mLibraryPathResolver.getCanonicalLibraryPath(),
                                    mLibraryPathResolver.getNativeLibraryPath(),
                                    mLibraryPathResolver.getPrivateLibraryPath()
                                };

        // if we can get library directly, return the path
        for (final String libraryPath : libraryPaths) {
            // Directories are tried in the order data, canonical, native, private. The first
            // successful load wins, and null directories are skipped.
            if (libraryPath != NATIVE_LIBRARY_PATH_NOT_LOADED
                                && loadNativeLibraryDirect(libraryPath + libraryFullName)) {
                 // Returns the directory, not the full file path.
                 return libraryPath;
            }
        }

        // if indirectly loading it works, it path is empty
        return (loadNativeLibraryIndirect(libraryName) ? NATIVE_LIBRARY_PATH_LOADED_INDIRECT : NATIVE_LIBRARY_PATH_NOT_LOADED);
    }

    /**
     * Directly loads the native library located with the given path
     * @param libraryPath path of native library
     * @return true if loaded directly, false otherwise
     */
    private boolean loadNativeLibraryDirect(@Nonnull final String libraryPath){
        try {
            // System.load needs an absolute file path. A missing file throws UnsatisfiedLinkError,
            // which is logged only at dev level because other directories and the indirect load
            // still follow.
            System.load(libraryPath);
            DLog.logf("Success! Directly loaded native library %s.", libraryPath);
            return true;
        } catch (final UnsatisfiedLinkError unsatisfiedLinkError) {
            DLog.devf("Unsatisfied link error. Directly loading native library %s.", libraryPath);
        } catch (final SecurityException securityException) {
            DLog.devf("Security exception. Directly loading native library %s.", libraryPath);
        }
        return false;
    }

    /**
     * Indirectly loads the native library with the given name
     * @param libraryName name of native library
     * @return true if loaded indirectly, false otherwise
     */
    private boolean loadNativeLibraryIndirect(@Nonnull final String libraryName){
        try {
            // Last resort: System.loadLibrary looks up the bare name on the default library path.
            // A failure here is the only one logged as an exception.
            System.loadLibrary(libraryName);
            DLog.logf("Success! Indirectly loaded native library %s.", libraryName);
            return true;
        } catch (final UnsatisfiedLinkError unsatisfiedLinkError) {
            DLog.exceptionf(unsatisfiedLinkError, "Unsatisfied link error. Loading native library %s failed with %s", libraryName, unsatisfiedLinkError.toString());
        } catch (final SecurityException securityException) {
            DLog.exceptionf(securityException, "Security exception. Loading native library %s failed with %s", libraryName, securityException.toString());
        }
        return false;
    }

    /**
     * Notifies all the listeners that the library has been loaded
     */
    private void notifyListenerOnLoad(final Type typeOfLoadedLibrary, @Nullable final String libraryPath) {
        synchronized (mMapSyncObject) {
            // A listener registered before the load is notified now. Otherwise a loaded entry is
            // stored, so a later addLibraryLoadedListener notifies right away.
            if (mListenerMap.containsKey(typeOfLoadedLibrary)) {
                final LibraryListenerEntry entry = mListenerMap.get(typeOfLoadedLibrary);
                entry.mIsLoaded = true;
                entry.mLibraryPath = libraryPath;
                entry.notifyListeners();
            } else {
                mListenerMap.put(typeOfLoadedLibrary, new LibraryListenerEntry(true, libraryPath, null));
            }
        }
    }

    /**
     * Adds a listener to get notified when the library is loaded
     * Note that callback can occur either from the same thread from which this method was called or
     * from a different thread, depending on if the library is already loaded or not, respectively.
     *
     * @param typeOfLoadedLibrary the class type of the native library
     * @param listener to the class implementing library loaded listener
     */
    public void addLibraryLoadedListener(final Type typeOfLoadedLibrary, final LibraryLoadedListener listener) {
        synchronized (mMapSyncObject) {
            // The first registration creates an unloaded entry; its listener fires when
            // notifyListenerOnLoad runs on the executor.
            if (!mListenerMap.containsKey(typeOfLoadedLibrary)) {
                mListenerMap.put(typeOfLoadedLibrary,
                        new LibraryListenerEntry(false, NATIVE_LIBRARY_PATH_NOT_LOADED, listener));
            } else {
                final LibraryListenerEntry entry = mListenerMap.get(typeOfLoadedLibrary);
                entry.addListener(listener);

                // the library is already loaded. immediately notify the listener
                // Erring on safe side that we check the loaded variable instead of mLibraryPath
                if (entry.mIsLoaded && listener != null) { listener.onLibraryLoaded(entry.mLibraryPath); }
            }
        }
    }

    /**
     * Sets the set of native libraries to be loaded
     *
     * @param libraries set that contains all the native libraries that needs to be loaded
     */
    public void loadLibrariesAsync(final Set<LoadableNativeLibrary> libraries) {
        // Initialization and loading run as one executor task; callers that need the result block
        // in waitForInitialization.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                {
                    initializeNativeLibraries(libraries);
                    loadNativeLibraries(libraries);
                }
            }
        });

    }

    /**
     * This method validates if all NativeLibrary objects have been loaded
     *
     * @return true if all native libraries have been initialized, false otherwise
     */
    public boolean waitForInitialization() {
        try {
            // Returns false on timeout. An interrupt also ends in false below.
            final boolean result = mLatch.await(NATIVE_LIBRARIES_LOADING_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (!result){
                DLog.errorf("Loading native libraries has timed out. Potential dead-lock in one of the libraries that's being loaded in a static function.");
            }
            return result && !mLoadFailed;
        } catch (final InterruptedException interruptedException) {
            DLog.errorf("Loading native libraries was interrupted");
        }
        return false;
    }
}
