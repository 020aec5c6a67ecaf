// Stand-in for android.support.v4.util.SparseArrayCompat of the Android support library
// (collections), which this project takes from the platform's own SparseArray.
package android.support.v4.util;

import android.util.SparseArray;

/**
 * A map from int keys to values; the platform's {@link SparseArray} does the work.
 */
public class SparseArrayCompat<E> extends SparseArray<E> {
    public SparseArrayCompat() {
        super();
    }
}
