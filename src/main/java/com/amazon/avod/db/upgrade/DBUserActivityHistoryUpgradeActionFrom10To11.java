/*
 * Brings the playbackHistory table to its version 11 shape. It first adds seasontitle and
 * season_hero_image_url with one ALTER per column. It then asks DBSchemaUtils.dropColumnStatements
 * for statements built from the full v11 column set, the empty constraint list and the index map,
 * and runs each in order. Every statement is logged before it runs. No transaction wraps them, so
 * steps completed before a failure stay applied.
 */
package com.amazon.avod.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DBUserActivityHistoryUpgradeActionFrom10To11 implements UpgradeAction<SQLiteDatabase> {
    private static final String INTEGER = "INTEGER";
    private static final String TEXT = "TEXT";
    private static final String PLAYBACK_HISTORY_TABLE_NAME = "playbackHistory";

    /**
     * Also merged into ALL_COLUMNS_IN_V11, so these two columns appear both in the ALTER loop and
     * in the column set used afterwards.
     */
    @SuppressWarnings("serial")
    private static final ImmutableMap<String, String> COLUMNS_ADDED_IN_V11 =
            new ImmutableMap.Builder<String, String>()
                    .put("seasontitle", TEXT)
                    .put("season_hero_image_url", TEXT)
                    .build();

    /**
     * Lists every column the table has in version 11. putAll appends the two new columns after
     * is_adult_content.
     */
    private static final ImmutableMap<String, String> ALL_COLUMNS_IN_V11 =
            new ImmutableMap.Builder<String, String>()
                    .put("_id", "INTEGER PRIMARY KEY")
                    .put("asin", TEXT)
                    .put("title", TEXT)
                    .put("image_url", TEXT)
                    .put("hero_image_url", TEXT)
                    .put("last_played_frame_image_url", TEXT)
                    .put("lastAccessed", INTEGER)
                    .put("contenttype", TEXT)
                    .put("season_asin", TEXT)
                    .put("seriestitle", TEXT)
                    .put("user_id", TEXT)
                    .put("related_asins", TEXT)
                    .put("supports_explore", INTEGER)
                    .put("is_adult_content", INTEGER)
                    .putAll(COLUMNS_ADDED_IN_V11)
                    .build();

    /**
     * Empty, so no table constraint is passed to dropColumnStatements.
     */
    @SuppressWarnings("serial")
    private static final ImmutableList<DBConstraint> CONSTRAINTS =
            new ImmutableList.Builder()
                    .build();

    /**
     * SQLite matches identifiers without regard to case, so "(ASIN)" refers to the asin column.
     */
    @SuppressWarnings("serial")
    private static final ImmutableMap<String, String> INDICES =
            new ImmutableMap.Builder<String, String>()
                    .put("ASIN", "(ASIN)")
                    .build();

    @Override
    public void applyUpgrade(final SQLiteDatabase db) {
        try {
            for (final Map.Entry<String, String> column: COLUMNS_ADDED_IN_V11.entrySet()) {
                String statement =
                        DBSchemaUtils.addColumnStatement(
                                PLAYBACK_HISTORY_TABLE_NAME, column.getKey(), column.getValue());
                DLog.logf("Executing SQL statement: %s", statement);
                db.execSQL(statement);
            }

            // Reached only after both ALTERs succeed, since any SQLException leaves the try.
            final ImmutableList<String> statements = DBSchemaUtils.dropColumnStatements(PLAYBACK_HISTORY_TABLE_NAME,
                    ALL_COLUMNS_IN_V11, CONSTRAINTS, INDICES);

            for (final String statement : statements) {
                DLog.logf("Executing SQL statement: %s", statement);
                db.execSQL(statement);
            }
        } catch (SQLException e) {
            // Any error whose message contains "duplicate column" is logged as a plain note rather
            // than as an exception. When that error comes from the ALTER loop, the statements from
            // dropColumnStatements have not run.
            if (e.getMessage().contains("duplicate column")) {
                DLog.logf("Attempted to upgrade UserActivityHistoryTable from 10 to 11, but version 11 columns already existed");
            } else {
                DLog.exceptionf(e, "Error removing episode_number and season_number and adding season_title and season_hero_url");
            }
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +
                ": Removes episode_number and season_number and adds season_title and season_hero_url to the playbackHistory table";
    }

}
