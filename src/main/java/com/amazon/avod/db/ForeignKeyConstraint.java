/*
 * Builds the FOREIGN KEY clause of a table constraint from a local column and a referenced table,
 * optionally naming the referenced column.
 */
package com.amazon.avod.db;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Defines a constraint with one column referencing another table, optionally including the referenced column.
 *
 */
public class ForeignKeyConstraint implements DBConstraint {

    private final String mColumn;
    private final String mChildTable;
    private final Optional<String> mChildTableColumn;

    public ForeignKeyConstraint(@Nonnull final String column, @Nonnull final String childTable) {
        mColumn = Preconditions.checkNotNull(column, "column");
        mChildTable = Preconditions.checkNotNull(childTable, "childTable");
        mChildTableColumn = Optional.absent();
    }

    public ForeignKeyConstraint(@Nonnull final String column, @Nonnull final String childTable, @Nonnull final String childTableColumn) {
        mColumn = Preconditions.checkNotNull(column, "column");
        mChildTable = Preconditions.checkNotNull(childTable, "childTable");
        mChildTableColumn = Optional.of(Preconditions.checkNotNull(childTableColumn, "childTableColumn"));
    }

    @Override
    public String toConstraintQuery() {
        // For example, column "asin", table "titles" and column "id" give "FOREIGN KEY (asin)
        // REFERENCES titles(id)"; without the column the result is "FOREIGN KEY (asin) REFERENCES
        // titles". Names are inserted without quoting.
        final String reference = mChildTableColumn.isPresent() ? String.format("%s(%s)", mChildTable, mChildTableColumn.get()) : mChildTable;

        return String.format("FOREIGN KEY (%s) REFERENCES %s", mColumn, reference);
    }
}
