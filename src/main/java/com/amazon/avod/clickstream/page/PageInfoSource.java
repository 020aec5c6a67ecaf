package com.amazon.avod.clickstream.page;

/**
 * An object, usually an activity or a context, that knows the {@link PageInfo} of the page it shows.
 */
public interface PageInfoSource {
    PageInfo getPageInfo();
}
