package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.api.ClickstreamData;

import javax.annotation.Nullable;

/**
 * Lets a debugging tool watch every clickstream event reported, whether or not it is logged.
 */
public class ClickstreamEventDebugger {
    /**
     * Told of each reported event, on the reporting thread.
     */
    public interface ClickstreamEventListener {
        void onEvent(ClickstreamData data);
    }

    private volatile ClickstreamEventListener mListener;

    public static ClickstreamEventDebugger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nullable
    public ClickstreamEventListener getListener() {
        return mListener;
    }

    /**
     * @param listener the listener to tell, or null to stop
     */
    public void setListener(@Nullable final ClickstreamEventListener listener) {
        mListener = listener;
    }

    private static final class SingletonHolder {
        private static final ClickstreamEventDebugger INSTANCE = new ClickstreamEventDebugger();
    }
}
