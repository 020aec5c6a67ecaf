package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.AbstractMap;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * In-memory, mutable, bitrate-optimal view of known-cached fragments.
 *
 * Not thread-safe
 */
public class CachedContentView {
    /*
     * Sorted list of closed, mutually-disjoint content spans, each tagged with the quality level it was cached at.
     * Adjacent chunks with the same quality level are merged into a single span.
     */
    private final List<EntryTuple> mRanges = Lists.newLinkedList();

    /**
     * Appends chunkNumber at the current iterator position, which add() leaves at the end of the
     * list. prev is the last entry, or null when the list is empty. A new single-chunk entry is
     * created unless prev can simply be extended.
     */
    private void insertAfter(final int chunkNumber, final @Nullable QualityLevel qualityLevelBeingCached,
                             final @Nullable EntryTuple prev, final @Nonnull ListIterator<EntryTuple> itr) {
        // Case 1, prev is null or prev doesn't have the same quality level or prev is not adjacent to chunkNumber
        if ((prev == null) || (prev.getValue().upperEndpoint() != (chunkNumber - 1)
                || !isSameQualityLevel(qualityLevelBeingCached, prev.getKey()))) {
            itr.add(new EntryTuple(qualityLevelBeingCached, Range.closed(chunkNumber, chunkNumber)));

        } else {
            // Case 2, prev is adjacent to chunkNumber with same quality level, expand prev
            prev.setValue(Range.closed(prev.getValue().lowerEndpoint(), chunkNumber));
        }
    }
    
    /**
     * next is the first entry starting after chunkNumber and was the last element returned by itr.
     * prev is the entry before it, or null. An entry is extended in place when possible, and Case
     * 4 then joins prev and next if they now touch.
     */
    private void insertBefore(final int chunkNumber, final @Nullable QualityLevel qualityLevelBeingCached,
                              final @Nonnull EntryTuple next, final @Nullable EntryTuple prev,
                              final @Nonnull ListIterator<EntryTuple> itr) {
        // Case 1, next is adjacent to chunkNumber with same quality level - update next and maybe merge with prev
        if (next.getValue().lowerEndpoint() == (chunkNumber + 1) 
                && isSameQualityLevel(qualityLevelBeingCached, next.getKey())) {

            // Example: next [6,9], chunk 5 at the same bitrate gives [5,9]. If prev is [2,4] at
            // that bitrate, Case 4 then makes prev [2,9].
            next.setValue(Range.closed(chunkNumber, next.getValue().upperEndpoint()));
            // defer handling of merging to below

        // Case 2, prev is adjacent to chunkNumber with same quality level - update prev and maybe merge with next
        } else if (prev != null) {
            if (prev.getValue().upperEndpoint() == (chunkNumber - 1) 
                    && isSameQualityLevel(qualityLevelBeingCached, prev.getKey())) {
                prev.setValue(Range.closed(prev.getValue().lowerEndpoint(), chunkNumber));
                // defer handling of merging to below

            } else {
                // insert between prev and next
                itr.previous();
                // The previous() call re-returned next, so add() places the new entry between prev
                // and next, keeping the list sorted.
                itr.add(new EntryTuple(qualityLevelBeingCached, Range.closed(chunkNumber, chunkNumber)));
                return;
            }
        
        // Case 3 (prev does not exist, add before)
        } else {
            // insert before next
            itr.previous();
            itr.add(new EntryTuple(qualityLevelBeingCached, Range.closed(chunkNumber, chunkNumber)));
            return;

        }

        // Case 4, Prev & Next are now adjacent and share a quality level, so merge next into prev
        if ((prev != null) && (prev.getValue().upperEndpoint() + 1) >= next.getValue().lowerEndpoint()
                && isSameQualityLevel(next.getKey(), prev.getKey())) {
            prev.setValue(Range.closed(prev.getValue().lowerEndpoint(), next.getValue().upperEndpoint()));
            // The iterator's last returned element is still next, so this removes next after its
            // span was folded into prev.
            itr.remove();
        }
    }
    
    /**
     * Two nulls count as the same level. Otherwise levels match only by equal bitrate, not by
     * identity.
     */
    private boolean isSameQualityLevel(final @Nullable QualityLevel lhs, final @Nullable QualityLevel rhs) {
        if (lhs == rhs) {
            return true;
        }
        
        if (lhs == null || rhs == null) {
            return false;
        }
        return lhs.getBitrate() == rhs.getBitrate();
    }
    
    /**
     * Find the containing range of {@code this} {@link CachedContentView}, if it exists.
     * CPU: O(n)
     */
    @Nullable
    public EntryTuple findContainingRange(final int trackId) {
        // check the list to see if it overlaps somewhere
        for (final EntryTuple range : mRanges) {
            // trackId is compared as a chunk number here.
            if (range.getValue().contains(trackId)) {
                return range;
            } else if (range.getValue().lowerEndpoint() > trackId) {
                // the list is sorted, so no later range can contain trackId
                break;
            }
        }
        
        // not found
        return null;
    }
    
    /**
     * Creates a union of the {@link Range} containing {@code trackId} with all adjacent {@link Range}s to it
     * (ignoring QualityLevel).
     * CPU: O(n)
     */
    @Nullable
    public Range<Integer> getContainingRangeIgnoringQuality(final int trackId) {
        // check the list to see if it overlaps somewhere
        final ListIterator<EntryTuple> itr = mRanges.listIterator();
        // Joins the containing entry with every entry whose span touches it, whatever their
        // quality. Example: [2,4], [5,7], [8,9] with trackId 6 gives [2,9]; a gap such as [2,3],
        // [5,7] stops the walk.
        while (itr.hasNext()) {
            final EntryTuple range = itr.next();
            if (range.getValue().lowerEndpoint() > trackId) {
                // the list is sorted, so no later range can contain trackId
                break;
            } else if (range.getValue().contains(trackId)) {
                int lowestTrackId = range.getValue().lowerEndpoint();
                int highestTrackId = range.getValue().upperEndpoint();

                // find the lowest "adjacent" range
                itr.previous();
                // The cursor sits just before the containing entry, so each previous() moves one
                // entry lower. The walk stops at the first gap.
                while (itr.hasPrevious()) {
                    final EntryTuple prev = itr.previous();
                    if (prev.getValue().contains(lowestTrackId - 1)) {
                        lowestTrackId = prev.getValue().lowerEndpoint();
                    } else {
                        break;
                    }
                }

                // move forward past the current range
                while (itr.hasNext() && itr.next() != range) {
                    // skip ranges already visited
                }

                // find the highest "adjacent" range
                while (itr.hasNext()) {
                    final EntryTuple next = itr.next();
                    // Only an entry starting exactly at highestTrackId + 1 extends the union,
                    // because entries never overlap.
                    if (next.getValue().contains(highestTrackId + 1)) {
                        highestTrackId = next.getValue().upperEndpoint();

                    } else {
                        break;
                    }
                }

                // return composite range of adjacent ranges
                return Range.closed(lowestTrackId, highestTrackId);
            }
        }

        // not found
        return null;
    }
    
    /**
     * Returns the highest cached chunk. Must not be called when {@link #isEmpty()}.
     * CPU: O(n)
     */
    public int getMax() {
        Preconditions.checkState(!isEmpty(), "Can't getMax() when isEmpty()!");
        
        EntryTuple lastRange = null;
        ListIterator<EntryTuple> itr = mRanges.listIterator();
        // The backing list is linked, so reaching the last entry walks the whole list.
        while (itr.hasNext()) {
            lastRange = itr.next();
        }
         
        return lastRange.getValue().upperEndpoint();
    }

    /**
     * Returns the lowest cached chunk. Must not be called when {@link #isEmpty()}.
     */
    public int getMin() {
        Preconditions.checkState(!isEmpty(), "Can't getMin() when isEmpty()!");
        
        // The head of the sorted list holds the lowest chunk; reading it does not walk the list.
        final EntryTuple lastRange = mRanges.get(0);
         
        return lastRange.getValue().lowerEndpoint();
    }

    /**
     * A mutable (quality, span) pair; spans are replaced in place with setValue. A null key means
     * no quality was recorded for the span.
     */
    public static final class EntryTuple extends AbstractMap.SimpleEntry<QualityLevel, Range<Integer>>
    {
        private static final long serialVersionUID = -5168010475200337994L;

        public EntryTuple(final @Nullable QualityLevel key, final @Nonnull Range<Integer> value) {
            super(key, value);
        }
    }

    /**
     * Reset the explicit downloaded content of this {@link CachedContentView} to a single mRange that represents
     * {@code range}.
     */
    public void initialize(final Range<Integer> range, final @Nullable QualityLevel qualityLevel) {
        // Discards all entries. The view then holds exactly the given span at one quality, with no
        // check on the span.
        mRanges.clear();
        mRanges.add(new EntryTuple(qualityLevel, range));
    }
    
    /**
     * Reset the explicit downloaded content of this {@link CachedContentView}.
     */
    public void clear() {
        mRanges.clear();
    }
    

    /**
     * Adds one chunk, merging it with touching entries of the same bitrate. A chunk already
     * present is left untouched, even if its quality differs.
     */
    public void add(final int trackId, final @Nullable QualityLevel qualityLevel) {
        EntryTuple prev = null;
        EntryTuple range = null;
        
        final ListIterator<EntryTuple> itr = mRanges.listIterator();
        // If the loop ends without returning, range holds the last entry (null when empty) and
        // becomes prev for insertAfter. itr is left at the end of the list.
        while (itr.hasNext()) {
            range = itr.next();
            if (range.getValue().contains(trackId)) {
                // already exists
                return;
            } else if (range.getValue().lowerEndpoint() > trackId) {
                // the list is sorted, so trackId goes before `range`; try to union it to `range`|`prev` entries
                insertBefore(trackId, qualityLevel, range, prev, itr);
                return;
            }
            
            // set most-recently seen item as previous
            prev = range;
        }
        
        // no later range found, add at end
        insertAfter(trackId, qualityLevel, range, itr);
    }

    /** @return true if {@code this} {@link CachedContentView} includes {@code trackId} */
    public boolean contains(final int trackId) {
        return findContainingRange(trackId) != null;
    }

    /**
     * Remove {@code trackId} from {@code this} {@link CachedContentView}, splitting the containing range if needed.
     */
    public void remove(final int trackId) {
        // Removing a chunk that is not present changes nothing. Only the one entry containing it
        // is changed.
        EntryTuple range = null;
        ListIterator<EntryTuple> itr = mRanges.listIterator();
        while (itr.hasNext()) {
            range = itr.next();
            if (range.getValue().contains(trackId)) {
                final QualityLevel qualityLevel = range.getKey();
                // remove!
                if (range.getValue().lowerEndpoint().equals(range.getValue().upperEndpoint())) {
                    itr.remove();
                } else if (range.getValue().lowerEndpoint() == trackId) {
                    range.setValue(Range.closed(trackId + 1, range.getValue().upperEndpoint()));
                } else if (range.getValue().upperEndpoint() == trackId) {
                    range.setValue(Range.closed(range.getValue().lowerEndpoint(), trackId - 1));
                } else {
                    // Example: removing 5 from [3,8] leaves [3,4] and adds [6,8] at the same
                    // quality.
                    final int upperBound = range.getValue().upperEndpoint();
                    range.setValue(Range.closed(range.getValue().lowerEndpoint(), trackId - 1));
                    // Adding through the iterator inserts right after the current entry, so sort
                    // order is kept.
                    itr.add(new EntryTuple(qualityLevel, Range.closed(trackId + 1, upperBound)));
                }
                
                break;
            }
        }
        
    }

    /**
     * Restrict {@link #mRanges} such that, from {@code chunkToStartAt} on, all {@link QualityLevel}s are
     * <= {@code maxQualityLevel}.
     * 
     * @param maxQualityLevel - highest quality level that may be kept from {@code chunkToStartAt} on
     * @param chunkToStartAt - first chunk (inclusive) from which higher quality levels are removed
     * 
     * @return a list of the entries that were removed from {@link #mRanges}
     */
    @Nullable
    public ImmutableList<EntryTuple> restrictToQuality(final @Nonnull QualityLevel maxQualityLevel, final int chunkToStartAt) {

        Preconditions.checkNotNull(maxQualityLevel);
        Preconditions.checkArgument(chunkToStartAt >= 0);

        final ImmutableList.Builder<EntryTuple> unremovedBuilder  = ImmutableList.builder();

        final ListIterator<EntryTuple> itr = mRanges.listIterator();
        while (itr.hasNext()) {
            final EntryTuple entry = itr.next();
            final QualityLevel entryQualityLevel = entry.getKey();

            // If the entry quality level is null (no data recorded for it), 
            // or the entry quality level is less than or equal to the output quality level:
            // keep the entry as is and move on to the next one
            if ((entryQualityLevel == null) || entryQualityLevel.getBitrate() <= maxQualityLevel.getBitrate()) {
                // Entries at or below the limit, or with no recorded quality, are never removed,
                // whatever their position.
                continue;
            }
            
            // if we've reached the part of the mRanges range we're relevant for:
            if (entry.getValue().contains(chunkToStartAt)) {
                
                // need to remove entry?
                final int oldLowerEndpoint = entry.getValue().lowerEndpoint();
                final int oldUpperEndpoint = entry.getValue().upperEndpoint();
                // Example: an entry [2,9] above the limit with chunkToStartAt 5 becomes [2,4], and
                // [5,9] is reported.
                if (oldLowerEndpoint == chunkToStartAt) {
                    itr.remove();
                    
                } else {
                    // or just truncate the entry before chunkToStartAt
                    entry.setValue(Range.closed(oldLowerEndpoint, chunkToStartAt-1));
                }
                
                // report the removed part
                unremovedBuilder.add(new EntryTuple(entryQualityLevel, Range.closed(chunkToStartAt, oldUpperEndpoint)));
                
            // entries entirely after chunkToStartAt are removed whole
            } else if (entry.getValue().lowerEndpoint() > chunkToStartAt) {
                // Entries above the limit that end before chunkToStartAt are kept.
                itr.remove();
                unremovedBuilder.add(entry);
            }
        }
         
        // A list is always built and returned; it is empty when nothing was removed.
        return unremovedBuilder.build();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    List<EntryTuple> getRanges() {
        return mRanges;
    }
    
    public boolean isEmpty() {
        return mRanges.isEmpty();
    }
    
    
}
