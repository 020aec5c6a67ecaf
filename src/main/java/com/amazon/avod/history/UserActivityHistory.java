package com.amazon.avod.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cms.CMSUpsertModel;
import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * This class is responsible for writing information to the User Activity History table.
 */
public class UserActivityHistory {
    /**
     * Sentinel lastAccessed value of zero. It is public, so other code may compare against it.
     */
    public static final long NEVER_ACCESSED = 0;

    // The ID used to indicate an error was encountered and an insert failed.
    private static final long INSERT_ERROR_CODE = -1;

    // Populated in constructor, only used in thread-safe way
    @GuardedBy("mDatabaseLock")
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;

    /**
     * The same object is given to the reader built by UserActivityHistoryProvider. Every database
     * open, query, write and close in this class happens while holding it, so reads and writes
     * never overlap.
     */
    private final Object mDatabaseLock;

    /**
     * A single worker thread runs all asynchronous writes one at a time, in submission order. The
     * thread is allowed to exit after 30 seconds idle and is recreated on the next submission.
     */
    private final ExecutorService mExecutor = ExecutorBuilder.newBuilderFor(this)
            .withFixedThreadPoolSize(1)
            .allowCoreThreadExpiry(30, TimeUnit.SECONDS)
            .build();

    /**
     * Represents the set of Actions that can occur in relation to the UserActivityHistory
     */
    public enum Action {
        /** Action of Purchasing Video **/
        PURCHASED,

        /** Action of Play Video **/
        PLAYED,

        /** Action of Download Video **/
        DOWNLOADED
    }

    /**
     * Package-private. The provider builds this with the same supplier and lock it hands to the
     * reader, and callers obtain it through UserActivityHistoryProvider.getWriter().
     */
    UserActivityHistory(@Nonnull final DBOpenHelperSupplier dbOpenHelperSupplier,
                        @Nonnull final Object databaseLock) {
        mDBOpenHelperSupplier = Preconditions.checkNotNull(dbOpenHelperSupplier, "dbOpenHelperSupplier");
        mDatabaseLock = Preconditions.checkNotNull(databaseLock, "databaseLock");
    }

    /**
     * Delete ASINs related to but not equal to the supplied ASIN.
     */
    private void deleteRelatedAsins(final String asin) {
        // The LIKE pattern matches the ASIN as a whole comma-separated entry. Any row whose
        // related_asins lists the ASIN is deleted, except the row keyed by that ASIN itself. For example, asin "X1"
        // deletes a row with asin "Y" and related_asins "Z,X1,W".
        final String selection = String.format("%s != ? AND (',' || %s || ',') like ?",
                "asin", "related_asins");
        final String[] selectionArgs = { asin, "%," + asin + ",%" };

        synchronized (mDatabaseLock) {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            int deleteCount = db.delete("playbackHistory", selection, selectionArgs);
            // The database is opened and closed per operation, inside the lock, so the next holder
            // of the lock reopens it.
            db.close();
            DLog.devf("deleted %s related asins from UserActivityHistory", deleteCount);
        }
    }

    /**
     * CMS path. lastAccessed is null (stored as now) and content_playable is false. No playback
     * fields are set, and the title ID doubles as related_asins. show_in_launcher is passed as
     * null, so an existing row keeps its stored value.
     */
    @Deprecated
    private void upsert(@Nonnull final LauncherItem.UpdateReason updateReason, @Nonnull final CMSUpsertModel cmsModel,
                               @Nullable final String frameImageFilePath) {
        this.upsert(null, updateReason, cmsModel.getTitleId(), cmsModel.getTitle(), cmsModel.getTitleImageUrl().orNull(),
                cmsModel.getDetailPageHeroImageUrl().orNull(), frameImageFilePath, cmsModel.getContentType(), cmsModel.getSeasonTitleId().orNull(),
                cmsModel.getSeasonTitle().orNull(), cmsModel.getSeasonTitleImageUrl().orNull(),
                cmsModel.getSeriesTitle().orNull(), cmsModel.getTitleId(), cmsModel.getHasXray(), cmsModel.getIsAdult(),
                false, null, null, null, null, null, null, cmsModel.getSeasonNumber(),
                null, null, null, null, null, null, null, null);
    }

    /**
     * Playback path. content_playable and show_in_launcher are always true. An explicit runtime
     * wins over the model's own title length. For example, Optional.of(5400000L) is stored even if
     * the model reports another length.
     */
    private void upsert(@Nonnull final LauncherItem.UpdateReason updateReason,
                        @Nonnull final CoverArtTitleModel titleModel,
                        @Nullable final String frameImageFilePath,
                        @Nonnull final Optional<Long> creditsStartTimeMillisOptional,
                        @Nonnull final Optional<Long> titleRuntimeMillisOptional,
                        @Nonnull final Optional<Long> watchedPositionMillisOptional,
                        @Nonnull final Optional<String> nextUpTitleIdOptional) {
        // The ASIN is passed twice: once as the row key and once as related_asins.
        this.upsert(null, updateReason, titleModel.getAsin(), titleModel.getTitle(), titleModel.getRawImageUrl(), titleModel.getHeroImageUrl(),
                frameImageFilePath, titleModel.getContentType(), titleModel.getSeasonTitleId().orNull(),
                titleModel.getSeasonTitle().orNull(), titleModel.getSeasonHeroImageUrl().orNull(),
                titleModel.getSeriesTitle().orNull(), titleModel.getAsin(), titleModel.hasXray(), titleModel.isAdultContent(),
                true, titleRuntimeMillisOptional.isPresent() ? titleRuntimeMillisOptional.get() : titleModel.getTitleLengthMillis().orNull(),
                watchedPositionMillisOptional.orNull(), creditsStartTimeMillisOptional.orNull(),
                titleModel.getReleaseDateEpochMillis().orNull(), titleModel.getRegulatoryRating().orNull(),
                titleModel.getEpisodeNumber().orNull(), titleModel.getSeasonNumber().orNull(), Boolean.TRUE, null, null,
                null, null, null, null, nextUpTitleIdOptional.orNull());
    }

    /**
     * The only path that carries an explicit lastAccessed time, the external card texts and the
     * video material type. No frame image path is passed, so an existing
     * last_played_frame_image_url stays as stored.
     */
    private void upsert(@Nonnull final LauncherItem launcherItem,
                        @Nonnull final LauncherItem.UpdateReason updateReason,
                        @Nullable final Long lastAccessedMillis) {
        // The enum is stored via toString(). An absent value leaves the column out of the write.
        final VideoMaterialType vmtEnum = launcherItem.getVideoMaterialType().orNull();
        final String vmtString = vmtEnum == null ? null : vmtEnum.toString();

        this.upsert(lastAccessedMillis, updateReason, launcherItem.getAsin(), launcherItem.getTitle(),
                launcherItem.getImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE),
                launcherItem.getImageUrl(LauncherItem.CMSImageType.HERO_IMAGE),
                null, ContentType.lookup(launcherItem.getContentTypeString()), launcherItem.getSeasonAsin(),
                launcherItem.getSeasonTitle().orNull(), launcherItem.getImageUrl(LauncherItem.CMSImageType.SEASON_HERO_IMAGE),
                launcherItem.getSeriesTitle(), launcherItem.getAsin(), launcherItem.supportsExplore(), launcherItem.isAdultContent(),
                launcherItem.isContentPlayable(), launcherItem.getTitleLengthMillis().orNull(), launcherItem.getWatchedPositionMillis().orNull(),
                launcherItem.getCreditsStartTimeMillis().orNull(), launcherItem.getPublicReleaseDate().orNull(),
                launcherItem.getMaturityRating().orNull(), launcherItem.getEpisodeNumber().orNull(), launcherItem.getSeasonNumber().orNull(),
                Boolean.valueOf(launcherItem.getShowInLauncher()), launcherItem.getExternalCardPrimaryText().orNull(),
                launcherItem.getExternalCardSecondaryText().orNull(), launcherItem.getExternalCardContinueWatchingText().orNull(),
                launcherItem.getExternalCardStartWatchingText().orNull(), launcherItem.getExternalCardGoToDetailText().orNull(),
                vmtString, launcherItem.getNextUpTitleId().orNull());
    }

    /**
     * Inserts when no row has this ASIN, otherwise updates it. Columns missing from values keep
     * their stored value on update. The whole check-then-write runs under the lock, so two writers
     * cannot both insert the same ASIN.
     */
    private void upsert(final String asin, final ContentValues values) {
        synchronized (mDatabaseLock) {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            final String selection = String.format("%s = ?", "asin");
            final String[] selectArgs = { asin };

            final Cursor cursor = db.query("playbackHistory",
                    new String[] { "_id", "asin" }, selection,
                    selectArgs, null, null, "_id LIMIT 1");
            // Only existence matters here; the query reads at most one row.
            final boolean itemExists = cursor.getCount() > 0;

            try {
                if (!itemExists) {
                    DLog.devf("ASIN does not exist in UserActivityHistory: adding record");
                    // Callers always put at least the asin column, so values is never empty on
                    // insert.
                    final long rowId = db.insertOrThrow("playbackHistory", "", values);

                    if (INSERT_ERROR_CODE == rowId) {
                        throw new SQLException("Failed to insert row into UserActivityHistory database: "
                                + "asin=" + asin);
                    }
                } else {
                    DLog.devf("ASIN already exists in UserActivityHistory: updating record");

                    cursor.moveToFirst();

                    // Update the entry with new values
                    final int updatedRows = db.update("playbackHistory", values, selection,
                            selectArgs);
                    // A count other than 1 is only logged, not thrown, so the caller still reads
                    // the row back and reports it.
                    if (updatedRows != 1) {
                        DLog.errorf("Error while inserting row into UserActivityHistory database: asin=%s", asin);
                    }
                }
            } finally {
                // Both the cursor and the database are closed before the lock is released, on
                // success or on exception.
                CursorUtils.close(cursor);
                db.close();
            }
        }
    }

    /**
     * Adds or updates an entry in UAH
     *
     * @return true if entry added or updated successfully
     */
    private boolean upsert(@Nullable final Long lastAccessedMillis,
                           @Nonnull final LauncherItem.UpdateReason updateReason,
                           @Nonnull final String asin,
                           @Nonnull final String title,
                           @Nullable final String coverArtUrl,
                           @Nullable final String heroImageUrl,
                           @Nullable final String lastPlayedFrameImageUrl,
                           @Nonnull final ContentType contentType,
                           @Nullable final String seasonAsin,
                           @Nullable final String seasonTitle,
                           @Nullable final String seasonHeroImageUrl,
                           @Nullable final String seriesTitle,
                           @Nonnull final String relatedAsins,
                           final boolean supportsAssets,
                           final boolean adultContent,
                           final boolean contentPlayable,
                           final Long titleLengthMillis,
                           final Long watchedPositionMillis,
                           final Long creditsStartTimeMillis,
                           final Long releaseDateEpochMillis,
                           final String regulatoryRating,
                           final Integer episodeNumber,
                           final Integer seasonNumber,
                           final Boolean showInUah,
                           final String externalCardPrimaryText,
                           final String externalCardSecondaryText,
                           final String externalCardContinueWatchingText,
                           final String externalCardStartWatchingText,
                           final String externalCardGoToDetailText,
                           final String videoMaterialType,
                           @Nullable final String nextUpTitleId) {
        // These checks throw before any database access. relatedAsins is not checked, but every
        // caller here passes the ASIN itself.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(asin), "titleId cannot be null or empty.");
        Preconditions.checkNotNull(contentType, "contentType");
        Preconditions.checkNotNull(title, "title");

        // Becomes true only after the row is written, read back and reported to the watcher.
        boolean upsertSuccess = false;

        DLog.devf("Adding item to UserActivityHistory: titleId=%s, contentType=%s, imageUrl=%s",
                asin, contentType, coverArtUrl);

        // Remove any alias ASINs that are associated with the asin being added
        deleteRelatedAsins(asin);

        // deleteRelatedAsins has already run at this point, even if no current user is found and
        // nothing is written below.
        final ContentValues values = new ContentValues();
        final Optional<User> currentUser = Identity.getInstance().getHouseholdInfo().getCurrentUser();

        // With no current user nothing is written or reported, and the method returns false.
        if (!currentUser.isPresent()) {
            DLog.warnf("Unable to get a current user from Identity, user activity history will not be saved");
        } else {
            String finalSeasonTitle = seasonTitle;
            String finalSeasonHeroImageUrl = seasonHeroImageUrl;

            // For a season, the row's own title and cover art become its season title and season
            // hero image, overriding the passed season values. For example, a season titled "S2"
            // stores seasontitle "S2".
            if (ContentType.isSeason(contentType)) {
                finalSeasonTitle = title;
                finalSeasonHeroImageUrl = coverArtUrl;
            }

            // Rows are tagged with the account ID of the household's current user at the time of
            // writing.
            final String userId = currentUser.get().getAccountId();

            values.put("asin", asin);
            values.put("title", title);
            values.put("contenttype", contentType.name());
            values.put("supports_explore", supportsAssets);
            values.put("is_adult_content", adultContent);
            values.put("user_id", userId);
            values.put("related_asins", relatedAsins);
            values.put("content_playable", contentPlayable);

            // A null time means now, in epoch milliseconds.
            if (lastAccessedMillis == null) {
                values.put("lastAccessed", System.currentTimeMillis());
            } else {
                values.put("lastAccessed", lastAccessedMillis);
            }

            // If we have a defined cover art url, let's put that in the column.
            if (coverArtUrl != null) {
                values.put("image_url", coverArtUrl);
            }

            // If we have a defined hero image url, let's put that in the column.
            if (heroImageUrl != null) {
                values.put("hero_image_url", heroImageUrl);
            }

            // If we have a defined last played frame image url, let's put that in the column.
            if (lastPlayedFrameImageUrl != null) {
                values.put("last_played_frame_image_url", lastPlayedFrameImageUrl);
            }

            // Every optional column below is put only when non-null. An update therefore never
            // clears a stored value with null, and an insert leaves absent columns at their table
            // default.
            if (seasonAsin != null) {
                values.put("season_asin", seasonAsin);
            }

            if (seriesTitle != null) {
                values.put("seriestitle", seriesTitle);
            }

            if (finalSeasonTitle != null) {
                values.put("seasontitle", finalSeasonTitle);
            }

            if (finalSeasonHeroImageUrl != null) {
                values.put("season_hero_image_url", finalSeasonHeroImageUrl);
            }

            if (titleLengthMillis != null) {
                values.put("runtime", titleLengthMillis);
            }

            if (watchedPositionMillis != null) {
                values.put("watched_position", watchedPositionMillis);
            }

            if (creditsStartTimeMillis != null) {
                values.put("credits_start_time_millis", creditsStartTimeMillis);
            }

            if (releaseDateEpochMillis != null) {
                values.put("release_date", releaseDateEpochMillis);
            }

            if (regulatoryRating != null) {
                values.put("regulatoryrating", regulatoryRating);
            }

            if (seasonNumber != null) {
                values.put("seasonNumber", seasonNumber);
            }

            if (episodeNumber != null) {
                values.put("episodeNumber", episodeNumber);
            }

            // Null means leave show_in_launcher as stored. The CMS path relies on this so it does
            // not unhide or hide existing rows.
            if (showInUah != null) {
                values.put("show_in_launcher", showInUah);
            }

            if (externalCardPrimaryText != null) {
                values.put("ec_primary_text", externalCardPrimaryText);
            }

            if (externalCardSecondaryText != null) {
                values.put("ec_secondary_text", externalCardSecondaryText);
            }

            if (externalCardContinueWatchingText != null) {
                values.put("ec_continue_watching_text", externalCardContinueWatchingText);
            }

            if (externalCardStartWatchingText != null) {
                values.put("ec_start_watching_text", externalCardStartWatchingText);
            }

            if (externalCardGoToDetailText != null) {
                values.put("ec_go_to_detail_text", externalCardGoToDetailText);
            }

            if (videoMaterialType != null) {
                values.put("video_material_type", videoMaterialType);
            }

            if (nextUpTitleId != null) {
                values.put("next_up_title_id", nextUpTitleId);
            }

            // The write happens under the lock. The row is then read back through the reader, so
            // listeners see stored values rather than the arguments.
            upsert(asin, values);

            // Notify UserActivityWatcher that an item was purchased/watched
            final LauncherItem.Builder launcherItemBuilder = UserActivityHistoryProvider.getInstance().getReader().getLauncherItemBuilder(
                    asin, updateReason, false);
            // If the row cannot be read back, listeners are not notified and the method returns
            // false.
            if (launcherItemBuilder != null) {
                UserActivityWatcher.getInstance().reportItemAdded(launcherItemBuilder.build());
                upsertSuccess = true;
            } else {
                DLog.errorf("Error reading values inserted into User Activity History Table for titleId: %s", asin);
            }
        }

        // Callers in this class ignore this result; failures show up only in the logs.
        return upsertSuccess;
    }

    /**
     * Adds a listener to the {@link UserActivityHistory}.  The listener callbacks will be triggered on the thread
     * that the listener was added on.  The UserActivityHistory class may hold a strong
     * reference to the listener.
     *
     * @param listener The listener to add.  If it is already added, this method is a no-op.
     */
    public void addListener(@Nonnull final UserActivityWatcher.UserActivityListener listener) {
        UserActivityWatcher.getInstance().addListener(listener);
    }

    public void cleanupDB() {
        mDBOpenHelperSupplier.get().cleanupDB();
    }

    /**
     * Removes a listener from the {@link UserActivityHistory}.  The listener callbacks will no longer be triggered.
     *
     * @param listener The listener to remove.  If it was not previously added, this is a no-op.
     */
    public void removeListener(@Nonnull final UserActivityWatcher.UserActivityListener listener) {
        UserActivityWatcher.getInstance().removeListener(listener);
    }

    /**
     * Hides from the launcher all episodes of the given season except the universal next episode.
     *
     * @param universalNextEpisodeId universal next episode ID
     * @param seasonId season ID
     * @return List of episode IDs that were hidden from the launcher.
     */
    @Nonnull
    public List<String> setRelatedEpisodesToHideFromLauncher(@Nonnull final String universalNextEpisodeId, @Nonnull final String seasonId) {
        Preconditions.checkNotNull(universalNextEpisodeId, "titleId");
        Preconditions.checkNotNull(seasonId, "seasonId");

        final ImmutableList.Builder<String> currentSeasonEpisodeIds = new ImmutableList.Builder<>();

        // Selects the season's episode rows, excluding the one episode that stays visible.
        final String selectionQuery = String.format("%s = ? AND %s = ? AND %s != ?",
                "season_asin", "contenttype", "asin");
        final String[] selectionArgs = { seasonId, String.valueOf(ContentType.EPISODE), universalNextEpisodeId };

        synchronized (mDatabaseLock) {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            Cursor cursor = null;

            try {
                cursor = db.query("playbackHistory", null, selectionQuery, selectionArgs, null, null, null);

                if (cursor.moveToFirst()) {
                    do {
                        currentSeasonEpisodeIds.add(CursorUtils.getStringFromCursor(cursor, "asin"));
                    } while (cursor.moveToNext());
                }

                final ImmutableList<String> asinsToHideFromLauncher = currentSeasonEpisodeIds.build();
                // The IDs are quoted and inlined into the clause. For example, ["A", "B"] yields
                // asin IN ("A", "B").
                final String query = String.format("%s IN (\"%s\")", "asin", TextUtils.join("\", \"", asinsToHideFromLauncher));

                final ContentValues values = new ContentValues();
                values.put("show_in_launcher", false);
                // The query and the update share one lock hold and one open database, so no write
                // can slip in between them.
                db.update("playbackHistory", values, query, null);
                // Returns the IDs that matched the query, whether or not their flag was already
                // false.
                return asinsToHideFromLauncher;
            } finally {
                CursorUtils.close(cursor);
                db.close();
            }
        }
    }

    /**
     * Create or Update a LauncherItem, this would ensure that it gets added into the Launcher database and will show
     * the DV launcher content automatically.
     *
     * <b>
     *  Please use this method if you wish to show the newly added entry into the history of DV
     * </b>
     *
     * @param reason Reason for logging the update
     * @param cmsModel can be a LauncherItemCMSModel, TVLandingPageCMSModel or any extending class.
     */
    public void updateEntry(@Nonnull final LauncherItem.UpdateReason reason,
                            @Nonnull final CMSUpsertModel cmsModel) {
        // The write happens later on the executor; this returns immediately.
        Preconditions.checkNotNull(reason, "updateReason");
        Preconditions.checkNotNull(cmsModel, "cmsModel");

        updateEntryWithOptionalLastPlayedFrameImageUrl(reason, cmsModel, (String) null);
    }

    /**
     * Create or Update a CoverArtTitleModel, this would ensure that it gets added into the Launcher database and will show
     * the DV launcher content automatically.
     *
     * <b>
     *  Please use this method if you wish to show the newly added entry into the history of DV
     * </b>
     *
     * @param reason Reason for logging the update
     * @param titleModel can be a TVLandingPageCMSModel etc.
     */
    public void updateEntry(@Nonnull final LauncherItem.UpdateReason reason,
                            @Nonnull final CoverArtTitleModel titleModel) {
        Preconditions.checkNotNull(reason, "updateReason");
        Preconditions.checkNotNull(titleModel, "titleModel");

        updateEntryWithOptionalLastPlayedFrameImageUrl(reason, titleModel, (String) null);
    }

    /**
     * Create or Update a LauncherItem, this would ensure that it gets added into the Launcher database and will show
     * the DV launcher content automatically.
     *
     * <b>
     *  Please use this method if you wish to show the newly added entry into the history of DV
     * </b>
     * @param launcherItem Item to add/update in the history
     * @param reason Reason for adding this item
     */
    public void updateEntry(@Nonnull final LauncherItem launcherItem,
                            @Nonnull final LauncherItem.UpdateReason reason) {
        Preconditions.checkNotNull(launcherItem, "launcherItem");
        Preconditions.checkNotNull(reason, "updateReason");

        // A null lastAccessed time is stored as now.
        updateEntry(launcherItem, reason, null);
    }

    /**
     * Create or Update a LauncherItem, this would ensure that it gets added into the Launcher database and will show
     * the DV launcher content automatically.
     *
     * <b>
     *  Please use this method if you wish to show the newly added entry into the history of DV
     * </b>
     *
     * @param launcherItem Item to add/update in the history
     * @param reason Reason for adding this item
     * @param lastAccessedMillis The time in millis to set for last accessed.
     * If the passed value is a NULL, then we would set this value to now.
     */
    public void updateEntry(@Nonnull final LauncherItem launcherItem,
                            @Nonnull final LauncherItem.UpdateReason reason,
                            @Nullable final Long lastAccessedMillis) {
        Preconditions.checkNotNull(launcherItem, "launcherItem");
        Preconditions.checkNotNull(reason, "updateReason");

        // Errors of any kind are logged and swallowed so the single worker thread keeps running.
        // Callers get no result.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upsert(launcherItem, reason, lastAccessedMillis);
                } catch (final Throwable t) {
                    DLog.exceptionf(t, "Error adding item to UserActivityHistory: titleId=%s", launcherItem.getTitle());
                }
            }
        });
    }
    /**
     * Create or Update a CMSUpsertModel item, with an optional last-played frame image URL, to the Launcher database.
     *
     * <b>
     *  Please use this method if you wish to show the newly added entry in the history of DV
     * </b>
     *
     * @param cmsModel can be a LauncherItemCMSModel, TVLandingPageCMSModel or any extending class.
     * @param updateReason The reason for adding this item.
     * @param lastPlayedFrameImageFilePath last played frame image file path
     */
    public void updateEntryWithOptionalLastPlayedFrameImageUrl(@Nonnull final LauncherItem.UpdateReason updateReason,
                                                               @Nonnull final CMSUpsertModel cmsModel,
                                                               @Nullable final String lastPlayedFrameImageFilePath) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(cmsModel, "cmsModel");

        // Exceptions are caught inside the task, so one failed write does not stop later queued
        // writes.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upsert(updateReason, cmsModel, lastPlayedFrameImageFilePath);
                } catch (final Throwable t) {
                    DLog.exceptionf(t, "Error adding CMS model to UserActivityHistory: titleId=%s", cmsModel.getTitleId());
                }
            }
        });
    }

    /**
     * Create or Update a {@link CoverArtTitleModel} item, with an optional last-played frame image URL, to the Launcher database.
     *
     * <b>
     *  Please use this method if you wish to show the newly added entry in the history of DV
     * </b>
     *
     * @param titleModel can be a TVLandingPageCMSModel etc.
     * @param updateReason The reason for adding this item.
     * @param lastPlayedFrameImageFilePath last played frame image file path
     */
    public void updateEntryWithOptionalLastPlayedFrameImageUrl(@Nonnull final LauncherItem.UpdateReason updateReason,
                                                               @Nonnull final CoverArtTitleModel titleModel,
                                                               @Nullable final String lastPlayedFrameImageFilePath) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(titleModel, "titleModel");
        // With all playback info absent, runtime falls back to the model's title length. Watched
        // position, credits start and next-up ID are left as stored.
        this.updateEntryWithOptionalLastPlayedFrameImageUrlWithPlaybackInfo(updateReason, titleModel, lastPlayedFrameImageFilePath,
                Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent());
    }

    /**
     * Create or Update a {@link CoverArtTitleModel} item, with an optional last-played frame image URL, to the Launcher database.
     * Also provide playback info (credits start time, runtime, watched position).
     *
     * <b>
     *  Please use this method if you wish to show the newly added entry in the history of DV
     * </b>
     *
     * @param updateReason The reason for adding this item.
     * @param titleModel can be a TVLandingPageCMSModel etc.
     * @param lastPlayedFrameImageFilePath last played frame image file path
     * @param creditStartTimeMillisOptional time in millis when credits start in the associated title.
     * @param titleRuntimeMillisOptional associated title's runtime in milliseconds
     * @param watchedPositionMillisOptional last watched position associated with this title in milliseconds.
     * @param nextUpTitleIdOptional universal-next-episode-id.
     */
    public void updateEntryWithOptionalLastPlayedFrameImageUrlWithPlaybackInfo(@Nonnull final LauncherItem.UpdateReason updateReason,
                                                                               @Nonnull final CoverArtTitleModel titleModel,
                                                                               @Nullable final String lastPlayedFrameImageFilePath,
                                                                               @Nonnull final Optional<Long> creditStartTimeMillisOptional,
                                                                               @Nonnull final Optional<Long> titleRuntimeMillisOptional,
                                                                               @Nonnull final Optional<Long> watchedPositionMillisOptional,
                                                                               @Nonnull final Optional<String> nextUpTitleIdOptional) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(titleModel, "titleModel");
        Preconditions.checkNotNull(creditStartTimeMillisOptional, "creditStartTimeMillis");
        Preconditions.checkNotNull(titleRuntimeMillisOptional, "titleRuntimeMillis");
        Preconditions.checkNotNull(watchedPositionMillisOptional, "watchedPositionMillis");
        Preconditions.checkNotNull(nextUpTitleIdOptional, "nextUpTitleId");

        // The Optionals are checked on the caller's thread, so a null argument fails before
        // anything is queued.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upsert(updateReason, titleModel, lastPlayedFrameImageFilePath, creditStartTimeMillisOptional,
                            titleRuntimeMillisOptional, watchedPositionMillisOptional, nextUpTitleIdOptional);
                } catch (final Throwable t) {
                    DLog.exceptionf(t, "Error adding item to UserActivityHistory: asin=%s", titleModel.getAsin());
                }
            }
        });
    }

    /**
     * Refreshes lastAccessed only; the watched position is left as stored.
     */
    public void updateTimestamp(@Nonnull final LauncherItem.UpdateReason reason, @Nonnull final String titleId) {
        updateTimestampWithPlaybackInfo(reason, titleId, null);
    }

    /**
     * Updates the last accessed time of an existing LauncherItem in the UserActivityHistory database.
     * This will also update the watchedPositionMillis column if the
     * watchedPositionMillis has been supplied and is not null.  This update is for data on existing content rows;
     * it will not insert a new row to the table if the content is not already in the table.
     *
     * <b>
     *  Please use this method if you wish to save the latest watched position for this item in the DV launcher database
     * </b>
     *
     * @param updateReason Reason for logging the update
     * @param titleId titleId to update
     * @param watchedPositionMillis The length of time watched for this item.
     */
    public void updateTimestampWithPlaybackInfo(@Nonnull final LauncherItem.UpdateReason updateReason, @Nonnull final String titleId,
                                                @Nullable final Long watchedPositionMillis) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(titleId, "titleId");

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // False means no row exists for this title; nothing is inserted in that case.
                    if (!updateTimestampSyncWithPlaybackInfo(updateReason, titleId, watchedPositionMillis)) {
                        DLog.errorf("Cannot find item details: titleId=%s", titleId);
                    }
                } catch (Throwable t) {
                    DLog.exceptionf(t, "titleId=%s", titleId);
                }
            }
        });
    }

    /**
     * Runs on the executor thread. The read happens under the lock, and the lock is reentrant, so
     * the reader may take it again. The write itself is queued as a new task via updateEntry. With
     * one worker thread, that task runs only after this one returns.
     */
    private boolean updateTimestampSyncWithPlaybackInfo(@Nonnull LauncherItem.UpdateReason updateReason,
                                                        @Nonnull String titleId,
                                                        @Nullable Long watchedPositionMillis) {

        boolean upsertOrUpdateSuccess = false;

        synchronized (mDatabaseLock) {
            // Try to load the launcher item from the database
            final LauncherItem.Builder launcherItemBuilder = UserActivityHistoryProvider.getInstance().getReader().getLauncherItemBuilder(
                    titleId, updateReason, true);
            if (launcherItemBuilder == null) {
                DLog.errorf("Unable to find titleId related to id: %s", titleId);
            } else {
                // Without a new position, the builder keeps the position read from the row.
                if (watchedPositionMillis != null) {
                    // Set the new watched position based on session data.
                    launcherItemBuilder.setWatchedPositionMillis(watchedPositionMillis);
                }
                // And call upsert to update
                updateEntry(launcherItemBuilder.build(), updateReason);

                // True means the row was found and the write was queued, not that the write has
                // finished. The queued write sets lastAccessed to now and goes through the full
                // upsert path, including the related-row delete and listener notification.
                upsertOrUpdateSuccess = true;
            }
        }

        return upsertOrUpdateSuccess;
    }
}
