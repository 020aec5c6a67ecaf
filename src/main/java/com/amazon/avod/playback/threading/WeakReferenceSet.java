package com.amazon.avod.playback.threading;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * A thread-safe {@link Set} that holds its elements weakly (by identity of their equals/hashCode, as
 * {@link WeakHashMap} does), so an element no longer referenced elsewhere drops out of the set.
 * Iteration runs over a snapshot taken when the iterator is made, so the set may change meanwhile.
 *
 * @param <E> element type
 */
public final class WeakReferenceSet<E> extends AbstractSet<E> {
    private final Set<E> mElements = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

    private WeakReferenceSet() {
    }

    /**
     * @return a new, empty set holding its elements weakly
     */
    @Nonnull
    public static <E> Set<E> build() {
        return new WeakReferenceSet<>();
    }

    @Override
    public synchronized boolean add(final E element) {
        return mElements.add(element);
    }

    @Override
    public synchronized boolean remove(final Object element) {
        return mElements.remove(element);
    }

    @Override
    public synchronized boolean contains(final Object element) {
        return mElements.contains(element);
    }

    @Override
    public synchronized void clear() {
        mElements.clear();
    }

    @Override
    public synchronized int size() {
        return mElements.size();
    }

    @Override
    @Nonnull
    public Iterator<E> iterator() {
        final ArrayList<E> snapshot;
        synchronized (this) {
            // WeakHashMap never hands out a cleared key, so the copy holds only live elements.
            snapshot = new ArrayList<>(mElements);
        }
        final Iterator<E> snapshotIterator = snapshot.iterator();
        return new Iterator<E>() {
            private E mLast;

            @Override
            public boolean hasNext() {
                return snapshotIterator.hasNext();
            }

            @Override
            public E next() {
                mLast = snapshotIterator.next();
                return mLast;
            }

            @Override
            public void remove() {
                WeakReferenceSet.this.remove(mLast);
            }
        };
    }
}
