package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * The downloads database: the downloads, their DRM records, title, season and series metadata and
 * offers, and the messages shown for downloads. It lives in the global shared directory.
 */
public class DownloadsDatabase extends ADatabaseInstance {

    public static final String DOWNLOADS_DATABASE_NAME = "downloads";

    /**
     * The schema version the tables build, matching the last upgrade step (23 to 24).
     */
    public static final int DOWNLOADS_DATABASE_VERSION = 24;

    public DownloadsDatabase() {
        super(DOWNLOADS_DATABASE_NAME, DOWNLOADS_DATABASE_VERSION, Scope.GLOBAL);
        // Referenced tables come before the tables whose foreign keys point at them.
        addTable(new DrmTable());
        addTable(new TitleOffersTable());
        addTable(new SeriesOffersTable());
        addTable(new SeasonOffersTable());
        addTable(new SeriesMetadataTable());
        addTable(new SeasonMetadataTable());
        addTable(new TitleMetadataTable());
        addTable(new DownloadsTable());
        addTable(new DownloadDisplayMessagesTable());
    }
}
