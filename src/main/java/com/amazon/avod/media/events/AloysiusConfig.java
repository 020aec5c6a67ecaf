package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides a method for looking up ALOYSIUS values.
 */
public class AloysiusConfig extends MediaConfigBase {

    /**
     * Read by the bootstrap task each time it runs. Turning it off stops further retries at the
     * next attempt.
     */
    private final ConfigurationValue<Boolean> mAloysiusEnabled = newBooleanConfigValue("isAloysiusEnabled", true);

    private final ConfigurationValue<Boolean> mLiveContentOnly = newBooleanConfigValue("playback.aloysius.live-content-only", true);

    private final ConfigurationValue<Boolean> mOldNetworkMediaEventSerialization = newBooleanConfigValue("playback.aloysius.old-network-media-event-serialization"
            , false);
    private final ConfigurationValue<Integer> mMaxRecordsToSendPerDispatch =
            newIntConfigValue("playback.aloysius.max-records-to-send-per-dispatch", 3);

    private final ConfigurationValue<Integer> mMaxEventsToSerializePerCall =
            newIntConfigValue("playback.aloysius.max-events-to-serialize-per-call", 200);

    private final ConfigurationValue<Integer> mMaxEventsToLoadAtBootstrap =
            newIntConfigValue("playback.aloysius.max-events-to-load-at-bootstrap", 400);

    private final ConfigurationValue<Boolean> mDeleteOversizeEventDB = newBooleanConfigValue("playback.aloysius.delete-oversized-event-db2", true);

    private final ConfigurationValue<Integer> mMaxRecordsAllowedInDB =
            newIntConfigValue("playback.aloysius.max-records-allowed-in-db", 100);

    private final ConfigurationValue<Integer> mMaxDBSearchSizeAtBootstrap =
            newIntConfigValue("playback.aloysius.max-db-search-size-at-bootstrap", 10000);

    /**
     * Semicolon-separated list of MediaEventType names. The default is empty, so nothing is
     * blacklisted.
     */
    private final ConfigurationValue<Set<String>> mMediaEventTypeBlacklist =
            newSemicolonDelimitedStringSetConfigurationValue("playback.aloysius.media-event-type-blacklist", new String[0]);

    private final ConfigurationValue<Boolean> mSendWeblabEventOncePerSession = newBooleanConfigValue("playback.aloysius.sendWeblabEventOncePerSession", true);

    private final ConfigurationValue<Boolean> mShouldDropDatabaseOnGiantRow = newBooleanConfigValue("playback.aloysius.shouldDropDatabaseOnGiantRow", true);

    private final ConfigurationValue<Boolean> mShouldDropGiantRowsInsteadOfInserting = newBooleanConfigValue("playback.aloysius.shouldDropGiantRowsInsteadOfInserting", true);

    private final ConfigurationValue<Boolean> mShouldUseInteractionStateLogic = newBooleanConfigValue("playback.aloysius.shouldUseInteractionStateLogic", true);

    /**
     * Upper bound on bound variables in one SQLite insert. Batch inserts must stay at or below it.
     */
    private final ConfigurationValue<Integer> mSQLiteMaxVariableCount =
            newIntConfigValue("playback.aloysius.mSQLiteMaxVariableCount", 900);


    /**
     * Private constructor. Use getInstance().
     */
    private AloysiusConfig() { }

    /**
     * Holder idiom: created lazily on first getInstance() call, and thread-safe through class
     * initialization.
     */
    private static class InstanceHolder {
        private static final AloysiusConfig mAloysiusConfig = new AloysiusConfig();
    }

    /**
     * @return The unique instance of {@link AloysiusConfig}
     */
    public static AloysiusConfig getInstance() {
        return InstanceHolder.mAloysiusConfig;
    }

    /**
     * Returns whether the given event should be blacklisted based on {@link com.amazon.avod.media.events.AloysiusConfig#getMediaEventTypeBlacklist()}.
     */
    public static boolean isMediaEventTypeBlacklisted(
            final AloysiusConfig aloysiusConfig,
            final MediaEvent.MediaEventType eventType) {

        // Rebuilds and reparses the whole blacklist on every call. Avoid calling it in hot loops.
        return aloysiusConfig.getMediaEventTypeBlacklist().contains(eventType);
    }

    /**
     * @return The max database search size at bootstrap
     */
    public int getMaxDBSearchSizeAtBootstrap() {
        return mMaxDBSearchSizeAtBootstrap.getValue();
    }

    /**
     * @return The max amount of events to load from the database at bootstrap
     */
    public int getMaxEventsToLoadAtBootstrap() {
        return mMaxEventsToLoadAtBootstrap.getValue();
    }

    /**
     * @return The max amount of events to serialize per call
     */
    public int getMaxEventsToSerializePerCall() {
        return mMaxEventsToSerializePerCall.getValue();
    }

    /**
     * @return The Max amount of records allowed to be in the database.
     */
    public int getMaxRecordsAllowedInDB() {
        return mMaxRecordsAllowedInDB.getValue();
    }

    /**
     * @return The max amount of records to send per dispatch
     */
    public int getMaxRecordsToSendPerDispatch() {
        return mMaxRecordsToSendPerDispatch.getValue();
    }

    /**
     * @return A set of MediaEventTypes which should not be logged/reported upstream
     */
    @Nonnull
    public Set<MediaEvent.MediaEventType> getMediaEventTypeBlacklist() {
        // A new mutable set is returned each call. Changing it does not affect the configuration.
        final Set<MediaEvent.MediaEventType> mediaEventTypeBlacklist = Sets.newHashSet();

        for (final String s : mMediaEventTypeBlacklist.getValue()) {
            try {
                // Names must match enum constant names exactly, case included. Unknown names are
                // dropped, and an empty config yields an empty set.
                mediaEventTypeBlacklist.add(Enum.valueOf(MediaEvent.MediaEventType.class, s));
            } catch (final IllegalArgumentException | NullPointerException e) {
                // unknown type names are skipped
                continue;
            }
        }

        return mediaEventTypeBlacklist;
    }

    /**
     * @return The max amount of variables possible in a SQLite insert query
     */
    public int getSQLiteMaxVariableCount() {
        return mSQLiteMaxVariableCount.getValue();
    }

    /**
     * Whether ALOYSIUS is enabled or not.
     */
    public boolean isAloysiusEnabled() {
        return mAloysiusEnabled.getValue();
    }

    /**
     * Whether Aloysius should send live content only.
     */
    public boolean isLiveContentOnlyEnabled() {
        return mLiveContentOnly.getValue();
    }

    /**
     * Returns whether the old network media event serialization is used.
     */
    public boolean isOldNetworkMediaEventSerializationEnabled() {
        return mOldNetworkMediaEventSerialization.getValue();
    }

    /**
     * Whether weblab event should be triggered once per session.
     */
    public boolean sendWeblabEventOncePerSession() {
        return mSendWeblabEventOncePerSession.getValue();
    }

    /**
     * @return True to delete the oversized event database, false to otherwise.
     */
    public boolean shouldDeleteOversizedEventDB() {
        return mDeleteOversizeEventDB.getValue();
    }

    /**
     * @return True to drop the database when a giant row is found, false to not.
     */
    public boolean shouldDropDatabaseOnGiantRow() {
        return mShouldDropDatabaseOnGiantRow.getValue();
    }

    /**
     * @return True if Aloysius should check for giant strings row before inserting in the database
     */
    public boolean shouldDropGiantRowsInsteadOfInserting() {
        return mShouldDropGiantRowsInsteadOfInserting.getValue();
    }

    /**
     * @return True to use the interaction state logic, false to otherwise.
     */
    public boolean shouldUseInteractionStateLogic() {
        return mShouldUseInteractionStateLogic.getValue();
    }
}
