package com.amazon.avod.clickstream;

/**
 * An object, usually a view, that carries the {@link PageAction} of the ref marker it reports.
 */
public interface RefMarkable {
    void setPageAction(PageAction pageAction);
}
