package com.amazon.avod.db;

/**
 * A table constraint, written into the CREATE TABLE statement after the columns.
 */
public interface DBConstraint {
    /**
     * @return the constraint clause, e.g. "UNIQUE (a, b) ON CONFLICT REPLACE".
     */
    String toConstraintQuery();
}
