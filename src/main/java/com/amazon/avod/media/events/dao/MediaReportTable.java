/*
 * Describes the mediaReport SQLite table for the DBTable contract: an auto-incrementing id, an app
 * instance id and a payload, with an index on id and no constraints or clean-up clause.
 */
package com.amazon.avod.media.events.dao;

import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.upgrade.SequentialUpgradeManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The definition of a table to store media reports for later dispatch.
 */ public class MediaReportTable implements DBTable {

	static final String ID = "id";
	static final String APP_INSTANCE_ID = "appInstanceId";
	static final String PAYLOAD = "payload";

	/**
	 * AUTOINCREMENT makes SQLite hand out ids larger than any used before, so ids are not reused
	 * after rows are deleted. The column accepts a null appInstanceId, though MediaReportRecord
	 * rejects one.
	 */
	private final ImmutableMap<String, String> mColumns = ImmutableMap.<String, String>builder()
			.put(ID, "INTEGER PRIMARY KEY AUTOINCREMENT")
			.put(APP_INSTANCE_ID, "TEXT")
			.put(PAYLOAD, "TEXT NOT NULL")
			.build();

	private final ImmutableMap<String, String> mIndexes = ImmutableMap.<String, String>builder()
			.put(ID, '(' + ID + ')')
			.build();

	@Override
	public String getTableName() {
		return "mediaReport";
	}

	@Override
	public String getCleanUpWhereClause() {
		return null;
	}

	@Override
	public ImmutableMap<String, String> getColumns() {
		return mColumns;
	}

	@Override
	public ImmutableMap<String, String> getIndexes() {
		return mIndexes;
	}

	@Override
	public ImmutableList<DBConstraint> getConstraints() {
		return ImmutableList.of();
	}

	/**
	 * @hide no-op upgrade manager as this is the first version of the table.
	 */
	static class MediaReportUpgradeManager extends SequentialUpgradeManager<SQLiteDatabase> {
	}
}
