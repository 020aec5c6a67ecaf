package com.amazon.avod.clickstream.page;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

/**
 * An extension of ContextWrapper which can also act as a PageInfoSource.
 */
@Deprecated
public class PageInfoSourceContextWrapper extends ContextWrapper implements PageInfoSource {
    private PageInfo mPageInfo;
    /**
     * Created on the first inflater request and reused for every later one.
     */
    private LayoutInflater mInflater;

    public PageInfoSourceContextWrapper(final Context base, final PageInfo pageInfo) {
        super(base);
        mPageInfo = pageInfo;
    }

    @Override
    public PageInfo getPageInfo() {
        return mPageInfo;
    }

    @Override
    public Object getSystemService(final String name) {
        // Hand out an inflater bound to this wrapper so inflated views see it as their context
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return mInflater;
        }
        return super.getSystemService(name);
    }

    /**
     * getPageInfo returns whatever was set last, so code reading it through this wrapper after the
     * call sees the new value.
     */
    public void setPageInfo(final PageInfo pageInfo) {
        mPageInfo = pageInfo;
    }
}
