package com.amazon.avod.util.sequence;

/**
 * Thread-safe int sequence. Each getNextValue returns the current value and stores the next one.
 * The next value is clamped to the max value when it exceeds the max, is zero or below, or its
 * computation throws ArithmeticException.
 */
public abstract class AbstractIntSequence {
	private final int mStartValue;
	private final int mMaxValue;
	private int mCurrentValue;
	
	public AbstractIntSequence(final int startValue, final int maxValue) {
		mStartValue = startValue;
		mMaxValue = maxValue;
		mCurrentValue = mStartValue;
	}
	
	protected abstract int computeNextValue(final int currentValue);

	public int getMaxValue() { return mMaxValue; }
	
	public int getNextValue() {
		synchronized (this) {
			final int originalCurrentValue = mCurrentValue;
			
			try {
				//Save off the computed next value so we can enforce the max limit.
				final int computedNextValue = this.computeNextValue(originalCurrentValue);

				//In case a child class did not implement logic for enforcing the maximum value, we'll do it here too.
				//Enforce max value AND overflow. Sometimes the computed value may increment over the max value
				//without actually overflowing. Other times it will actually overflow. Need to check for both.
				if (computedNextValue > mMaxValue || computedNextValue <= 0 ) {
					// A result of zero counts as overflow too, so a subclass cannot step onto zero
					// or a negative value.
					mCurrentValue = mMaxValue;
				} else {
					mCurrentValue = computedNextValue;
				}
			} catch (ArithmeticException e) {
				mCurrentValue = mMaxValue;
			}

			// The value from before the advance is returned, so the first call yields the start
			// value.
			return originalCurrentValue;
		}
	}
	
	public int peekNextValue() {
		synchronized (this) {
			return mCurrentValue;
		}
	}
	
	public void reset() {
		synchronized (this) {
			mCurrentValue = mStartValue;
		}
	}
}
