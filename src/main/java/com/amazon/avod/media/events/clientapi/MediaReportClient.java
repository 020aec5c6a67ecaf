package com.amazon.avod.media.events.clientapi;

import javax.annotation.Nonnull;

/**
 * Talks to the media event reporting service.
 */
public interface MediaReportClient {
    /**
     * Fetches the settings the service gives a client when it starts.
     */
    BootstrapConfig bootstrap() throws InvalidRequestException, ServerResponseException;

    /**
     * Sends a report of events.
     *
     * @return the settings the service sends back for later reports
     */
    UpdateConfig submitReport(@Nonnull MediaReport mediaReport) throws InvalidRequestException, ServerResponseException;
}
