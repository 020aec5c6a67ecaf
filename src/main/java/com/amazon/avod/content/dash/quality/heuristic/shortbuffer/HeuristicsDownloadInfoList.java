package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * List of {@link HeuristicsDownloadInfo} objects for in-flight downloads, with lookups by
 * fragment index and by download handle.
 */

class HeuristicsDownloadInfoList implements Iterable<HeuristicsDownloadInfo> {
    /**
     * Plain list with linear scans and no locking. add rejects neither a repeated fragment index
     * nor a repeated handle, so callers check contains first.
     */
    private final List<HeuristicsDownloadInfo> mHeuristicsDownloadInfoList = Lists.newArrayList();

    void add(@Nonnull final HeuristicsDownloadInfo downloadInfo) {
        mHeuristicsDownloadInfoList.add(downloadInfo);
    }

    /**
     * Determines whether this has {@link HeuristicsDownloadInfo} with a particular
     * {@link HeuristicsDownloadInfo#mFragmentIndex}.
     * <p>
     * This can be utilized before adding {@link HeuristicsDownloadInfo}.
     *
     * @param fragmentIndex Data field of {@link HeuristicsDownloadInfo}.
     * @return True if found.
     */
    boolean contains(final int fragmentIndex) {
        // contains(int) and contains(long) are overloads: an int argument matches the fragment
        // index and a long matches the handle.
        for (final HeuristicsDownloadInfo downloadInfo : mHeuristicsDownloadInfoList) {
            if (downloadInfo.getFragmentIndex() == fragmentIndex) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines whether this has {@link HeuristicsDownloadInfo} with a particular
     * {@link HeuristicsDownloadInfo#mDownloadHandle}.
     *
     * @param downloadHandle Data field of {@link HeuristicsDownloadInfo}.
     * @return True if found.
     */
    boolean contains(final long downloadHandle) {
        for (final HeuristicsDownloadInfo downloadInfo : mHeuristicsDownloadInfoList) {
            if (downloadInfo.getDownloadHandle() == downloadHandle) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts {@link HeuristicsDownloadInfo} with a particular {@link HeuristicsDownloadInfo#mFragmentIndex}.
     *
     * @param fragmentIndex Data field of {@link HeuristicsDownloadInfo}.
     * @return The count.
     */
    int countByFragmentIndex(final int fragmentIndex) {
        // Can exceed 1, because add allows several entries for the same fragment.
        int found = 0;
        for (final HeuristicsDownloadInfo downloadInfo : mHeuristicsDownloadInfoList) {
            if (downloadInfo.getFragmentIndex() == fragmentIndex) {
                ++found;
            }
        }

        return found;
    }

    @Nullable
    HeuristicsDownloadInfo getByDownloadHandle(final long downloadHandle) {
        for (final HeuristicsDownloadInfo downloadInfo : mHeuristicsDownloadInfoList) {
            if (downloadInfo.getDownloadHandle() == downloadHandle) {
                return downloadInfo;
            }
        }

        return null;
    }

    @Nonnull
    List<HeuristicsDownloadInfo> getByFragmentIndex(final int fragmentIndex) {
        // Returns an immutable snapshot, which is empty rather than null when nothing matches.
        final ImmutableList.Builder<HeuristicsDownloadInfo> builder = ImmutableList.builder();
        for (final HeuristicsDownloadInfo downloadInfo : mHeuristicsDownloadInfoList) {
            if (downloadInfo.getFragmentIndex() == fragmentIndex) {
                builder.add(downloadInfo);
            }
        }

        return builder.build();
    }

    @Override
    public Iterator<HeuristicsDownloadInfo> iterator() {
        // Iterator of the backing list. Its remove edits this list, and other changes during
        // iteration make it fail fast with ConcurrentModificationException.
        return mHeuristicsDownloadInfoList.iterator();
    }

    /**
     * Removes the element with handle and return it.
     *
     * @param handle download handle.
     * @return HeuristicsDownloadInfo if it is present, null otherwise.
     */
    HeuristicsDownloadInfo remove(final long handle) {
        // Only the first entry with this handle is removed.
        final Iterator<HeuristicsDownloadInfo> iterator = mHeuristicsDownloadInfoList.iterator();
        while (iterator.hasNext()) {
            final HeuristicsDownloadInfo current = iterator.next();
            if (current.getDownloadHandle() == handle) {
                iterator.remove();
                return current;
            }
        }
        return null;
    }

    /**
     * Removes all elements with fragmentIndex.
     *
     * @param fragmentIndex video fragment index
     */
    void remove(final int fragmentIndex) {
        // Unlike the handle overload, this removes every entry for the fragment and returns
        // nothing.
        final Iterator<HeuristicsDownloadInfo> iterator = mHeuristicsDownloadInfoList.iterator();
        while (iterator.hasNext()) {
            final HeuristicsDownloadInfo current = iterator.next();
            if (current.getFragmentIndex() == fragmentIndex) {
                iterator.remove();
            }
        }
    }

    int size() {
        return mHeuristicsDownloadInfoList.size();
    }
}
