package com.amazon.avod.playback.perf;

/**
 * Conditionals are used to determine when timing a specific event should start and stop.
 * <p>
 * Conditionals can be composed into arrays and trees through different conditionals that represent
 * sub-conditions.
 * <p>
 * Conditionals are not thread-safe; callers synchronize on {@link Profiler}.
 */
public abstract class Conditional
{
    /**
     * A conditional that is successful if any of the nested conditionals evaluate to
     * {@link Result#FINISHED}.
     */
    public static final Conditional or(final Conditional... conditionals) {
        // Stops at the first FINISHED, so later conditionals are not evaluated. START and PENDING
        // count as not finished, and with no arguments the result is FAILED.
        return new Conditional() {

            @Override
            public final Result evaluate() {
                for (Conditional conditional : conditionals) {
                    if (conditional.evaluate() == Result.FINISHED) {
                        return Result.FINISHED;
                    }
                }
                return Result.FAILED;
            }

            @Override
            final void reset() {
                // no state, nothing to reset
            }
        };

    }

    /**
     * A conditional that is successful if all of the nested conditionals evaluate to
     * {@link Result#FINISHED}.
     */
    public static final Conditional and(final Conditional... conditionals) {
        // Stops at the first result other than FINISHED, so a START or PENDING child fails the
        // whole. With no arguments the result is FINISHED.
        return new Conditional() {

            @Override
            public final Result evaluate() {
                for (Conditional conditional : conditionals) {
                    if (conditional.evaluate() != Result.FINISHED) {
                        return Result.FAILED;
                    }
                }
                return Result.FINISHED;
            }

            @Override
            final void reset() {
                // no state, nothing to reset
            }
        };
    }

    /**
     * Finished when the current marker and extra both match the given ones.
     */
    public static final Conditional is(final Marker marker, final Extra extra) {
        return new Conditional() {

            @Override
            public final Result evaluate() {
                // Compares by reference. A null extra matches only after trigger(marker) or
                // trigger(marker, null). This never returns FAILED, so inside a Sequence a miss on
                // the first step is turned into FAILED there.
                return Profiler.mCurrentMarker == marker && Profiler.mCurrentExtra == extra
                    ? Result.FINISHED
                    : Result.PENDING;
            }

            @Override
            final void reset() {
                // no state, nothing to reset
            }
        };
    }

    /**
     * Finished when the current marker matches and the current extra differs from the given one.
     */
    public static final Conditional isExcept(final Marker marker, final Extra allowableExcept) {
        return new Conditional() {

            @Override
            public final Result evaluate() {
                // A null extra counts as different from any non-null allowableExcept.
                return Profiler.mCurrentMarker == marker && Profiler.mCurrentExtra != allowableExcept
                    ? Result.FINISHED
                    : Result.PENDING;
            }

            @Override
            final void reset() {
                // no state, nothing to reset
            }
        };
    }

    /**
     * Same as {@link Conditional#is(Marker, Extra)} but ignores any {@link Extra}.
     */
    public static final Conditional is(final Marker marker) {
        return new Conditional() {

            @Override
            public final Result evaluate() {
                return Profiler.mCurrentMarker == marker ? Result.FINISHED : Result.PENDING;
            }

            @Override
            final void reset() {
                // no state, nothing to reset
            }
        };
    }

    /**
     * Finished when the given timer metric has no start time.
     */
    public static final Conditional notRunning(final TimerMetric metric) {
        return new Conditional() {
            @Override
            public final Result evaluate() {
                // Returns FAILED rather than PENDING, so a running timer sends an enclosing
                // Sequence back to its first step.
                return metric.getStartTimeMillis() < 0 ? Result.FINISHED : Result.FAILED;
            }

            @Override
            final void reset() {
                // no state, nothing to reset
            }

        };
    }

    /**
     * Steps are evaluated one at a time, in order. For three steps the results are START, PENDING
     * and then FINISHED as each one finishes.
     */
    public static final Conditional sequence(final Conditional... conditionals) {
        return new Sequence(conditionals);
    }

    /**
     * The wrapped conditional starts over once resetConditional finishes.
     */
    public static final Conditional reset(
            final Conditional conditional,
            final Conditional resetConditional) {
        return new Reset(conditional, resetConditional);
    }

    /**
     * Resets Conditionals when a different Conditional is finished. Usually used in conjunction
     * with {@link Sequence} to allow Conditionals to re-trigger.
     */
    private static final class Reset extends Conditional {

        private final Conditional mConditional;
        private final Conditional mResetConditional;
        /**
         * Starts as FAILED so the reset condition is not consulted before the wrapped conditional
         * has produced another result.
         */
        private Result mLastResult = Result.FAILED;

        private Reset(final Conditional conditional, final Conditional resetConditional) {
            this.mConditional = conditional;
            this.mResetConditional = resetConditional;
        }

        @Override
        final Result evaluate() {
            // Both are reset before the wrapped conditional is evaluated again, so a Sequence that
            // already finished can begin from its first step.
            if (mLastResult != Result.FAILED
                && mResetConditional.evaluate() == Result.FINISHED) {
                mConditional.reset();
                mResetConditional.reset();
            }
            mLastResult = mConditional.evaluate();
            return mLastResult;
        }

        @Override
        final void reset() {
            mConditional.reset();
            mResetConditional.reset();
        }

    }

    /**
     * Enforces ordering on the evaluation of sub-conditionals.
     */
    private static final class Sequence extends Conditional {

        private final Conditional[] mConditionals;
        private int mConditionalPos = 0;

        private Sequence(final Conditional[] conditionals) {
            this.mConditionals = conditionals;
        }

        @Override
        final Result evaluate() {
            // mConditionalPos indexes the array directly. An empty array, or evaluating again
            // after FINISHED without a reset (position equals length), throws
            // ArrayIndexOutOfBoundsException.
            final Result stepResult = mConditionals[mConditionalPos].evaluate();
            final Result result;
            switch (stepResult) {
            case FINISHED:
                mConditionalPos++;
                if (mConditionals.length == mConditionalPos) {
                    result = Result.FINISHED;
                } else if (mConditionalPos == 1) {
                    result = Result.START;
                } else {
                    result = Result.PENDING;
                }
                break;
            case FAILED:
                // Any failing step sends the sequence back to its first step.
                mConditionalPos = 0;
                result = Result.FAILED;
                break;
            case PENDING:
            default:
                // PENDING before the first step has finished is reported as FAILED. After that the
                // position is kept and PENDING is passed on.
                result = mConditionalPos == 0 ? Result.FAILED : Result.PENDING;
            }
            return result;
        }

        @Override
        final void reset() {
            for (Conditional conditional : mConditionals) {
                conditional.reset();
            }
            mConditionalPos = 0;
        }
    }

    /**
     * Outcome of evaluating a conditional.
     */
    enum Result {
        /**
         * Start point of measuring.
         */
        START,

        /**
         * Partially fulfilled but no meaningful event to run a detector with.
         */
        PENDING,

        /**
         * End point of measuring.
         */
        FINISHED,

        /**
         * Conditions not satisfied.
         */
        FAILED
    }

    /**
     * Called to check whether a condition has been fulfilled.
     */
    abstract Result evaluate();

    /**
     * Returns the conditional to its initial state.
     */
    abstract void reset();
}
