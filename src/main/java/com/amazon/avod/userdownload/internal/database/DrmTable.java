/*
 * Describes the drm table's schema as an immutable map of column name to SQL type text, plus empty
 * index and constraint collections. getColumnsForVersion starts from four base columns and adds
 * one column at each version threshold. The static fields hold the results for version 24, and the
 * DBTable getters return those same instances. Column names come from the ColumnNames chain, where
 * each ColumnNames_Vn subclass adds the name first used at version n, matching the threshold that
 * adds it.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The schema representing the DRM database table model.
 */
public class DrmTable implements DBTable {
	
	/**
	 * Inherits every name down to ColumnNames_V1 through the chain, so callers reach the column
	 * names of all versions through this one class.
	 */
	public static class ColumnNames extends ColumnNames_V22 { }

    private static class Constraints extends Constraints_V1 { }

    private static class IndexNames extends IndexNames_V1 { }

    public static final String TABLE_NAME = "drm";

    /**
     * Built once when the class loads, for version 24, which passes every threshold and so holds
     * all nine columns.
     */
    private static final ImmutableMap<String, String> COLUMNS = getColumnsForVersion(24);
    private static final ImmutableMap<String, String> INDICES = getIndexesForVersion(24);
    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(24);

    public DrmTable() {
	}
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
	}

	public static ImmutableMap<String, String> getColumnsForVersion(int version) {
		ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
				.put(ColumnNames.DRM_ASSET_ID, "TEXT PRIMARY KEY")
				.put(ColumnNames.LICENSE_TYPE, "TEXT")
				.put(ColumnNames.EXPIRY_TIME, "INTEGER")
				.put(ColumnNames.VIEWING_PERIOD_HOURS, "INTEGER");
	
		// Versions 1 to 6 get only the four base columns. Version 7, zero and negative versions
		// also end with those four, because they skip this return but fail every later threshold.
		if ((version == 1) || (version == 2) || (version == 3) ||
			(version == 4) || (version == 5) || (version == 6)) {
			return builder.build();
		}

		// Only versions above 7 add this column.
		if (version > 7) {
		    builder.put(ColumnNames.OFFLINE_KEYID, "TEXT");
		}
		
		// The thresholds add up: version 10 passes both > 7 and > 9, giving the base four plus
		// offline_keyid and drm_scheme, six columns in all.
		if (version > 9) {
		    builder.put(ColumnNames.DRM_SCHEME, "TEXT");
		}
		
		if (version > 10) {
		    builder.put(ColumnNames.RENDERER_SCHEME, "TEXT");
		}
		
		if (version > 18) {
			builder.put(ColumnNames.ERROR_CODE, "TEXT");
		}

        // From version 22 on, last_refresh_sec is declared NOT NULL DEFAULT 0, so a row with no
        // value stored still reads 0.
        if (version > 21) {
            builder.put(ColumnNames.LAST_REFRESH_TIME_SEC, "INTEGER NOT NULL DEFAULT 0");
        }
		
		return builder.build();
	}

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return CONSTRAINTS;
    }

	/**
	 * Returns an empty list for every version.
	 */
	public static ImmutableList<DBConstraint> getConstraintsForVersion(int version) {
		return new ImmutableList.Builder<DBConstraint>().build();
	}

    @Override
	public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    /**
     * Returns an empty map for every version.
     */
    public static ImmutableMap<String, String> getIndexesForVersion(int version) {
	    return new ImmutableMap.Builder<String, String>().build();
	}

    private static class ColumnNames_V22 extends ColumnNames_V19 {
        public static final String LAST_REFRESH_TIME_SEC = "last_refresh_sec";
    }

    private static class ColumnNames_V19 extends ColumnNames_V11 {
        public static final String ERROR_CODE = "error_code";
    }

    private static class ColumnNames_V11 extends ColumnNames_V10 {
        public static final String RENDERER_SCHEME = "renderer_scheme";
    }

    private static class ColumnNames_V10 extends ColumnNames_V8 {
        public static final String DRM_SCHEME = "drm_scheme";
    }

    private static class ColumnNames_V8 extends ColumnNames_V1 {
        public static final String OFFLINE_KEYID = "offline_keyid";
    }

    private static class ColumnNames_V1 {
		public static final String DRM_ASSET_ID = "drm_asset_id";
        public static final String LICENSE_TYPE = "type";
        public static final String EXPIRY_TIME = "expiry";
        public static final String VIEWING_PERIOD_HOURS = "view_hours";
    }

    private static class IndexNames_V1 {
    }

    private static class Constraints_V1 {
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
