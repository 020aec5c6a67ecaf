package com.amazon.avod.events;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An interface that defines the input parameters as a string tuple for query.
 */
public interface EventQueryRequest {

    /**
     * Gets the selection clause for this query.
     */
    String getSelection();

    /**
     * Gets the arguments to hydrate the selection
     */
    String[] getSelectionArgs();

    /**
     * Gets the sort order for this query.
     */
    String getSortOrder();

    /**
     * Gets the limit for this query.
     */
    String getLimit();

    /**
     * Each clause uses a single "?" placeholder for its value. The exceptions are null EQUALS and
     * NOT_EQUALS, which produce IS NULL and IS NOT NULL with no placeholder; the builder drops
     * their null argument so placeholders and arguments stay aligned.
     */
    public enum MatchType {
        EQUALS {
            @Nonnull @Override
            public String createSelection(@Nonnull final String property, @Nullable final String value) {
                // A null comparison needs IS NULL because "= NULL" matches no row in SQL.
                if (null == value) {
                    return property + " IS NULL";
                }
                return formatSelectionWithArg(property, "=");
            }
        },
        NOT_EQUALS {
            @Nonnull @Override
            public String createSelection(@Nonnull final String property, @Nullable final String value) {
                if (null == value) {
                    return property + " IS NOT NULL";
                }
                return formatSelectionWithArg(property, "<>");
            }
        },
        LIKE {
            @Nonnull @Override
            public String createSelection(@Nonnull final String property, @Nullable final String value) {
                // LIKE, LESS and GREATER have no null form, so a null value throws
                // IllegalArgumentException.
                checkValueNotNull(this, value);
                return formatSelectionWithArg(property, "LIKE");
            }
        },
        LESS {
            @Nonnull @Override
            public String createSelection(@Nonnull final String property, @Nullable final String value) {
                checkValueNotNull(this, value);
                return formatSelectionWithArg(property, "<");
            }
        },
        GREATER {
            @Nonnull @Override
            public String createSelection(@Nonnull final String property, @Nullable final String value) {
                checkValueNotNull(this, value);
                return formatSelectionWithArg(property, ">");
            }
        };

        private static void checkValueNotNull(@Nonnull final MatchType matchType,
                                              @Nullable final String value) {
            Preconditions.checkArgument(value != null, "Cannot use matchType %s with a null value", matchType.name());
        }

        @Nonnull
        private static String formatSelectionWithArg(@Nonnull final String property,
                                                     @Nonnull final String condition) {
            Preconditions.checkNotNull(property);
            Preconditions.checkNotNull(condition);
            // The property is inserted verbatim and the value never appears in the text. For
            // example, the _id field with ">" yields "_id > ?".
            return property + " " + condition + " ?";
        }

        /**
         * Create the database selection clause that will retrieve values that match the given property using the
         * given matchType and value.
         *
         * @param property the property to match
         * @param value the value the property will be compared to
         * @return the component of a SELECT clause used for filtering
         */
        @Nonnull
        public abstract String createSelection(@Nonnull String property, @Nullable String value);
    }

    /**
     * Column names of the stored events. TAG refers to the ASIN column.
     */
    static class Fields {
        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String TYPE = "Type";
        public static final String TAG = "ASIN";
        public static final String PROCESSED = "Processed";
        public static final String PRIORITY = "Priority";
        public static final String SESSION_ID = "SessionId";
    }
}
