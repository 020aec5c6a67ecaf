package com.amazon.alta.h2shared.models;

/**
 * A model that can copy itself together with the objects it owns.
 *
 * @param <T> the type of the copy
 */
public interface IDeepCloneable<T> {
    /**
     * @return a copy that shares no mutable state with this object
     */
    T deepClone();
}
