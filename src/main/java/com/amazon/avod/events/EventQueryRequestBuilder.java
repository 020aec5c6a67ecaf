/*
 * Collects filter clauses, sort orders and a row window through chained calls, then build() turns
 * them into an EventQueryRequest of selection, positional arguments, sort order and limit strings.
 * Every typed add*Match method goes through addMatch, which asks the MatchType for a clause with a
 * "?" placeholder, or an IS NULL form when the value is null. Clauses and arguments come out in
 * call order, so arguments line up with their placeholders.
 */
package com.amazon.avod.events;

import com.amazon.avod.util.compare.OrderBy;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A builder for a query request that requests events from the event manager
 */
public class EventQueryRequestBuilder {

    /**
     * Keyed by clause text in insertion order; adding the same clause again replaces its value but
     * keeps its original position.
     */
    private final Map<String, String> mSelectionArgs;
    private final List<String> mOrdering;
    private long mOffset;
    private long mLimit;

    /**
     * Factory method to create a new EventQueryRequestBuilder
     * @return the EventQueryRequestBuilder
     */
    public static EventQueryRequestBuilder start() {
        return new EventQueryRequestBuilder();
    }

    public EventQueryRequestBuilder() {
        mSelectionArgs = Maps.newLinkedHashMap();
        mOrdering =  Lists.newLinkedList();
        mOffset = 0;
        // A negative limit means no limit, and build() then returns a null limit string.
        mLimit = -1;
    }

    public EventQueryRequestBuilder addIdMatch(final long eventId) {
            return addMatch(EventQueryRequest.Fields.ID, EventQueryRequest.MatchType.EQUALS, Long.toString(eventId));
    }

    /**
     * Processed is matched as "1" or "0" rather than a boolean literal.
     */
    public EventQueryRequestBuilder addIsProcessedMatch(final boolean isProcessed) {
        return this.addMatch(
                EventQueryRequest.Fields.PROCESSED,
                EventQueryRequest.MatchType.EQUALS,
                isProcessed ? "1" : "0");
    }

    public EventQueryRequestBuilder addMatch(@Nonnull final String property,
                                             @Nonnull final EventQueryRequest.MatchType matchType,
                                             @Nullable final String value) {
        mSelectionArgs.put(matchType.createSelection(property, value), value);
        return this;
    }

    public EventQueryRequestBuilder addOrderBy(final OrderBy orderBy) {
        mOrdering.add(orderBy.toString());
        return this;
    }

    /**
     * Matches Priority against the enum ordinal, so the first constant matches "0".
     */
    public EventQueryRequestBuilder addPriorityMatch(
            @Nonnull final EventPriority priority) {
        return this.addMatch(
                EventQueryRequest.Fields.PRIORITY,
                EventQueryRequest.MatchType.EQUALS,
                Integer.toString(priority.ordinal()));
    }

    public EventQueryRequestBuilder addSessionIdMatch(@Nullable final String sessionId) {
        return this.addMatch(EventQueryRequest.Fields.SESSION_ID, EventQueryRequest.MatchType.EQUALS, sessionId);
    }

    /**
     * Add a ASIN match for query for a specific ASIN.
     *
     * @param tag The asin to query for.
     */
    public EventQueryRequestBuilder addTagMatch(@Nullable final String tag) {
        return addMatch(EventQueryRequest.Fields.TAG, EventQueryRequest.MatchType.EQUALS, tag);
    }


    public EventQueryRequestBuilder addTypeMatch(@Nonnull final EventType type) {
        return addMatch(EventQueryRequest.Fields.TYPE, EventQueryRequest.MatchType.EQUALS, type.name());
    }

    public EventQueryRequest build() {
        final List<String> selectionClauses = Lists.newLinkedList();
        final List<String> selectionArgs = Lists.newLinkedList();
        // Null values are skipped because their IS NULL or IS NOT NULL clause has no placeholder
        // to fill.
        for (Map.Entry<String, String> entry : mSelectionArgs.entrySet()) {
            selectionClauses.add(entry.getKey());
            if (entry.getValue() != null) {
                selectionArgs.add(entry.getValue());
            }
        }
        // For a priority match on the first constant, then Processed false and ID GREATER "-1",
        // this gives "Priority = ? AND Processed = ? AND _id > ?" with args ["0", "0", "-1"].
        final String selection = Joiner.on(" AND ").join(selectionClauses);
        final String[] selectionArgArray = selectionArgs.toArray(new String[0]);
        final String sortOrder = mOrdering.isEmpty() ? null : Joiner.on(", ").join(mOrdering);
        // A negative offset is clamped to 0, so setLimit(0, 200) yields "0, 200".
        final String limit = mLimit < 0 ? null : String.format(Locale.US, "%d, %d", mOffset < 0 ? 0 : mOffset, mLimit);

        // The request reads only values computed above, so later builder calls do not change it.
        return new EventQueryRequest() {
            @Override
            public String getSelection() { return selection; }

            @Override
            public String[] getSelectionArgs() { return selectionArgArray; }

            @Override
            public String getSortOrder() { return sortOrder; }

            @Override
            public String getLimit() { return limit; }

            @Override
            public String toString() {
                return String.format(Locale.US,
                        "select=[%s], args=[%s], sort=[%s], limit=[%s]",
                        getSelection(), Arrays.toString(getSelectionArgs()), getSortOrder(), getLimit());
            }
        };
    }

    /**
     * Values are stored without checks; a negative limit disables the limit in build().
     */
    public EventQueryRequestBuilder setLimit(final long offset, final long limit) {
        mOffset = offset;
        mLimit = limit;
        return this;
    }
}
