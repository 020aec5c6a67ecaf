/*
 * Wraps a SharedPreferences so that reads, contains, getAll and listener registration go straight
 * to the delegate. The one change is that edit() hands back an editor whose commit() is bracketed
 * by a profiler trace begin/end pair. wrap() is the only way to build one, and it returns an
 * existing proxy as is, so a commit never runs inside two nested traces. The editor returns itself
 * from every put, remove and clear, so chained edits stay on the traced wrapper until commit or
 * apply.
 */
package amazon.android.app;

import android.content.SharedPreferences;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps the {@link SharedPreferences} that the app's components hand out, so that the synchronous
 * writes ({@link SharedPreferences.Editor#commit()}) show up as profiler traces. Everything else
 * is passed through.
 */
public final class SharedPreferencesProxy implements SharedPreferences {
    /**
     * The wrapped preferences, checked non-null in the constructor; every method of the proxy
     * forwards to it.
     */
    private final SharedPreferences mDelegate;

    /**
     * Private so that instances come only from wrap(), which refuses to wrap a proxy a second
     * time.
     */
    private SharedPreferencesProxy(@Nonnull final SharedPreferences delegate) {
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    /**
     * @return the preferences wrapped; preferences wrapped already are returned as they are
     */
    @Nonnull
    public static SharedPreferences wrap(@Nonnull final SharedPreferences sharedPreferences) {
        // A null argument fails here with a NullPointerException naming "sharedPreferences",
        // before the instanceof check.
        Preconditions.checkNotNull(sharedPreferences, "sharedPreferences");
        // Passing a proxy returns that same object, so wrap(wrap(p)) is a single layer and a
        // commit yields one trace rather than two nested ones.
        return sharedPreferences instanceof SharedPreferencesProxy
                ? sharedPreferences
                : new SharedPreferencesProxy(sharedPreferences);
    }

    @Override
    public Map<String, ?> getAll() {
        return mDelegate.getAll();
    }

    @Nullable
    @Override
    public String getString(final String key, @Nullable final String defValue) {
        return mDelegate.getString(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(final String key, @Nullable final Set<String> defValues) {
        return mDelegate.getStringSet(key, defValues);
    }

    @Override
    public int getInt(final String key, final int defValue) {
        return mDelegate.getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, final long defValue) {
        return mDelegate.getLong(key, defValue);
    }

    @Override
    public float getFloat(final String key, final float defValue) {
        return mDelegate.getFloat(key, defValue);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        return mDelegate.getBoolean(key, defValue);
    }

    @Override
    public boolean contains(final String key) {
        return mDelegate.contains(key);
    }

    @Override
    public Editor edit() {
        // Each call wraps a fresh editor from the delegate, so the edits made through it reach
        // that delegate editor, and only its commit is timed.
        return new TracingEditor(mDelegate.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        mDelegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        mDelegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Passes every edit through; {@link #commit()} runs in a trace.
     */
    private static final class TracingEditor implements Editor {
        /**
         * Whatever mDelegate.edit() returned; it is not null-checked here.
         */
        private final Editor mEditor;

        TracingEditor(@Nonnull final Editor editor) {
            mEditor = editor;
        }

        @Override
        public Editor putString(final String key, @Nullable final String value) {
            mEditor.putString(key, value);
            // Returns the wrapper rather than mEditor's return value, so in edit().putString(k,
            // v).commit() the commit still lands on the traced wrapper; returning mEditor's result
            // would skip the trace.
            return this;
        }

        @Override
        public Editor putStringSet(final String key, @Nullable final Set<String> values) {
            mEditor.putStringSet(key, values);
            return this;
        }

        @Override
        public Editor putInt(final String key, final int value) {
            mEditor.putInt(key, value);
            return this;
        }

        @Override
        public Editor putLong(final String key, final long value) {
            mEditor.putLong(key, value);
            return this;
        }

        @Override
        public Editor putFloat(final String key, final float value) {
            mEditor.putFloat(key, value);
            return this;
        }

        @Override
        public Editor putBoolean(final String key, final boolean value) {
            mEditor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor remove(final String key) {
            mEditor.remove(key);
            return this;
        }

        @Override
        public Editor clear() {
            mEditor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // The trace starts before the synchronous write, so its span covers the whole commit,
            // at DEBUG level under one fixed name.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "SharedPreferences:Commit");
            try {
                return mEditor.commit();
            } finally {
                // Ending the trace in finally closes it even when commit throws; commit's boolean
                // result is returned unchanged.
                Profiler.endTrace(traceKey);
            }
        }

        @Override
        public void apply() {
            // The asynchronous write passes through with no trace.
            mEditor.apply();
        }
    }
}
