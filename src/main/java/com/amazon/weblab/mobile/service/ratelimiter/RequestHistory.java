package com.amazon.weblab.mobile.service.ratelimiter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The most recent treatment lookups, oldest first, up to a fixed number.
 */
class RequestHistory {
    private final int mMaxSize;
    private final LinkedList<GetTreatmentAssignmentEntry> mEntries = new LinkedList<GetTreatmentAssignmentEntry>();

    RequestHistory(final int maxSize) {
        if (maxSize < 0) {
            throw new IllegalArgumentException("maxSize can't be less than 0.");
        }
        mMaxSize = maxSize;
    }

    /**
     * Adds the latest lookup, dropping the oldest ones beyond the size.
     */
    void addEntry(final GetTreatmentAssignmentEntry entry) {
        if (entry == null) {
            throw new IllegalArgumentException("entry can't be null.");
        }
        mEntries.addLast(entry);
        while (mEntries.size() > mMaxSize) {
            mEntries.removeFirst();
        }
    }

    /**
     * @return a copy of the entries, oldest first
     */
    List<GetTreatmentAssignmentEntry> getHistoryEntries() {
        return new ArrayList<GetTreatmentAssignmentEntry>(mEntries);
    }
}
