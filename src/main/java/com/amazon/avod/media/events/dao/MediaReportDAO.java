package com.amazon.avod.media.events.dao;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for a Data Access Object representation used by {@link com.amazon.avod.media.events.clientapi.MediaReportClient}.
 */
public interface MediaReportDAO {

    /**
     * Inserts the given {@link MediaReportRecord} into this database and returns
     * a new {@link MediaReportRecord} with the record's row ID.
     *
     * @param mediaReport the report record to store
     * @return the persisted record this payload was mapped to.
     */
    public MediaReportRecord insert(@Nonnull final MediaReportRecord mediaReport);

    /**
     * Gets a previously inserted {@link MediaReportRecord} using it's row ID.
     * @param id the id of a {@link MediaReportRecord} previously inserted.
     * @return null if no record exists for the given ID.
     */
    @Nullable
    public MediaReportRecord getById(long id);

    /**
     * @return all ids of previously inserted {@link MediaReportRecord} instances.
     *          An empty list if none have been inserted.
     */
    public List<Long> getAllIds();

    /**
     * Gets all previously inserted {@link MediaReportRecord} instances as a list.
     * End result may be extremely large, handle with care.
     * @return a list of report records.  An empty list if none have been inserted.
     */
    public List<MediaReportRecord> getAll();

    /**
     * Deletes the given media report from this DAO.
     *
     * @param id the id of the payload to delete
     * @return true if the record was deleted, false otherwise.
     */
    public boolean remove(long id);

    /**
     * Clears the DAO and deletes all data.
     * Use with extreme caution and only as needed.
     */
    public void clear();

}
