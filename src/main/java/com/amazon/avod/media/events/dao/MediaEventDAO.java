package com.amazon.avod.media.events.dao;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Interface for a DAO representation used by {@link com.amazon.avod.media.events.MediaEventQueue}.
 */
public interface MediaEventDAO {
    /**
     * Inserts the given {@link MediaEventRecord} into this database and returns
     * a new {@link MediaEventRecord} with the record's row ID.
     *
     * @param event the event record to store
     * @return the persisted record this event was mapped to.
     */
    public MediaEventRecord insert(@Nonnull final MediaEventRecord event);

    /**
     * Retrieves the stored events whose appinstanceId is not null.
     *
     * @return the matching events stored for later dispatch.
     */
    public List<MediaEventRecord> getNonNullAppInstanceId();

    /**
     * Back fills the appinstanceId.
     *
     * @param appinstanceId the appinstanceId to set.
     */
    public List<MediaEventRecord> backfillAppInstanceId(@Nonnull final String appinstanceId);

    /**
     * Retrieves the oldest {@code limit} events stored for later dispatch, or
     * all records if {@code limit} is greater then or equal to the amount of
     * events currently stored in this data access object.
     *
     * @param limit the number of events to retrieve
     * @return the a limited list of events stored for later dispatch.
     */
    public List<MediaEventRecord> getOldestEvents(final long limit);

    /**
     * Retrieves the number of events stored for later dispatch in this DAO.
     *
     * @return the record count of events stored for later dispatch.
     */
    public long fastGetDBSize(long cleanUpThreshold, boolean considerBackfill);

    /**
     * Deletes the given events from this DAO.
     *
     * @param appinstanceId app instance id to remove events based on.
     * @param sequences the sequences of events to delete.
     * @return the number of events deleted.
     */
    public int remove(@Nonnull final String appinstanceId, @Nonnull final List<Long> sequences);

    /**
     * Returns the highest ID stored, used for recovery purposes.
     *
     * @return the highest sequence number stored.
     */
    public long getLatestId();

    /**
     * Clears the DAO of any events stored for later dispatch.
     *
     * @return the number of events removed as a result of this execution.
     */
    public int clear();


}
