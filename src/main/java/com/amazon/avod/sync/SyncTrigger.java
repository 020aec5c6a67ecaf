package com.amazon.avod.sync;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The enumeration of possible triggers for syncing user data.
 */
public enum SyncTrigger implements NamedEnum, MetricParameter {
    /**
     * Each constant carries the string it is matched and reported by. Several are broadcast action
     * names and others are plain labels.
     */
    START_FTUE("com.amazon.kindle.intent.START_FTUE"),
    RESTORE_CONTENT("com.amazon.backup.intent.RESTORE_CONTENT"),
    GLOBAL_SYNC("com.amazon.intent.SYNC"),
    PERIODIC_SYNC("periodic_sync"),
    DELAYED_PERIODIC_SYNC("delayed_periodic_sync"),
    STARTUP("application_startup"),
    ACCOUNT_ADDED("com.amazon.dcp.sso.action.account.added"),
    SECONDARY_ACCOUNT_ADDED("com.amazon.dcp.sso.action.account.secondary.added"),
    COR_PFM_CHANGED("com.amazon.dcp.sso.broadcast.CORPFMHasChanged"),
    ACCOUNT_REMOVED("com.amazon.dcp.sso.action.account.removed"),
    SECONDARY_ACCOUNT_REMOVED("com.amazon.dcp.sso.action.secondary.account.removed"),
    DOWNLOADS("downloads"),
    DOWNLOADS_FORCE_SYNC("downloads_force_sync"),
    CMS_SYNC("cms_sync"),
    CMS_PURGE_CAROUSEL_FOR_CURRENT_USER("cms_purge_carousel_for_current_user"),
    EVENTS("event_sync"),
    LANGUAGE_CHANGE("language_change"),
    CHANNEL_SYNC("channel_sync"),
    ALL("all");
    public static final String SYNC_KEY = "sync_trigger";

    /**
     * @param triggerName The string identifier for the trigger to find.
     * @return The enum constant matching the given trigger, or {@link SyncTrigger#ALL} if none match.
     */
    @Nonnull
    public static SyncTrigger findByValue(@Nonnull final String triggerName) {
        Preconditions.checkNotNull(triggerName, "value");

        // Linear scan in declaration order, with an exact, case-sensitive match on the value
        // string rather than the constant name.
        for (SyncTrigger trigger : SyncTrigger.values()) {
            if (triggerName.equals(trigger.getValue())) {
                return trigger;
            }
        }

        // An unknown string falls back to ALL instead of throwing. A caller therefore cannot tell
        // an unrecognised trigger from a literal "all".
        return SyncTrigger.ALL;
    }

    private final String mName;
    /**
     * Constructs an enum with the given value
     * @param value The name of the enum
     */
    private SyncTrigger(final String value) {
        mName = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getValue() {
        return mName;
    }

    /**
     * Metrics report the same string that getValue returns.
     */
    @Nonnull
    @Override
    public String toReportableString() {
        return mName;
    }
}
