package com.amazon.avod.provider.mapper;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A mapping for URIs to mapped values.
 *
 * @param <T> type defined for the mapping
 */
public class UriMapper<T> {

    /**
     * Shared with the builder that created this mapper, not copied. mResults, by contrast, is
     * copied at construction.
     */
    private final UriMatcher mUriMatcher;
    private final ArrayList<T> mResults;
    private final T mDefaultResult;

    /**
     * The match codes of the {@link UriMatcher} are indexes into the results.
     *
     * @param uriMatcher the matcher used to resolve URIs to result indexes
     * @param defaultResult The value to be returned if the matcher returns no match
     * @param results list of results corresponding to matches
     */
    private UriMapper(final UriMatcher uriMatcher, final T defaultResult, final Collection<T> results) {
        // Copied into an ArrayList so get can index by match code directly instead of walking the
        // builder's LinkedList.
        mResults = new ArrayList<>(results);
        mUriMatcher = uriMatcher;
        mDefaultResult = defaultResult;
    }

    /**
     * @return A new builder with a null default result
     */
    public static <T> UriMapperBuilder<T> make() {
        return new UriMapperBuilder<T>();
    }

    /**
     * @param ignored a class object of type results
     * @return A new builder with a null default result
     */
    public static <T> UriMapperBuilder<T> make(final Class<T> ignored) {
        // The Class argument is never read. It only lets callers fix T without spelling out the
        // type parameter.
        return new UriMapperBuilder<T>();
    }

    /**
     * @param defaultResult The default result
     * @return A new builder with a default result
     */
    public static <T> UriMapperBuilder<T> makeWithDefault(final T defaultResult) {
        return new UriMapperBuilder<T>(defaultResult);
    }

    /**
     * Get the result based on the incoming URI
     *
     * @param uri
     *            uri to try and match
     * @return the matching result, if match is found, NULL otherwise, unless a default is present
     */
    public T get(final Uri uri) {
        // Match codes are indexes into mResults. The first URI added gets 0, the second 1, and so
        // on, so add order decides which result each code returns.
        final int retval = mUriMatcher.match(uri);
        if (retval == UriMatcher.NO_MATCH) {
            // Unmatched URIs get the default, which is null for builders made by make().
            return mDefaultResult;
        } else if (retval >= 0 && retval < mResults.size()) {
            return mResults.get(retval);
        }
        return null;
    }

    /**
     * Use this Builder class to obtain {@link UriMapper} instances exclusively
     */
    public static class UriMapperBuilder<T> {
        private final List<T> mResults = new LinkedList<T>();
        /**
         * The root node is given NO_MATCH so a URI matching no added pattern reports NO_MATCH and
         * falls back to the default in get.
         */
        private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        private final T mDefaultResult;

        public UriMapperBuilder() {
            this(null);
        }

        public UriMapperBuilder(final T defaultResult) {
            mDefaultResult = defaultResult;
        }

        public UriMapperBuilder<T> add(final String authority, final String path, final T result) {
            /*
             * Set the code to the current size of all results So we can access
             * the value later just based on the code
             */
            final int code = mResults.size();
            mUriMatcher.addURI(authority, path, code);
            mResults.add(result);
            return this;
        }
        public UriMapper<T> build() {
            return new UriMapper<T>(mUriMatcher, mDefaultResult, mResults);
        }

    }

}
