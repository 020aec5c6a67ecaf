package com.amazon.avod.drm.db;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * The database of the DRM content registry: the content table and, since version 3, the owner
 * table.
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
class DrmContentDatabase extends ADatabaseInstance {
    static final String DATABASE_NAME = "drmcontent";
    static final int DATABASE_VERSION = 3;

    DrmContentDatabase() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.USER_PRIVATE);
        addTable(new DrmContentTable());
        addTable(new DrmOwnerTable());
    }
}
