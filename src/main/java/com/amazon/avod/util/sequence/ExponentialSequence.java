package com.amazon.avod.util.sequence;

/**
 * Each value is the one before times the factor, truncated, up to the max value.
 * Example: start 1, factor 2.0, max 60 yields 1, 2, 4, 8, 16, 32, 60, 60.
 */
public class ExponentialSequence extends AbstractIntSequence {
	private final double mFactor;

	public ExponentialSequence(final int startValue, final double factor, final int maxValue) {
		super(startValue, maxValue);
		mFactor = factor;
	}

	@Override
	protected int computeNextValue(final int currentValue) {
		final double nextValue = currentValue * mFactor;
		// Above the int range the base class's overflow rule applies.
		return nextValue > Integer.MAX_VALUE ? -1 : (int) nextValue;
	}
}
