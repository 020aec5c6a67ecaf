package com.amazon.avod.util.sequence;

/**
 * Yields the same value every time. Example: 5 yields 5, 5, 5.
 */
public class ConstantIntSequence extends AbstractIntSequence {
	public ConstantIntSequence(final int value) {
		super(value, value);
	}

	@Override
	protected int computeNextValue(final int currentValue) {
		return currentValue;
	}
}
