package com.amazon.avod.http.internal;

import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.HttpLogger;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ATV tweaks for the default {@link HttpLogger}.
 * <ol>
 * <li>Strips out the bearer token and logs the account the token belongs to instead
 * <li>Splits long logger lines into chunks of at most {@link #MAX_LOG_LENGTH} characters
 * <li>Logs using {@link DLog}
 * <li>Logs the request as <code>HttpLogger.Request(&lt;api short name&gt;)</code> to make it filterable in logcat.
 * </ol>
 */
public class ATVHttpLogger extends HttpLogger {
    /**
     * Maximum length of a single logged line; longer lines are broken out into multiple lines.
     */
    private static final int MAX_LOG_LENGTH = 2048;

    /**
     * Matches the bearer token, grouping the signature. If matched, the bearer token will be in group 1.
     */
    private static final Pattern BEARER_TOKEN_PATTERN = Pattern.compile("^.*Bearer (.*)$");

    /**
     * The identity singleton is captured once, at construction, and is used only to map a logged
     * token back to a registered user.
     */
    private final Identity mIdentity = Identity.getInstance();
    private final MetricEventListener.ServiceNameProvider mServiceNameProvider;

    /**
     * Creates the logger.
     * @param serviceNameProvider Provides a user-friendly service name
     */
    public ATVHttpLogger(@Nonnull final MetricEventListener.ServiceNameProvider serviceNameProvider) {
        mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
    }

    /**
     * This returns a label that is logged in place of the token. It only compares against tokens
     * already in the cache and never triggers a fetch. Every path returns a non-null string.
     */
    @Nullable
    private String getSignatureFromAuthLine(@Nonnull final String input) {
        if (!mIdentity.isInitialized()) {
            return "Unknown - identity not initialized";
        }

        // matches() must cover the whole line, so "Authorization: Bearer abc" gives group 1 =
        // "abc". The greedy ".*" means that if "Bearer " appears twice, the last one wins.
        final Matcher matcher = BEARER_TOKEN_PATTERN.matcher(input);
        if (matcher.matches()) {
            final String token = matcher.group(1);
            // not incredibly efficient but it'll get the job done
            for (final User user : mIdentity.getHouseholdInfo().getAllRegisteredUsers()) {
                final BearerToken bearerToken = mIdentity.getBearerTokenCache().getCachedBearerTokenResponse(TokenKey.forAccount(user));
                if (bearerToken != null && Objects.equal(bearerToken.getToken(), token)) {
                    return user.toString();
                }
            }
            return "Unknown - user not found";
        }

        return "Unknown - couldn't parse token";
    }

    @Nonnull
    private List<String> splitLineToFit(@Nonnull final String line) {
        // For example, a 5000-character line gives 5000 / 2048 + 1 = 3 chunks of 2048, 2048 and
        // 904 characters.
        final List<String> splits = Lists.newArrayListWithExpectedSize(line.length() / MAX_LOG_LENGTH + 1);
        // An empty line produces no chunks, so nothing is logged for it.
        for (int i = 0; i < line.length(); i += MAX_LOG_LENGTH) {
            splits.add(line.substring(i, Math.min(line.length(), i + MAX_LOG_LENGTH)));
        }
        return splits;
    }

    @Nonnull
    private String transformRequestLine(@Nonnull final String line) {
        // This is a case-sensitive prefix check, and it is applied to each whole request line
        // before it is chunked.
        if (line.startsWith("Authorization")) {
            return String.format("%s: <REMOVED//SIGNED-FOR %s>", "Authorization", getSignatureFromAuthLine(line));
        }
        return line;
    }

    @Override
    protected void logLines(@Nonnull final Request<?> request, @Nonnull final List<String> requestLines, @Nonnull final List<String> responseLines) {
        // The short name is looked up once per request, and every chunk is tagged with it so
        // logcat can filter on it.
        final String serviceShortName = mServiceNameProvider.getApiShortName(request);
        for (final String currentLine : requestLines) {
            for (final String split : splitLineToFit(transformRequestLine(currentLine))) {
                DLog.logf("HttpLogger.Request(%s): %s", serviceShortName, split);
            }
        }
        for (final String currentLine : responseLines) {
            for (final String split : splitLineToFit(currentLine)) {
                // Response lines are chunked but not transformed.
                DLog.logf("HttpLogger.Response(%s): %s", serviceShortName, split);
            }
        }
    }
}
