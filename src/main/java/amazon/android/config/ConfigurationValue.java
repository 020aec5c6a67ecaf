package amazon.android.config;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration value container that encompasses both statically given parameters (including a
 * configuration which should act as a default value, if not overridden), and the currently stored
 * value.  The value is updated using the {@link #updateValue(Object)} or
 * {@link #updateValueString(String)} method.  While the underlying type of the value may be any
 * valid object, the default and current values must be able to be marshaled and unmarshaled to the
 * underlying {@link amazon.android.config.ConfigEditor} when using the string-parsing variants for
 * {@link #getValue(Object)} and {@link #updateValueString}.
 *
 * @param <T> The type of this configuration's underlying value.  A valid type must be convertable
 *     to and from a String.  Underlying type may be Object if mValueClazz not specified but can not
 *     be reliably updated in this case.
 */
public abstract class ConfigurationValue<T> {
    /**
     * The underlying storage container.
     */
    protected final ConfigEditor mConfigEditor;

    /**
     * The default value to use when the configuration value is not found in the configuration
     * storage.
     */
    protected final T mDefaultValue;

    /**
     * The key to fetch from the configuration storage.
     */
    protected final String mKey;

    /**
     * Class instance used for type safe castings from the type-erased updateValueObject method.  May
     * be null if using the deprecated constructor, in which case updateValueObject throws
     * an UnsupportedOperationException.
     */
    protected final Class<T> mValueClazz;

    public ConfigurationValue(@Nonnull final String key,
                              @Nullable final T defaultConfigValue,
                              @Nullable final Class<T> clazz,
                              @Nonnull final ConfigEditor configStorage) {
        mKey = key;
        mDefaultValue = defaultConfigValue;
        mValueClazz = clazz;
        mConfigEditor = configStorage;
    }

    /**
     * Retrieves the component's default value for this setting.
     */
    public T getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Retrieves the underlying setting's key which is used to store it in the configuration storage.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Note: the majority of clients should cache the result of this method.  Reads will not be
     * cheap if the underlying {@link amazon.android.config.ConfigEditor} does not cache well.
     * Caching also ensures that the value does not change during the client thread's lifetime if
     * it causes it to make more than one read while processing.<br>
     * <br>
     * Retrieves the currently stored value for this component
     */
    public abstract T getValue();

    /**
     * Retrieves the currently stored value for the underlying attribute and returns it, or the given
     * default if no current, parsable value can be found for that key.
     */
    public abstract T getValue(final T defaultTo);

    /**
     * @return true if a local configuration exists false if not.
     */
    public boolean hasConfiguration() {
        return mConfigEditor.contains(mKey);
    }

    /**
     * Updates the stored value for the underlying attribute.  This method exists so that the client
     * can verify type-safety on the updated value.
     * @param updateTo the new value to store, must match this class's type.
     */
    public abstract void updateValue(final T updateTo);

    /**
     * Updates the stored value for the underlying attribute.  This method is used to deal with
     * type-erased objects.  This method throws a ClassCastException if the given type does not
     * comply with this class' type.  It is preferred that you use {@link #updateValue(Object)} when
     * possible, rather than this method.
     * @param updateTo the new value to store.
     */
    public void updateValueObject(final Object updateTo) {
        if (mValueClazz == null) {
            // mValueClazz is only null when the deprecated constructor was used.
            throw new UnsupportedOperationException("Using deprecated constructor for this ("
                    + mKey + ") ConfigurationValue; will not be able to update this value "
                    + "from a type-erased copy");
        }
        updateValue(mValueClazz.cast(updateTo));
    }

    /**
     * Updates the stored value for the underlying attribute from its String form.
     * <p>It is preferred that you use {@link #updateValue(Object)} when possible, rather than this method.</p>
     * @param updateTo the new value to store.  Marshaling between objects and their representation
     *     in storage types (String, int, etc) may be implemented by each subclass of
     *     ConfigurationValue.
     */
    public abstract void updateValueString(final String updateTo);

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                .add("key", mKey)
                .add("defaultValue", DLog.maskString(mDefaultValue))
                .add("currentValue", DLog.maskString(getValue()))
                .add("type", mValueClazz == null ? null : mValueClazz.getSimpleName())
                .toString();
    }
}
