package com.amazon.avod.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.avod.config.FrameworkDebugConfig;
import com.amazon.avod.core.Framework;
import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Utilities for working with Intents. */
public class IntentUtils {
    /**
     * Sentinel for createIntentForActivity meaning "leave flags unset". Because -1 has every bit
     * set, it cannot also be passed as a real flag set.
     */
    public static final int NO_FLAGS = -1;
    public static final String GTI_EXTRA_KEY = "gti";
    private static final String ASIN_EXTRA_KEY = "asin";
    private static final String LCID_EXTRA_KEY = "lcid";
    public static final String DEEP_LINK_FLAG_EXTRA = "is_deep_link";
    private static final String DATA_ID = "did";
    private static final String DEEP_LINKING_SCHEME = "http";
    private static final String DEEP_LINKING_INTENT_SCHEME = "intent";
    public static final String CALLBACK_INTENT_EXTRA_KEY = "callback_intent";
    /**
     * Compared by exact equality with Uri.getHost() for http-like schemes.
     */
    @Nonnull
    private static final List<String> DEEPLINKING_HOSTNAMES = ImmutableList.of(
        "app.videohost.example",
        "us.videohost.example",
        "uk.videohost.example",
        "de.videohost.example",
        "jp.videohost.example"
            );
    /**
     * Only these hosts are accepted when the scheme contains "intent".
     */
    @Nonnull
    private static final List<String> DEEPLINKING_HOSTNAMES_GOOGLEPLAY_INTENT = ImmutableList.of(
        "app.videohost.example",
        "jp.videohost.example"
    );
    /**
     * Compared by exact equality with the whole path. "/detail" matches, but "/detail/abc" and
     * "/detail/" do not.
     */
    @Nonnull
    private static final List<String> DEEPLINKING_PREFIXES = ImmutableList.of(
            "/watchlist",
            "/detail",
            "/search",
            "/settings",
            "/browse",
            "/landing",
            "/home",
            "/downloads",
            "/library",
            "/watch",
            "/followingSelection"
            );
    /** Standard set of flags used by all clients to clear the back stack. */
    public static final int CLEAR_BACK_STACK_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    public static final String ONLINE_ONLY_TAG = "online";

    /**
     * Every non-null intent gets the flag extra, either true or false. Later isDeepLinkIntent
     * calls trust that extra instead of re-checking the URI. Query parameters are copied as String
     * extras and overwrite existing extras with the same key. A null intent is returned unchanged.
     */
    public static Intent addParametersToExtrasIfDeepLinkIntent(@Nullable final Intent intent) {
        if (intent != null) {
            if (!isDeepLinkIntent(intent)) {
                intent.putExtra(DEEP_LINK_FLAG_EXTRA, false);
            } else {
                intent.putExtra(DEEP_LINK_FLAG_EXTRA, true);
                final Uri deepLinkUri = intent.getData();
                if (deepLinkUri != null) {
                    for (String key : deepLinkUri.getQueryParameterNames()) {
                        intent.putExtra(key, deepLinkUri.getQueryParameter(key));
                    }
                }
            }
        }
        return intent;
    }

    @Nonnull
    private static String asExtraArgument(@Nonnull final String key, @Nullable final Object value) {
        Preconditions.checkNotNull(key, "key");
        if (value == null) {
            return "--esn " + quoteForAdbCommand(key);
        }

        String option =
                value instanceof Long ? "--el" :
                value instanceof Integer ? "--ei" :
                value instanceof Float ? "--ef" :
                value instanceof Boolean ? "--ez" :
                value instanceof Uri ? "--eu" :
                value instanceof String ? "--es" :
                value instanceof long[] ? "--ela" :
                value instanceof int[] ? "--eia" :
                value instanceof float[] ? "--efa" :
                value instanceof String[] ? "--esa" :
                "# --e?";
        final String text =
                value instanceof long[] ? Joiner.on(",").join(Longs.asList((long[]) value)) :
                value instanceof int[] ? Joiner.on(",").join(Ints.asList((int[]) value)) :
                value instanceof float[] ? Joiner.on(",").join(Floats.asList((float[]) value)) :
                value instanceof String[] ? Joiner.on(",").useForNull("").join((String[]) value) :
                value.toString();
        return option + " " + quoteForAdbCommand(key) + " " + quoteForAdbCommand(text);
    }

    /**
     * Creates an intent to start an activity when passed information about the current activity.
     *
     * @param currentActivity      the activity that is initiating the creation of the new intent
     * @param newActivityClass     the class of the new activity that this new intent will start
     * @param data                 the action to set on the intent or null if no action is to be set
     * @param options              the bundle of extras to associate with the intent or null if there are no extras to associate
     * @param flags                the flags to associate with the intent or NO_FLAGS if there are no flags to associate
     * @return a configured intent
     */
    @Nonnull
    public static Intent createIntentForActivity(@Nonnull final Context currentActivity,
            @Nonnull final Class<?> newActivityClass,
            @Nullable final String data,
            @Nullable final Bundle options,
            final int flags) {
        Preconditions.checkNotNull(currentActivity, "context");
        Preconditions.checkNotNull(newActivityClass, "newActivityClass");

        final Intent intent = new Intent();
        intent.setClass(currentActivity, newActivityClass);

        if (data != null) {
            intent.setAction(data);
        }

        if (options != null) {
            intent.putExtras(options);
        }

        // Without this check, passing NO_FLAGS would set every flag bit.
        if (flags != NO_FLAGS) {
            intent.setFlags(flags);
        }

        return intent;
    }

    /**
     * Extracts the TitleId from the Intent.
     * In particular an asin, gti, or GroupId
     *
     * @param intent the intent to extract the TitleId out of
     * @return the String TitleId, or null if none could be found
     */
    @Nullable
    public static String extractTitleIdFromIntent(final Intent intent) {
        // Precedence: gti, asin, lcid, did extras, then the URI's asin query parameter, then the
        // URI path. An extra that is present but not a String yields null here.
        String titleId = null;

        if (intent != null) {
            final Bundle extras = intent.getExtras();

            if (intent.hasExtra(GTI_EXTRA_KEY)) {
                titleId = extras.getString(GTI_EXTRA_KEY);
            } else if (intent.hasExtra(ASIN_EXTRA_KEY)) {
                titleId = extras.getString(ASIN_EXTRA_KEY);
            } else if (intent.hasExtra(LCID_EXTRA_KEY)) {
                titleId = extras.getString(LCID_EXTRA_KEY);
            } else if (intent.hasExtra(DATA_ID)) {
                titleId = extras.getString(DATA_ID);
            } else {
                // Search for the asin then fall back to the groupId in the url path
                final Uri uri = intent.getData();
                if (uri != null) {
                    titleId = uri.getQueryParameter(ASIN_EXTRA_KEY);
                    if (titleId == null) {
                        // If the asin is null then the id is the last path segment
                        titleId = uri.getLastPathSegment();
                        // Example: for path "/detail/abc/online" the last segment is the tag, so
                        // the id is "abc".
                        if (ONLINE_ONLY_TAG.equals(titleId)) {
                            // the last segment is not the asin, use the second from the last
                            final List<String> pathSegments = uri.getPathSegments();
                            titleId = pathSegments.size() >= 2 ? pathSegments.get(pathSegments.size() - 2) : null;
                        }
                    }
                }
            }
        }

        return titleId;
    }

    public static boolean isDeepLinkHttpScheme(final String scheme) {
        // Uses contains, not equals, so "https" also qualifies.
        return scheme != null && scheme.contains(DEEP_LINKING_SCHEME);
    }

    public static boolean isDeepLinkIntent(@Nullable final Intent intent) {
        boolean intentIsDeepLink = false;

        if (intent != null) {
            // An explicit extra wins even when it is false, and the URI is then never examined.
            if (intent.hasExtra(DEEP_LINK_FLAG_EXTRA)) {
                intentIsDeepLink = intent.getBooleanExtra(DEEP_LINK_FLAG_EXTRA, false);
            } else {
                final Uri data = intent.getData();
                if (data != null && isDeepLinkUri(data)) {
                    intentIsDeepLink = true;
                }
            }
        }
        return intentIsDeepLink;
    }

    public static boolean isDeepLinkIntentScheme(final String scheme) {
        return scheme != null && scheme.contains(DEEP_LINKING_INTENT_SCHEME);
    }

    public static boolean isDeepLinkUri(final Uri uri) {
        boolean uriIsDeepLink = false;

        // getPath excludes the query string, so query parameters never affect the match.
        if (uri != null && DEEPLINKING_PREFIXES.contains(uri.getPath())) {
            if (isDeepLinkHttpScheme(uri.getScheme()) && DEEPLINKING_HOSTNAMES.contains(uri.getHost())) {
                uriIsDeepLink = true;
            } else if (isDeepLinkIntentScheme(uri.getScheme()) && DEEPLINKING_HOSTNAMES_GOOGLEPLAY_INTENT.contains(uri.getHost())) {
                uriIsDeepLink = true;
            }
        }
        return uriIsDeepLink;
    }

    /**
     * Is there an Activity that will respond to this intent?
     */
    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, which are the ones an
        // implicit startActivity can resolve to.
        final int matchingActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size();

        return matchingActivities > 0;
    }

    public static void logActivityStartAdbCommandIfEnabled(@Nullable final Intent intent) {
        if (Framework.isDebugConfigurationEnabled()
                && (FrameworkDebugConfig.getInstance().isAdbCommandLogEnabled()
                        || QASettings.getInstance().isAdbCommandLogEnabled())
                ) {
            DLog.logf(toActivityStartAdbCommand(intent));
        }
    }

    @Nonnull
    private static String quoteForAdbCommand(@Nonnull final String value) {
        // Plain tokens are left bare. Anything else is single-quoted for the device shell, with
        // each ' written as '"'"' and each \, ", $ and ` escaped with a backslash because the whole
        // command sits inside double quotes. Example: it's becomes 'it'\"'\"'s'.
        return value.matches("^[a-zA-Z0-9_./-]+$")
                ? value
                : "'" + value.replace("\\", "\\\\").replaceAll("'", "'\"'\"'").replaceAll("\"", "\\\\\"")
                        .replace("$", "\\$").replace("`", "\\`") + "'";
    }

    @Nonnull
    public static String toActivityStartAdbCommand(@Nullable final Intent intent) {
        // Opens the double quote that wraps the device command. Every return path must close it.
        final StringBuilder command = new StringBuilder("adb shell \"am start");

        if (null == intent) {
            command.append("\"");
            return command.toString();
        }

        if (null != intent.getAction()) {
            command.append(" -a ").append(quoteForAdbCommand(intent.getAction()));
        }
        if (null != intent.getDataString()) {
            command.append(" -d ").append(quoteForAdbCommand(intent.getDataString()));
        }
        if (null != intent.getComponent()) {
            command.append(" -n ").append(quoteForAdbCommand(intent.getComponent().flattenToShortString()));
        }
        if (null != intent.getCategories()) {
            for (final String category : intent.getCategories()) {
                command.append(" -c ").append(quoteForAdbCommand(category));
            }
        }

        final Bundle extras = intent.getExtras();
        if (null != extras) {
            final List<String> invalidExtras = Lists.newArrayList();
            for (final String key : extras.keySet()) {
                final String extra = asExtraArgument(key, extras.get(key));
                // Unsupported extras are held back and appended after all real options. The shell
                // then treats them as a trailing comment without hiding valid ones.
                if (extra.startsWith("#")) {
                    invalidExtras.add(extra);
                } else {
                    command.append(" ").append(extra);
                }
            }
            if (!invalidExtras.isEmpty()) {
                command.append(" ").append(Joiner.on(" ").join(invalidExtras));
            }
        }

        command.append("\"");
        return command.toString();
    }
}
