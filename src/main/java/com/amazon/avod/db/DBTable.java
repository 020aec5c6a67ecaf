package com.amazon.avod.db;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * The schema of one database table, from which the open helper creates the table and its indexes.
 */
public interface DBTable {
    /**
     * @return the column names mapped to their SQL type and column constraints, in column order.
     */
    ImmutableMap<String, String> getColumns();

    /**
     * @return the table constraints written after the columns.
     */
    ImmutableList<DBConstraint> getConstraints();

    /**
     * @return the index names mapped to the parenthesized column list each covers.
     */
    ImmutableMap<String, String> getIndexes();

    /**
     * @return the WHERE clause selecting the rows removed on clean-up; null removes every row.
     */
    String getCleanUpWhereClause();

    String getTableName();
}
