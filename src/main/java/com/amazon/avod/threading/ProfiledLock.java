package com.amazon.avod.threading;

import static com.amazon.avod.playback.util.Preconditions2.checkStateWeakly;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.os.StrictMode;

import com.amazon.avod.core.Framework;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.Immutable;

/**
 * A helper class intended to be used as a member variable of a class that will provide easily
 * enforced synchronization methods that are also traced with the {@link Profiler}. It also
 * provides hooks to verify locking and thread usage.
 * <p/>
 * This class exposes the extensible variants of {@code ReentrantLock.lock()},
 * {@code ReentrantLock.unlock()}, etc., forcing the client to supply a lock reason every time, that
 * is then logged to the {@link Profiler}. In order to unlock, the client must provide the
 * {@link Key} returned by {@code lock(String)} to the {@code unlock(Key)} method, forcing the client to
 * match a fixed lock point. Attempting to try to lock/unlock the {@link ProfiledLock} on a thread
 * not designated or with a key not vended by this lock will cause a
 * {@link IllegalStateException} to be thrown. Aside from these extensions and additional checks,
 * this class operates just like {@link ReentrantLock}.
 * <p/>
 * This class should be used for locking that is deep and extensive enough to warrant tracking all 
 * locking as well as the profiling. <em>Do not use lightly!</em> Careless use of this class will
 * lead to unwieldy types on standard locking operations and increased complexity.
 * 
 * @see Profiler
 */
public class ProfiledLock {
    /**
     * Tells whether the current thread is the only thread allowed to use the owning class or not.
     */
    public enum ThreadUsage {
        /**
         * Any thread can call locked methods.
         */
        ANY {
            @Override void checkCurrentThread() {
                // Allow any thread to call this without alerting anything.
            }
        },
        /**
         * Any thread except the main thread can call locked methods.
         */
        BACKGROUND_THREAD_ONLY {
            @Override void checkCurrentThread() {
                Preconditions2.checkNotMainThread();
            }
        };
        
        abstract void checkCurrentThread();
    }

    private final ReentrantLock mLock;

    /**
     * Keys handed out by lock() and not yet unlocked. It is changed only while mLock is held:
     * added after acquiring, removed before releasing.
     */
    @GuardedBy("mLock")
    private final Set<Key> mPendingKeys = Sets.newHashSet();

    private final ThreadUsage mThreadUsage;
    
    private final String mLockName;

    /**
     * @param owner the object that owns this lock; should not be {@code null}.
     * @param threadUsage the {@link ThreadUsage} to check.
     */
    public ProfiledLock(final @Nonnull Object owner, final ThreadUsage threadUsage) {
        checkNotNull(owner, "owner");
        // For example, "Player:Lock". This name prefixes every trace and failure message.
        mLockName = String.format("%s:%s", owner.getClass().getSimpleName(), "Lock");
        // Instantiate a non-fair lock
        mLock = new ReentrantLock(false);
        mThreadUsage = checkNotNull(threadUsage, "threadUsage");
    }
    
    /**
     * Resolved reflectively on StrictMode. The mask is compared between lock and unlock.
     */
    private static final ReflectionUtils.MethodWrapper<Integer> GET_THREAD_POLICY_MASK =
            new ReflectionUtils.MethodWrapperFactory<Integer>(false, StrictMode.class, "getThreadPolicyMask")
            .createForInstance(StrictMode.class);
    
    private int getThreadPolicyMask() {
        return GET_THREAD_POLICY_MASK.call();
    }
    
    /**
     * This {@link Key} instance represents SOME fixed lock point. The {@link Key} instances only
     * vend at {@link #lock(String)} operations, and only a {@link Key} instance vended from the same
     * lock instance can be used in successive {@link #unlock(Key)} operations.
     */
    @Immutable
    public static class Key {
        private final TraceKey mTraceKey;
        private final Thread mThread; // TODO: "Thread" is a mutable object, perhaps "Key" isn't 100% immutable...?
        private final Optional<StrictMode.ThreadPolicy> mThreadPolicyOptional;
        
        /**
         * We remember the StrictMode thread policy mask when locking, so we can perform a sanity
         * check when unlock.
         * <ul>
         * <li>This is for the edge cases when we are performing locking/unlocking while changing
         * the thread policy dynamically.</li>
         * </ul>
         */
        private final int mThreadPolicyMaskUnderLock;
        
        private Key(final @Nonnull TraceKey traceKey,
                final @Nonnull Optional<StrictMode.ThreadPolicy> threadPolicyOptional,
                final int threadPolicyMaskUnderLock) {
            mTraceKey = traceKey;
            mThread = Thread.currentThread();
            mThreadPolicyOptional = threadPolicyOptional;
            mThreadPolicyMaskUnderLock = threadPolicyMaskUnderLock;
        }
    }
    
    /**
     * Asserts that this lock is held by the current thread.
     * 
     * @param reason the reason why this lock is present; should not be {@code null}.
     * 
     * @throws IllegalStateException if not locked.
     * 
     * @see {@link ReentrantLock#lock()}
     */
    public void checkLocked(final @Nonnull String reason) {
        checkNotNull(reason, "reason");
        checkState(mLock.isHeldByCurrentThread(),
                "%s lock is not help by current thread, request for: %s", mLockName, reason);
    }

    /**
     * Asserts that this lock is not held by the current thread.
     * 
     * @param reason the reason why this lock is present; should not be {@code null}.
     * 
     * @throws IllegalStateException if locked.
     * 
     * @see {@link ReentrantLock#lock()}
     */
    public void checkNotLocked(final @Nonnull String reason) {
        checkNotNull(reason, "reason");
        checkState(!mLock.isHeldByCurrentThread(),
                "%s lock must not be held while performing %s operation", mLockName, reason);
    }
    
    /**
     * Blocks until the lock is available for the current thread and returns a {@link Key} that
     * represents that unique lock point.
     * <p/>
     * Can check that this thread/lock is permissible according to defined behavior, throwing an
     * {@link IllegalStateException} in cases where that access is not allowed.
     * 
     * @param reason the reason why this lock is present; should not be {@code null}.
     * 
     * @return the {@link Key} that represents this lock point; will not be {@code null}.
     * 
     * @throws IllegalStateException if the current thread is disallowed.
     * 
     * @see {@link ReentrantLock#lock()}
     */
    public @Nonnull Key lock(final @Nonnull String reason) {
        checkNotNull(reason, "reason");
        mThreadUsage.checkCurrentThread();
        final boolean needDetectionUnderLock;
        // The policy is swapped only for the outermost acquisition, on ANY-usage locks, in debug
        // configuration. Reentrant acquisitions keep the policy the outer one set.
        if ((mThreadUsage == ThreadUsage.ANY)
                && Framework.isDebugConfigurationEnabled()
                && !mLock.isHeldByCurrentThread()) {
            needDetectionUnderLock = true;
        } else {
            needDetectionUnderLock = false;
        }
        final Optional<StrictMode.ThreadPolicy> threadPolicyOptional;
        final int threadPolicyMask;
        if (needDetectionUnderLock) {
            // The prior policy travels in the Key and is restored in unlock. Set before
            // mLock.lock(), so the wait is covered as well. With penaltyDeath, any detected
            // violation in this region ends the process.
            threadPolicyOptional = Optional.of(StrictMode.getThreadPolicy());
            StrictMode.setThreadPolicy(DETECT_ALL_VIOLATIONS_UNDER_LOCK.get());
            threadPolicyMask = getThreadPolicyMask();
            DLog.devf("Thread policy mask: %s", threadPolicyMask);
        } else {
            threadPolicyOptional = Optional.absent();
            // Placeholder only. unlock compares masks only when a policy was saved.
            threadPolicyMask = 0;
        }
        // The outer trace spans waiting plus holding and ends in unlock. The inner trace covers
        // only the wait.
        TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "%s:%s", mLockName, reason);
        TraceKey waitTraceKey = Profiler.beginTrace(TraceLevel.DEBUG, "%s:%s:WaitOnLock", mLockName, reason);
        // Thread may be blocked here
        mLock.lock();
        Profiler.endTrace(waitTraceKey);
        final Key key = new Key(traceKey, threadPolicyOptional, threadPolicyMask);
        mPendingKeys.add(key);
        return key;
    }
    
    /**
     * Releases a lock with the given {@code key} on this thread and throws an
     * {@link IllegalStateException} if not locked.
     * 
     * @param key the {@link Key} that vended the locking operation; should not be {@code null}.
     * 
     * @see {@link ReentrantLock#unlock()}
     */
    public void unlock(final @Nonnull Key key) {
        checkNotNull(key, "key");
        // Unlocking must happen on the thread that called lock().
        Preconditions2.checkCurrentThread(key.mThread);
        // Removal doubles as the check. A key from another lock, or one already unlocked, fails
        // here before any state changes.
        checkState(mPendingKeys.remove(key),
                "Key does not fit in this lock, can only use with the original lock instance it was acquired from: %s",
                key);
        if (key.mThreadPolicyOptional.isPresent()) {
            final int mask = getThreadPolicyMask();
            // A mismatch means the thread policy was changed while the lock was held.
            checkStateWeakly(key.mThreadPolicyMaskUnderLock == mask,
                    "StrictMode thread policy mask does not match between lock & unlock: %s vs. %s",
                    key.mThreadPolicyMaskUnderLock, mask);
            // Restored while still holding the lock, before release.
            StrictMode.setThreadPolicy(key.mThreadPolicyOptional.get());
        }
        mLock.unlock();
        // Ended after release, so the trace includes the release itself.
        Profiler.endTrace(key.mTraceKey);
    }
    
    
    /**
     * Built once and shared by all locks. Suppliers.memoize makes the first construction
     * thread-safe.
     */
    private static final Supplier<StrictMode.ThreadPolicy> DETECT_ALL_VIOLATIONS_UNDER_LOCK =
            Suppliers.memoize(new Supplier<StrictMode.ThreadPolicy>(){
        @Override
        public StrictMode.ThreadPolicy get() {
            return new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyDeath()
                    .build();
        }
    });
}
