package com.amazon.avod.db;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Defines a uniqueness constraint over one or more columns, with the action SQLite takes when a
 * row breaks it (e.g. "REPLACE", "IGNORE", "ABORT").
 */
public class UniquenessConstraint implements DBConstraint {

    private final ImmutableList<String> mColumns;
    private final String mConflictAction;

    public UniquenessConstraint(@Nonnull final ImmutableList<String> columns, @Nonnull final String conflictAction) {
        mColumns = Preconditions.checkNotNull(columns, "columns");
        mConflictAction = Preconditions.checkNotNull(conflictAction, "conflictAction");
    }

    @Override
    public String toConstraintQuery() {
        // Example: columns (asin, user_id) with REPLACE give "UNIQUE (asin, user_id) ON CONFLICT REPLACE".
        return String.format("UNIQUE (%s) ON CONFLICT %s", Joiner.on(", ").join(mColumns), mConflictAction);
    }
}
