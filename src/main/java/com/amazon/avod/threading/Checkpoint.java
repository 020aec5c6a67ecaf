package com.amazon.avod.threading;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

/**
 * A checkpoint that can be placed in source-code to synchronize threads during testing.
 *
 * Checkpoints penetrate production code with test facilities. As such, they are not intended
 * to be used for purposes other than exposing information for tests to manipulate.
 *
 * The default checkpoint acts a no-op, allowing a code path to pass through the checkpoint.
 */
public class Checkpoint {
    private final String mName;

    private Checkpoint(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * Build a checkpoint that will block all passing threads until manually allowed through.
     */
    @Nonnull
    public static BlockingCheckpoint blockingCheckpoint() {
        // The empty name only affects toString output.
        return blockingCheckpoint("");
    }

    /**
     * Build a named checkpoint that will block all passing threads until manually allowed through.
     */
    @Nonnull
    public static BlockingCheckpoint blockingCheckpoint(@Nonnull final String name) {
        return new BlockingCheckpoint(name);
    }

    /**
     * Build a checkpoint that always lets threads pass through and cannot block execution
     * like a {@link BlockingCheckpoint} can.
     */
    @Nonnull
    public static Checkpoint noopCheckpoint() {
        return noopCheckpoint("");
    }

    /**
     * Build a named checkpoint that always lets threads pass through and cannot block execution
     * like a {@link BlockingCheckpoint} can.
     */
    @Nonnull
    public static Checkpoint noopCheckpoint(@Nonnull final String name) {
        return new Checkpoint(name);
    }

    /**
     * Does nothing; the caller passes straight through.
     */
    public void arrive() {
    }

    @Override
    public String toString() {
        // Prints the simple class name and the name, e.g. "BlockingCheckpoint{login}".
        return MoreObjects.toStringHelper(getClass().getSimpleName()).addValue(mName).toString();
    }

    /**
     * A {@link Checkpoint} that will block a caller until manually allowed through.
     */
    public static class BlockingCheckpoint extends Checkpoint {
        /**
         * Both latches start at one and are one-shot. Once opened they stay open and cannot be
         * reset, so a checkpoint serves a single arrival/release cycle.
         */
        private final CountDownLatch mArrivalMonitor = new CountDownLatch(1);
        private final CountDownLatch mCheckpoint = new CountDownLatch(1);

        public BlockingCheckpoint(@Nonnull final String name) {
            super(name);
        }

        /**
         * Let all blocked and future arriving threads through.
         */
        public void allowThrough() {
            // Calling this before any thread arrives lets later arrivals pass without blocking.
            mCheckpoint.countDown();
        }

        /**
         * Signal arrival at this checkpoint, then block the caller until
         * {@link #allowThrough()} is called.
         */
        @Override
        public void arrive() {
            // Arrival is signalled before blocking, so awaitArrival returns while the arriving
            // thread is still held.
            mArrivalMonitor.countDown();

            // Interrupts do not release the caller; only allowThrough does. The interrupt status
            // is restored once it passes.
            Uninterruptibles.awaitUninterruptibly(mCheckpoint);
        }

        /**
         * Wait, and block, only until a participating thread arrives at this checkpoint
         */
        public void awaitArrival() {
            Uninterruptibles.awaitUninterruptibly(mArrivalMonitor);
        }

        /**
         * Wait, and block, until a participating thread arrives at this checkpoint;
         * then allow all arriving threads to pass through.
         */
        public void awaitArrivalAndAllowThrough() {
            // Waiting first guarantees a thread has reached the checkpoint before the release.
            awaitArrival();
            allowThrough();
        }
    }
}
