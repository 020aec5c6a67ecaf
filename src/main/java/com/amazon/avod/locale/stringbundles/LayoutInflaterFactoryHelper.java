package com.amazon.avod.locale.stringbundles;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Helper for wrapping the layout inflater factories with a custom factory.
 * IMPORTANT: IN GENERAL, ONLY THE APPLICATION SHOULD BE INITIALIZING THIS. THERE ARE SOME EXCEPTIONS TO
 * THIS RULE, BUT THEY SHOULD BE CHALLENGED AND CAREFULLY CONSIDERED.
 */
public class LayoutInflaterFactoryHelper {

    /**
     * The holder class creates the instance on the first getInstance call. The field is volatile
     * so that an instance swapped in by resetInstance is visible to other threads.
     */
    private static class SingletonHolder {
        private static volatile LayoutInflaterFactoryHelper sInstance = new LayoutInflaterFactoryHelper();
    }

    /**
     * Returns the singleton instance for this class.
     */
    public static LayoutInflaterFactoryHelper getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Creates a new instance. Do not use this for anything but testing.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // Replaces the shared instance with an uninitialized one, so initialize must be called
        // again before setLayoutInflaterFactory.
        SingletonHolder.sInstance = new LayoutInflaterFactoryHelper();
    }

    private Supplier<LayoutInflater.Factory2> mLayoutInflaterFactorySupplier;

    private final InitializationLatch mInitializationLatch;

    /**
     * Constructor. Use getInstance() instead.
     */
    public LayoutInflaterFactoryHelper() {
        mInitializationLatch = new InitializationLatch(this);
    }

    /**
     * Initializes this class with a factory. This will immediately fail with an exception if there is any
     * issue initializing in order to prevent running with subtle bugs in place.
     *
     * @param layoutInflaterFactorySupplier A provider of extra factories to wrap with a custom factory.
     */
    public void initialize(@Nonnull final Supplier<LayoutInflater.Factory2> layoutInflaterFactorySupplier) {
        // The latch is started before the supplier is stored and completed after it, so
        // checkInitialized passes only once the supplier field is assigned.
        mInitializationLatch.checkNotStarted();
        mInitializationLatch.start(1, TimeUnit.SECONDS);
        mLayoutInflaterFactorySupplier = Preconditions.checkNotNull(layoutInflaterFactorySupplier, "layoutInflaterFactorySupplier");
        mInitializationLatch.complete();
    }

    /**
     * Returns whether the custom factory is likely to be set by following this library's documentation.
     * This only returns false if there where any issues setting the factory, and we should treat the app
     * as not planning to integrate with other libraries that set this factory.
     */
    public boolean setLayoutInflaterFactory(@Nonnull final Activity activity) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(activity, "activity");

        // The supplier is called once per activity. Its result must implement
        // InitializableInflaterFactory. The cast is outside the try block, so a ClassCastException
        // propagates instead of producing false.
        final LayoutInflater.Factory2 layoutInflaterFactory = mLayoutInflaterFactorySupplier.get();
        final InitializableInflaterFactory inflator = (InitializableInflaterFactory) layoutInflaterFactory;
        inflator.initialize(activity);

        boolean factoryWasSet = true;

        // Only RuntimeException from the service lookup or the reflective write is caught. The
        // failure is logged and reported as false, and the activity keeps running.
        try {
            final Object systemService = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ReflectionUtils.FieldWrapper<LayoutInflater.Factory2> fieldWrapper =
                    new ReflectionUtils.FieldWrapper<>(LayoutInflater.class, systemService, "mFactory2");

            // The factory is stored in the inflater's private "mFactory2" field, so it is set via reflection.
            fieldWrapper.set(layoutInflaterFactory);
        } catch (final RuntimeException runtimeException) {
            DLog.errorf("Could not set custom inflator factory!! String overrides and font overrides will not work for a subset of views: %s", runtimeException);
            factoryWasSet = false;
        }

        return factoryWasSet;
    }

    /**
     * Lets a factory receive the activity before it is installed on that activity's inflater.
     */
    public interface InitializableInflaterFactory {
        /**
         * init the factory. Allows from extra initialization step
         *
         * @param activity the context can get this from (I.e, the activity)
         */
        void initialize(final Activity activity);
    }
}
