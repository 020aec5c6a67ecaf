package amazon.android.di.internal;

/**
 * A very simple interface that allows for dependency injection to be performed in a background
 * thread, in conjunction with other initialization work that needs to be performed.
 */
public interface InitializingAndroidComponent {
    /**
     * Performs pre-injection initialization that is necessary to support the injection. This will
     * be called before {@link #injectInBackground()}.
     * <p>
     * This happens in the background. It can be expensive.
     */
    void preInjectionInitializeInBackground();

    /**
     * Performs injection of instance fields of classes inside the component that require it. This
     * will be called after {@link #preInjectionInitializeInBackground()} but before
     * {@link #postInjectionInitializeInBackground()}.
     * <p>
     * This happens in the background. It can be expensive.
     */
    void injectInBackground();

    /**
     * Performs post-injection initialization. This will be called after injection has been performed
     * on all required instance fields.
     * <p>
     * This happens in the background. It can be expensive.
     */
    void postInjectionInitializeInBackground();

    /**
     * Called after all injection and initialization work is complete.
     * <p>
     * If possible, the implementation of this method should complete quickly.
     */
    void onInitializationComplete();
}
