/*
 * Keeps weblab treatments in memory, keyed by weblab name and each with a validated flag, and
 * mirrors them, together with the session, application version and directed id, in a JSON backup
 * file. Reads go through the cache policy before the assignment's clone() is returned, and pushAll
 * stores clones of what it is given. Changes stay in memory until save() writes them. restore()
 * replaces the in-memory state only when the whole file has been read. save() needs a session, set
 * either by setSessionInfo or by a successful restore.
 */
package com.amazon.weblab.mobile.repository;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A repository whose backup is a JSON file, {@code <directory>/<client identifier>.weblabs.json},
 * holding the session, the application version, the customer and every treatment kept.
 */
class FileRepository implements IRepository {
    private static final String FILE_SUFFIX = ".weblabs.json";

    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_MARKETPLACE_ID = "marketplaceId";
    private static final String KEY_APPLICATION_VERSION = "applicationVersion";
    private static final String KEY_DIRECTED_ID = "directedId";
    private static final String KEY_ASSIGNMENTS = "assignments";
    private static final String KEY_WEBLAB = "weblab";
    private static final String KEY_TREATMENT = "treatment";
    private static final String KEY_VERSION = "version";
    private static final String KEY_DATE_MODIFIED = "dateModified";
    private static final String KEY_SUGGESTED_EXPIRATION = "suggestedExpiration";
    private static final String KEY_CAN_TRIGGER = "canTrigger";
    private static final String KEY_KEEP_IN_CACHE = "keepInCacheDateInMillis";
    private static final String KEY_LOCKED = "locked";
    private static final String KEY_ALLOCATION_CHANGED = "allocationChanged";
    private static final String KEY_VALIDATED = "validated";

    /** A kept treatment and whether it is validated. */
    private static final class Entry {
        private final TreatmentAssignment mAssignment;
        /**
         * Not final, because invalidateAllWeblabs clears it in place.
         */
        private boolean mValidated;

        private Entry(final TreatmentAssignment assignment, final boolean validated) {
            mAssignment = assignment;
            mValidated = validated;
        }
    }

    private final File mBackupFile;
    private final ICachePolicy mCachePolicy;
    /**
     * Insertion order decides the order in which save writes assignments, and re-putting an
     * existing weblab keeps its first position.
     */
    private final Map<String, Entry> mEntries = new LinkedHashMap<String, Entry>();
    private SessionInfo mSessionInfo;
    private String mApplicationVersion;
    private String mDirectedId;

    FileRepository(final String directory, final String clientIdentifier, final ICachePolicy cachePolicy) {
        if (directory == null || directory.isEmpty()) {
            throw new IllegalArgumentException("directory can't be null nor empty");
        }
        if (clientIdentifier == null || clientIdentifier.isEmpty()) {
            throw new IllegalArgumentException("clientIdentifier can't be null nor empty");
        }
        if (cachePolicy == null) {
            throw new IllegalArgumentException("cachePolicy can't be null");
        }
        // For example, directory "d" and client "c" give the file d/c.weblabs.json.
        mBackupFile = new File(directory, clientIdentifier + FILE_SUFFIX);
        mCachePolicy = cachePolicy;
    }

    @Override
    public void clear() {
        // Drops only the treatments; the session, application version and directed id stay, and
        // the file is unchanged until the next save.
        mEntries.clear();
    }

    @Override
    public boolean containsValidatedWeblab(final String weblab) {
        final Entry entry = mEntries.get(weblab);
        // False both for an unknown weblab and for one that is kept but invalidated.
        return entry != null && entry.mValidated;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return mSessionInfo;
    }

    @Override
    public TreatmentAssignment getTreatmentAssignment(final String weblab) throws IllegalArgumentException {
        final Entry entry = mEntries.get(weblab);
        if (entry == null) {
            throw new IllegalArgumentException("No treatment kept for weblab " + weblab);
        }
        // The policy is given the kept assignment itself, so refresh decisions use the kept
        // expiration; an unknown weblab throws before the policy is asked.
        mCachePolicy.onTreatmentRead(entry.mAssignment);
        return (TreatmentAssignment) entry.mAssignment.clone();
    }

    @Override
    public Set<String> getWeblabNames() {
        // A new set, so changing it leaves the kept entries alone.
        return new HashSet<String>(mEntries.keySet());
    }

    @Override
    public boolean hasBackup() {
        // Only checks that a regular file exists; restore can still fail on its contents.
        return mBackupFile.isFile();
    }

    @Override
    public void invalidateAllWeblabs() {
        // Invalidated treatments stay readable; containsValidatedWeblab then returns false for
        // them, and save writes the flag.
        for (final Entry entry : mEntries.values()) {
            entry.mValidated = false;
        }
    }

    @Override
    public void pushAll(final Map<String, TreatmentAssignment> assignments, final CustomerInfo customerInfo) {
        if (assignments == null) {
            throw new IllegalArgumentException("assignments can't be null");
        }
        for (final Map.Entry<String, TreatmentAssignment> assignment : assignments.entrySet()) {
            // Each pushed weblab is stored as validated and replaces any entry of the same name,
            // while weblabs absent from the map are left as they were; a null value fails at
            // clone().
            mEntries.put(assignment.getKey(),
                    new Entry((TreatmentAssignment) assignment.getValue().clone(), true));
        }
        // A null customer leaves the directed id as it was rather than clearing it.
        if (customerInfo != null) {
            mDirectedId = customerInfo.getDirectedId();
        }
    }

    @Override
    public void removeWeblab(final String weblab) {
        mEntries.remove(weblab);
    }

    @Override
    public void restore() throws MobileWeblabException {
        try {
            // A missing or unreadable file raises IOException, and bad JSON or a missing required
            // key raises JSONException; both become MobileWeblabException below.
            final JSONObject backup = new JSONObject(
                    new String(Files.readAllBytes(mBackupFile.toPath()), StandardCharsets.UTF_8));
            final SessionInfo sessionInfo = new SessionInfo(backup.getString(KEY_SESSION_ID),
                    backup.getString(KEY_MARKETPLACE_ID));
            final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
            final JSONArray assignments = backup.getJSONArray(KEY_ASSIGNMENTS);
            for (int i = 0; i < assignments.length(); i++) {
                final JSONObject json = assignments.getJSONObject(i);
                final TreatmentAssignment assignment = new TreatmentAssignment(json.getString(KEY_WEBLAB),
                        json.getString(KEY_TREATMENT),
                        json.getString(KEY_VERSION),
                        new Date(json.getLong(KEY_DATE_MODIFIED)),
                        new Date(json.getLong(KEY_SUGGESTED_EXPIRATION)),
                        json.getBoolean(KEY_CAN_TRIGGER),
                        json.getLong(KEY_KEEP_IN_CACHE));
                // These three keys are optional, so a file written without them still loads, with
                // locked false, allocationChanged false and validated true.
                assignment.setLocked(json.optBoolean(KEY_LOCKED, false));
                assignment.setAllocationChanged(json.optBoolean(KEY_ALLOCATION_CHANGED, false));
                // Collected into a local map first; if a weblab name appears twice in the file,
                // the later entry's values win.
                entries.put(assignment.getWeblabName(), new Entry(assignment, json.optBoolean(KEY_VALIDATED, true)));
            }
            // Only a fully read backup replaces what is kept.
            mSessionInfo = sessionInfo;
            // isNull is true both for an absent key and for JSON null, so either case restores as
            // null.
            mApplicationVersion = backup.isNull(KEY_APPLICATION_VERSION) ? null : backup.optString(KEY_APPLICATION_VERSION, null);
            mDirectedId = backup.isNull(KEY_DIRECTED_ID) ? null : backup.optString(KEY_DIRECTED_ID, null);
            // Replaces rather than merges, so weblabs held in memory but missing from the file are
            // dropped.
            mEntries.clear();
            mEntries.putAll(entries);
        } catch (final IOException | JSONException | IllegalArgumentException e) {
            // Since nothing is assigned until parsing ends, any of these exceptions leaves every
            // field as it was.
            throw new MobileWeblabException("Cannot restore " + mBackupFile, e);
        }
    }

    @Override
    public void save() throws MobileWeblabException {
        // Checked first because restore requires the session keys, so a file without them could
        // never be read back.
        if (mSessionInfo == null) {
            throw new MobileWeblabException("No session to save");
        }
        try {
            final JSONArray assignments = new JSONArray();
            for (final Entry entry : mEntries.values()) {
                final TreatmentAssignment assignment = entry.mAssignment;
                assignments.put(new JSONObject()
                        .put(KEY_WEBLAB, assignment.getWeblabName())
                        .put(KEY_TREATMENT, assignment.getTreatment())
                        .put(KEY_VERSION, assignment.getVersion())
                        .put(KEY_DATE_MODIFIED, assignment.getDateModified().getTime())
                        .put(KEY_SUGGESTED_EXPIRATION, assignment.getSuggestedExpiration().getTime())
                        .put(KEY_CAN_TRIGGER, assignment.canTrigger())
                        .put(KEY_KEEP_IN_CACHE, assignment.getKeepInCacheDateInMillis())
                        .put(KEY_LOCKED, assignment.isLocked())
                        .put(KEY_ALLOCATION_CHANGED, assignment.isAllocationChanged())
                        .put(KEY_VALIDATED, entry.mValidated));
            }
            // Null values are written as JSON null, so the key is present and restore reads it
            // back as null.
            final JSONObject backup = new JSONObject()
                    .put(KEY_SESSION_ID, mSessionInfo.getSessionId())
                    .put(KEY_MARKETPLACE_ID, mSessionInfo.getMarketplaceId())
                    .put(KEY_APPLICATION_VERSION, mApplicationVersion == null ? JSONObject.NULL : mApplicationVersion)
                    .put(KEY_DIRECTED_ID, mDirectedId == null ? JSONObject.NULL : mDirectedId)
                    .put(KEY_ASSIGNMENTS, assignments);

            final File directory = mBackupFile.getParentFile();
            // Missing parent directories are created; the write goes ahead only if the directory
            // exists or mkdirs succeeds.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new MobileWeblabException("Cannot create " + directory);
            }
            // Written aside and renamed, so a failed write never leaves half a backup.
            final File temporary = new File(mBackupFile.getPath() + ".tmp");
            Files.write(temporary.toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
            // File.renameTo reports failure only by returning false, so the failure is turned into
            // an exception here, and the .tmp file stays on disk.
            if (!temporary.renameTo(mBackupFile)) {
                throw new MobileWeblabException("Cannot replace " + mBackupFile);
            }
        } catch (final IOException | JSONException e) {
            throw new MobileWeblabException("Cannot save " + mBackupFile, e);
        }
    }

    @Override
    public void setApplicationVersion(final String applicationVersion) {
        mApplicationVersion = applicationVersion;
    }

    @Override
    public void setSessionInfo(final SessionInfo sessionInfo) {
        // Stored as given; while it is null, save throws.
        mSessionInfo = sessionInfo;
    }

    @Override
    public void updateKeepInCacheDateInMillis(final String weblab) {
        final Entry entry = mEntries.get(weblab);
        if (entry != null) {
            // Stamps the current wall-clock time; an unknown weblab is ignored, and the new value
            // reaches the file only at the next save.
            entry.mAssignment.setKeepInCacheDateInMillis(Calendar.getInstance().getTimeInMillis());
        }
    }
}
