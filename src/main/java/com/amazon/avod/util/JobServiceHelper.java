/*
 * Packs a Bundle into the PersistableBundle extras a scheduled job can carry, and unpacks it
 * again. createJobInfo and createPersistableBundle turn the Bundle into JSON and store it as one
 * string under BUNDLE_KEY. createBundle reads that string back and rebuilds a typed Bundle from
 * it. Both directions recurse into nested bundles, so a nested Bundle comes back as a nested
 * Bundle.
 */
package com.amazon.avod.util;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for working with JobService.
 */
@TargetApi(Build.VERSION_CODES.O)
public class JobServiceHelper {
    private static final String BUNDLE_KEY = "bundle";

    private static JSONObject convertBundleToJSONObject(@Nonnull final Bundle bundle) {
        final JSONObject jsonObject = new JSONObject();
        for (final String key : bundle.keySet()) {
            try {
                final Object value = bundle.get(key);
                // A nested Bundle becomes a nested JSONObject, which createBundle later turns back
                // into a Bundle; every other value goes through JSONObject.wrap.
                jsonObject.put(key, value instanceof Bundle ? convertBundleToJSONObject((Bundle) value) : JSONObject.wrap(value));
            } catch (final JSONException ex) {
                // Only the key that failed is lost; the loop goes on with the remaining keys.
                Preconditions2.failWeakly("Faced a JSONException while creating a JSONObject from bundle %s", bundle);
            }

        }
        return jsonObject;
    }

    /**
     * Creates a {@link Bundle} from a {@link JobParameters} object.
     */
    @Nullable
    public static Bundle createBundle(@Nonnull final JobParameters params) {
        Preconditions.checkNotNull(params, "params");
        return createBundle(params.getExtras());
    }

    @VisibleForTesting
    static Bundle createBundle(@Nonnull final PersistableBundle persistableBundle) {
        final String bundleAsString = persistableBundle.getString(BUNDLE_KEY);
        // Extras without BUNDLE_KEY were not written by createPersistableBundle, so null is
        // returned rather than an empty Bundle.
        if (null != bundleAsString) {
            final Bundle bundle = new Bundle();
            try {
                final JSONObject jsonObject = new JSONObject(bundleAsString);
                for (final Iterator<String> bundleKeys = jsonObject.keys(); bundleKeys.hasNext();) {
                    final String bundleKey = bundleKeys.next();
                    final Object entryObject = jsonObject.get(bundleKey);

                    // Types come from the parsed JSON, not from the original Bundle. For example,
                    // a long 5 parses back as an Integer and is stored with putInt, and a float
                    // 1.5 comes back as a double. Entries of any other type, such as arrays, are
                    // skipped.
                    if (entryObject instanceof String) {
                        bundle.putString(bundleKey, jsonObject.getString(bundleKey));
                    } else if (entryObject instanceof Boolean) {
                        bundle.putBoolean(bundleKey, jsonObject.getBoolean(bundleKey));
                    } else if (entryObject instanceof Integer) {
                        bundle.putInt(bundleKey, jsonObject.getInt(bundleKey));
                    } else if (entryObject instanceof Long) {
                        bundle.putLong(bundleKey, jsonObject.getLong(bundleKey));
                    } else if (entryObject instanceof Double) {
                        bundle.putDouble(bundleKey, jsonObject.getDouble(bundleKey));
                    } else if (entryObject instanceof JSONObject) {
                        // The nested object is re-serialized into a temporary PersistableBundle so
                        // this same method can parse it recursively.
                        final PersistableBundle nestedBundle = new PersistableBundle();
                        nestedBundle.putString(BUNDLE_KEY, entryObject.toString());
                        bundle.putBundle(bundleKey, createBundle(nestedBundle));
                    }
                }
            } catch (final JSONException ex) {
                // The Bundle is still returned and keeps the entries added before the error.
                Preconditions2.failWeakly("Faced a JSONException while creating a Bundle from PersistableBundle %s", persistableBundle);
            }

            return bundle;
        }
        return null;
    }

    /**
     * Creates a {@link JobInfo} object to schedule it with {@link android.app.job.JobScheduler}.
     */
    @Nonnull
    public static JobInfo createJobInfo(@Nonnull final Class jobService, @Nonnull final Context context, @Nonnull final Bundle bundle) {
        Preconditions.checkNotNull(jobService, "jobService");
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(bundle, "bundle");

        final PersistableBundle persistableBundle = createPersistableBundle(bundle);
        // The job id depends only on the service's simple name, so scheduling the same service
        // again reuses the same id.
        return new JobInfo.Builder(getJobServiceId(jobService.getSimpleName()), new ComponentName(context, jobService))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(persistableBundle)
                .build();
    }

    @VisibleForTesting
    static PersistableBundle createPersistableBundle(@Nonnull final Bundle bundle) {
        final JSONObject jsonObject = convertBundleToJSONObject(bundle);

        // The bundle is stored as a JSON string under BUNDLE_KEY.
        final PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString(BUNDLE_KEY, jsonObject.toString());

        return persistableBundle;
    }

    @Positive
    @VisibleForTesting
    static int getJobServiceId(final String jobServiceSimpleName) {
        // Objects.hashCode on one value gives 31 plus the string's hash code. For example, "a"
        // gives 31 + 97 = 128.
        return Objects.hashCode(jobServiceSimpleName);
    }
}
