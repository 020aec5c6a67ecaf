/*
 * Groups response handlers under the request they wait on, so handlers put under equal requests
 * end up in one list. Keys match by the requests' equals and hashCode. The HashMap and lists carry
 * no locking, so only one thread at a time may use an instance.
 */
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Joins together requests which are currently in-flight (please note, they may not be actually initiating yet).
 */
public final class ResponseHandlerMultimap {
  private final Map<Request<?>, List<ResponseHandler<?>>> mMap;

  public ResponseHandlerMultimap() {
    mMap = new HashMap<>();
  }

  public boolean containsKey(@Nonnull Request<?> key) {
    Preconditions.checkNotNull(key, "key");
    if (!mMap.containsKey(key)) {
      return false;
    }

    // A key whose list exists but is empty counts as absent.
    return !mMap.get(key).isEmpty();
  }

  public <T> Collection<ResponseHandler<T>> get(@Nonnull Request<T> key) {
    Preconditions.checkNotNull(key, "key");
    // Returns a new list, so changing it leaves the map untouched; an unknown key gives an empty
    // list.
    List<ResponseHandler<T>> items = new LinkedList<>();
    if (mMap.containsKey(key)) {
      for (ResponseHandler<?> unsafeHandler : mMap.get(key)) {
        @SuppressWarnings("unchecked")
        ResponseHandler<T> safeHandler = (ResponseHandler<T>)unsafeHandler;
        items.add(safeHandler);
      }
    }
    return items;
  }

  public <T> void put(@Nonnull Request<T> key, @Nonnull ResponseHandler<T> value) {
    Preconditions.checkNotNull(key, "key");
    Preconditions.checkNotNull(value, "value");

    List<ResponseHandler<?>> handlers;
    if (!mMap.containsKey(key)) {
      handlers = new LinkedList<>();
      mMap.put(key, handlers);
    }
    else {
      handlers = mMap.get(key);
    }

    // A handler added twice is stored twice and is returned twice.
    handlers.add(value);
  }

  public <T> Collection<ResponseHandler<T>> removeAll(@Nonnull Request<T> key) {
    Preconditions.checkNotNull(key, "key");
    List<ResponseHandler<T>> items = new LinkedList<>();
    if (mMap.containsKey(key)) {
      // Removes the whole entry at once. The unchecked cast holds because put only files a
      // ResponseHandler<T> under a Request<T>.
      for (ResponseHandler<?> unsafeHandler : mMap.remove(key)) {
        @SuppressWarnings("unchecked")
        ResponseHandler<T> safeHandler = (ResponseHandler<T>) unsafeHandler;
        items.add(safeHandler);
      }
    }
    return items;
  }
}
