/*
 * Steps through integers by adding a fixed increment to the current value. For example, start 1
 * with increment 2 gives 1, 3, 5 and so on, until the base class caps it at the maximum.
 */
package com.amazon.avod.util.sequence;

public class ArithmeticIntSequence extends AbstractIntSequence {
	private final int mIncrement;
	
	public ArithmeticIntSequence(final int startValue, final int increment, final int maxValue) {
		super(startValue, maxValue);
		mIncrement = increment;
	}

	@Override
	protected int computeNextValue(final int currentValue) {
		return (currentValue + mIncrement);
	}
}
