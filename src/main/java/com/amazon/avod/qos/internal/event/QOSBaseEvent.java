package com.amazon.avod.qos.internal.event;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallEvent;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Base class for generic QOS events, provides common params and access to the remote event service
 */
public abstract class QOSBaseEvent extends ServiceCallEvent<Void> {

    /**
     * Reporting service used to submit all events to the server
     */
    protected final ReportEventServiceClient mReportEventClient;

    /**
     * Core policies related to QOS event transmission
     */
    protected final QOSEventConfig mEventConfig;

    /**
     * {@inheritDoc}
     */
    public QOSBaseEvent(final EventData mutableData,
            final EventPolicy policy,
            @Nonnull final NetworkConnectionManager networkConnMgr,
            @Nonnull final QOSEventConfig  config,
            @Nonnull final ReportEventServiceClient client) {
        super(mutableData, policy, networkConnMgr);
        mEventConfig = config;
        mReportEventClient = client;
    }

    @Override
    protected ReportEventServiceClient getClient() {
        return mReportEventClient;
    }

    /**
     * With a WAN connection, the event is only sent if the config allows sending over the WAN.
     * Without one, the event is only sent if any data connection is available.
     */
    @Override
    protected EventResponse preprocessLocally(final EventPersistance eventPersistance) {
      // Sending is allowed under this rule: with a WAN connection the config flag alone decides;
      // without one, any data connection is enough.
      final boolean isOverWAN = mNetworkConnectionManager.hasWANConnection()
              ? mEventConfig.getSendBatchEventsOverWAN()
                      : mNetworkConnectionManager.hasDataConnection();

      if (!isOverWAN) {
          return EventResponse.forSkipped();
      } else {
          // Null means no local response was produced; only the not-allowed case returns a skipped
          // response.
          return null;
      }
    }

    /**
     * Append the metadata string that we add to any event
     *
     * @param theClientRequestParams the request parameters to add the metadata to
     */
    protected void putQOSMetadataParams(final Map<String, String> theClientRequestParams) {
        theClientRequestParams.put("version", "1");
        // Both puts overwrite any existing "version" or "clientTime" key in the caller's map. The
        // time is taken when the request is built, in epoch milliseconds.
        theClientRequestParams.put("clientTime", String.valueOf(System.currentTimeMillis()));
    }

}
