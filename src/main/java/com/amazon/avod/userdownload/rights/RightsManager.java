package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * Handles the management of RightsEvents
 */
@Singleton
public class RightsManager {
    private final EventManager mEventManager;
    private final SessionManager mSessionManager;
    private final AndroidIdentity mIdentity;
    private final ReleaseRightsEventCompletionListenerProxy mReleaseRightsListenerProxy;

    /**
     * Wires the process-wide EventManager, SessionManager and identity singletons. It is
     * package-private, so outside the package the only instance is the one from getInstance().
     */
    RightsManager() {
        this(EventManager.getInstance(), new RightsEventModelFactory(), SessionManager.getInstance(),
                MediaSystemSharedDependencies.getInstance().getIdentity(), new ReleaseRightsEventCompletionListenerProxy());
    }

    /**
     * Singleton holder class so that the Singleton instance gets initialized lazily.
     */
    private static class SingletonHolder {
        /**
         * Holder idiom: the JVM creates INSTANCE on the first getInstance() call, under its
         * class-initialisation lock. Registering the Licensing event type is therefore also
         * deferred until then.
         */
        private static final RightsManager INSTANCE = new RightsManager();
    }

    /**
     * Every call registers eventFactory for EventType.Licensing with the given EventManager, so
     * tests should pass their own EventManager.
     */
    @VisibleForTesting
    RightsManager(@Nonnull final EventManager eventManager, @Nonnull final RightsEventModelFactory eventFactory,
                  @Nonnull final SessionManager sessionManager, @Nonnull final AndroidIdentity identity,
                  @Nonnull final ReleaseRightsEventCompletionListenerProxy releaseRightsListenerProxy) {
        // Each dependency fails fast with a NullPointerException naming the argument, before the
        // factory is touched.
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mReleaseRightsListenerProxy = Preconditions.checkNotNull(releaseRightsListenerProxy, "releaseRightsListenerProxy");
        // The factory gets the proxy before it is registered, so it is set up before EventManager
        // can use it.
        eventFactory.initialize(mReleaseRightsListenerProxy);

        // Tell the EventManager about the new EventType
        mEventManager.registerEventType(EventType.Licensing, eventFactory);
    }

    @Nonnull
    public static RightsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Queue a licensing event to be sent to the server
     *
     * @param licenseEvent the event to be sent
     */
    private void queueLicenseEventAndTryToSend(final @Nonnull EventData licenseEvent) {
        // Returns once the event is handed to EventManager. Callers learn nothing here about
        // whether it reached the server.
        mEventManager.processEventAsync(licenseEvent);
    }

    /**
     * Subscribe to the ReleaseRightsEventCompletion notification
     *
     * @param listener to be attached to the release rights event completion proxy
     */
    public void addReleaseRightsEventCompletionListener(final ReleaseRightsEventCompletionListener listener) {
        mReleaseRightsListenerProxy.addListener(listener);
    }

    /**
     * Release rights for all registered users
     */
    public void bulkReleaseRightsForAllUsers() {
        // Queues one bulk-release event per registered user. An empty household queues nothing.
        for (final User user :  mIdentity.getHouseholdInfo().getAllRegisteredUsers()) {
            bulkReleaseRightsForUser(user.getAccountId());
        }
    }

    /**
     * Release downloaded rights for the given account
     *
     * @param credentialGroup the account whose rights are released
     */
    public void bulkReleaseRightsForUser(@Nonnull final String credentialGroup) {
        DLog.logf("DWNLD Bulk-Releasing rights for customer");
        // The session id is read when the event is queued, not when it is sent.
        queueLicenseEventAndTryToSend(RightsEventModelFactory.createBulkReleaseEventData(credentialGroup, mSessionManager.getSessionId()));
    }

    /**
     * Report that a download right has been consumed for the given title id
     *
     * @param titleId GTI for the title
     */
    public void consumeDownloadRight(@Nonnull final String titleId) {
        DLog.logf("DWNLD Reporting right consumption for titleId %s", titleId);
        queueLicenseEventAndTryToSend(RightsEventModelFactory.createConsumeEventData(titleId, mSessionManager.getSessionId()));
    }

    /**
     * Release download rights for the specified application for the given titleId
     *
     * @param titleId GTI for the title
     * @param owningApplication the app that owns the title
     * @param rightsResultEvent the rights event associated with this action
     */
    public void releaseRights(@Nonnull final String titleId, @Nonnull final String owningApplication,
            @Nonnull final String rightsResultEvent) {
        DLog.logf("DWNLD Releasing rights for titleId %s", titleId);

        // The QA event is sent before queueing, so it records the request, not a completed
        // release.
        QALog.newQALog(QALog.QAEvent.DOWNLOAD_RELEASE_RIGHT_QUEUED)
                .addMetric(QALog.QAMetric.TITLE_ID, titleId)
                .addMetric(QALog.QAMetric.OWNING_APPLICATION, owningApplication)
                .send();

        queueLicenseEventAndTryToSend(RightsEventModelFactory.createReleaseEventData(
                titleId, owningApplication, rightsResultEvent, mSessionManager.getSessionId()));
    }

    /**
     * Unsubscribe from the ReleaseRightsEventCompletion notification
     *
     * @param listener to be detached from the release rights event completion proxy
     */
    public void removeReleaseRightsEventCompletionListener(final ReleaseRightsEventCompletionListener listener) {
        mReleaseRightsListenerProxy.removeListener(listener);
    }

    /**
     * Notified when a Release Rights event has completed
     */
    public interface ReleaseRightsEventCompletionListener {
        /**
         * Called through the proxy, once for each registered listener.
         */
        void onReleaseRightsEventCompletion();
    }

    /**
     * Proxy class that notifies all registered listeners about the updated state
     */
    private static class ReleaseRightsEventCompletionListenerProxy extends SetListenerProxy<ReleaseRightsEventCompletionListener> implements ReleaseRightsEventCompletionListener {
        @Override
        public void onReleaseRightsEventCompletion() {
            // Listeners run one after another on the calling thread. If one throws, the rest are
            // not notified.
            for (final ReleaseRightsEventCompletionListener listener : getListeners()) {
                listener.onReleaseRightsEventCompletion();
            }
        }
    }

}
