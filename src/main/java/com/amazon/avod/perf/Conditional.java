package com.amazon.avod.perf;

import javax.annotation.Nonnull;

/**
 * All conditional classes in the Profiler should extend this class.
 */
public abstract class Conditional {
    /**
     * Enum used for returning the state of {@link Conditional} objects when checked.
     */
    enum Result {
        /** Represents when the first step of a Conditional has just been met. */
        START,
        /** Represents when a Conditional hasn't yet become satisfied. */
        PENDING,
        /** Represents when a Conditional meets its satisfaction criteria and finishes. */
        FINISHED,
        /** Represent when a Conditional is no longer satisfiable. */
        FAILED }

    /**
     * All classes extending {@link Conditional} should implement this method to carry out
     * the actual evaluation.
     *
     * @return A {@link com.amazon.avod.perf.Conditional.Result} noting whether the state
     * of the profiler meets the conditions specified by this {@link Conditional}.
     */
    abstract Result evaluate();

    /**
     * All classes extending {@link Conditional} should implement this method to reset
     * any internal state.
     */
    abstract void reset();

    /**
     * Constructs a new {@link Conditional} that will be met when the given Marker is
     * the current one.
     *
     * @param marker The {@link Marker} to monitor.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional is(@Nonnull final Marker marker) {
        return new Conditional() {
            @Override public final Result evaluate() {
                // Compares by reference against the Profiler's current marker at evaluation time.
                // It keeps no state, so reset is a no-op.
                return marker == Profiler.mCurrentMarker ? Result.FINISHED : Result.PENDING;
            }
            @Override void reset() {}
        };
    }

    /**
     * Constructs a new {@link Conditional} that will be met when the given Marker is
     * the current one with any Extra other than the ignored one.
     *
     * @param marker   The {@link Marker} to monitor.
     * @param ignored  Extra to ignore.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional isExcept(@Nonnull final Marker marker,
                                             @Nonnull final Extra ignored) {
        return new Conditional() {
            @Override public final Result evaluate() {
                // Met for any current Extra instance other than ignored, compared by reference.
                return marker == Profiler.mCurrentMarker && ignored != Profiler.mCurrentExtra ? Result.FINISHED : Result.PENDING;
            }
            @Override void reset() {}
        };
    }

    /**
     * Constructs a new {@link Conditional} that will be met when a Marker with
     * given Extra has been fired.
     *
     * @param marker   The {@link Marker} to monitor.
     * @param expected Extra that must also be present.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional is(@Nonnull final Marker marker,
                                       @Nonnull final Extra expected) {
        return new Conditional() {
            @Override public final Result evaluate() {
                return marker == Profiler.mCurrentMarker && expected == Profiler.mCurrentExtra ? Result.FINISHED : Result.PENDING;
            }
            @Override void reset() {}
        };
    }

    /**
     * Constructs a new {@link Conditional} that will be met when the
     * {@link TimerMetric} is not in use.
     *
     * @param metric {@link TimerMetric} to monitor.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional notRunning(@Nonnull final TimerMetric metric) {
        return new Conditional() {
            @Override public final Result evaluate() {
                // A negative start time means the timer is not running. This never reports
                // PENDING: the result is FINISHED or FAILED at once.
                return metric.getStartTimeMillis() < 0 ? Result.FINISHED : Result.FAILED;
            }
            @Override void reset() {}
        };
    }

    /**
     * Constructs a new {@link Conditional} that will be met when any of the provided
     * {@link Conditional}s have transitioned to {@link Conditional.Result#FINISHED}.
     *
     * @param cs Arbitrary number of {@link Conditional} objects.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional or(@Nonnull final Conditional... cs) {
        return new Conditional() {
            @Override public final Result evaluate() {
                // Stops at the first child that finishes, so later children are not evaluated that
                // round. Stateful children such as a sequence only advance when they are
                // evaluated.
                for (Conditional c : cs) {
                    if (c.evaluate() == Result.FINISHED) {
                        return Result.FINISHED;
                    }
                }
                // START and PENDING from children count as not finished. An empty list also gives
                // FAILED.
                return Result.FAILED;
            }
            // Children are not reset from here; they keep their own state.
            @Override void reset() {}
        };
    }

    /**
     * Constructs a new {@link Conditional} that will be met when all provided
     * {@link Conditional}s have individually transitioned to {@link Conditional.Result#FINISHED}.
     *
     * @param cs Arbitrary number of {@link Conditional} objects.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional and(@Nonnull final Conditional... cs) {
        return new Conditional() {
            @Override public final Result evaluate() {
                for (Conditional c : cs) {
                    // Stops at the first child that has not finished, so later children are
                    // skipped that round. An empty list gives FINISHED.
                    if (c.evaluate() != Result.FINISHED) {
                        return Result.FAILED;
                    }
                }
                return Result.FINISHED;
            }
            @Override void reset() {}
        };
    }

    /**
     * Constructs a new {@link Conditional} that will be met when all provided
     * {@link Conditional}s have transitioned to {@link Conditional.Result#FINISHED} in
     * {@link Conditional}s given order.
     *
     * @param cs Arbitrary number of {@link Conditional} objects.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional sequence(@Nonnull final Conditional... cs) {
        return new Sequence(cs);
    }

    /**
     * Constructs a new {@link Conditional} that follows the result of the provided
     * {@link Conditional}, resetting both provided {@link Conditional}s whenever the reset
     * {@link Conditional} finishes after a result other than {@link Conditional.Result#FAILED}.
     *
     * @param c The {@link Conditional} that must be satisfied.
     * @param r The reset {@link Conditional}.
     * @return Constructed {@link Conditional} object.
     */
    public static final Conditional reset(@Nonnull final Conditional c,
                                          @Nonnull final Conditional r) {
        return new Reset(c, r);
    }

    /**
     * {@link Conditional} object that is satisifed when all provided {@link Conditional}s
     * are satisfied in the provided order.
     */
    private static final class Sequence extends Conditional {
        private final Conditional[] mConditionals;
        /**
         * Index of the child currently awaited. It equals the array length once the sequence has
         * finished.
         */
        private int mConditionalPos = 0;

        private Sequence(@Nonnull final Conditional[] cs) {
            mConditionals = cs;
        }

        /**
         * {@inheritDoc}
         */
        @Override final Result evaluate() {
            final Result r;
            // Only the awaited child is evaluated. After FINISHED the index equals the length, so
            // the sequence must be reset before it is evaluated again.
            switch (mConditionals[mConditionalPos].evaluate()) {
                case FINISHED:
                    // Example with three children: the first finish returns START, the second
                    // PENDING, and the third FINISHED.
                    if (mConditionals.length == ++mConditionalPos) {
                        r = Result.FINISHED;
                    } else if (mConditionalPos == 1) {
                        r = Result.START;
                    } else {
                        r = Result.PENDING;
                    }
                    break;
                case FAILED:
                    // A failing child restarts the whole sequence from the first child.
                    mConditionalPos = 0;
                    r = Result.FAILED;
                    break;
                default:
                    // A pending child counts as FAILED before the first step and as PENDING after
                    // it.
                    r = mConditionalPos == 0 ? Result.FAILED : Result.PENDING;
            }
            return r;
        }

        /**
         * {@inheritDoc}
         */
        @Override final void reset() {
            for (Conditional conditional : mConditionals) {
                conditional.reset();
            }
            mConditionalPos = 0;

        }
    }

    /**
     * {@link Conditional} object that reports the result of a wrapped {@link Conditional}
     * and resets it whenever the reset {@link Conditional} finishes.
     */
    private static final class Reset extends Conditional {
        private final Conditional mConditional;
        private final Conditional mResetConditional;
        /**
         * Starts as FAILED, so the reset conditional is not consulted until the wrapped one has
         * produced another result.
         */
        private Result mLastResult = Result.FAILED;

        private Reset(@Nonnull final Conditional and,
                      @Nonnull final Conditional reset) {
            mConditional = and;
            mResetConditional = reset;
        }

        /**
         * {@inheritDoc}
         */
        @Override final Result evaluate() {
            if (mLastResult != Result.FAILED) {
                // When the reset conditional finishes, both are reset before the wrapped one is
                // evaluated in this same call.
                if (mResetConditional.evaluate() == Result.FINISHED) {
                    mConditional.reset();
                    mResetConditional.reset();
                }
            }
            mLastResult = mConditional.evaluate();
            return mLastResult;
        }

        /**
         * {@inheritDoc}
         */
        @Override final void reset() {
            mConditional.reset();
            mResetConditional.reset();
        }
    }



}
