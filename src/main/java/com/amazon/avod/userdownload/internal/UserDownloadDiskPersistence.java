/*
 * Stores user downloads and their related catalog data in a local SQLite database, and rebuilds
 * them into memory at startup. Writes go through upsert, which writes series, season and title
 * metadata with their offer rows, then the DRM record, the display messages and finally the
 * download row, all in one transaction that is committed only if every step succeeds. Reads start
 * from readAll, which loads the offer, DRM, series, season, title and display-message tables into
 * lookup maps and then turns each download row into a UserDownload. initialize must run first: it
 * sets the database supplier, event reporter and JSON mapper the other methods use, then prunes
 * rows marked deleted and rows no download references. Write and delete failures are logged and
 * sent to the event reporter, and are rethrown only through Throwables2.
 */
package com.amazon.avod.userdownload.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUtils;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.db.DownloadErrorUtils;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabase;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabaseUpgradeManager;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Throwables2;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.amazon.avod.playback.util.Preconditions2.checkFullKeyMapping;
import static com.amazon.avod.playback.util.Preconditions2.checkFullKeyMappingWithBlacklist;
import static com.amazon.avod.playback.util.Preconditions2.checkFullValueMapping;
import static com.amazon.avod.playback.util.Preconditions2.checkStateWeakly;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Predicates.notNull;
import static java.lang.String.format;

public class UserDownloadDiskPersistence {
    /**
     * Used by {@link #contentValuesToString(ContentValues)} to mask sensitive values in
     * {@link DLog#sanitize(Object, int)}.
     */
    private static final int SENSITIVE_DATA_SANITIZATION_LENGTH = 0;

    /**
     * Maps each quality to the text stored in the media_quality column. upsertDownloadEntry writes
     * values from this map, so a quality with no entry here would make get return null, be written
     * as NULL and be read back as LOW by newDownload.
     */
    private static final ImmutableMap<MediaQuality, String> QUALITY_SERIALIZER = checkFullKeyMapping(
            MediaQuality.class,
            ImmutableMap.of(
                    MediaQuality.LOWEST, "LOWEST",
                    MediaQuality.LOW, "LOW",
                    MediaQuality.MEDIUM, "MEDIUM",
                    MediaQuality.HIGH, "HIGH",
                    MediaQuality.HIGHEST, "HIGHEST"));

    /**
     * Inverse of QUALITY_SERIALIZER, filled by the static block below, so that "HIGH" written by
     * upsertDownloadEntry reads back as MediaQuality.HIGH in newDownload.
     */
    private static final ImmutableMap<String, MediaQuality> QUALITY_DESERIALIZER;
    static {
        // Swaps key and value of each serializer entry. The serializer strings are all distinct,
        // so no two entries collide and ImmutableMap.Builder.build does not reject the result for
        // duplicate keys.
        ImmutableMap.Builder<String, MediaQuality> builder = ImmutableMap.builder();
        for (Map.Entry<MediaQuality, String> entry : QUALITY_SERIALIZER.entrySet()) {
            builder.put(entry.getValue(), entry.getKey());
        }
        QUALITY_DESERIALIZER = checkFullValueMapping(MediaQuality.class, builder.build());
    }

    /**
     * Starts both the logged message and the identifier sent to the event reporter in
     * reportFailure; for example, the identifier for an upsertDrmRecord failure begins with
     * UserDownloadDiskPersistence-FAILURE-upsertDrmRecord-.
     */
    private static final String FAILURE_PREFIX = "UserDownloadDiskPersistence-FAILURE-";

    /**
     * Separator used to persist the list of directors as a single string.
     */
    private static final char DIRECTOR_JOIN_CHAR = ',';

    /**
     * This is a map that defines which states we should actually persist to disk.
     */
    private final ImmutableMap<UserDownloadState, UserDownloadState> STATE_TO_PERSIST = checkFullKeyMappingWithBlacklist(
            UserDownloadState.class,
            ImmutableMap.<UserDownloadState, UserDownloadState>builder()
                    .put(UserDownloadState.QUEUEING, UserDownloadState.QUEUED)
                    .put(UserDownloadState.QUEUED, UserDownloadState.QUEUED)
                    .put(UserDownloadState.WAITING, UserDownloadState.QUEUED)
                    .put(UserDownloadState.PAUSED, UserDownloadState.PAUSED)
                    .put(UserDownloadState.DOWNLOADING, UserDownloadState.QUEUED)
                    .put(UserDownloadState.DOWNLOADED, UserDownloadState.DOWNLOADED)
                    .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.DELETING, UserDownloadState.DELETE_REQUESTED)
                    .put(UserDownloadState.ERROR, UserDownloadState.ERROR).build(),
            ImmutableSet.of(UserDownloadState.DELETED));

    /**
     * Converts between persisted error-code names and MediaErrorCode values, for both the download
     * row's download_error_code column and the drm row's error_code column.
     */
    private final DownloadErrorUtils mDownloadErrorUtils;
    /**
     * Set by initializeInternal; reportFailureToQOS forwards each failure identifier to it
     * together with the affected download.
     */
    private UserDownloadEventReporter mUserDownloadEventReporter;
    /**
     * Source of readable and writable database handles. Only initializeInternal sets it, and every
     * read, write and delete method calls get() on it, so all of them require initialization
     * first.
     */
    private DBOpenHelperSupplier mDBOpenHelperSupplier;
    /**
     * delete, readAll and upsert call checkInitialized on this latch; initializeInternal starts it
     * and completes it after the collaborators are assigned.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * JSON mapper for the audio_track_metadata_json column. It is paired with
     * mAudioTrackMetadataCollectionType, which describes List<AudioTrackMetadata>, and
     * initializeAudioTrackMetadataCollection creates both of them.
     */
    private ObjectMapper mObjectMapper;
    private CollectionType mAudioTrackMetadataCollectionType;

    /**
     * Creates a new {@link UserDownloadDiskPersistence} with default helpers.
     */
    UserDownloadDiskPersistence() {
        // Delegates with a fresh DownloadErrorUtils; the instance can't read or write until
        // initialize has run.
        this(new DownloadErrorUtils());
    }

    /**
     * @param downloadErrorUtils helper class for handling download manager errors
     */
    UserDownloadDiskPersistence(final @Nonnull DownloadErrorUtils downloadErrorUtils) {
        // Only the error helper is fixed at construction; the database supplier, reporter and JSON
        // mapper are assigned later in initializeInternal.
        mDownloadErrorUtils = checkNotNull(downloadErrorUtils, "downloadErrorUtils");
    }

    private void addMasterMappings(final @Nonnull ImmutableMap.Builder<String, String> builder,
                                   final @Nonnull String tableName, final @Nonnull String masterColumn,
                                   final @Nonnull String foreignColumn) {
        // Reads every row of tableName and records a masterColumn -> foreignColumn pair in the
        // caller's builder. readOfferAsinsTable calls this for three tables into one shared
        // builder, so an offer ASIN present in two of them gives duplicate keys, and
        // ImmutableMap.Builder.build then throws IllegalArgumentException.
        final SQLiteDatabase read = mDBOpenHelperSupplier.get().getReadableDatabase();
        Cursor cursor = read.query(tableName, null, null, null, null, null, null);
        while(cursor.moveToNext()) {
            builder.put(CursorUtils.getStringFromCursor(cursor, masterColumn),
                    CursorUtils.getStringFromCursor(cursor, foreignColumn));
        }
        cursor.close();
    }

    /**
     * Renders each column as name=value followed by ", ", passing every value through
     * DLog.sanitize; one column named drm_asset_id gives "drm_asset_id=<sanitized>, ", trailing
     * separator included. Failure reports pass this text with sanitize set to false, so the values
     * are sanitized here only once.
     */
    private static String contentValuesToString(final @Nonnull ContentValues contentValues) {
        checkNotNull(contentValues);
        final StringBuilder stringBuilder = new StringBuilder();
        for (String columnName : contentValues.keySet()) {
            stringBuilder.append(columnName + "=" +
                    DLog.sanitize(contentValues.get(columnName), SENSITIVE_DATA_SANITIZATION_LENGTH)
                    + ", ");
        }
        return stringBuilder.toString();
    }

    /**
     * Removes download rows whose download_state holds the literal text Deleted. newDownload
     * treats a DELETED row as an out-of-sync database, so initializeInternal runs this before any
     * read; the rows that depended on the deleted downloads are left for deleteOrphanedRows.
     */
    private void deleteDeletedRows(final @Nonnull SQLiteDatabase rw) {
        rw.delete("download", format("%s=?", "download_state"),
                new String[]{"Deleted"});
    }

    /**
     * This method should be fully idempotent.
     */
    private void deleteOrphanedRows(final @Nonnull SQLiteDatabase rw) {
        //
        // NOTE: This code uses the INNER JOIN trick to find all of the non orphaned rows. It takes
        // advantage of how the Inner join works when constraint is matched (See below)
        //

        // TitleOffer
        rw.execSQL(format("DELETE FROM %1$s" + // To Populate the "From"
                " WHERE %2$s" +
                " NOT IN (" +
                "SELECT " +
                "%1$s.%2$s" + // From Left Table
                " FROM %1$s," + // Left Table: TitleOffer
                " %3$s" + // Right Table: Download
                " WHERE %1$s.%4$s = %3$s.%5$s" + // Join condition
                ")",
                // %1$s
                "title_offer",
                // %2$s
                "asin",
                // %3$s
                "download",
                // %4$s
                "offer_asin",
                // %5$s
                "offer_asin"));

        // Title
        rw.execSQL(format("DELETE FROM %1$s" + // To Populate the "From"
                " WHERE %2$s" +
                " NOT IN (" +
                "SELECT " +
                "%1$s.%2$s" + // From Left Table
                " FROM %1$s," + // Left Table: Title
                " %3$s" + // Right Table: TitleOffer
                " WHERE %1$s.%4$s = %3$s.%5$s" + // Join condition
                ")",
                // %1$s
                "title",
                // %2$s
                "asin",
                // %3$s
                "title_offer",
                // %4$s
                "asin",
                // %5$s
                "asin"));

        // SeasonOffer
        rw.execSQL(format("DELETE FROM %1$s" + // To Populate the "From"
                        " WHERE %2$s" +
                        " NOT IN (" +
                        "SELECT " +
                        "%1$s.%2$s" + // From Left Table
                        " FROM %1$s," + // Left Table: SeasonOffer
                        " %3$s" + // Right Table: Title
                        " WHERE %1$s.%4$s = %3$s.%5$s" + // Join condition
                        ")",
                // %1$s
                "season_offer",
                // %2$s
                "season_asin",
                // %3$s
                "title",
                // %4$s
                "season_offer_asin",
                // %5$s
                "season_offer_asin"));

        // SeasonTable
        rw.execSQL(format("DELETE FROM %1$s" + // To Populate the "From"
                        " WHERE %2$s" +
                        " NOT IN (" +
                        "SELECT " +
                        "%1$s.%2$s" + // From Left Table
                        " FROM %1$s," + // Left Table: Season
                        " %3$s" + // Right Table: SeasonOffer
                        " WHERE %1$s.%4$s = %3$s.%5$s" + // Join condition
                        ")",
                // %1$s
                "season",
                // %2$s
                "season_asin",
                // %3$s
                "season_offer",
                // %4$s
                "season_asin",
                // %5$s
                "season_asin"));

        // SeriesOffer
        rw.execSQL(format("DELETE FROM %1$s" + // To Populate the "From"
                        " WHERE %2$s" +
                        " NOT IN (" +
                        "SELECT " +
                        "%1$s.%2$s" + // From Left Table
                        " FROM %1$s," + // Left Table: SeriesOffer
                        " %3$s" + // Right Table: SeasonsTable
                        " WHERE %1$s.%4$s = %3$s.%5$s" + // Join condition
                        ")",
                // %1$s
                "series_offer",
                // %2$s
                "series_asin",
                // %3$s
                "season",
                // %4$s
                "series_offer_asin",
                // %5$s
                "series_offer_asin"));

        // SeriesTable
        rw.execSQL(format("DELETE FROM %1$s" + // To Populate the "From"
                        " WHERE %2$s" +
                        " NOT IN (" +
                        "SELECT " +
                        "%1$s.%2$s" + // From Left Table
                        " FROM %1$s," + // Left Table: SeriesTable
                        " %3$s" + // Right Table: SeriesOffer
                        " WHERE %1$s.%4$s = %3$s.%5$s" + // Join condition
                        ")",
                // %1$s
                "series",
                // %2$s
                "series_asin",
                // %3$s
                "series_offer",
                // %4$s
                "series_asin",
                // %5$s
                "series_asin"));

        // DRM
        rw.execSQL(format("DELETE FROM %1$s" + // To Populate the "From"
                        " WHERE %2$s" +
                        " NOT IN (" +
                        "SELECT " +
                        "%1$s.%2$s" + // From Left Table
                        " FROM %1$s," + // Left Table: DRM
                        " %3$s" + // Right Table: Download
                        " WHERE %1$s.%4$s = %3$s.%5$s" + // Join condition
                        ")",
                // %1$s
                "drm",
                // %2$s
                "drm_asset_id",
                // %3$s
                "download",
                // %4$s
                "drm_asset_id",
                // %5$s
                "drm_asset_id"));
    }

    /**
     * Gets all the AliasIds associated with the given titleId. This set should contain titleId.
     */
    @VisibleForTesting
    static ImmutableSet<String> getTitleIdAliasSet(@Nonnull final String titleId,
            @Nonnull final ImmutableMap<String, String> identifierMapping) {
        // The map holds offer ASIN -> parent ASIN pairs from readOfferAsinsTable, and newDownload
        // passes the download's offer ASIN in as titleId.
        checkNotNull(titleId, "titleId");
        checkNotNull(identifierMapping, "identifierMapping");

        // Resolves the input to its primary title ID. An input with no entry yields an empty set,
        // not a set holding only the input.
        final String primaryTitleIdFromOfferAsin = identifierMapping.get(titleId);
        if (primaryTitleIdFromOfferAsin == null) {
            return ImmutableSet.of();
        } else {
            final ImmutableSet.Builder<String> titleIdAliases = ImmutableSet.builder();

            // Collects every key whose value equals that primary ID, the input key included.
            // Example: with {o1->t, o2->t, o3->u}, input o1 resolves to t and returns {o1, o2},
            // and o3 is skipped. The loop visits the whole map, so the cost grows with the number
            // of offers across all three offer tables.
            for (final Map.Entry<String, String> identifier : identifierMapping.entrySet()) {
                final String testedOfferAsin = identifier.getKey();
                final String testedTitleId = identifier.getValue();
                if (primaryTitleIdFromOfferAsin.equals(testedTitleId)) {
                    titleIdAliases.add(testedOfferAsin);
                }
            }
            return titleIdAliases.build();
        }
    }

    /**
     * @param downloadCursor the cursor representing the current download information from
     *      the database
     * @param titleMetadataMap a cache of titleMetadata
     * @param offerAsinMap a cache of Offer ASINs and their related titleId
     * @param drmRecordMapping a cache of DRM Assets and their associated Drm Record data
     * @param downloadDisplayMessages a cache of download display messages
     * @return
     *  A user download corresponding to the download information that the cursor row represents.
     *  Note: This may call {@link Preconditions2#failWeakly(String, Object...)} if it encounters
     *  some invalid data while attempting to parse the download from local storage.
     */
    private Optional<UserDownload> newDownload(
            final @Nonnull Cursor downloadCursor,
            final @Nonnull ImmutableMap<String, UserDownloadMetadata> titleMetadataMap,
            final @Nonnull ImmutableMap<String, String> offerAsinMap,
            final @Nonnull ImmutableMap<String, ParsedDataWithError<DrmRecord>> drmRecordMapping,
            final @Nonnull ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {
        // Reads the row's identity first. Offer ASIN and user ID are also the keys that the
        // display-message filter and the alias lookup match against.
        final String offerAsin =
                CursorUtils.getStringFromCursor(downloadCursor, "offer_asin");
        final String ownerId =
                CursorUtils.getStringFromCursor(downloadCursor, "user_id");
        // The type is stored as its persistence name and resolved back through
        // UserDownloadType.fromPersistenceName.
        final UserDownloadType downloadType = UserDownloadType.fromPersistenceName(
                CursorUtils.getStringFromCursor(downloadCursor, "download_type"));

        // Two-step lookup: offer ASIN -> title ASIN through the offer map, then title ASIN ->
        // metadata. An offer with no title_offer row leaves titleId null, hence titleMetadata
        // null, and that null goes to the builder.
        final String titleId = offerAsinMap.get(offerAsin);
        final UserDownloadMetadata titleMetadata = titleMetadataMap.get(titleId);

        final UserDownloadLocation downloadLocationType = UserDownloadLocation.fromPersistenceName(
                CursorUtils.getStringFromCursor(downloadCursor, "storage_path_type"));
        final File storagePath = new File(CursorUtils.getStringFromCursor(
                downloadCursor, "storage_path"));

        final String relativePathStr = CursorUtils.getStringFromCursor(
                downloadCursor, "relative_storage_path");
        final Optional<File> relativeStoragePath;
        if (relativePathStr != null) {
            // The relative path is rebuilt with a null parent, which java.io.File treats as the
            // child path alone, so "videos/a" stays relative. A NULL column yields absent,
            // matching upsertDownloadEntry, which leaves the column out when the path is absent.
            relativeStoragePath = Optional.of(new File((String) null, relativePathStr));
        } else {
            relativeStoragePath = Optional.absent();
        }

        // Keeps only messages whose title ID equals this row's offer ASIN and whose user ID equals
        // this owner. The full list is read once per readAll and scanned again for every download
        // row.
        final Iterable<DownloadDisplayMessage> filteredDisplayMessageList =
                Iterables.filter(downloadDisplayMessages, new DownloadDisplayMessageFilter(offerAsin,
                        ownerId));
        final ImmutableList<DownloadDisplayMessage> downloadDisplayMessageList =
                ImmutableList.copyOf(filteredDisplayMessageList);

        // A NULL drm_asset_id means the download has no DRM data; a present ID is looked up in the
        // map built by readDrmRecordTable.
        final Optional<String> drmAssetId = Optional.fromNullable(
                CursorUtils.getStringFromCursor(downloadCursor, "drm_asset_id"));
        final Optional<DrmRecord> drmInfo;
        final List<String> drmInfoReadErrors;
        if (drmAssetId.isPresent()) {
            final ParsedDataWithError<DrmRecord> drmRecordWithError = drmRecordMapping.get(drmAssetId.get());
            // An ID with no drm row is flagged weakly, and the download continues with no record
            // and no read errors. An entry whose data is null, such as a row with an empty license
            // type, also ends as an absent DrmRecord.
            checkStateWeakly(drmRecordWithError != null,
                    "DWNLD DB out of sync: expected DRM Info from valid DRM Asset ID. ASIN: %s",
                    offerAsin);
            drmInfo = Optional.fromNullable(drmRecordWithError == null ? null : drmRecordWithError.data);
            drmInfoReadErrors = drmRecordWithError == null ? ImmutableList.<String>of() : drmRecordWithError.errors;
        } else {
            drmInfo = Optional.absent();
            drmInfoReadErrors = ImmutableList.of();
        }

        final UserDownloadState currentState = UserDownloadState.fromPersistenceName(
                CursorUtils.getStringFromCursor(downloadCursor, "download_state"));

        // Convert some offline states into the ones we wish to "re-enter" the app with.
        final Optional<UserDownload> newUserDownload;
        // Rows in DELETED state should already have been removed by deleteDeletedRows at
        // initialization, so one found here is flagged weakly and skipped; readDownloadsTable
        // drops the absent result.
        if (UserDownloadState.DELETED == currentState) {
            Preconditions2.failWeakly(format(
                    "DWNLD DB out of sync: deleted title found when trying to read database from persistence. ASIN: %s",
                    offerAsin));
            newUserDownload = Optional.absent();
        } else {
            // Collapses transient states through STATE_TO_PERSIST: a row read as DOWNLOADING or
            // WAITING comes back as QUEUED, and DELETING comes back as DELETE_REQUESTED.
            // upsertDownloadEntry applies the same map on write.
            final UserDownloadState targetState = STATE_TO_PERSIST.get(currentState);

            final MediaQuality quality;
            // A NULL column also lands on LOW, because containsKey(null) on an ImmutableMap is
            // false.
            final String mediaQualityStr = CursorUtils.getStringFromCursor(downloadCursor,
                    "media_quality");
            // Unknown quality values fall back to LOW
            if (QUALITY_DESERIALIZER.containsKey(mediaQualityStr)) {
                quality = QUALITY_DESERIALIZER.get(mediaQualityStr);
            } else {
                quality = MediaQuality.LOW;
            }

            // The audio format is written with name() and read with AudioFormat.fromString. Track
            // IDs are the JSON list that DBUtils.convertListToJSON produced on write.
            final AudioFormat audioFormat = AudioFormat.fromString(
                    CursorUtils.getStringFromCursor(downloadCursor, "audio_format"));
            final ImmutableList<String> audioTrackIds = DBUtils.convertJSONToList(
                    CursorUtils.getStringFromCursor(downloadCursor, "audio_track_ids"));

            // NULL means no persisted error. A stored name is mapped back through
            // mDownloadErrorUtils.fromErrorName, the inverse of the getErrorName call made on
            // write.
            final Optional<MediaErrorCode> persistedErrorCode;
            final String errorCodeStr =
                    CursorUtils.getStringFromCursor(downloadCursor, "download_error_code");
            if (errorCodeStr != null) {
                persistedErrorCode = Optional.of(mDownloadErrorUtils.fromErrorName(errorCodeStr));
            } else {
                persistedErrorCode = Optional.absent();
            }

            // The URL and QoS session ID were written with orNull, so NULL comes back as absent.
            final Optional<String> url =
                    Optional.fromNullable(CursorUtils.getStringFromCursor(downloadCursor, "manifest_url"));

            final Optional<String> sessionId =
                    Optional.fromNullable(CursorUtils.getStringFromCursor(downloadCursor, "qos_session_id"));

            // isNull is checked first, so a NULL column becomes absent rather than whatever number
            // getLong yields for NULL.
            final Optional<Long> actualRuntimeinMS;
            if ( !downloadCursor.isNull(downloadCursor.getColumnIndex("actual_runtime_ms")) ) {
                actualRuntimeinMS = Optional.of(downloadCursor.getLong(downloadCursor.getColumnIndex("actual_runtime_ms")));
            } else {
                actualRuntimeinMS = Optional.absent();
            }

            // Same NULL-to-absent pattern for the retry time and the consecutive retry count,
            // which upsertDownloadEntry writes as NULL when they are absent.
            final Optional<Long> lastRetryTimeMs;
            final int colIndex = downloadCursor.getColumnIndex("last_retry_time_ms");
            if ( !downloadCursor.isNull(downloadCursor.getColumnIndex("last_retry_time_ms")) ) {
                lastRetryTimeMs = Optional.of(downloadCursor.getLong(colIndex));
            } else {
                lastRetryTimeMs = Optional.absent();
            }

            final Optional<Integer> currentConsecutiveRetryAttempt;
            final int retryAttemptColIndex =
                    downloadCursor.getColumnIndex("current_consecutive_retry_attempt");
            if ( downloadCursor.isNull(retryAttemptColIndex) ) {
                currentConsecutiveRetryAttempt = Optional.absent();
            } else {
                currentConsecutiveRetryAttempt = Optional.of(downloadCursor.getInt(retryAttemptColIndex));
            }

            // Progress and queue values come back as upsertDownloadEntry wrote them:
            // percent_downloaded from getPercentage, file_size_kb from getFileSizeBytes,
            // queue_time from getQueueTimeMs and queue_priority from getQueuePosition.
            final float percentage = downloadCursor.getFloat(
                    downloadCursor.getColumnIndex("percent_downloaded"));
            final long fileSizeBytes =
                    CursorUtils.getLongFromCursor(downloadCursor, "file_size_kb");
            final long queueTimeMs =
                    CursorUtils.getLongFromCursor(downloadCursor, "queue_time");
            final int queuePriority =
                    CursorUtils.getIntFromCursor(downloadCursor, "queue_priority");

            // Milestones are stored as numeric values, with is_ready_to_watch holding the current
            // one. Example: progress 2 with furthest 1 fails the check below, is flagged weakly,
            // and furthest is raised to 2.
            final ProgressMilestone progressMilestone = ProgressMilestone.fromNumericValue(
                    CursorUtils.getIntFromCursor(downloadCursor, "is_ready_to_watch"));
            ProgressMilestone furthestMilestone = ProgressMilestone.fromNumericValue(
                    CursorUtils.getIntFromCursor(downloadCursor, "furthest_milestone"));
            if (furthestMilestone.getNumericValue() < progressMilestone.getNumericValue()) {
                // The furthest milestone can never be behind the current one, so raise it
                Preconditions2.failWeakly(
                        "DWNLD DB Invalid milestone values: progress = %s, furthest = %s",
                        progressMilestone, furthestMilestone);
                furthestMilestone = progressMilestone;
            }

            // Booleans are stored as 0/1 integers, and any non-zero value reads as true.
            final boolean hasNotifiedCompletion =
                    CursorUtils.getIntFromCursor(downloadCursor, "has_notified_completion") != 0;

            final String owningAppPackageName = CursorUtils.getStringFromCursor(
                    downloadCursor, "owning_app_package_name");

            // NULL becomes absent. upsertDownloadEntry leaves this column out when the ID is
            // absent, and because rows are written with CONFLICT_REPLACE, an omitted column takes
            // its column default rather than keeping an earlier value.
            final Optional<String> owningAppSpecificId;
            final int owningAppSpecificIdColumnIndex =
                    downloadCursor.getColumnIndex("owning_app_specific_id");
            if (downloadCursor.isNull(owningAppSpecificIdColumnIndex)) {
                owningAppSpecificId = Optional.absent();
            } else {
                owningAppSpecificId = Optional.of(downloadCursor.getString(owningAppSpecificIdColumnIndex));
            }

            // Visibility is written with toString and parsed back with fromVisibilityString.
            final DownloadVisibility visibility = DownloadVisibility.fromVisibilityString(
                    CursorUtils.getStringFromCursor(downloadCursor, "visibility"));

            // Time-to-download metrics: four accumulated durations read as plain longs, and two
            // timestamps whose NULL becomes absent.
            final long executionActiveDurationMs = CursorUtils.getLongFromCursor(
                    downloadCursor, "execution_active_duration_ms");
            final long executionInactiveDurationMs = CursorUtils.getLongFromCursor(
                    downloadCursor, "execution_inactive_duration_ms");
            final long executionDisabledDurationMs = CursorUtils.getLongFromCursor(
                    downloadCursor, "execution_disabled_duration_ms");
            final long queueDurationMs = CursorUtils.getLongFromCursor(
                    downloadCursor, "queued_duration_ms");
            final int executionTimestampMsColumnIndex =
                    downloadCursor.getColumnIndex("execution_timestamp_ms");
            final Optional<Long> lastExecutionMs;
            if (downloadCursor.isNull(executionTimestampMsColumnIndex)) {
                lastExecutionMs = Optional.absent();
            } else {
                lastExecutionMs = Optional.of(downloadCursor.getLong(executionTimestampMsColumnIndex));
            }
            final int queuedTimestampMsColumnIndex =
                    downloadCursor.getColumnIndex("queued_timestamp_ms");
            final Optional<Long> lastQueueMs;
            if (downloadCursor.isNull(queuedTimestampMsColumnIndex)) {
                lastQueueMs = Optional.absent();
            } else {
                lastQueueMs = Optional.of(downloadCursor.getLong(queuedTimestampMsColumnIndex));
            }

            // Parsed from JSON by getAudioTrackMetadataList, which returns an empty list when the
            // column is missing, empty or unparseable. It needs the mapper created during
            // initialization.
            final List<AudioTrackMetadata> audioTrackMetadataList = getAudioTrackMetadataList(
                    downloadCursor);

            final String storeTypeStr = CursorUtils.getStringFromCursor(downloadCursor, "download_store_type");
            // Error KPI counters, passed to setErrorKPIMetricsFromPersistence in the same order
            // that upsertDownloadEntry reads them from ErrorKPIMetrics.
            final int numUnexpectedErrorsSinceBaseline =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_unexpected_errors_since_last_baseline");
            final int numByDesignErrorsSinceBaseline =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_by_design_errors_since_last_baseline");
            final int numUnexpectedErrorsSinceCompletion =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_unexpected_errors_since_completion");
            final int numByDesignErrorsSinceCompletion =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_by_design_errors_since_completion");
            final int numTimesAvailableWithoutErrors =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_times_available_without_errors");
            final int numTimesUnavailableWithUnexpectedErrors =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_times_unavailable_with_unexpected_errors");
            final int numTimesUnavailableWithUnexpectedAndByDesignErrors =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_times_unavailable_with_unexpected_and_by_design_errors");
            final int numTimesUnavailableWithByDesignErrors =
                    CursorUtils.getIntFromCursor(downloadCursor, "num_times_unavailable_with_by_design_errors");


            // The store type was written with toString and is parsed back with
            // DownloadStoreType.fromString.
            final DownloadStoreType storeType = DownloadStoreType.fromString(storeTypeStr);

            // Every offer ASIN that shares this download's title; empty when the offer ASIN is
            // missing from the offer map.
            final ImmutableSet<String> titleIdAliasSet = getTitleIdAliasSet(offerAsin, offerAsinMap);


            final boolean isAutoDownload = (CursorUtils.getIntFromCursor(downloadCursor,
                    "is_auto_download") != 0);

            final boolean isFullyWatched = (CursorUtils.getIntFromCursor(downloadCursor,
                    "is_fully_watched") != 0);

            final Optional<String> profileId =
                    Optional.fromNullable(CursorUtils.getStringFromCursor(downloadCursor, "profile_id"));


            // The builder gets targetState, a value from STATE_TO_PERSIST, rather than the stored
            // state, together with every value read above.
            final UserDownload userDownload = UserDownload.newBuilder(offerAsin, ownerId)
                    .setDownloadType(downloadType)
                    .setDownloadMetadata(titleMetadata)
                    .setStoragePath(downloadLocationType, storagePath, relativeStoragePath)
                    .setDrmAssetId(drmAssetId)
                    .setDrmRecord(drmInfo)
                    .setState(targetState)
                    .setDownloadQuality(quality)
                    .setAudioFormat(audioFormat)
                    .setAudioTrackIds(audioTrackIds)
                    .setPersistedErrorCode(persistedErrorCode)
                    .setUrl(url)
                    .setSessionId(sessionId)
                    .setActualRuntimeinMS(actualRuntimeinMS)
                    .setLastRetryTimeMillis(lastRetryTimeMs)
                    .setCurrentConsecutiveRetryAttempt(currentConsecutiveRetryAttempt)
                    .setProgressFromPersistence(progressMilestone, furthestMilestone, percentage)
                    .setFileSizeBytes(fileSizeBytes)
                    .setQueueTimeMs(queueTimeMs)
                    .setQueuePosition(queuePriority)
                    .setHasNotifiedCompletion(hasNotifiedCompletion)
                    .setOwningAppSpecificId(owningAppSpecificId)
                    .setVisibility(visibility)
                    .setTimeToDownloadMetricsFromPersistence(
                            executionActiveDurationMs,
                            executionInactiveDurationMs,
                            executionDisabledDurationMs,
                            queueDurationMs,
                            lastExecutionMs,
                            lastQueueMs)
                    .setErrorKPIMetricsFromPersistence(
                            numUnexpectedErrorsSinceBaseline,
                            numByDesignErrorsSinceBaseline,
                            numUnexpectedErrorsSinceCompletion,
                            numByDesignErrorsSinceCompletion,
                            numTimesAvailableWithoutErrors,
                            numTimesUnavailableWithUnexpectedErrors,
                            numTimesUnavailableWithUnexpectedAndByDesignErrors,
                            numTimesUnavailableWithByDesignErrors)
                    .setAudioTrackMetadataList(ImmutableList.copyOf(audioTrackMetadataList))
                    .setDownloadStoreType(storeType)
                    .setTitleAliasSet(titleIdAliasSet)
                    .setOwningAppPackageName(owningAppPackageName)
                    .setDownloadDisplayMessages(downloadDisplayMessageList)
                    .setIsAutoDownload(isAutoDownload)
                    .setIsFullyWatched(isFullyWatched)
                    .setProfileId(profileId)
                    .build();

            // DRM parse errors are reported only after the download is built, because
            // reportFailure needs the UserDownload for its event and log line. Each error becomes
            // its own unsanitized report of type drmReadError; readDrmRecord has already masked
            // the offline key ID in these texts.
            for (final String readError : drmInfoReadErrors) {
                reportFailure(userDownload, "drmReadError", readError, false);
            }

            newUserDownload = Optional.of(userDownload);
        }
        return newUserDownload;
    }

    /**
     * @param downloadDisplayMessageCursor the cursor representing the current DownloadDisplayMessage from
     *      the database
     * @return
     *  A DownloadDisplayMessage corresponding to the cursor data
     *
     */
    @Nonnull
    private DownloadDisplayMessage newDownloadDisplayMessage(
            final @Nonnull Cursor downloadDisplayMessageCursor){
        // Columns mirror upsertDisplayMessageRecords: title_id holds the download's offer ASIN,
        // location holds the location name, actions holds the persisted action value, and a NULL
        // title or error_code_type becomes absent.
        final String titleId =
                CursorUtils.getStringFromCursor(downloadDisplayMessageCursor, "title_id");
        final String userId =
                CursorUtils.getStringFromCursor(downloadDisplayMessageCursor, "user_id");
        final Optional<String> messageTitle =
                Optional.fromNullable(CursorUtils.getStringFromCursor(downloadDisplayMessageCursor, "message_title"));
        final String messageBody =
                CursorUtils.getStringFromCursor(downloadDisplayMessageCursor, "message_body");
        final String actionTakenString =
                CursorUtils.getStringFromCursor(downloadDisplayMessageCursor, "location");
        final int actions =
                CursorUtils.getIntFromCursor(downloadDisplayMessageCursor, "actions");
        final Optional<String> reason =
                Optional.fromNullable(CursorUtils.getStringFromCursor(downloadDisplayMessageCursor, "error_code_type"));
        return new DownloadDisplayMessage(titleId, userId, messageTitle, messageBody, actionTakenString, actions, reason);
    }

    /**
     * @param titleMetadataCursor the cursor row representing the metadata for this download
     * @return
     *      a read-only SeasonMetadata Object
     */
    private UserDownloadMetadata.SeasonMetadata newSeasonMetadata(
            final @Nonnull Cursor titleMetadataCursor,
            final @Nonnull ImmutableMap<String, String> seriesAsinByOfferAsin,
            final @Nonnull ImmutableMap<String, String> seriesTitleByAsin) {
        // Resolves the series in two hops: series_offer_asin -> series ASIN through the offer map,
        // then series ASIN -> series title through the series map. A missing offer or series row
        // leaves the ID or the title null, since ImmutableMap.get returns null for absent keys.
        final String seriesOfferAsin = CursorUtils.getStringFromCursor(
                titleMetadataCursor, "series_offer_asin");
        final String seriesTitleId = seriesAsinByOfferAsin.get(seriesOfferAsin);
        final String seriesTitle = seriesTitleByAsin.get(seriesTitleId);

        return UserDownloadMetadata
                .newSeasonMetadataBuilder()
                .setSeasonTitleId(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "season_asin"))
                .setSeasonTitle(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "season_title"))
                .setSeasonNumber(CursorUtils.getIntFromCursor(
                        titleMetadataCursor, "season_number"))
                .setSeasonSynopsis(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "season_synopsis")))
                .setSeasonImageUrl(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "season_image_url")))
                .setSeasonImageUrl16x9(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "season_image_url_16x9")))
                .setSeasonHeroImageUrl(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "season_hero_image_url")))
                .setSeriesTitleId(seriesTitleId)
                .setSeriesTitle(seriesTitle)
                .build();
    }

    /**
     * @param titleMetadataCursor the cursor row representing the metadata for this download
     * @return
     *      a read-only TitleMetadata Object
     */
    private UserDownloadMetadata newTitleMetadata(
            final @Nonnull Cursor titleMetadataCursor,
            final @Nonnull ImmutableMap<String, String> seasonAsinByOfferAsin,
            final @Nonnull ImmutableMap<String, UserDownloadMetadata.SeasonMetadata> seasonMetadataByAsin) {

        // A NULL season_offer_asin marks a title with no season.
        final String seasonOfferAsin = CursorUtils.getStringFromCursor(
                titleMetadataCursor, "season_offer_asin");

        final ContentType contentType = ContentType.lookup(CursorUtils.getStringFromCursor(
                titleMetadataCursor, "contenttype"));

        // For a non-NULL value, the season offer is resolved to a season ASIN and then to season
        // metadata. Optional.of throws NullPointerException if either lookup finds nothing, so
        // each such title needs its season_offer and season rows present.
        final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadata =
                seasonOfferAsin == null
                        ? Optional.<UserDownloadMetadata.SeasonMetadata>absent()
                        : Optional.of(seasonMetadataByAsin.get(seasonAsinByOfferAsin.get(seasonOfferAsin)));

        final String directorsStr = CursorUtils.getStringFromCursor(
                titleMetadataCursor, "directors");
        // Splits the single directors column on commas and trims each name, reversing the Joiner
        // in upsertTitleMetadataEntry; "A, B" gives [A, B].
        final List<String> directors = Splitter.on(DIRECTOR_JOIN_CHAR).trimResults().splitToList(directorsStr);

        // contenttype was written with ContentType.name() and is read back through
        // ContentType.lookup. Boolean columns use 0/1, and NULL optional strings become absent.
        return UserDownloadMetadata.newBuilder()
                .setSeasonMetadata(seasonMetadata)
                .setImageUrl(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "image_url")))
                .setImageUrl16x9(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "image_url_16x9")))
                .setHeroImageUrl(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "hero_image_url")))
                .setAdultContent(CursorUtils.getIntFromCursor(
                        titleMetadataCursor, "is_adult_content") != 0)
                .setEpisodeNumber(CursorUtils.getIntFromCursor(
                        titleMetadataCursor, "episode_number"))
                .setTitle(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "title"))
                .setContentType(contentType)
                .setRuntime(CursorUtils.getLongFromCursor(
                        titleMetadataCursor, "runtime"))
                .setCreditsStartTimeMillis(CursorUtils.getLongFromCursor(
                        titleMetadataCursor, "credits_start_time"))
                .setReleaseDateEpochMicros(CursorUtils.getLongFromCursor(
                        titleMetadataCursor, "release_date"))
                .setSynopsis(Optional.fromNullable(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "synopsis")))
                .setAmazonRating(CursorUtils.getIntFromCursor(
                        titleMetadataCursor, "amazon_rating"))
                .setAmazonRatingsCount(CursorUtils.getIntFromCursor(
                        titleMetadataCursor, "amazon_rating_count"))
                .setMpaaRating(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "mpaa_rating"))
                .setAmazonMaturityRating(CursorUtils.getStringFromCursor(
                        titleMetadataCursor, "amr_rating"))
                .setDirectors(directors)
                .setHasCaptions(CursorUtils.getIntFromCursor(
                        titleMetadataCursor, "has_captions") != 0)
                .build();
    }

    /**
     * Load order follows the lookups. The offer map is needed by season metadata (series offer ->
     * series) and by title metadata (season offer -> season). Season metadata needs the series
     * titles, and each download needs the offer map, title metadata, DRM records and display
     * messages. Each table is read in full once, and downloads are then built against these
     * in-memory maps rather than with per-row queries.
     */
    @Nonnull
    private UserDownloadMemoryCache readAllInternal() {
        final ImmutableMap<String, String> offerAsinMap = readOfferAsinsTable();
        final ImmutableMap<String, ParsedDataWithError<DrmRecord>> drmRecordMapping = readDrmRecordTable();
        final ImmutableMap<String, UserDownloadMetadata.SeasonMetadata> seasonMap =
                readSeasonMetadataTable(offerAsinMap, readSeriesMetadataTable());
        final ImmutableMap<String, UserDownloadMetadata> titleMetadataCache =
                readTitleMetadata(offerAsinMap, seasonMap);
        final ImmutableList<DownloadDisplayMessage> downloadDisplayMessageList = readDownloadDisplayMessagesTable();
        final ImmutableSet<UserDownload> downloadRequests = readDownloadsTable(titleMetadataCache, offerAsinMap,
                drmRecordMapping, downloadDisplayMessageList);
        // The cache keeps the offer map along with the downloads.
        return new UserDownloadMemoryCache(offerAsinMap, downloadRequests);
    }

    private ImmutableSet<UserDownload> readDownloadsTable(
            final @Nonnull ImmutableMap<String, UserDownloadMetadata> titleMetadataMap,
            final @Nonnull ImmutableMap<String, String> offerAsinMap,
            final @Nonnull ImmutableMap<String, ParsedDataWithError<DrmRecord>> drmRecordMapping,
            final @Nonnull ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {

        // Reads every download row; rows that newDownload rejects, which are those in DELETED
        // state, are left out of the set.
        final SQLiteDatabase r = mDBOpenHelperSupplier.get().getReadableDatabase();

        final Cursor downloadCursor =
                r.query("download", null, null, null, null, null, null);

        final ImmutableSet.Builder<UserDownload> downloads = ImmutableSet.builder();

        while(downloadCursor.moveToNext()) {
            final Optional<UserDownload> downloadRequest =
                    newDownload(downloadCursor, titleMetadataMap, offerAsinMap, drmRecordMapping, downloadDisplayMessages);

            if (downloadRequest.isPresent()) {
                downloads.add(downloadRequest.get());
            }
        }
        downloadCursor.close();

        return downloads.build();
    }

    /**
     * Parses one drm row in two stages, stored rights first and then the record around them.
     * Errors from both stages are gathered into one list instead of being thrown, so one bad row
     * does not stop the load.
     */
    @Nonnull
    private ParsedDataWithError<DrmRecord> readDrmRecord(final Cursor drmCursor) {
        final List<String> errors = Lists.newArrayList();

        final ParsedDataWithError<DrmStoredRights> parseStoredRights = readDrmStoredRights(drmCursor);

        errors.addAll(parseStoredRights.errors);

        ParsedDataWithError<DrmRecord> result;

        // No rights, meaning an empty or NULL type column, means no record. upsertDrmRecord writes
        // exactly this shape for an absent DrmRecord: every column NULL and last_refresh_sec 0.
        if (parseStoredRights.data == null) {
            result = new ParsedDataWithError<DrmRecord>(null, errors);
        } else {
            // The primary key is checked again here even though readDrmRecordTable has already
            // checked it for this row.
            checkNotNull(
                    CursorUtils.getStringFromCursor(drmCursor, "drm_asset_id"),
                    "Primary key of drm table was null");
            final String drmScheme =
                    CursorUtils.getStringFromCursor(drmCursor, "drm_scheme");
            final String rendererScheme =
                    CursorUtils.getStringFromCursor(drmCursor, "renderer_scheme");
            final String offlineKeyId =
                    CursorUtils.getStringFromCursor(drmCursor, "offline_keyid");
            final String errorCodeStr =
                    CursorUtils.getStringFromCursor(drmCursor, "error_code");

            final DrmScheme scheme = DrmScheme.fromSchemeString(drmScheme);
            // An unrecognised renderer scheme string becomes null through orNull.
            final RendererSchemeType rendererSchemeType =
                    RendererSchemeType.fromSchemeString(rendererScheme).orNull();
            final long lastLicenseRefreshSecs =
                    CursorUtils.getLongFromCursor(drmCursor, "last_refresh_sec");
            try {
                // A NULL error_code is passed as a null code; otherwise the name goes back through
                // mDownloadErrorUtils.
                final DrmRecord record = DrmRecord.fromPersistedData(
                        scheme,
                        rendererSchemeType,
                        offlineKeyId,
                        parseStoredRights.data,
                        errorCodeStr == null ? null : mDownloadErrorUtils.fromErrorName(errorCodeStr),
                        lastLicenseRefreshSecs);

                result = new ParsedDataWithError<>(record, errors);
            } catch (RuntimeException e) {
                // The error text masks the offline key ID through DLog.maskString, and the other
                // fields appear as stored.
                errors.add(format("Bad data: DrmRecord: drmScheme=%s, rendererScheme=%s, offlineKeyId=%s, error=%s, storedRights=%s",
                        drmScheme,
                        rendererScheme,
                        DLog.maskString(offlineKeyId),
                        errorCodeStr,
                        parseStoredRights.data));

                // Falls back to a missing-rights record flagged BAD_DRM_RECORD only when both
                // schemes parsed; otherwise no record is kept, and newDownload then sees an absent
                // DrmRecord. Throwables2.propagateIfWeakMode runs before the fallback is stored,
                // so the fallback applies only when that call returns.
                final DrmRecord corruptRecord;
                if (scheme == null || rendererSchemeType == null) {
                    corruptRecord = null;
                } else {
                    corruptRecord = DrmRecord.forMissingRights(
                            scheme, rendererSchemeType, DownloadExecutionErrorCode.BAD_DRM_RECORD);
                }

                Throwables2.propagateIfWeakMode(e);
                result = new ParsedDataWithError<>(corruptRecord, errors);
            }
        }
        return result;
    }

    @Nonnull
    private ImmutableMap<String, ParsedDataWithError<DrmRecord>> readDrmRecordTable() {
        // Maps each drm_asset_id to its parse result, errors included. A NULL primary key fails at
        // checkNotNull and stops the whole read.
        final SQLiteDatabase r = mDBOpenHelperSupplier.get().getReadableDatabase();
        final Cursor drmCursor =
                r.query("drm", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, ParsedDataWithError<DrmRecord>> results = ImmutableMap.builder();

        while(drmCursor.moveToNext()) {
            final String drmAssetId = checkNotNull(
                    CursorUtils.getStringFromCursor(drmCursor, "drm_asset_id"),
                    "Primary key of drm table was null");

            final ParsedDataWithError<DrmRecord> parsedDrmRecord = readDrmRecord(drmCursor);
            results.put(drmAssetId, parsedDrmRecord);
        }

        drmCursor.close();

        return results.build();
    }

    @Nonnull
    private ParsedDataWithError<DrmStoredRights> readDrmStoredRights(final Cursor drmCursor) {
        // type holds the license type's DB name, as written from getLicenseType().getDBName() in
        // upsertDrmRecord. LicenseType.fromString runs before the empty check, so it also receives
        // NULL or empty input.
        final String licenseTypeDbName =
                CursorUtils.getStringFromCursor(drmCursor, "type");
        final DrmStoredRights.LicenseType licenseType = DrmStoredRights.LicenseType.fromString(licenseTypeDbName);
        final long expirySec = CursorUtils.getLongFromCursor(drmCursor, "expiry");
        final long viewHrs = CursorUtils.getLongFromCursor(drmCursor, "view_hours");

        ParsedDataWithError<DrmStoredRights> result;

        // An empty or NULL type gives null data and no errors; this one-argument call resolves to
        // the varargs constructor with zero messages.
        if (Strings.isNullOrEmpty(licenseTypeDbName)) {
            result = new ParsedDataWithError<>(null);
        } else {
            // A RuntimeException from fromPersistedData goes to Throwables2.propagateIfWeakMode
            // first. If that call returns, the rights become a missing license and the raw column
            // values are kept in the error text.
            try {
                result = new ParsedDataWithError<>(
                        DrmStoredRights.fromPersistedData(licenseType, expirySec, viewHrs));
            } catch (RuntimeException e) {
                Throwables2.propagateIfWeakMode(e);

                // Corrupt rights are treated as a missing license
                result = new ParsedDataWithError<>(DrmStoredRights.newMissingLicense(),
                    format("Bad data: DrmStoredRights: licenseType=%s, expiry=%s, viewing=%s",
                        licenseTypeDbName,
                        expirySec,
                        viewHrs));
            }
        }

        return result;
    }

    @Nonnull
    private ImmutableMap<String, String> readOfferAsinsTable() {
        // Flattens all three offer tables into one offer ASIN -> parent ASIN map: title offers to
        // title ASINs, season offers to season ASINs and series offers to series ASINs. Callers
        // look keys up without knowing which table they came from; newSeasonMetadata resolves a
        // series offer through the same map that newDownload uses for a title offer.
        final ImmutableMap.Builder<String, String> results = ImmutableMap.builder();
        addMasterMappings(results, "title_offer", "offer_asin",
                "asin");
        addMasterMappings(results, "season_offer", "season_offer_asin",
                "season_asin");
        addMasterMappings(results, "series_offer", "series_offer_asin",
                "series_asin");
        return results.build();
    }

    @Nonnull
    private ImmutableMap<String, UserDownloadMetadata.SeasonMetadata> readSeasonMetadataTable(
            final @Nonnull ImmutableMap<String, String> seriesOfferAsins,
            final @Nonnull ImmutableMap<String, String> seriesAsins) {
        // readAllInternal passes the combined offer map as seriesOfferAsins and the series-title
        // map as seriesAsins. Results are keyed by season ASIN, the key that newTitleMetadata
        // looks up.
        final SQLiteDatabase r = mDBOpenHelperSupplier.get().getReadableDatabase();
        final Cursor seasonCursor =
                r.query("season", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, UserDownloadMetadata.SeasonMetadata> seasonMap = ImmutableMap.builder();

        while (seasonCursor.moveToNext()) {
            final UserDownloadMetadata.SeasonMetadata seasonMetadata =
                    newSeasonMetadata(seasonCursor, seriesOfferAsins, seriesAsins);

            seasonMap.put(seasonMetadata.getSeasonAsin(), seasonMetadata);
        }
        seasonCursor.close();

        return seasonMap.build();
    }

    private ImmutableMap<String, String> readSeriesMetadataTable() {
        // The series table is read only for its titles, giving series ASIN -> series title for
        // newSeasonMetadata.
        final SQLiteDatabase r = mDBOpenHelperSupplier.get().getReadableDatabase();
        final Cursor seriesCursor =
                r.query("series", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, String> seriesAsins = ImmutableMap.builder();

        while(seriesCursor.moveToNext()) {
            seriesAsins.put(
                    CursorUtils.getStringFromCursor(seriesCursor, "series_asin"),
                    CursorUtils.getStringFromCursor(seriesCursor, "series_title"));

        }
        seriesCursor.close();
        return seriesAsins.build();
    }

    private ImmutableMap<String, UserDownloadMetadata> readTitleMetadata(
            final @Nonnull ImmutableMap<String, String> seriesOfferAsins,
            final @Nonnull ImmutableMap<String, UserDownloadMetadata.SeasonMetadata> seasonMap) {

        // Keyed by the title row's asin, which is the value side of the title_offer mapping, so
        // newDownload reaches it through offer ASIN -> title ASIN.
        final SQLiteDatabase r = mDBOpenHelperSupplier.get().getReadableDatabase();
        final Cursor titleMetadataCursor =
                r.query("title", null, null, null, null, null, null);

        final ImmutableMap.Builder<String, UserDownloadMetadata> titleMetadataCache = ImmutableMap.builder();
        while(titleMetadataCursor.moveToNext()) {
            final UserDownloadMetadata titleMetadata = newTitleMetadata(titleMetadataCursor, seriesOfferAsins, seasonMap);

            titleMetadataCache.put(CursorUtils.getStringFromCursor(titleMetadataCursor, "asin"), titleMetadata);
        }
        titleMetadataCursor.close();

        return titleMetadataCache.build();
    }

    private void reportFailure(final @Nonnull UserDownload userDownload,
                              final @Nonnull String failureType,
                              final @Nonnull String message,
                              boolean sanitize) {

        // The log text carries the message, sanitized on request, plus the download's toString.
        // The identifier sent to the event reporter is built from prefix, type and message: type
        // upsertTitleOffers with message m yields
        // UserDownloadDiskPersistence-FAILURE-upsertTitleOffers-m.
        final String debugMessage =
                FAILURE_PREFIX + failureType + "\n" +
                (sanitize ? DLog.sanitize(message, SENSITIVE_DATA_SANITIZATION_LENGTH) : message)
                + "\n" + userDownload.toString();

        final String uniqueIdentifier = FAILURE_PREFIX + failureType + "-" + message;

        // Sent to the event reporter before logging; this needs mUserDownloadEventReporter, which
        // initializeInternal sets.
        reportFailureToQOS(userDownload, uniqueIdentifier);

        DLog.errorf("DWNLD DB %s", debugMessage);
    }

    private void reportFailure(final @Nonnull ImmutableSet<UserDownload> downloads,
            final @Nonnull String failureType, final @Nonnull RuntimeException e) {
        checkNotNull(downloads, "download");
        checkNotNull(failureType, "methodName");
        checkNotNull(e, "exception");

        // The failure type gains the exception's simple class name, such as
        // upsertDrmRecord-SQLException, and the exception message is logged in sanitized form.
        final String message = e.getMessage();
        reportFailure(downloads, failureType + "-" + e.getClass().getSimpleName(), message, true);
    }

    private void reportFailure(final @Nonnull ImmutableSet<UserDownload> downloads, final @Nonnull String failureType,
                               final @Nonnull String message, final boolean sanitize) {
        checkNotNull(downloads, "download");
        checkNotNull(failureType, "errorMessage");
        checkNotNull(message, "note");

        // One report and one log line per download in the set; an empty set reports nothing.
        for (UserDownload download : downloads) {
            reportFailure(download, failureType, message, sanitize);
        }
    }

    private void reportFailureToQOS(final @Nonnull UserDownload download, final @Nullable String failureType) {
        // Thin wrapper, so every persistence failure reaches the event reporter through this
        // single call.
        mUserDownloadEventReporter.reportDownloadPersistenceFailure(download, failureType);
    }

    /**
     * Upserts the provided value to the provided table, replacing any conflicting row.
     * @return
     *      the row ID of the written row, or -1 if an error occurred.
     */
    private long upsert(final @Nonnull SQLiteDatabase rw, final @Nonnull String tableToWrite,
            final @Nonnull ContentValues values) {
        checkNotNull(rw, "db");
        checkNotNull(tableToWrite, "tableName");
        checkNotNull(values, "values");

        // CONFLICT_REPLACE deletes any row that conflicts on a unique or primary key and inserts
        // the new one, so repeated writes for the same key leave one row. insertWithOnConflict
        // returns -1 on error, and callers here treat any value <= 0 as failure.
        return rw.insertWithOnConflict(
                tableToWrite,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Inserts the provided value to the provided table.
     * @return
     * true if upsert operation was successful
     */

    private boolean upsertDisplayMessageRecords(
            final @Nonnull ImmutableSet<UserDownload> download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull ImmutableList<DownloadDisplayMessage> downloadDisplayMessageList) {

        // Writes each message as its own row. The first failed insert is reported and stops the
        // loop with false, leaving earlier inserts inside the caller's transaction, which upsert
        // then does not commit. An empty list writes nothing and returns true.
        try {
            for (DownloadDisplayMessage message : downloadDisplayMessageList) {

                final ContentValues displayMessageRecords = new ContentValues();
                // Columns are the inverse of newDownloadDisplayMessage; title_id, user_id and
                // location are also the match keys that deleteDisplayMessageRecord uses.
                displayMessageRecords.put("title_id",  message.getTitleId());
                displayMessageRecords.put("user_id", message.getUserId());
                displayMessageRecords.put("location", message.getLocation().getLocationName());
                displayMessageRecords.put("actions", message.getActionsForPersistence());
                displayMessageRecords.put("message_body", message.getMessageBody());

                // An absent title or reason is written as NULL, which newDownloadDisplayMessage
                // reads back as absent.
                final Optional<String> messageTitle = message.getMessageTitle();
                if (messageTitle.isPresent()) {
                    displayMessageRecords.put("message_title", messageTitle.get());
                } else {
                    displayMessageRecords.putNull("message_title");
                }

                final Optional<String> reason = message.getReason();
                if (reason.isPresent()) {
                    displayMessageRecords.put("error_code_type", reason.get());
                } else {
                    displayMessageRecords.putNull("error_code_type");
                }

                final long insert = upsert(
                        rw,
                        "download_display_messages",
                        displayMessageRecords);

                if (insert <= 0) {
                    reportFailure(download, "upsertDisplayMessageRecords",
                            UserDownloadDiskPersistence.contentValuesToString(displayMessageRecords), false);
                    DLog.warnf("DWNLD DB Failed to upsert DownloadDisplayMessages for titleId: %s",
                            message.getTitleId());
                    return false;
                }
            }
            return true;
        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertDisplayMessageRecords", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }
        return false;
    }

    private boolean upsertDownloadEntry(
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull UserDownload download) {

        // Builds one download row from the UserDownload, column for column the inverse of
        // newDownload, and replaces any existing row with the same key.
        try {
            final ContentValues downloadRecord = new ContentValues();

            // orNull on an absent Optional puts NULL, which newDownload's isNull checks read back
            // as absent.
            downloadRecord.put("actual_runtime_ms", download.getActualRuntimeInMs().orNull());

            downloadRecord.put("last_retry_time_ms", download.getLastRetryTimeMs().orNull());

            downloadRecord.put("offer_asin", download.getAsin());

            downloadRecord.put("audio_format", download.getAudioFormat().name());

            downloadRecord.put("audio_track_ids", DBUtils.convertListToJSON(download.getAudioTrackIds()));

            downloadRecord.put("current_consecutive_retry_attempt", download.getRetryAttempt().orNull());

            // An absent error code is written as an explicit NULL; a present one is stored by name
            // through mDownloadErrorUtils.getErrorName.
            if (download.getPersistedErrorCode().isPresent()) {
                downloadRecord.put("download_error_code",
                        mDownloadErrorUtils.getErrorName(download.getPersistedErrorCode().get()));
            } else {
                downloadRecord.putNull("download_error_code");
            }

            downloadRecord.put("manifest_url", download.getUrl().orNull());

            downloadRecord.put("qos_session_id", download.getSessionId().orNull());

            // The state is collapsed before storage, so DOWNLOADING is written as QUEUED and
            // DELETING as DELETE_REQUESTED, and the stored value is the state's persistence name.
            downloadRecord.put("download_state",
                    STATE_TO_PERSIST.get(download.getState()).getPersistenceName());
            downloadRecord.put("download_type", download.getType().getPersistenceName());

            downloadRecord.put("drm_asset_id", download.getDrmAssetId().orNull());

            downloadRecord.put("file_size_kb", download.getFileSizeBytes());
            // The current milestone goes to is_ready_to_watch and the furthest one to
            // furthest_milestone, both as numeric values; newDownload raises furthest if it reads
            // back lower.
            downloadRecord.put("is_ready_to_watch", download.getProgressMilestone().getNumericValue());
            downloadRecord.put("furthest_milestone", download.getFurthestMilestone().getNumericValue());
            downloadRecord.put("has_notified_completion", download.hasNotifiedCompletion() ? 1 : 0);

            // Quality goes through QUALITY_SERIALIZER, so HIGHEST is stored as "HIGHEST".
            downloadRecord.put("media_quality", QUALITY_SERIALIZER.get(download.getDownloadQuality()));

            downloadRecord.put("percent_downloaded", download.getPercentage());
            downloadRecord.put("queue_priority", download.getQueuePosition());
            downloadRecord.put("queue_time", download.getQueueTimeMs());

            // storage_path holds the absolute path, while the relative path is written only when
            // present.
            downloadRecord.put("storage_path", download.getStoragePath().getAbsolutePath());
            downloadRecord.put("storage_path_type", download.getUserDownloadLocation().getPersistenceName());

            // A column left out of ContentValues, like this one when the path is absent, takes its
            // column default on replace rather than keeping an earlier value, because
            // CONFLICT_REPLACE deletes the old row.
            if (download.getRelativeStoragePath().isPresent()) {
                downloadRecord.put("relative_storage_path",
                        download.getRelativeStoragePath().get().getPath());
            }

            downloadRecord.put("user_id", download.getOwnerId());

            downloadRecord.put("owning_app_package_name", download.getOwningAppPackageName());

            if (download.getOwningAppSpecificId().isPresent()) {
                downloadRecord.put("owning_app_specific_id",
                        download.getOwningAppSpecificId().get());
            }

            // Visibility uses toString here and fromVisibilityString on read.
            downloadRecord.put("visibility", download.getVisibility().toString());

            final UserDownload.TimeToDownloadMetrics timeToDownloadMetrics = download.getTimeToDownloadMetrics();
            downloadRecord.put("execution_active_duration_ms",
                    timeToDownloadMetrics.getExecutionActiveDurationMs());
            downloadRecord.put("execution_inactive_duration_ms",
                    timeToDownloadMetrics.getExecutionInactiveDurationMs());
            downloadRecord.put("execution_disabled_duration_ms",
                    timeToDownloadMetrics.getExecutionDisabledDurationMs());
            downloadRecord.put("queued_duration_ms",
                    timeToDownloadMetrics.getQueuedDurationMs());
            // Absent timestamps are written as explicit NULL and read back as absent.
            if (timeToDownloadMetrics.getLastExecutionTimestampMs().isPresent()) {
                downloadRecord.put("execution_timestamp_ms",
                        timeToDownloadMetrics.getLastExecutionTimestampMs().get());
            } else {
                downloadRecord.putNull("execution_timestamp_ms");
            }
            if (timeToDownloadMetrics.getLastQueuedTimestampMs().isPresent()) {
                downloadRecord.put("queued_timestamp_ms",
                        timeToDownloadMetrics.getLastQueuedTimestampMs().get());
            } else {
                downloadRecord.putNull("queued_timestamp_ms");
            }

            // Adds audio_track_metadata_json only for a non-empty list that serializes; otherwise
            // the column is left out of the row.
            putAudioTrackMetadataList(downloadRecord, download.getAudioTrackMetadataList());

            downloadRecord.put("download_store_type", download.getDownloadStoreType().toString());

            // The eight KPI counters map one-to-one onto the columns read in newDownload.
            final UserDownload.ErrorKPIMetrics kpiMetrics = download.getErrorKPIMetrics();
            downloadRecord.put("num_unexpected_errors_since_last_baseline",
                    kpiMetrics.getUnexpectedErrorCountSinceBaseline());
            downloadRecord.put("num_by_design_errors_since_last_baseline",
                    kpiMetrics.getByDesignErrorCountSinceBaseline());
            downloadRecord.put("num_unexpected_errors_since_completion",
                    kpiMetrics.getUnexpectedErrorCountSinceMilestone());
            downloadRecord.put("num_by_design_errors_since_completion",
                    kpiMetrics.getByDesignErrorCountSinceMilestone());
            downloadRecord.put("num_times_available_without_errors",
                    kpiMetrics.getTimesAvailableWithoutErrors());
            downloadRecord.put("num_times_unavailable_with_unexpected_errors",
                    kpiMetrics.getTimesUnavailableWithUnexpectedErrors());
            downloadRecord.put("num_times_unavailable_with_unexpected_and_by_design_errors",
                    kpiMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors());
            downloadRecord.put("num_times_unavailable_with_by_design_errors",
                    kpiMetrics.getTimesUnavailableWithByDesignErrors());


            downloadRecord.put("is_auto_download", download.getIsAutoDownload() ? 1 : 0);

            downloadRecord.put("is_fully_watched", download.getIsFullyWatched() ? 1 : 0);

            downloadRecord.put("profile_id", download.getProfileId().orNull());
            // The row succeeds only when the replace returns a positive row ID. A failure reports
            // the full row text and returns false, so upsert leaves its transaction uncommitted.
            final long insert = upsert(
                    rw,
                    "download",
                    downloadRecord);

            if (insert <= 0) {
                reportFailure(download, "upsertDownloadEntry",
                        UserDownloadDiskPersistence.contentValuesToString(downloadRecord), false);
                DLog.warnf("DWNLD DB Failed to insert value for download: %s", download);
                return false;
            } else {
                return true;
            }
        } catch (SQLException sqlEx) {
            // The single download is wrapped in a set to use the exception-reporting overload.
            reportFailure(ImmutableSet.of(download), "upsertDownloadEntry", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }

        return false;
    }

    /**
     * Writes one drm row keyed by drmAssetId. A present record stores scheme, renderer scheme,
     * offline key ID, error code name, expiry, license type DB name, viewing hours and last
     * refresh time. An absent record stores NULLs and a refresh time of 0, which readDrmRecord
     * turns back into an absent record.
     */
    private boolean upsertDrmRecord(final @Nonnull ImmutableSet<UserDownload> download,
                                    final @Nonnull SQLiteDatabase rw, final @Nonnull String drmAssetId,
                                    final @Nonnull Optional<DrmRecord> drmRecordOpt) {

        try {
            final ContentValues recordValues = new ContentValues();

            recordValues.put("drm_asset_id", drmAssetId);

            if (drmRecordOpt.isPresent()) {
                final DrmRecord record = drmRecordOpt.get();
                recordValues.put("drm_scheme", record.getDrmScheme().toString());
                recordValues.put("renderer_scheme", record.getRendererSchemeType().toString());
                recordValues.put("offline_keyid", record.getOfflineKeyId());
                // A null error code is written as NULL, and readDrmRecord then passes null to
                // DrmRecord.fromPersistedData.
                recordValues.put(
                        "error_code",
                        record.getErrorCode() == null ? null : record.getErrorCode().getName());

                final DrmStoredRights storedRights = record.getDrmStoredRights();
                recordValues.put("expiry", storedRights.getExpiryTimeInSeconds());
                recordValues.put("type", storedRights.getLicenseType().getDBName());
                recordValues.put("view_hours", storedRights.getViewingHours());
                recordValues.put("last_refresh_sec", record.getLastLicenseRefreshSecs());
            } else {
                recordValues.putNull("drm_scheme");
                recordValues.putNull("renderer_scheme");
                recordValues.putNull("offline_keyid");
                recordValues.putNull("error_code");
                recordValues.putNull("expiry");
                recordValues.putNull("type");
                recordValues.putNull("view_hours");
                recordValues.put("last_refresh_sec", 0L);
            }

            final long insert = upsert(
                    rw,
                    "drm",
                    recordValues);

            // Failure reporting and the false return follow the same pattern as the other upsert
            // helpers.
            if (insert <= 0) {
                reportFailure(download, "upsertDrmRecord", UserDownloadDiskPersistence.contentValuesToString(recordValues), false);
                DLog.warnf("DWNLD DB Failed to upsert DrmStoredRights for drmAssetId: %s", drmAssetId);
                return false;
            } else {
                return true;
            }
        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertDrmRecord", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }

        return false;
    }

    /**
     * This version of this Method handles writing information to the database for metadata that corresponds
     * to an episode. This will upsert information to the database for SeriesOffers, SeriesMetadata,
     * SeasonOffers, SeasonMetadata, TitleAsinOffers, and TitleMetadata.
     */
    private boolean upsertEpisodeMetadata(
            final @Nonnull UserDownload download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull ImmutableMap<ContentType, OfferIndex> offerIndex,
            final @Nonnull UserDownloadMetadata titleMetadata,
            final @Nonnull UserDownloadMetadata.SeasonMetadata seasonMetadata) {
        // Writes parents before children: series metadata and offers, then season, then the
        // episode's title metadata and offers. A level is skipped when offerIndex lacks its
        // ContentType key, and once a step fails the && short-circuits skip every later write.
        // Example: a map with only EPISODE writes just the title and title_offer rows and returns
        // their result.
        boolean success = true;
        final ImmutableSet<UserDownload> downloads = ImmutableSet.of(download);
        final OfferIndex seriesOfferIndex = offerIndex.get(ContentType.SERIES);
        // The series level assigns success directly rather than with &&, which has the same effect
        // because success is still true here.
        if (seriesOfferIndex != null) {
            success = upsertSeriesMetadata(downloads, rw, seriesOfferIndex.mTitleId, seasonMetadata.getSeriesTitle())
                    && upsertSeriesOffers(downloads, rw, seriesOfferIndex);
        }

        final OfferIndex seasonIndex = offerIndex.get(ContentType.SEASON);
        if (seasonIndex != null) {
            success = success && upsertSeasonMetadata(downloads, rw, seasonIndex.mTitleId, seasonMetadata)
                    && upsertSeasonOffers(downloads, rw, seasonIndex);
        }

        final OfferIndex episodeOfferIndex = offerIndex.get(ContentType.EPISODE);
        if (episodeOfferIndex != null) {
            success = success && upsertTitleMetadataEntry(downloads, rw, episodeOfferIndex.mTitleId, titleMetadata)
                    && upsertTitleOffers(downloads, rw, episodeOfferIndex);
        }

        return success;
    }

    /**
     * This version of this Method handles writing information to the database for metadata that corresponds
     * to an only movie def or movie. This will upsert information to the database for TitleAsinOffers,
     * and TitleMetadata.
     */
    private boolean upsertMovieMetadata(
            final @Nonnull UserDownload download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull ImmutableMap<ContentType, OfferIndex> offerIndex,
            final @Nonnull UserDownloadMetadata titleMetadata) {
        // Only the MOVIE index is consulted. Without it nothing is written and true is returned,
        // which is the path the single-argument upsert takes with its empty map.
        boolean success = true;
        final ImmutableSet<UserDownload> downloads = ImmutableSet.of(download);

        final OfferIndex movieOfferIndex = offerIndex.get(ContentType.MOVIE);
        if (movieOfferIndex != null) {
            success = upsertTitleMetadataEntry(downloads, rw, movieOfferIndex.mTitleId, titleMetadata)
                    && upsertTitleOffers(downloads, rw, movieOfferIndex);
        }

        return success;
    }

    private boolean upsertSeasonMetadata(
            final @Nonnull ImmutableSet<UserDownload> download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull String seasonAsin,
            final @Nonnull UserDownloadMetadata.SeasonMetadata seasonMetadata) {
        // success starts false and turns true only on a positive row ID, so after a caught
        // SQLException the method returns false if Throwables2.propagateIfWeakMode returns.
        boolean success = false;

        try {
            final ContentValues parentSeasonRecord = new ContentValues();
            parentSeasonRecord.put("season_asin", seasonAsin);
            parentSeasonRecord.put(
                    "season_hero_image_url", seasonMetadata.getSeasonHeroImageUrl().orNull());
            parentSeasonRecord.put(
                    "season_image_url", seasonMetadata.getSeasonImageUrl().orNull());
            parentSeasonRecord.put(
                    "season_image_url_16x9", seasonMetadata.getSeasonImageUrl16x9().orNull());
            parentSeasonRecord.put("season_number", seasonMetadata.getSeasonNumber());
            parentSeasonRecord.put("season_synopsis", seasonMetadata.getSeasonSynopsis());
            parentSeasonRecord.put("season_title", seasonMetadata.getSeasonTitle());
            parentSeasonRecord.put(
                    "series_offer_asin", seasonMetadata.getSeriesAsin());

            final long seasonInsert = upsert(rw, "season", parentSeasonRecord);
            if (seasonInsert <= 0) {
                reportFailure(download, "upsertSeasonMetadata", UserDownloadDiskPersistence.contentValuesToString(parentSeasonRecord), false);
                DLog.warnf("DWNLD DB Failed to upsert season metadata for download: %s", seasonAsin);
            } else {
                success = true;
            }

        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertSeasonMetadata", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }
        return success;
    }

    private boolean upsertSeasonOffers(
            final @Nonnull ImmutableSet<UserDownload> download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull OfferIndex seasonOfferLookups) {
        // Writes one season_offer row per offer in the index, each pointing at the index's season
        // ASIN; the first failed insert stops the loop and returns false. An index with no offers
        // writes nothing and returns true.
        boolean success = false;

        try {
            for (OfferId offerId : seasonOfferLookups.mOffers) {
                final ContentValues offerRecord = new ContentValues();
                offerRecord.put("season_asin", seasonOfferLookups.mTitleId);
                offerRecord.put("season_offer_asin", offerId.getOfferId());
                offerRecord.put("offer_format", offerId.getOfferFormat());
                offerRecord.put("offer_type", offerId.getOfferType());

                final long insert = upsert(rw, "season_offer", offerRecord);
                if (insert <= 0) {
                    reportFailure(download, "upsertSeasonOffers", UserDownloadDiskPersistence.contentValuesToString(offerRecord), false);
                    DLog.warnf("DWNLD DB Failed to insert value for title %s (%s)", seasonOfferLookups.mTitleId, offerId.getOfferId());
                    return false;
                }
            }

            success = true;

        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertSeasonOffers", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }
        return success;
    }

    private boolean upsertSeriesMetadata(
            final @Nonnull ImmutableSet<UserDownload> download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull String seriesAsin,
            final @Nonnull String seriesTitle) {
        // The series row holds only the ASIN and the title, the two values that
        // readSeriesMetadataTable loads back.
        boolean response = false;

        try {
            final ContentValues parentSeriesRecord = new ContentValues();
            parentSeriesRecord.put("series_asin", seriesAsin);
            parentSeriesRecord.put("series_title", seriesTitle);

            final long insert = upsert(rw, "series", parentSeriesRecord);
            if (insert <= 0) {
                reportFailure(download, "upsertSeriesMetadata", UserDownloadDiskPersistence.contentValuesToString(parentSeriesRecord), false);

                DLog.warnf("DWNLD DB Failed to upsert series metadata for download: %s", seriesAsin);
            } else {
                response = true;
            }

        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertSeriesMetadata", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }
        return response;
    }

    private boolean upsertSeriesOffers(
            final @Nonnull ImmutableSet<UserDownload> download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull OfferIndex seriesOfferIndex) {
        // Same pattern as upsertSeasonOffers, against series_offer and keyed to the index's series
        // ASIN.
        boolean success = false;

        try {
            for (OfferId offer : seriesOfferIndex.mOffers) {
                final ContentValues offerRecord = new ContentValues();
                offerRecord.put("series_asin", seriesOfferIndex.mTitleId);
                offerRecord.put("series_offer_asin", offer.getOfferId());
                offerRecord.put("offer_format", offer.getOfferFormat());
                offerRecord.put("offer_type", offer.getOfferType());

                final long insert = upsert(rw, "series_offer", offerRecord);
                if (insert <= 0) {
                    reportFailure(download, "upsertSeriesOffers", UserDownloadDiskPersistence.contentValuesToString(offerRecord), false);
                    DLog.warnf("DWNLD DB Failed to insert value for title %s (%s)", seriesOfferIndex.mTitleId, offer.getOfferId());
                    return false;
                }
            }

            success = true;

        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertSeriesOffers", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }

        return success;
    }

    private boolean upsertTitleMetadataEntry(
            final @Nonnull ImmutableSet<UserDownload> download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull String titleId,
            final @Nonnull UserDownloadMetadata titleMetadata) {
        try {
            // Directors are stored as one comma-joined string, [A, B] -> "A,B", which
            // newTitleMetadata splits back.
            final String directorsStr = Joiner.on(DIRECTOR_JOIN_CHAR).join(titleMetadata.getDirectors());
            final ContentValues parentTitleRecord = new ContentValues();
            parentTitleRecord.put("amazon_rating", titleMetadata.getAmazonRating());
            parentTitleRecord.put("amazon_rating_count", titleMetadata.getAmazonRatingCount());
            parentTitleRecord.put("asin", titleId);
            parentTitleRecord.put("contenttype", titleMetadata.getContentType().name());
            parentTitleRecord.put("credits_start_time", titleMetadata.getCreditsStartTimeMillis());
            parentTitleRecord.put("episode_number", titleMetadata.getEpisodeNumber());
            parentTitleRecord.put("hero_image_url", titleMetadata.getHeroImageUrl().orNull());
            parentTitleRecord.put("image_url", titleMetadata.getImageUrl().orNull());
            parentTitleRecord.put("image_url_16x9", titleMetadata.getImageUrl16x9().orNull());
            parentTitleRecord.put("is_adult_content", titleMetadata.isAdultContent() ? 1 : 0);
            parentTitleRecord.put("has_captions", titleMetadata.hasCaptions() ? 1 : 0);
            parentTitleRecord.put("release_date", titleMetadata.getReleaseDateEpochMicros());
            parentTitleRecord.put("runtime", titleMetadata.getRuntime());
            parentTitleRecord.put("mpaa_rating", titleMetadata.getMPAARating());
            parentTitleRecord.put("amr_rating", titleMetadata.getAmazonMaturityRating());
            parentTitleRecord.put("directors", directorsStr);

            // A title with season metadata stores that season's ASIN in season_offer_asin; without
            // it the column is NULL, which newTitleMetadata reads as no season. deleteOrphanedRows
            // keeps a season_offer row only while some title row holds a matching value.
            if (titleMetadata.getSeasonMetadata().isPresent()) {
                parentTitleRecord.put("season_offer_asin",
                        titleMetadata.getSeasonMetadata().get().getSeasonAsin());
            } else {
                parentTitleRecord.putNull("season_offer_asin");
            }

            parentTitleRecord.put("synopsis", titleMetadata.getSynopsis());
            parentTitleRecord.put("title", titleMetadata.getTitle());

            final long insert = upsert(rw, "title", parentTitleRecord);
            if (insert <= 0) {
                DLog.warnf("DWNLD DB Failed to upsert title metadata for download: %s", titleId);
                reportFailure(download, "upsertTitleMetadataEntry", UserDownloadDiskPersistence.contentValuesToString(parentTitleRecord), false);
                return false;
            } else {
                return true;
            }

        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertTitleMetadataEntry", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }
        return false;
    }

    private boolean upsertTitleOffers(
            final @Nonnull ImmutableSet<UserDownload> download,
            final @Nonnull SQLiteDatabase rw,
            final @Nonnull OfferIndex titleOfferLookups) {
        // Writes every offer ASIN of the title to title_offer, so readOfferAsinsTable can map each
        // one back to the title ASIN. A download stored under any of these offers then finds the
        // title metadata, and getTitleIdAliasSet groups them together.
        boolean success = false;

        try {
            for (OfferId offer : titleOfferLookups.mOffers) {
                final ContentValues offerRecord = new ContentValues();
                offerRecord.put("asin", titleOfferLookups.mTitleId);
                offerRecord.put("offer_asin", offer.getOfferId());
                offerRecord.put("offer_format", offer.getOfferFormat());
                offerRecord.put("offer_type", offer.getOfferType());

                final long insert = upsert(rw, "title_offer", offerRecord);
                if (insert <= 0) {
                    reportFailure(download, "upsertTitleOffers", UserDownloadDiskPersistence.contentValuesToString(offerRecord), false);
                    DLog.warnf("DWNLD DB Failed to insert value for title %s (%s)", titleOfferLookups.mTitleId, offer.getOfferId());
                    return false;
                }
            }

            success = true;

        } catch (SQLException sqlEx) {
            reportFailure(download, "upsertTitleOffers", sqlEx);
            Throwables2.propagateIfWeakMode(sqlEx);
        }
        return success;
    }

    /**
     * Deletes a {@link UserDownload} from this persistence instance.
     */
    void delete(final @Nonnull UserDownload download) {
        // Everything below runs in one transaction, so the download row, its display messages and
        // the orphan cleanup are committed together or rolled back together.
        mInitializationLatch.checkInitialized();
        checkNotNull(download, "download");

        final SQLiteDatabase rw = mDBOpenHelperSupplier.get().getWritableDatabase();

        boolean success = true;

        try {
            rw.beginTransaction();

            // clean out the download entry
            final String downloadWhereClause = format("%s=? AND %s=?",
                    "offer_asin",
                    "user_id");

            // Rows are matched on offer ASIN plus owner, the same pair that identifies a download
            // in newDownload; deleting zero rows counts as failure.
            final int downloadDeleted = rw.delete(
                    "download",
                    downloadWhereClause,
                    new String[] {download.getAsin(),
                    download.getOwnerId()});

            if (downloadDeleted > 0) {
                // success &= true leaves success unchanged; only the else branch can change it.
                success &= true;
            } else {
                success = false;
            }

            // Display messages are deleted only when the in-memory download still lists some,
            // matching the download's ASIN against title_id. The && means no message delete is
            // tried once the download delete has failed, and deleting zero message rows also
            // counts as failure.
            if (!download.getDownloadDisplayMessages().isEmpty()) {
                final String downloadDisplayMessageDeletionWhereClause = format("%s=? AND %s=?",
                        "title_id", "user_id");

                // Display messages are only removed when the download entry was removed
                success = success && rw.delete("download_display_messages",
                        downloadDisplayMessageDeletionWhereClause, new String[] {download.getAsin(), download.getOwnerId()}) > 0;
            }

            // Cascades upward from download. title_offer rows go when no offer of their title ASIN
            // appears in a download; then title rows without a title_offer; season_offer rows
            // whose season ASIN no title references; season rows without a season_offer;
            // series_offer rows whose series ASIN no season references; series rows without a
            // series_offer; drm rows no download references. Each statement needs the previous one
            // to have run, so one call clears a whole branch, and a second call deletes nothing
            // more.
            deleteOrphanedRows(rw);

            // checkStateWeakly flags the failure; the branch below then reports it and leaves the
            // transaction uncommitted.
            checkStateWeakly(success,
                    "DWNLD DB Deletion failed from disk persistence for %s",
                    download);

            // Without setTransactionSuccessful, endTransaction in the finally block rolls back
            // every delete, orphan cleanup included, leaving the database as it was before the
            // call.
            if (success) {
                rw.setTransactionSuccessful();
            } else { // No exception here, only no matching rows
                // There is no SQL error here, so the report carries an empty message and only the
                // type delete identifies it.
                reportFailure(download, "delete", "", false);
            }
        } catch(final SQLException e) {
            // A SQLException skips the commit, so the finally block rolls back whatever deletes
            // had already run.
            reportFailure(ImmutableSet.of(download), "delete", e);
            Throwables2.propagateIfWeakMode(e);
        } finally {
            rw.endTransaction();
        }
    }

    /**
     * deletes a particular {@link DownloadDisplayMessage} from a {@link UserDownload}.
     */
    void deleteDisplayMessageRecord(final @Nonnull UserDownload download,
                                    final @Nonnull DownloadDisplayMessage messageToDelete) {
        // Deletes the one message identified by title ID, user ID and location name, the three
        // values that upsertDisplayMessageRecords writes; the download argument is used only in
        // failure reports.
        checkNotNull(download, "download");
        checkNotNull(messageToDelete, "messageToDelete");

        final SQLiteDatabase rw = mDBOpenHelperSupplier.get().getWritableDatabase();
        boolean success = true;

        try {
            rw.beginTransaction();

            final String downloadDisplayMessageDeletionWhereClause = format("%s=? AND %s=? AND %s=?",
                    "title_id", "user_id",
                    "location");

            final int downloadDisplayMessageDeleted = rw.delete("download_display_messages",
                    downloadDisplayMessageDeletionWhereClause, new String[] {messageToDelete.getTitleId(), messageToDelete.getUserId(),
                            messageToDelete.getLocation().getLocationName()});
            // Zero matching rows counts as failure: it is flagged weakly, reported with an empty
            // message, and the transaction is left uncommitted.
            if (downloadDisplayMessageDeleted <= 0) {
                success = false;
            }

            checkStateWeakly(success,
                    "DWNLD DB Deletion failed from disk persistence for %s while deleting display message",
                    download);

            if (success) {
                rw.setTransactionSuccessful();
            } else { // No exception here, only no matching rows
                reportFailure(download, "deleting download display message", "", false);
            }
        } catch(final SQLException e) {
            // A SQLException is reported under the same type as the zero-row case, with the
            // exception class appended.
            reportFailure(ImmutableSet.of(download), "deleting download display message", e);
            Throwables2.propagateIfWeakMode(e);
        } finally {
            rw.endTransaction();
        }
    }

    /**
     * Gets the {@link List} of {@link AudioTrackMetadata} from the provided download table cursor
     */
    @Nonnull
    @VisibleForTesting
    List<AudioTrackMetadata> getAudioTrackMetadataList(final @Nonnull Cursor downloadsTableCursor) {
        // Starts from an empty mutable list and replaces it only on a successful parse, so a
        // missing column, a NULL or empty value, or malformed JSON all yield an empty list, with
        // at most a warning.
        checkNotNull(downloadsTableCursor, "cursor");

        String json = null;
        List<AudioTrackMetadata> audioTracksList = Lists.newArrayList();

        final int columnIndex = downloadsTableCursor.getColumnIndex("audio_track_metadata_json");
        if (columnIndex != -1) {
            json = downloadsTableCursor.getString(columnIndex);
        } else {
            DLog.warnf("DWNLD DB table don't have column named audio_track_metadata_json");
        }

        if (!Strings.isNullOrEmpty(json)) {
            try {
                // Jackson reads the JSON array into a List<AudioTrackMetadata> using the
                // collection type built in initializeAudioTrackMetadataCollection, which must have
                // run first.
                audioTracksList = mObjectMapper.<List<AudioTrackMetadata>> readValue(json, mAudioTrackMetadataCollectionType);
            } catch (final IOException ioe) {
                DLog.warnf("DWNLD DB %s", ioe.getMessage());
            }
        }

        return audioTracksList;
    }

    /**
     * Initializes this instance for reading and writing data to disk.
     */
    void initialize(final @Nonnull Context context, final @Nonnull DownloadSharedComponents download) {
        // Builds the database supplier from the Android context, a DownloadsDatabaseUpgradeManager
        // fed from the shared components, and a DownloadsDatabase, then hands it and the shared
        // event reporter to initializeInternal.
        initializeInternal(download.getEventReporter(), new DBOpenHelperSupplier(context,
                new DownloadsDatabaseUpgradeManager(
                        context,
                        download.getAppUidManager(),
                        download.getDeviceProperties(),
                        download.getLocationConfig()),
                new DownloadsDatabase()));
    }

    /**
     * Initializes the {@link ObjectMapper} used to ser/de {@link AudioTrackMetadata}s
     */
    void initializeAudioTrackMetadataCollection() {
        // Creates the mapper and the List<AudioTrackMetadata> type together;
        // getAudioTrackMetadataList and putAudioTrackMetadataList both use them.
        mObjectMapper = new ObjectMapper();
        mAudioTrackMetadataCollectionType = mObjectMapper.getTypeFactory().constructCollectionType(
                List.class, AudioTrackMetadata.class);
    }

    @VisibleForTesting
    void initializeInternal(final @Nonnull UserDownloadEventReporter userDownloadEventReporter,
                            final @Nonnull DBOpenHelperSupplier dbSupplier) {
        // Starts the latch, passing 60 seconds, before any collaborator is assigned; complete is
        // called only after the supplier, reporter and mapper are all set.
        mInitializationLatch.start(60L, TimeUnit.SECONDS);

        mUserDownloadEventReporter = checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mDBOpenHelperSupplier = checkNotNull(dbSupplier, "dbOpenHelperSupplier");
        initializeAudioTrackMetadataCollection();

        mInitializationLatch.complete();

        // Remove rows marked as deleted and rows that are no longer referenced
        final SQLiteDatabase rw = mDBOpenHelperSupplier.get().getWritableDatabase();

        try {
            rw.beginTransaction();

            // Deleted-state downloads go first, so deleteOrphanedRows in the same transaction also
            // removes the title, offer, season, series and DRM rows that only they referenced.
            // There is no catch here: an exception rolls back both steps in the finally block and
            // propagates out of initialization.
            deleteDeletedRows(rw);
            deleteOrphanedRows(rw);

            rw.setTransactionSuccessful();
        } finally {
            rw.endTransaction();
        }
    }

    /**
     * Puts the given {@link List} of {@link AudioTrackMetadata} to the given {@link ContentValues}
     */
    @VisibleForTesting
    void putAudioTrackMetadataList(final @Nonnull ContentValues contentValues,
                                   final @Nonnull List<AudioTrackMetadata> audioTrackMetadataList) {
        // An empty list puts nothing, so the column is left out of the row. A serialization
        // IOException is only logged, and the column is likewise left out.
        checkNotNull(contentValues, "contentValues");
        checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");

        if (audioTrackMetadataList.size() > 0) {
            try {
                final String json = mObjectMapper.writeValueAsString(audioTrackMetadataList);
                contentValues.put("audio_track_metadata_json", json);
            } catch (final IOException ioe) {
                DLog.warnf("DWNLD DB %s", ioe.getMessage());
            }
        }
    }

    /**
     * @return
     *  All download manager data read from the offline storage
     */
    @Nonnull
    @VisibleForTesting
    public UserDownloadMemoryCache readAll() {
        // Requires initialization, then reads every table it uses from scratch; nothing is kept
        // between calls.
        mInitializationLatch.checkInitialized();
        return readAllInternal();
    }

    @Nonnull
    @VisibleForTesting
    ImmutableList<DownloadDisplayMessage> readDownloadDisplayMessagesTable() {
        // Loads every stored message in table order; newDownload then filters this one list once
        // per download row.
        final SQLiteDatabase read = mDBOpenHelperSupplier.get().getReadableDatabase();

        final Cursor downloadDisplayMessagesCursor = read.query(
                "download_display_messages", null, null, null, null, null, null);

        final ImmutableList.Builder<DownloadDisplayMessage> downloadDisplayMessageList =
                ImmutableList.builder();

        while (downloadDisplayMessagesCursor.moveToNext()) {
            downloadDisplayMessageList.add(newDownloadDisplayMessage(downloadDisplayMessagesCursor));
        }
        downloadDisplayMessagesCursor.close();

        return downloadDisplayMessageList.build();
    }

    /**
     * Upserts only the {@link DrmRecord} information for the given drm asset in its own transaction.
     */
    void updateDrmRecord(final @Nonnull ImmutableSet<UserDownload> download,
                         final @Nonnull String drmAssetId, final @Nonnull DrmRecord drmRecord) {
        // Writes only the drm row, in a transaction of its own, and commits only when
        // upsertDrmRecord reports success; on failure the earlier row stays as it was.
        checkNotNull(download, "download");
        checkNotNull(drmAssetId, "drmRecord");
        checkNotNull(drmRecord, "drmStoredRights");

        final SQLiteDatabase rw = mDBOpenHelperSupplier.get().getWritableDatabase();

        try {
            rw.beginTransaction();

            final boolean success = upsertDrmRecord(download, rw, drmAssetId, Optional.of(drmRecord));

            checkStateWeakly(success,
                    "DWNLD DB Upsert failed for disk persistence for %s while updating drm info",
                    drmAssetId);


            if (success) {
                rw.setTransactionSuccessful();
            }
        } finally {
            rw.endTransaction();
        }
    }

    void upsert(final @Nonnull UserDownload updatedDownload) {
        // Passes an empty offer index, so neither metadata path writes metadata or offer rows;
        // only the DRM record, display messages and download row are written.
        upsert(updatedDownload, ImmutableMap.<ContentType, OfferIndex>of());
    }

    /**
     * Upserts the {@link UserDownload} information to the Downloads table
     */
    void upsert(
            final @Nonnull UserDownload updatedDownload,
            final @Nonnull ImmutableMap<ContentType, OfferIndex> offerAsinLookups) {
        // Steps run in a fixed order: metadata and offers, the DRM record when a drm asset ID is
        // present, display messages, then the download row. Each step runs only if all earlier
        // ones succeeded, and the transaction is committed only when all did, so a failure leaves
        // none of this call's writes on disk.
        mInitializationLatch.checkInitialized();
        checkNotNull(updatedDownload, "updatedDownload");
        checkNotNull(offerAsinLookups, "offerAsinLookups");

        final SQLiteDatabase rw = mDBOpenHelperSupplier.get().getWritableDatabase();

        try {
            rw.beginTransaction();
            boolean success;


            // These calls write the information out
            final UserDownloadMetadata allMetadata = updatedDownload.getTitleMetadata();
            // Present season metadata selects the episode path with series, season and episode
            // indices; otherwise only the MOVIE index is used.
            if (allMetadata.getSeasonMetadata().isPresent()) {
                success = upsertEpisodeMetadata(updatedDownload, rw, offerAsinLookups,
                        allMetadata, allMetadata.getSeasonMetadata().get());
            } else {
                success = upsertMovieMetadata(updatedDownload, rw, offerAsinLookups, allMetadata);
            }

            final Optional<String> drmInfo =  updatedDownload.getDrmAssetId();

            // A download without a drm asset ID skips this step and keeps success as it was; an ID
            // with an absent DrmRecord writes the NULL-filled row.
            if (drmInfo.isPresent()) {
                if (success) {
                    success = upsertDrmRecord(ImmutableSet.of(updatedDownload), rw, drmInfo.get(),
                            updatedDownload.getDrmRecord());
                }
            }

            final ImmutableList<DownloadDisplayMessage> downloadDisplayMessageList = updatedDownload.getDownloadDisplayMessages();
            if (success) {
                success = upsertDisplayMessageRecords(ImmutableSet.of(updatedDownload), rw, downloadDisplayMessageList);
            }

            // Upsert the actual download
            if (success) {
                // The download row is written last, after the rows that newDownload will look up
                // from it.
                success = upsertDownloadEntry(rw, updatedDownload);
            }

            // checkStateWeakly flags a failed chain before the commit decision below.
            checkStateWeakly(success,
                    "DWNLD DB Upsert failed for disk persistence for %s while upserting the download entry",
                    updatedDownload);


            // Without the commit, endTransaction rolls back every write made by this call.
            if (success) {
                rw.setTransactionSuccessful();
            }
        } finally {
            rw.endTransaction();
        }
    }

    /**
     * Upserts the series and season metadata and offers in a single transaction.
     */
    boolean upsertSeasonAndSeriesData(final @Nonnull ImmutableSet<UserDownload> download,
                                              final @Nonnull OfferIndex seasonOfferAsins,
                                              final @Nonnull OfferIndex seriesOfferAsins,
                                              final @Nonnull UserDownloadMetadata.SeasonMetadata seasonMetadata) {
        // Writes series before season, each as metadata then offers, in one transaction. The
        // chained && stops at the first failure, and the transaction then rolls back; the return
        // value tells whether the writes were committed.
        checkNotNull(download, "download");
        checkNotNull(seasonOfferAsins, "seasonIndex");
        checkNotNull(seriesOfferAsins, "seriesIndex");
        checkNotNull(seasonMetadata, "seasonMetadata");

        final SQLiteDatabase rw = mDBOpenHelperSupplier.get().getWritableDatabase();
        boolean success = true;

        try {
            rw.beginTransaction();

            // Insert the data into each of the proper tables
            success = success && upsertSeriesMetadata(download, rw, seriesOfferAsins.mTitleId, seasonMetadata.getSeriesTitle());
            success = success && upsertSeriesOffers(download, rw, seriesOfferAsins);

            success = success && upsertSeasonMetadata(download, rw, seasonOfferAsins.mTitleId, seasonMetadata);
            success = success && upsertSeasonOffers(download, rw, seasonOfferAsins);

            checkStateWeakly(success,
                    "DWNLD DB Upsert failed for disk persistence for %s while updating season/series info",
                    seasonMetadata.getSeasonAsin());

            if (success) {
                rw.setTransactionSuccessful();
            }
        } finally {
            rw.endTransaction();
        }

        return success;
    }

    /**
     * Upserts the title metadata and offers in a single transaction.
     */
    boolean upsertTitleData(final @Nonnull ImmutableSet<UserDownload> download,
                                    final @Nonnull OfferIndex offerAsins,
                                    final @Nonnull UserDownloadMetadata metadata) {
        // Same all-or-nothing pattern for a single title: title metadata, then one title_offer row
        // per offer in the index.
        checkNotNull(download, "downloads");
        checkNotNull(offerAsins, "titleIndex");
        checkNotNull(metadata, "titleMetadata");
        boolean success = true;


        final SQLiteDatabase rw = mDBOpenHelperSupplier.get().getWritableDatabase();

        try {
            rw.beginTransaction();

            // Insert the data into each of the proper tables
            success = success && upsertTitleMetadataEntry(download, rw, offerAsins.mTitleId, metadata);
            success = success && upsertTitleOffers(download, rw, offerAsins);

            checkStateWeakly(success,
                    "DWNLD DB Upsert failed for disk persistence for %s while updating title info",
                    offerAsins.mTitleId);

            if (success) {
                rw.setTransactionSuccessful();
            }
        } finally {
            rw.endTransaction();
        }
        return success;
    }

    /**
     * Class is used to make sure that we only show download display messages that correspond to
     * the title and user.
     */
    private static class DownloadDisplayMessageFilter implements Predicate<DownloadDisplayMessage> {
        /**
         * Holds the download's offer ASIN and owner ID as newDownload passes them; a message
         * passes only when both match by equals.
         */
        private final String mTitleId;
        private final String mUserId;
        DownloadDisplayMessageFilter(final @Nonnull String titleId, final @Nonnull String userId) {
            mTitleId = checkNotNull(titleId, "titleId");
            mUserId = checkNotNull(userId, "userId");
        }

        @Override
        public boolean apply(@Nullable final DownloadDisplayMessage downloadDisplayMessage) {
            return mTitleId.equals(downloadDisplayMessage.getTitleId()) &&
                    mUserId.equals(downloadDisplayMessage.getUserId());
        }
    }

    /**
     * Carries a parse result that may be null together with the errors met while producing it, so
     * readDrmRecord and readDrmStoredRights can return both instead of throwing; newDownload
     * reports the errors once the download exists.
     */
    private static class ParsedDataWithError<T> {
        public final T data;
        public final ImmutableList<String> errors;

        private ParsedDataWithError(final @Nullable T data, final @Nonnull List<String> errors) {
            this.data = data;
            // Null entries are dropped and the rest copied into an ImmutableList, so errors is
            // non-null and contains no nulls.
            this.errors = ImmutableList.copyOf(Collections2.filter(errors, notNull()));
        }

        private ParsedDataWithError(final @Nullable T data, final @Nullable String... errors) {
            // Lets callers pass zero or more messages directly; new ParsedDataWithError<>(null)
            // resolves here with no messages and gets an empty error list.
            this(data, Lists.newArrayList(errors));
        }
    }
}
