/*
 * Keeps cache records as rows of one SQLite table, turning each record into column values on the
 * way in and rebuilding it from a cursor on the way out. Lists of URLs, audio track metadata,
 * failover data and the returned rendition are stored as JSON text through one shared Jackson
 * mapper, while booleans, enums and times are stored as text names and whole seconds. A record is
 * identified by its title id, trailer flag, start position, audio format and audio track ids, and
 * that match drives update, delete and single lookup. Every public read takes the read half of one
 * process-wide lock and every write takes the write half. Record-returning reads go through
 * getRecordSet, which returns nothing while no current household user is known.
 */
package com.amazon.avod.media.contentcache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUtils;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles persistence and retrieval of {@link WritableCacheRecord} objects.
 */
public class DBCachedContentPersistence implements CachedContentPersistence {

    /**
     * Picks the next record to work on first: highest priority first, then is_deferrable
     * ascending, which as stored text puts "false" before "true" so non-deferrable rows lead, then
     * the newest _id; for example, among two rows of priority 5, the non-deferrable one wins.
     */
    private static final String ORDER_BY_DESC = String.format("%s DESC, %s ASC, %s DESC",
            "priority", "is_deferrable", "_id");
    /**
     * Mirror of ORDER_BY_DESC: lowest priority first, deferrable ("true") rows before
     * non-deferrable ones, then the oldest _id first.
     */
    private static final String ORDER_BY_ASC = String.format("%s ASC, %s DESC, %s ASC",
            "priority", "is_deferrable", "_id");
    /**
     * One mapper and two prebuilt list types are shared by every JSON read and write below, so
     * each deserializes into a List of the right element class.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final CollectionType CONTENT_URL_COLLECTION_TYPE = OBJECT_MAPPER.getTypeFactory().
            constructCollectionType(List.class, ContentUrl.class);
    private static final CollectionType AUDIO_TRACK_METADATA_COLLECTION_TYPE = OBJECT_MAPPER.getTypeFactory().
            constructCollectionType(List.class, AudioTrackMetadata.class);
    /**
     * Static, so every instance in the process shares it: readers may run together, but each write
     * excludes all reads and other writes, even across separate instances.
     */
    private static final ReadWriteLock DB_LOCK = new ReentrantReadWriteLock();

    /**
     * Read once at construction; getRecordSet asks it for the current user on each query.
     */
    @Nonnull
    private final AndroidIdentity mIdentity;
    @Nonnull
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;

    /**
     * Creates an instance of this class using a supplier of SQLOpenHelper.
     */
    public DBCachedContentPersistence(final @Nonnull Context context) {
        // The supplier opens the database with this upgrade manager and table definition; each
        // method calls get() on it and opens a readable or writable handle per call.
        mDBOpenHelperSupplier = new DBOpenHelperSupplier(context, new CachedContentDatabaseUpgradeManager(), 
                new CachedContentDatabase());
        mIdentity = MediaSystemSharedDependencies.getInstance().getIdentity();
    }

    /**
     * Flattens a record into column values for both the update and the insert in putRecordInner,
     * so any column left out here keeps its old value when an existing row is updated.
     */
    private static ContentValues buildContentValuesFromRecord(final WritableCacheRecord record) {
        final ContentValues contentValues = new ContentValues();

        final VideoSpecification spec = record.getSpecification();
        contentValues.put("title_id", spec.getTitleId());
        // Booleans are stored as the strings "true" or "false", and buildRecordFromCursor reads
        // them back with Boolean.parseBoolean, where any other text or null means false.
        contentValues.put("is_trailer", Boolean.toString(spec.isTrailer()));
        contentValues.put("start_position", Integer.valueOf(spec.getStartTime().getTotalSeconds()));
        contentValues.put("audio_format", spec.getAudioFormat().name());
        contentValues.put("media_quality", spec.getMediaQuality().name());
        contentValues.put("target_duration", spec.getDuration().getTotalSeconds());
        contentValues.put("audio_track_ids", DBUtils.convertListToJSON(spec.getAudioTrackIds()));
        // The last cached time is stored as end_position in whole seconds, next to the spec's
        // start_position.
        contentValues.put("end_position", record.getLastCachedTime().getTotalSeconds());
        contentValues.put("playback_token", spec.getPlaybackToken());
        contentValues.put("content_type", spec.getContentType().name());

        final AudioVideoUrls avUrls = record.getAudioVideoUrls();
        // Written as an explicit null when there are no URLs, so an update clears a stale encode
        // version; the URL, metadata, rendition and failover columns below are only written when
        // present and otherwise keep what the row already holds.
        contentValues.put("encode_version", avUrls == null ? null : record.getAudioVideoUrls().getEncodeId());
        if (avUrls != null) {
            putContentUrlList(contentValues, avUrls.getContentUrls());
            putAudioTrackMetadataList(contentValues, avUrls.getAudioTrackMetadataList());
            putReturnedTitleRendition(contentValues, avUrls.getReturnedTitleRendition());
            putFailoverMap(contentValues, avUrls.getFailoverManager());
        }

        contentValues.put("priority", record.getPriority());
        contentValues.put("source", record.getLatestSource());
        contentValues.put("initial_source", record.getInitialSource());
        contentValues.put("all_sources", DBUtils.convertSetToJSON(record.getAllSources()));
        contentValues.put("status", record.getDownloadableState().name());
        contentValues.put("retry_attempts", record.getNumberOfAttempts());
        contentValues.put("filesize_kb", record.getFilesizeKB());
        contentValues.put("is_licensable", Boolean.toString(record.isLicensable()));
        // With no download time the column is left out, so a new row stores no download time and
        // an update keeps the old one.
        if (record.getDownloadTime() != null) {
            final Calendar downloadTimeCal = Calendar.getInstance();
            downloadTimeCal.setTime(record.getDownloadTime());
            // Converts to epoch seconds, dropping milliseconds: a time 10,000,750 ms after the
            // epoch is stored as 10000.
            long downloadTimeSec = TimeUnit.MILLISECONDS.toSeconds(downloadTimeCal.getTimeInMillis());
            contentValues.put("download_time_seconds", downloadTimeSec);
        }
        // Stored as text like the other flags, which is what makes the is_deferrable sort in
        // ORDER_BY_DESC and ORDER_BY_ASC put "false" before "true".
        contentValues.put("is_deferrable", Boolean.toString(record.isDeferrable()));
        contentValues.put("offline_keyid", record.getOfflineKeyId());

        return contentValues;
    }

    /**
     * Reverses buildContentValuesFromRecord for the row under the cursor and binds the record to
     * the given user. Enum columns go through valueOf, so an unknown stored name throws
     * IllegalArgumentException, which getRecordSet does not catch.
     */
    private WritableCacheRecord buildRecordFromCursor(final Cursor cursor, final User user) {
        final VideoSpecification.Builder specBuilder = VideoSpecification.newBuilder()
                .setTitleId(cursor.getString(cursor.getColumnIndex("title_id")))
                .setStartTime(TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("start_position"))))
                .setAudioFormat(AudioFormat.valueOf(cursor.getString(cursor.getColumnIndex("audio_format"))))
                .setMediaQuality(MediaQuality.valueOf(cursor.getString(cursor.getColumnIndex("media_quality"))))
                .setDuration(TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("target_duration"))))
                .setAudioTrackIds(DBUtils.convertJSONToList(cursor.getString(cursor.getColumnIndex("audio_track_ids"))))
                .setPlaybackToken(cursor.getString(cursor.getColumnIndex("playback_token")));

        // A stored trailer flag of "true" forces the Trailer content type whatever content_type
        // holds; otherwise the content_type text is mapped through ContentType.fromString.
        final boolean isTrailer = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_trailer")));
        if (isTrailer) {
            specBuilder.setContentType(ContentType.Trailer);
        } else {
            specBuilder.setContentType(ContentType.fromString(cursor.getString(cursor.getColumnIndex("content_type"))));
        }

        final WritableCacheRecord record = new WritableCacheRecord(specBuilder.build(), user);
        record.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        record.setLatestSource(cursor.getString(cursor.getColumnIndex("source")));
        record.setInitialSource(cursor.getString(cursor.getColumnIndex("initial_source")));
        // A null all_sources column is replaced by the empty string before it is turned into a
        // set.
        record.setAllSources(DBUtils.convertJSONToSet(MoreObjects.firstNonNull(
                cursor.getString(cursor.getColumnIndex("all_sources")), "")));
        record.setNumberOfAttempts(cursor.getInt(cursor.getColumnIndex("retry_attempts")));
        record.setFilesizeKb(cursor.getInt(cursor.getColumnIndex("filesize_kb")));
        record.setIsLicensable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_licensable"))));

        // Rebuilds the URL data from the JSON columns, or from the single url, session_id and cdn
        // columns when those fail; see setContentUrlFromCursor.
        setContentUrlFromCursor(record, cursor);

        // State and end time are set after the URLs are attached, in the same order on every read.
        record.setState(Downloadable.DownloadableState.valueOf(cursor.getString(cursor.getColumnIndex("status"))));
        record.setEndTime(TimeSpan.fromSeconds(cursor.getInt(cursor.getColumnIndex("end_position"))));
        // A stored value of zero or below leaves the download time unset; a positive one, such as
        // 10000, becomes a Date 10,000,000 ms after the epoch.
        final int downloadTimeSec = cursor.getInt(cursor.getColumnIndex("download_time_seconds"));
        if (downloadTimeSec > 0) {
            record.setDownloadTime(new Date(TimeUnit.SECONDS.toMillis(downloadTimeSec)));
        }
        record.setDeferrable(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("is_deferrable"))));
        record.setOfflineKeyId(cursor.getString(cursor.getColumnIndex("offline_keyid")));

        return record;
    }

    /**
     * Reads the audio track metadata JSON column. When the table has no such column, the text is
     * empty, or parsing fails, it returns an empty list rather than null, so callers can always
     * check size().
     */
    @VisibleForTesting
    @Nonnull
    static List<AudioTrackMetadata> getAudioTrackMetadataList(final @Nonnull Cursor cursor) {
        Preconditions.checkNotNull(cursor, "cursor");

        final List<AudioTrackMetadata> audioTrackMetadataList = Lists.newArrayList();

        String audioTrackMetadataJson = null;
        final int urlColumnNum = cursor.getColumnIndex("audio_track_metadata_json");
        if (urlColumnNum != -1) {
            audioTrackMetadataJson = cursor.getString(urlColumnNum);
        } else {
            DLog.warnf("CachedDB table don't have column named audio_track_metadata_json");
        }

        // Any IOException from parsing is logged and the method falls through to the empty list.
        if (!Strings.isNullOrEmpty(audioTrackMetadataJson)) {
            try {
                return OBJECT_MAPPER.readValue(audioTrackMetadataJson, AUDIO_TRACK_METADATA_COLLECTION_TYPE);
            } catch (final IOException ioe) {
                DLog.warnf(ioe.getMessage());
            }
        }

        return audioTrackMetadataList;
    }

    /**
     * Returns the parsed failover data, or null when the column is empty or its JSON cannot be
     * parsed.
     */
    @VisibleForTesting
    @Nullable
    static FailoverManager getFailoverMap(final @Nonnull Cursor cursor) {
        Preconditions.checkNotNull(cursor, "cursor");
        // Unlike the metadata and rendition readers, this looks the column up without checking for
        // -1 first.
        String failoverJson = cursor.getString(cursor.getColumnIndex("failover_map"));
        if (!Strings.isNullOrEmpty(failoverJson)) {
            try {
                return OBJECT_MAPPER.readValue(failoverJson, FailoverManager.class);
            } catch (final IOException ioe) {
                DLog.warnf("Failed to getFailoverMap from CacheDB due to %s", ioe.getMessage());
            }
        }
        return null;
    }

    /**
     * Counts matching rows under the read lock; a SQLiteException is logged and reported as 0, the
     * same result as an empty table.
     */
    private int getNumRecords(final String selection, final String[] selectionArgs) {
        int numEntries = 0;
        DB_LOCK.readLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();
            numEntries = (int) DatabaseUtils.queryNumEntries(db, "cached_content_table", selection, selectionArgs);
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a readable database.");
        } finally {
            DB_LOCK.readLock().unlock();
        }
        return numEntries;
    }

    /**
     * Builds the WHERE clause that identifies one record. The IFNULL wrappers make a row with no
     * stored trailer flag match a non-trailer spec, and a row with no stored audio_track_ids match
     * a spec whose ids serialize to "[]". Media quality, duration and content type are not part of
     * the match, so specs differing only in those share one row.
     */
    private static String getRecordForSpecQuery(final VideoSpecification spec) {
        // Text values are escaped and quoted so they can't alter the statement
        return String.format("%s = %s and IFNULL(%s, 'false') = '%s' and %s = %s and %s = '%s' and IFNULL(%s, '[]') = %s",
                "title_id", DatabaseUtils.sqlEscapeString(String.valueOf(spec.getTitleId())),
                "is_trailer", spec.isTrailer(), "start_position", spec.getStartTime().getTotalSeconds(),
                "audio_format", spec.getAudioFormat(), "audio_track_ids",
                DatabaseUtils.sqlEscapeString(String.valueOf(DBUtils.convertListToJSON(spec.getAudioTrackIds()))));
    }

    /**
     * Runs one query under the read lock and builds a record from each row, all bound to the
     * current user; the query has no user condition of its own. It returns an empty list when no
     * user is signed in or on a SQLiteException, and never null.
     */
    @Nonnull
    private List<WritableCacheRecord> getRecordSet(final String selection, final String[] selectionArgs, final String orderBy) {
        Cursor cursor = null;
        DB_LOCK.readLock().lock();
        final List<WritableCacheRecord> records = Lists.newLinkedList();
        try {
            // Checked before the database is opened, so with no current user no query runs at all.
            final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
            if (!currentUser.isPresent()) {
                return records;
            }

            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();
            // A null column array selects every column, which the cursor readers look up by name.
            cursor = db.query("cached_content_table", null, selection, selectionArgs, null, null, orderBy);

            while (cursor != null && cursor.moveToNext()) {
                records.add(buildRecordFromCursor(cursor, currentUser.get()));
            }
            return records;
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a writable database.");
            return records;
        } finally {
            // The cursor is closed in finally, before the read lock is released, on every path
            // including the early returns.
            if (cursor != null) {
                cursor.close();
            }
            DB_LOCK.readLock().unlock();
        }
    }

    /**
     * Returns the stored rendition, or null when the column is absent from the table, empty, or
     * holds JSON that cannot be parsed.
     */
    @VisibleForTesting
    @Nullable
    static ReturnedTitleRendition getReturnedTitleRendition(final @Nonnull Cursor cursor) {
        Preconditions.checkNotNull(cursor, "cursor");

        String returnedTitleRendition = null;
        final int urlColumnNum = cursor.getColumnIndex("returned_title_rendition");
        if (urlColumnNum != -1) {
            returnedTitleRendition = cursor.getString(urlColumnNum);
        } else {
            DLog.warnf("CachedDB table don't have column named returned_title_rendition");
        }

        if (!Strings.isNullOrEmpty(returnedTitleRendition)) {
            try {
               return OBJECT_MAPPER.readValue(returnedTitleRendition, ReturnedTitleRendition.class);
            } catch (final IOException ioe) {
                DLog.warnf("Failed to getReturnedTitleRendition from CacheDB due to %s", ioe.getMessage());
            }
        }

        return null;
    }

    /**
     * Writes the metadata list as JSON only when it has entries; an empty list or a serialization
     * failure writes nothing, which leaves an existing row's column unchanged on update.
     */
    @VisibleForTesting
    static void putAudioTrackMetadataList(final @Nonnull ContentValues contentValues,
                                          final @Nonnull List<AudioTrackMetadata> audioTrackMetadataList) {
        Preconditions.checkNotNull(contentValues, "contentValues");
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");

        if (audioTrackMetadataList.size() > 0) {
            try {
                final String audioTrackMetadataJson = OBJECT_MAPPER.writeValueAsString(audioTrackMetadataList);
                contentValues.put("audio_track_metadata_json", audioTrackMetadataJson);
            } catch (final IOException ioe) {
                DLog.warnf(ioe.getMessage());
            }
        }
    }

    /**
     * Serializes only the URLs that are non-null and have a non-null URL string; for example, a
     * list of one good entry, a null entry and an entry with a null URL stores a one-element
     * array.
     */
    private static void putContentUrlList(final ContentValues values, final @Nonnull List<ContentUrl> list) {
        Preconditions.checkNotNull(list, "url parameter cannot be null.");

        // Collections2.filter returns a filtered view of the list rather than a copy, and that
        // view is what gets serialized below.
        final Collection<ContentUrl> filteredContentUrlCollection = Collections2.filter(list, new Predicate<ContentUrl> () {
            @Override
            public boolean apply(final ContentUrl contentUrl) {
                return contentUrl != null && contentUrl.getUrl() != null;
            }
        });

        // When every entry is filtered out, urls_json is not written, and on read
        // setContentUrlFromCursor falls back to the single url column.
        if (filteredContentUrlCollection.size() > 0) {
            try {
                final String urlListJson = OBJECT_MAPPER.writeValueAsString(filteredContentUrlCollection);
                values.put("urls_json", urlListJson);
            } catch (final IOException ioe) {
                DLog.warnf(ioe.getMessage());
            }
        }
    }

    /**
     * Stores the failover data as JSON when present; null or a serialization failure writes
     * nothing.
     */
    @VisibleForTesting
    static void putFailoverMap(final @Nonnull ContentValues values, final @Nullable FailoverManager failoverMap) {
        Preconditions.checkNotNull(values, "contentValues");
        if (failoverMap != null) {
            try {
                final String failoverJson = OBJECT_MAPPER.writeValueAsString(failoverMap);
                values.put("failover_map", failoverJson);
            } catch (final IOException ioe) {
                DLog.warnf("Failed to putFailoverMap in CacheDB due to %s", ioe.getMessage());
            }
        }
    }

    /**
     * Upserts one record inside the caller's lock: it updates the rows matching the spec key and
     * inserts a new row only when none matched. It returns false when the insert is rejected or
     * reports a negative row id; a SQLiteException from the update itself is not caught here and
     * reaches the caller.
     */
    private boolean putRecordInner(final WritableCacheRecord record, final SQLiteDatabase db) {
        boolean isSuccessful = false;
        final VideoSpecification spec = record.getSpecification();
        final ContentValues contentValues = buildContentValuesFromRecord(record);
        // The WHERE clause is passed with no bound arguments because getRecordForSpecQuery already
        // embeds the values in the clause.
        final int rowsUpdated = db.update("cached_content_table", contentValues, getRecordForSpecQuery(spec), null);
        if (rowsUpdated <= 0) {
            try {
                // rowsUpdated <= 0 means that the record didn't yet exist, so make a new one
                final long result = db.insertOrThrow("cached_content_table", null, contentValues);
                // insertOrThrow returns the new row id, and a negative id is treated as a failed
                // put.
                if (result < 0) {
                    return false;
                }
            } catch (final SQLiteException e) {
                DLog.exceptionf(e, "Could not put record to database.");
                return isSuccessful;
            }
        }

        isSuccessful = true;
        return isSuccessful;
    }

    /**
     * Stores the returned rendition as JSON when present; null or a serialization failure leaves
     * the column unset.
     */
    @VisibleForTesting
    /* package */ static void putReturnedTitleRendition(final @Nonnull ContentValues values, final @Nullable ReturnedTitleRendition returnedTitleRendition) {
        Preconditions.checkNotNull(values, "contentValues");
        if (returnedTitleRendition != null) {
            try {
                final String returnedTitleRenditionJson = OBJECT_MAPPER.writeValueAsString(returnedTitleRendition);
                values.put("returned_title_rendition", returnedTitleRenditionJson);
            } catch (final IOException ioe) {
                DLog.warnf("Failed to putReturnedTitleRendition in CacheDB due to %s", ioe.getMessage());
            }
        }
    }

    /**
     * Attaches AudioVideoUrls to the record from the stored columns, or leaves it unset. The JSON
     * URL list is used only when it parses to a non-empty list and an encode version is stored;
     * otherwise the single url, session_id and cdn columns are tried.
     */
    @VisibleForTesting
    /* package */ static void setContentUrlFromCursor(final WritableCacheRecord record, final Cursor cursor) {
        String urlListJson = null;

        final int urlListColumnNumber = cursor.getColumnIndex("urls_json");
        if (urlListColumnNumber != -1) {
            urlListJson = cursor.getString(urlListColumnNumber);
        }

        List<ContentUrl> urlList = null;
        // A missing urls_json column, empty text, or unparseable JSON all leave urlList null,
        // which sends the method to the single-URL fallback.
        if (!Strings.isNullOrEmpty(urlListJson)) {
            try {
                urlList = OBJECT_MAPPER.readValue(urlListJson, CONTENT_URL_COLLECTION_TYPE);
            } catch (final IOException ioe) {
                DLog.warnf(ioe.getMessage());
            }
        }

        // The metadata, rendition and failover columns are read before the branch, though the
        // fallback branch uses only the rendition.
        final List<AudioTrackMetadata> audioTrackMetadataList = getAudioTrackMetadataList(cursor);

        final ReturnedTitleRendition returnedTitleRendition = getReturnedTitleRendition(cursor);

        final FailoverManager failoverMap = getFailoverMap(cursor);

        // Looked up without a -1 check; a null encode version rules out the JSON URL path below.
        final String encodeVersion = cursor.getString(cursor.getColumnIndex("encode_version"));
        // Either branch copies the parsed list into an ImmutableList, and an empty metadata list
        // becomes ImmutableList.of() rather than a copy.
        if (urlList != null && urlList.size() > 0 && encodeVersion != null) {
            if (audioTrackMetadataList.size() > 0) {
                record.setAudioVideoUrls(new AudioVideoUrls(ImmutableList.copyOf(urlList), ImmutableList.copyOf(audioTrackMetadataList), encodeVersion,
                        Collections.emptyMap(), failoverMap, returnedTitleRendition));
            } else {
                record.setAudioVideoUrls(new AudioVideoUrls(ImmutableList.copyOf(urlList), ImmutableList.<AudioTrackMetadata>of(), encodeVersion,
                        Collections.emptyMap(), failoverMap, returnedTitleRendition));
            }
        } else {
            // Single-URL fallback built from three separate columns; it carries no audio metadata
            // and no failover data.
            final ContentUrl contentUrl = new ContentUrl(
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("session_id")),
                    cursor.getString(cursor.getColumnIndex("cdn")));

            // If this column is null too, the record is left with no AudioVideoUrls at all.
            if (contentUrl.getUrl() != null) {
                record.setAudioVideoUrls(new AudioVideoUrls(ImmutableList.of(contentUrl), ImmutableList.<AudioTrackMetadata>of(), encodeVersion,
                        Collections.emptyMap(), null, returnedTitleRendition));
            }
        }
    }

    /**
     * Deletes every row matching the spec key under the write lock. It returns true only when at
     * least one row went; no match and a SQLiteException both return false.
     */
    @Override
    public boolean deleteRecord(final WritableCacheRecord record) {
        boolean isSuccessful = false;
        final VideoSpecification spec = record.getSpecification();
        DB_LOCK.writeLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            final int rowsDeleted = db.delete("cached_content_table", getRecordForSpecQuery(spec), null);
            if (rowsDeleted > 0) {
                isSuccessful = true;
            }
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a writable database.");
        } finally {
            DB_LOCK.writeLock().unlock();
        }
        return isSuccessful;
    }

    /**
     * Null selection, arguments and order return every row, in whatever order SQLite yields them.
     */
    @Override
    @Nonnull
    public List<WritableCacheRecord> getAllRecords() {
        return getRecordSet(null, null, null);
    }

    /**
     * Finds records downloaded strictly before the given time, split by session type: LIVE_CACHE
     * keeps live-streaming and external content, CONTENT_CACHE keeps everything else. Rows with no
     * stored download time have a NULL column, which fails the SQL less-than test, so they never
     * match.
     */
    @Override
    @Nonnull
    public List<WritableCacheRecord> getAllRecordsOfTypeDownloadedBefore(final @Nonnull Date downloadedBefore, @Nonnull final ContentSessionType sessionType) {
        final Calendar downloadedBeforeCal = Calendar.getInstance();
        downloadedBeforeCal.setTime(downloadedBefore);
        // Truncated to whole seconds to match how buildContentValuesFromRecord stores download
        // times; 10,000,500 ms becomes 10000.
        long downloadedBeforeSec = TimeUnit.MILLISECONDS.toSeconds(downloadedBeforeCal.getTimeInMillis());
        final Set<String> contentTypes;
        final String selection;
        // Any session type other than these two throws IllegalStateException before a query runs.
        switch (sessionType) {
            case LIVE_CACHE:
                selection = String.format("%s < ? AND %s IN (?, ?)",
                        "download_time_seconds",
                        "content_type");
                contentTypes = ImmutableSet.of(
                        ContentType.LiveStreaming.name(),
                        ContentType.External.name());
                break;
            // Same two content types as LIVE_CACHE, but NOT IN selects their complement.
            case CONTENT_CACHE:
                selection = String.format("%s < ? AND %s NOT IN (?, ?)",
                        "download_time_seconds",
                        "content_type");
                contentTypes = ImmutableSet.of(
                        ContentType.LiveStreaming.name(),
                        ContentType.External.name());
                break;
            default:
                throw new IllegalStateException(String.format("Unexpected content session type: %s", sessionType));
        }
        // Fills the three placeholders in order; ImmutableSet keeps insertion order, so a cutoff
        // of 10000 seconds binds "10000", "LiveStreaming" and "External".
        String[] selectionArgs = new String[] {Long.toString(downloadedBeforeSec), contentTypes.toArray(new String[0])[0], contentTypes.toArray(new String[0])[1]};
        return getRecordSet(selection, selectionArgs, null);
    }

    /**
     * Counts rows whose status equals the state's enum name, matching how
     * buildContentValuesFromRecord stores status.
     */
    @Override
    public int getNumRecordsByState(final Downloadable.DownloadableState state) {
        final String query = String.format("%s = ?", "status");
        final String[] selections = new String[] { state.name() };
        return getNumRecords(query, selections);
    }

    /**
     * Returns the first record in the given state under ORDER_BY_DESC for MAX or ORDER_BY_ASC
     * otherwise, or null when none match; every matching row is loaded and converted to produce
     * it.
     */
    @Override
    public WritableCacheRecord getRecordByState(final Downloadable.DownloadableState downloadable, final PriorityOrder order) {
        final String orderBy = order == PriorityOrder.MAX ? ORDER_BY_DESC : ORDER_BY_ASC;
        final String query = String.format("%s = ?", "status");
        final String[] selections = new String[] { downloadable.name() };
        final List<WritableCacheRecord> records = getRecordSet(query, selections, orderBy);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Looks up the single row matching the spec key, returning null when there is none.
     */
    @Override
    public WritableCacheRecord getRecordForSpec(final VideoSpecification spec) {
        final List<WritableCacheRecord> records = getRecordSet(getRecordForSpecQuery(spec), null, null);
        // More than one matching row throws IllegalStateException instead of picking one.
        Preconditions.checkState(records.size() <= 1, "Shouldn't be able to violate primary key constraint on VideoSpecification!");
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Matches the same key as getRecordForSpecQuery but leaves out start_position, so every cached
     * segment of a title at any start time comes back; here the values are bound as arguments
     * instead of embedded.
     */
    @Override
    @Nonnull
    public List<WritableCacheRecord> getRecordsIgnoringStartTime(final VideoSpecification spec) {
        final String selection = String.format("%s = ? and IFNULL(%s, 'false') = ?  and %s = ? and IFNULL(%s, '[]') = ?",
                "title_id", "is_trailer", "audio_format", "audio_track_ids");
        final String[] selectionArgs = new String[] { spec.getTitleId(), Boolean.toString(spec.isTrailer()),
                spec.getAudioFormat().name(), DBUtils.convertListToJSON(spec.getAudioTrackIds()) };
        return getRecordSet(selection, selectionArgs, null);
    }

    /**
     * Sums filesize_kb over all rows under the read lock; a SQLiteException is logged and reported
     * as 0.
     */
    @Override
    public long getTotalCacheFilesizeKb() {
        long sum = 0;
        DB_LOCK.readLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getReadableDatabase();
            sum = DatabaseUtils.longForQuery(db, String.format("SELECT sum(%s) from %s", "filesize_kb", "cached_content_table"), null);
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a readable database.");
        } finally {
            DB_LOCK.readLock().unlock();
        }
        return sum;
    }

    /**
     * Counts every row; a database error also gives 0.
     */
    @Override
    public int getTotalRecords() {
        return getNumRecords(null, null);
    }

    /**
     * Upserts one record under the write lock; an error opening the database or running the update
     * is logged and returns false.
     */
    @Override
    public boolean putRecord(final WritableCacheRecord record) {
        boolean isSuccessful = false;
        DB_LOCK.writeLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            isSuccessful = putRecordInner(record, db);
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a writable database.");
        } finally {
            DB_LOCK.writeLock().unlock();
        }
        return isSuccessful;
    }

    /**
     * Upserts all records in one transaction under the write lock, all or nothing. An empty list
     * commits nothing and returns true.
     */
    @Override
    public boolean putRecordBatch(final List<WritableCacheRecord> records) {
        boolean overallSuccess = true;
        DB_LOCK.writeLock().lock();
        try {
            final SQLiteDatabase db = mDBOpenHelperSupplier.get().getWritableDatabase();
            // The transaction is begun only after the database opened; a failure before this point
            // skips both begin and end and is caught below.
            db.beginTransaction();
            try {
                boolean recordSuccess;
                for (final WritableCacheRecord aRecord : records) {
                    recordSuccess = putRecordInner(aRecord, db);
                    overallSuccess = overallSuccess && recordSuccess;
                    // Stops at the first failed record, leaving later records unattempted.
                    if (!recordSuccess) {
                        break;
                    }
                }
                // Only a fully successful loop marks the transaction successful; otherwise
                // endTransaction rolls back every record already written in this batch.
                if (overallSuccess) {
                    db.setTransactionSuccessful();
                }
            } finally {
                // Always ends the transaction, including when putRecordInner throws, so the handle
                // is never left inside an open transaction.
                db.endTransaction();
            }
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Could not open a writable database.");
            // An exception opening the database or inside the transaction reports the whole batch
            // as failed.
            overallSuccess = false;
        } finally {
            DB_LOCK.writeLock().unlock();
        }
        return overallSuccess;
    }
}
