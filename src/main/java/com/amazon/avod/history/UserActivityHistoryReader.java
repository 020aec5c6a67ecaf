package com.amazon.avod.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelper;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * This class provides methods to query the Playback History SQLite Database.
 */
public class UserActivityHistoryReader {

    /**
     * Value returned by getLastAccessedTimestamp when no matching row exists or the lookup throws,
     * and used as the fallback when the column itself reads as absent.
     */
    public static final long NEVER_ACCESSED = 0;

    /**
     * Every public read takes mDatabaseLock before asking this supplier for a helper, so reads run
     * one at a time against any writer holding the same lock.
     */
    @GuardedBy("mDatabaseLock")
    @Nonnull
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;

    @Nonnull
    private final Object mDatabaseLock;

    /**
     * Constructor for UserActivityHistoryReader.
     * @param dbOpenHelperSupplier Given {@link DBOpenHelperSupplier} object that will provide {@link DBOpenHelper} when needed.
     * @param databaseLock {@link Object} to be used for synchronization around DB read and writes.
     */
    UserActivityHistoryReader(@Nonnull final DBOpenHelperSupplier dbOpenHelperSupplier, @Nonnull final Object databaseLock) {
        // The lock object is supplied by the caller so that readers and writers of the same
        // database can share one monitor.
        mDBOpenHelperSupplier = Preconditions.checkNotNull(dbOpenHelperSupplier, "dbOpenHelperSupplier");
        mDatabaseLock = Preconditions.checkNotNull(databaseLock, "databaseLock");
    }

    /**
     * Builds one unbuilt LauncherItem.Builder per row, starting from the first row whatever the
     * cursor's current position. An empty cursor gives an empty list, and the cursor is left past
     * its last row.
     */
    @Nonnull
    private List<LauncherItem.Builder> getLauncherItemsFromCursor(@Nonnull final Cursor cursor, @Nonnull final LauncherItem.UpdateReason updateReason) {
        Preconditions.checkNotNull(cursor, "cursor");
        Preconditions.checkNotNull(updateReason, "updateReason");

        final List<LauncherItem.Builder> launcherItemBuilders = new ArrayList<>();
        // moveToFirst returns false on an empty result, which skips the do/while so that no row is
        // read from an invalid position.
        if (cursor.moveToFirst()) {
            do {
                launcherItemBuilders.add(LauncherItem.newBuilder(updateReason,
                        CursorUtils.getStringFromCursor(cursor, "asin"),
                        ContentType.lookup(CursorUtils.getStringFromCursor(cursor, "contenttype")),
                        CursorUtils.getStringFromCursor(cursor, "title"),
                        CursorUtils.getStringFromCursor(cursor, "user_id"))
                        .setSeriesTitle(CursorUtils.getStringFromCursor(cursor, "seriestitle"))
                        .setImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE, CursorUtils.getStringFromCursor(cursor, "image_url"))
                        .setImageUrl(LauncherItem.CMSImageType.HERO_IMAGE, CursorUtils.getStringFromCursor(cursor, "hero_image_url"))
                        .setImageUrl(LauncherItem.CMSImageType.SEASON_HERO_IMAGE, CursorUtils.getStringFromCursor(cursor, "season_hero_image_url"))
                        .setImageUrl(LauncherItem.CMSImageType.LAST_PLAYED_FRAME_IMAGE, CursorUtils.getStringFromCursor(cursor, "last_played_frame_image_url"))
                        .setSupportsExplore(UserActivityHistoryUtils.supportsExplore(cursor))
                        .setIsAdultContent(UserActivityHistoryUtils.isAdultContent(cursor))
                        .setSeasonTitle(CursorUtils.getStringFromCursor(cursor, "seasontitle"))
                        .setTitleLengthMillis(CursorUtils.getLongObjectFromCursor(cursor, "runtime"))
                        .setWatchedPositionMillis(CursorUtils.getLongObjectFromCursor(cursor, "watched_position"))
                        .setPublicReleaseDate(CursorUtils.getLongObjectFromCursor(cursor, "release_date"))
                        .setSeasonNumber(CursorUtils.getIntegerObjectFromCursor(cursor, "seasonNumber"))
                        .setEpisodeNumber(CursorUtils.getIntegerObjectFromCursor(cursor, "episodeNumber"))
                        .setMaturityRating(CursorUtils.getStringFromCursor(cursor, "regulatoryrating"))
                        .setSeasonAsin(CursorUtils.getStringFromCursor(cursor, "season_asin"))
                        .setShowInLauncher((CursorUtils.getIntFromCursor(cursor, "show_in_launcher") == 1))
                        .setLastAccessed(CursorUtils.getLongFromCursor(cursor, "lastAccessed"))
                        .setVideoMaterialType(UserActivityHistoryUtils.videoMaterialType(cursor))
                        .setContentPlayable(UserActivityHistoryUtils.isContentPlayable(cursor))
                        .setExternalCardPrimaryText(CursorUtils.getStringFromCursor(cursor, "ec_primary_text"))
                        .setExternalCardSecondaryText(CursorUtils.getStringFromCursor(cursor, "ec_secondary_text"))
                        .setExternalCardContinueWatchingText(CursorUtils.getStringFromCursor(cursor, "ec_continue_watching_text"))
                        .setExternalCardStartWatchingText(CursorUtils.getStringFromCursor(cursor, "ec_start_watching_text"))
                        .setExternalCardGoToDetailText(CursorUtils.getStringFromCursor(cursor, "ec_go_to_detail_text"))
                        .setCreditsStartTimeMillis(CursorUtils.getLongObjectFromCursor(cursor, "credits_start_time_millis"))
                        .setNextUpTitleId(CursorUtils.getStringFromCursor(cursor, "next_up_title_id")));
            } while (cursor.moveToNext());
        }
        return launcherItemBuilders;
    }

    /**
     * Shared body of the two most-recent queries. whereClause is inserted as raw SQL with no bound
     * arguments, so callers build it only from fixed column names and enum names. Rows come newest
     * first by lastAccessed, capped at maxTitlesToReturn; for example, 5 gives LIMIT "5".
     */
    private List<LauncherItem> getMostRecentTitlesInternal(final int maxTitlesToReturn,
                                                                  @Nonnull final String whereClause) {
        synchronized (mDatabaseLock) {
            final SQLiteDatabase dbObj = mDBOpenHelperSupplier.get().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = dbObj.query("playbackHistory", null, whereClause, null, null, null,
                        String.format(Locale.US, "%s DESC", "lastAccessed"),
                        String.format(Locale.US, "%d", maxTitlesToReturn));

                List<LauncherItem.Builder> itemBuilderList = getLauncherItemsFromCursor(cursor, LauncherItem.UpdateReason.SYSTEM_QUERY);
                List<LauncherItem> items = new ArrayList<>();
                if (itemBuilderList != null) {
                    for (LauncherItem.Builder itemBuilder : itemBuilderList) {
                        items.add(itemBuilder.build());
                    }
                }

                return items;
            } finally {
                // The cursor is closed before the database so the query's resources are released
                // while the connection is still open.
                CursorUtils.close(cursor);
                dbObj.close();
            }
        }
    }

    /**
     * Returns the comma-separated related_asins of the row whose asin matches. For example, "a,
     * b,,c" gives {a, b, c}. With no matching row, or with a null or empty column, it falls back
     * to a set holding only the given asin. A column made only of commas or spaces yields an empty
     * set, not the fallback. The caller owns dbObj and must hold the lock.
     */
    private ImmutableSet<String> getRelatedAsinsInternal(@Nonnull final SQLiteDatabase dbObj, @Nonnull final String asin) {
        Cursor cursor = null;
        try {
            final String selection = String.format(Locale.US, "%s = ?", "asin");
            cursor = dbObj.query("playbackHistory", new String[]{"related_asins"},
                    selection, new String[]{asin}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final String asins = CursorUtils.getStringFromCursor(cursor, "related_asins");
                if (!Strings.isNullOrEmpty(asins)) {
                    return ImmutableSet.copyOf(Splitter.on(",").trimResults().omitEmptyStrings().split(asins));
                }
            }
            return ImmutableSet.of(asin);
        } finally {
            CursorUtils.close(cursor);
        }
    }

    @Nonnull
    private String makeWildcards(@Nonnegative final int count) {
        Preconditions.checkArgument(count >= 1, "Cannot query with no parameters");
        return '?' + Strings.repeat(",?", count - 1);
    }

    /**
     * Returns all item ASINs currently residing in the DB for a given user.
     * @param currentUserId The user whose items we want to return.
     * @return {@link com.google.common.collect.ImmutableSet} of {@link java.lang.String}s of ASINs which map to item entries
     * in the DB for the current user.
     */
    public ImmutableSet<String> getAsinsWithHistory(final String currentUserId) {
        // ASINs for one user, in cursor order, with duplicates collapsed by the set. No rows give
        // an empty set.
        synchronized (mDatabaseLock) {
            SQLiteDatabase dbObj = null;
            Cursor cursor = null;
            try {
                dbObj = mDBOpenHelperSupplier.get().getReadableDatabase();
                cursor = dbObj.query("playbackHistory",
                        new String[]{"asin"},
                        "user_id=?",
                        new String[]{currentUserId},
                        null, null, null);
                // getColumnIndexOrThrow fails fast if the projection lacks "asin", instead of
                // reading from index -1.
                final int idx = cursor.getColumnIndexOrThrow("asin");
                final ImmutableSet.Builder<String> asinBuilder = ImmutableSet.builder();

                // The cursor starts before the first row, so moveToNext alone visits every row.
                while (cursor.moveToNext()) {
                    asinBuilder.add(cursor.getString(idx));
                }
                return asinBuilder.build();
            } finally {
                CursorUtils.close(cursor);
                DBOpenHelper.close(dbObj);
            }
        }
    }

    /**
     * Returns the last-accessed timestamp for a given playback history item.
     */
    public long getLastAccessedTimestamp(final String asin) {
        // Looks across the given asin and all of its related ASINs, and takes the newest
        // lastAccessed among them.
        synchronized (mDatabaseLock) {
            SQLiteDatabase dbObj = null;
            Cursor cursor = null;
            try {
                dbObj = mDBOpenHelperSupplier.get().getReadableDatabase();
                // An empty related set makes makeWildcards throw. The catch below turns that into
                // NEVER_ACCESSED.
                final ImmutableSet<String> relatedAsins = getRelatedAsinsInternal(dbObj, asin);
                final String selection = String.format(Locale.US,
                        "%s in (%s)", "asin", makeWildcards(relatedAsins.size()));
                final String[] selectionArgs = new String[relatedAsins.size()];
                int i = 0;
                for (final String relatedAsin : relatedAsins) {
                    selectionArgs[i] = relatedAsin;
                    i++;
                }
                // Descending order puts the most recent row first, so only the first row is read
                // even when several match.
                final String orderBy = String.format(Locale.US, "%s desc", "lastAccessed");
                cursor = dbObj.query("playbackHistory", new String[]{ "lastAccessed"},
                        selection, selectionArgs, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    // Asserts that there is at most one result
                    Preconditions2.checkStateWeakly(cursor.getCount() == 1,
                            "At most 1 result should be present across all related asins, received %s for %s", cursor.getCount(), asin);
                    return CursorUtils.getLongFromCursor(cursor, "lastAccessed", NEVER_ACCESSED);
                }
            } catch (final Exception e) {
                // Any failure, including opening the database, is logged and answered with
                // NEVER_ACCESSED rather than thrown.
                DLog.exceptionf(e, "unable to retrieve lastAccessed timestamp: asin=%s", asin);
            } finally {
                CursorUtils.close(cursor);
                DBOpenHelper.close(dbObj);
            }
            return NEVER_ACCESSED;
        }
    }

    /**
     * Returns a {@link LauncherItem.Builder} with an associated reason,
     * only if exactly one {@link LauncherItem} was found.
     * @param value identifier used when searching.
     * @param reason a {@link LauncherItem.UpdateReason}
     * @param useRelatedAsins whether to search the related asins instead of the asin itself
     * @return a LauncherItem builder with an associated reason iff exactly one LauncherItem was found, otherwise null.
     */
    @Nullable
    public LauncherItem.Builder getLauncherItemBuilder(@Nonnull final String value,
                                               @Nonnull final LauncherItem.UpdateReason reason,
                                               final boolean useRelatedAsins) {
        // Returns a builder only when exactly one row matches; zero or several matches return
        // null.
        Preconditions.checkNotNull(value, "titleId");
        Preconditions.checkNotNull(reason, "updateReason");
        synchronized (mDatabaseLock) {
            final String selection;
            final String[] selectionArgs;
            if (useRelatedAsins) {
                // The LIKE pattern matches value as a whole comma-separated entry of the
                // related_asins text, and "%" or "_" in value act as wildcards. This can produce
                // several rows and therefore a null result.
                selection = String.format(Locale.US, "(',' || %s || ',') like ?", "related_asins");
                selectionArgs = new String[]{ "%," + value + ",%" };
            } else {
                selection = String.format(Locale.US, "%s = ?", "asin");
                selectionArgs = new String[]{ value };
            }
            final SQLiteDatabase dbObj = mDBOpenHelperSupplier.get().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = dbObj.query("playbackHistory", null,
                        selection, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    final List<LauncherItem.Builder> launcherItemBuilderList = getLauncherItemsFromCursor(cursor, reason);
                    if (launcherItemBuilderList.size() == 1) {
                        return launcherItemBuilderList.get(0);
                    }
                }
            } finally {
                CursorUtils.close(cursor);
                dbObj.close();
            }
            return null;
        }
    }

    /**
     * Gets the most recently active episode associated with a season, i.e. the most recently stored episode asin for the given
     * season asin.
     *
     * @param seasonAsin season asin to search for the most recent episode activity.
     * @return the asin of the most recently active episode, or null if there is none
     */
    public String getMostRecentActiveEpisodeAsin(final String seasonAsin) {
        // A null or empty season ASIN returns null without touching the database.
        if (Strings.isNullOrEmpty(seasonAsin)) {
            // There is no id for this search
            return null;
        } else {
            synchronized (mDatabaseLock) {
                final SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();

                final String episodesForSeasonOfUser = String.format(Locale.US, "%s=? AND %s=?",
                        "season_asin", "contenttype");
                // SQLiteDatabase.query appends orderBy after ORDER BY, so the trailing LIMIT 1
                // becomes part of the final SQL and at most one row is returned.
                final String lastAccessedDesc = String.format(Locale.US, "%s desc LIMIT 1", "lastAccessed");
                final Cursor cursor = db.query("playbackHistory", new String[]{"asin"},
                        episodesForSeasonOfUser, new String[]{seasonAsin, "EPISODE"}, null, null, lastAccessedDesc);

                String episodeAsin = null;

                if (cursor != null && cursor.moveToFirst()) {
                    final int asinColumnIndex = cursor.getColumnIndex("asin");
                    episodeAsin = cursor.getString(asinColumnIndex);
                }

                CursorUtils.close(cursor);
                db.close();
                return episodeAsin;
            }
        }
    }

    /**
     * Retrieves the most recent titles, ordered by most recent first.
     * @param maxTitlesToReturn An integer value indicating the max count of titles to return.
     * @return {@link List} of {@link LauncherItem} objects.
     */
    @Nonnull
    public List<LauncherItem> getMostRecentTitles(final int maxTitlesToReturn) {
        // Produces the clause contenttype IN ('EPISODE', 'MOVIE'). The values are enum names, so
        // they can be quoted inline.
        return getMostRecentTitlesInternal(maxTitlesToReturn,
                String.format(Locale.US, "%s IN ('%s', '%s')",
                        "contenttype",
                        ContentType.EPISODE.name(),
                        ContentType.MOVIE.name()));
    }


    /**
     * Retrieves the most recent titles which should show in the launcher, ordered by most recent first.
     * @param maxTitlesToReturn An integer value indicating the max count of titles to return.
     * @return {@link List} of {@link LauncherItem} objects.
     */
    @Nonnull
    public List<LauncherItem> getMostRecentTitlesToShowInLauncher(final int maxTitlesToReturn) {
        // Produces the clause show_in_launcher = 1 AND contenttype IN ('EPISODE', 'MOVIE').
        return getMostRecentTitlesInternal(maxTitlesToReturn,
                String.format(Locale.US, "%s = %d AND %s IN ('%s', '%s')",
                        "show_in_launcher",
                        1,
                        "contenttype",
                        ContentType.EPISODE.name(),
                        ContentType.MOVIE.name()));
    }

    /**
     * Get all alternate asins for an offline playback item.
     * This includes the set of ASINs which may be used to represent the same content as the given input asin.
     *
     * @param asin ID which may be used to lookup this item in offline playback.
     * @return An immutable set of offline playback item asins.
     */
    public ImmutableSet<String> getRelatedAsins(final String asin) {
        // db stays null if opening the database throws, and that null is what the static helper
        // receives in finally.
        SQLiteDatabase db = null;
        synchronized (mDatabaseLock) {
            try {
                db = mDBOpenHelperSupplier.get().getReadableDatabase();
                return getRelatedAsinsInternal(db, asin);
            } catch (final Exception e) {
                // Errors are logged, and the caller still gets the asin alone as its own related
                // set.
                DLog.exceptionf(e, "Error when fetching offline playback ASIN for %s", asin);
            } finally {
                DBOpenHelper.close(db);
            }
            return ImmutableSet.of(asin);
        }
    }

    /**
     * Get {@link com.google.common.collect.Table} object containing a playbackHistory entry,
     * mapping asin, field, value.
     * @return {@link com.google.common.collect.Table} object containing a playbackHistory entry,
     *          mapping asin, field, value.
     */
    public Table<String, String, Object> getUserActivityHistoryContent() {
        // Snapshot of every row with a non-null user_id, as asin -> column name -> value. A later
        // row with the same asin overwrites that asin's earlier cells.
        synchronized (mDatabaseLock) {
            SQLiteDatabase dbObj = null;
            Cursor cursor = null;
            Table<String, String, Object> records = HashBasedTable.create();
            try {
                dbObj = mDBOpenHelperSupplier.get().getReadableDatabase();
                final String[] projections = {
                        "asin",
                        "title",
                        "contenttype",
                        "image_url",
                        "hero_image_url",
                        "last_played_frame_image_url",
                        "lastAccessed",
                        "supports_explore",
                        "user_id",
                        "is_adult_content"
                };
                cursor = dbObj.query("playbackHistory", projections,
                        "user_id IS NOT NULL", null, null, null, null, null);

                // Without a cursor the empty table is returned. The finally block still runs to
                // close the database.
                if (cursor == null) {
                    return records;
                }

                while (cursor.moveToNext()) {
                    final String asin = CursorUtils.getStringFromCursor(cursor, "asin");
                    records.put(asin, "title", CursorUtils.getStringFromCursor(cursor, "title"));
                    records.put(asin, "contenttype", CursorUtils.getStringFromCursor(cursor, "contenttype"));
                    final String imageUrl = CursorUtils.getStringFromCursor(cursor, "image_url");
                    // HashBasedTable rejects null values, so absent image URLs are left out of the
                    // row instead of being stored.
                    if (imageUrl != null) {
                        records.put(asin, "image_url", imageUrl);
                    }
                    final String heroImageUrl = CursorUtils.getStringFromCursor(cursor, "hero_image_url");
                    if (heroImageUrl != null) {
                        records.put(asin, "hero_image_url", heroImageUrl);
                    }
                    final String lastPlayedFrameImageUrl = CursorUtils.getStringFromCursor(cursor, "last_played_frame_image_url");
                    if (lastPlayedFrameImageUrl != null) {
                        records.put(asin, "last_played_frame_image_url", lastPlayedFrameImageUrl);
                    }
                    // A missing lastAccessed is stored as 0L, the same value as NEVER_ACCESSED.
                    records.put(asin, "lastAccessed", CursorUtils.getLongFromCursor(cursor, "lastAccessed", 0L));
                    records.put(asin, "user_id", CursorUtils.getStringFromCursor(cursor, "user_id"));
                    records.put(asin, "is_adult_content", UserActivityHistoryUtils.isAdultContent(cursor));
                    records.put(asin, "supports_explore", UserActivityHistoryUtils.supportsExplore(cursor));
                }
            } finally {
                CursorUtils.close(cursor);
                DBOpenHelper.close(dbObj);
            }

            return records;
        }
    }
}
