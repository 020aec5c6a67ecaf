package com.amazon.avod.clickstream;

/**
 * An object, usually a view, that supplies the ref marker and {@link PageAction} of the clicks on it.
 */
public interface RefMarkerSource {
    String getRefMarker();

    PageAction getPageAction();
}
