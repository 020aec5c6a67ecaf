package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Table to store information that is displayed in the notifications and dialogs to users. 
 */
public class DownloadDisplayMessagesTable implements DBTable {

    public static final String TABLE_NAME = "download_display_messages";

    /**
     * This is the schema for version 24, the version the last upgrade step (23 to 24) reaches.
     */
    private static ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);

    private static final ImmutableMap<String, String> INDICES = ImmutableMap.of();

    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);

    /**
     * Holds the column names used in the download display messages table for version 22 of the
     * downloads database.
     */
    private static class ColumnNames_V22 {
        /** The title identifier corresponding to these columns. */
        public static final String TITLE_ID = "title_id";

        /** The user identifier of the user that failed to download. */
        public static final String USER_ID = "user_id";

        /** Where was this created (ex. home screen, detail screen etc) */
        public static final String LOCATION = "location";

        /** Possible actions for certain types of errors, to be used to trigger UI elements */
        public static final String ACTIONS = "actions";

        /** The primary text to show the customer */
        public static final String MESSAGE_BODY = "message_body";

        /** Special title to show the customer (used for device lists etc on certain notifications) */
        public static final String MESSAGE_TITLE = "message_title";

        /** Associated error code type **/
        public static final String REASON = "error_code_type";

    }

    /**
     * This is the public alias for the current column set. When a version adds columns, add a
     * ColumnNames_Vn extending the previous class and make this extend it.
     */
    public static class ColumnNames extends ColumnNames_V22 {
        // Marker class that will point to the current version
    }

    private static class Constraints_V22 {
        /** The title, user and location are unique as a key. Newer rows will overwrite older
         * rows. */
        public static final DBConstraint SECONDARY_KEY_CONSTRAINT =
                new UniquenessConstraint(ImmutableList.of(ColumnNames.TITLE_ID, ColumnNames.USER_ID, ColumnNames.LOCATION), "REPLACE");
    }

    /**
     * This alias is what getConstraintsForVersion reads, so re-pointing it changes the constraints
     * for every version.
     */
    private static class Constraints extends Constraints_V22 {
        // Marker class that will point to the current version
    }

    /**
     * @param version The database version to create columns for.
     * @return The map of columns for a given version.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version)
    {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder
                .put(ColumnNames.TITLE_ID, "TEXT NOT NULL")
                .put(ColumnNames.USER_ID, "TEXT NOT NULL")
                .put(ColumnNames.LOCATION, "TEXT NOT NULL")
                .put(ColumnNames.ACTIONS, "INTEGER")
                .put(ColumnNames.MESSAGE_BODY, "TEXT NOT NULL")
                .put(ColumnNames.MESSAGE_TITLE, "TEXT")
                .put(ColumnNames.REASON, "TEXT"
                );
        // ImmutableMap.Builder.build throws IllegalArgumentException if a column name is put
        // twice.
        return builder.build();
    }

    /**
     * @param version The database version to create constraints for.
     * @return The list of constraints for a given version.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int version)
    {
        // Every version gets this single uniqueness constraint; the version argument is not read.
        final ImmutableList.Builder<DBConstraint> builder = ImmutableList.builder();
        builder
            .add(Constraints.SECONDARY_KEY_CONSTRAINT);
        return builder.build();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return CONSTRAINTS;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
