package com.amazon.avod.media.framework.platform.power;

/**
 * A power lock; it holds its resource from {@link #acquire()} until {@link #release()}.
 */
public interface PowerManagementLock {
    void acquire();

    void release();
}
