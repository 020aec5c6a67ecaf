package com.amazon.avod.db.util;

import com.amazon.avod.db.DBConstraint;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Utilities for schema updates.
 */
public class DBSchemaUtils {
    /**
     * One stateless instance shared by all calls; it turns a column entry such as ("id",
     * "INTEGER") into "id INTEGER".
     */
    private static final Function<Map.Entry<String, String>, String> TABLE_COLUMNS_FUNCTION = new TableColumnsFunction();

    public static String addColumnStatement(final String tableName,
                                            final String columnName,
                                            final String columnType) {
        // Arguments go into the SQL as given, so ("t", "c", "TEXT") gives "ALTER TABLE t ADD
        // COLUMN c TEXT".
        return "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
    }

    public static String addColumnStatement(final String tableName,
                                            final String columnName,
                                            final String columnType,
                                            final String defaultColumn) {
        // The default goes in as raw SQL text, so a string default must carry its own quotes, e.g.
        // "'x'".
        return addColumnStatement(tableName, columnName, columnType) + " DEFAULT " + defaultColumn;
    }

    /**
     * SQLite requires multiple steps to restore dropped columns.
     * This will create a ImmutableList of create statements in order.
     *
     * @param tableName Name of original table
     * @param backupTableName Name of table with missing columns
     * @param columns Columns to provided values for
     * @param constraints Needed if dropping a primary key
     * @throws NullPointerException
     */
    @Nonnull
    public static ImmutableList<String> createBackupTableStatements(
            @Nonnull final String tableName, @Nonnull final String backupTableName,
            @Nonnull final ImmutableMap<String, String> columns,
            @Nonnull final ImmutableList<DBConstraint> constraints, boolean deleteOriginal) {
        // The order matters: the backup table must exist before rows are copied into it, and the
        // copy must finish before the original is emptied.
        ImmutableList.Builder<String> listBuilder = ImmutableList.builder();

        // Backup tableName
        listBuilder.add(createTableStatement(backupTableName, columns, constraints));
        // The INSERT has no target column list, so values land by position. This works because the
        // backup table was built from the same map and shares its key order.
        listBuilder.add(String.format("INSERT INTO %s SELECT %s FROM %s",
                        backupTableName, Joiner.on(", ").join(columns.keySet()), tableName));

        // dropColumnStatements passes false because the original table is dropped afterwards
        // anyway.
        if (deleteOriginal) {
            listBuilder.add("DELETE FROM " + tableName);
        }

        return listBuilder.build();
    }

    public static String createIndexStatement(final String tableName, final String indexName, final String indexColumns) {
        // indexColumns follows tableName with nothing in between, so it must supply its own
        // leading space and parentheses, e.g. " (a, b)".
        return "CREATE INDEX " + indexName + " ON " + tableName + indexColumns;
    }

    /**
     * SQLite requires multiple steps to restore dropped columns.
     * This will create a ImmutableList of create statements in order.
     *
     * @param tableName Name of restored table
     * @param backupTableName Name of table with missing columns to pull from
     * @param columns Columns to copy data from
     * @throws NullPointerException
     */
    @Nonnull
    public static ImmutableList<String> createRestoreDataStatements(
            @Nonnull final String tableName, @Nonnull final String backupTableName,
            @Nonnull final ImmutableMap<String, String> columns) {
        ImmutableList.Builder<String> listBuilder = ImmutableList.builder();

        // Indexes are not re-created here
        listBuilder.add("DELETE FROM " + tableName);
        // The target columns are filled by position, so the map's key order must match tableName's
        // column layout.
        listBuilder.add(String.format("INSERT INTO %s SELECT %s FROM %s",
                tableName, Joiner.on(", ").join(columns.keySet()), backupTableName));
        // The backup is dropped only after its rows have been copied back.
        listBuilder.add("DROP TABLE " + backupTableName);

        return listBuilder.build();
    }

    /**
     * Reverses {@link #createBackupTableStatements(String, String, ImmutableMap, ImmutableList, boolean)}.
     * Drops the original table, renames the backup table to the original name,
     * then re-adds the indexes.
     */
    @Nonnull
    public static ImmutableList<String> createRestoreTableStatements(
            @Nonnull final String tableName, @Nonnull final String backupTableName,
            @Nonnull final ImmutableMap<String, String> indexes) {
        ImmutableList.Builder<String> listBuilder = ImmutableList.builder();

        // The original must be dropped first, because the rename needs its name to be free.
        listBuilder.add("DROP TABLE " + tableName);

        listBuilder.add(String.format("ALTER TABLE %s RENAME TO %s", backupTableName, tableName));

        // Indexes on the dropped table go with it, so each map entry (index name to column text)
        // is re-created on the renamed table.
        for (Map.Entry<String, String> entry : indexes.entrySet()) {
            listBuilder.add(createIndexStatement(tableName, entry.getKey(), entry.getValue()));
        }

        return listBuilder.build();
    }

    public static String createTableStatement(final String tableName,
                                              final Map<String, String> tableColumns) {
       return createTableStatement(tableName, tableColumns, ImmutableList.<DBConstraint>of());
    }

    public static String createTableStatement(@Nonnull final String tableName,
                                              @Nonnull final Map<String, String> tableColumns,
                                              @Nonnull final ImmutableList<DBConstraint> constraints) {
        Preconditions.checkNotNull(tableName, "tableName");
        Preconditions.checkNotNull(tableColumns, "tableColumns");
        Preconditions.checkNotNull(constraints, "constraints");

        // A lazy view over the entries; the map's iteration order decides the column order in the
        // CREATE statement.
        Collection<String> columns = Collections2.transform(tableColumns.entrySet(),
                TABLE_COLUMNS_FUNCTION);

        StringBuilder query = new StringBuilder();

        // add table name
        query.append("CREATE TABLE ").append(tableName).append(" (");

        // add columns
        Joiner.on(", ").appendTo(query, columns);

        // add constraints
        for (DBConstraint constraint : constraints) {
            // Constraints follow all the columns, each one after a " , " separator.
            query.append(" , ").append(constraint.toConstraintQuery());
        }
        query.append(')');

        return query.toString();
    }

    /**
     * @throws NullPointerException
     */
    @Nonnull
    public static ImmutableList<String> dropColumnStatements(
            @Nonnull final String tableName,
            @Nonnull final ImmutableMap<String, String> columns,
            @Nonnull final ImmutableList<DBConstraint> constraints,
            @Nonnull final ImmutableMap<String, String> restoredIndexes) {
        // The backup name is fixed, e.g. "items" becomes "items_backup". An existing table with
        // that name would make the CREATE fail.
        final String backupTableName = tableName + "_backup";

        // The result is create backup, copy kept columns, drop original, rename backup, re-create
        // indexes. Columns left out of the map are lost.
        return ImmutableList.<String>builder()
                .addAll(createBackupTableStatements(tableName, backupTableName, columns, constraints, false))
                .addAll(createRestoreTableStatements(tableName, backupTableName, restoredIndexes))
                .build();
    }

    private static class TableColumnsFunction implements Function<Map.Entry<String, String>, String> {
        @Override
        public String apply(final Map.Entry<String, String> columnEntry) {
            return columnEntry.getKey() + " " + columnEntry.getValue();
        }
    }
}
