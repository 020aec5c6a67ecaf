package com.amazon.avod.client.loadlistener;

/**
 * Told when the thing it was handed to (an image, a page element) has loaded.
 */
public interface LoadEventListener {
    void onLoad();
}
