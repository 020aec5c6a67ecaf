package com.amazon.avod.client.activity;

/**
 * An object that knows how to launch a title's detail page; the hosting app supplies it to
 * {@link com.amazon.avod.client.ActivityInitiator}, which hands it to the framework's callers.
 */
public interface DetailPageInitiator {
}
