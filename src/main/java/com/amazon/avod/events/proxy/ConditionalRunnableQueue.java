/*
 * Holds back Runnables until a one-time condition is set, then runs the backlog in the order it
 * arrived and runs later actions at once on the calling thread. After destroy, every action is
 * dropped. All state is guarded by the mActions lock, and actions run while that lock is held.
 */
package com.amazon.avod.events.proxy;

import com.google.common.collect.Lists;

import java.util.Queue;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ConditionalRunnableQueue {

    private final Queue<Runnable> mActions = Lists.newLinkedList();
    private boolean mIsConditionMet = false;
    private boolean mIsShutDown = false;

    public void addAction(final Runnable runnable) {
        synchronized (mActions) {
            if (mIsShutDown) {
                return;
            }
            if (mIsConditionMet) {
                // Runs inline on the caller's thread under the lock, so a slow action blocks other
                // callers.
                runnable.run();
            } else {
                mActions.add(runnable);
            }
        }
    }

    public void destroy() {
        synchronized (mActions) {
            mActions.clear();
            mIsShutDown = true;
        }
    }

    public void setConditionMet() {
        synchronized (mActions) {
            // Only the first call drains the queue; after destroy nothing ever runs.
            if (mIsConditionMet || mIsShutDown) {
                return;
            }
            mIsConditionMet = true;

            while (false == mActions.isEmpty()) {
                // Drains in arrival order under the lock, so concurrent addAction calls wait and
                // cannot slip ahead of the backlog.
                mActions.poll().run();
            }
        }
    }
}
