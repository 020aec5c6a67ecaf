/*
 * Chains several sequences end to end. Values follow the current subsequence's step rule until
 * they pass its maximum, and then continue from the next subsequence's current value. Once the
 * last subsequence is passed, the composite maximum is returned.
 */
package com.amazon.avod.util.sequence;

import java.util.Iterator;
import java.util.List;

public class CompositeIntSequence extends AbstractIntSequence {
	private final Iterator<? extends AbstractIntSequence> mSubsequenceIterator;
	private AbstractIntSequence mCurrentSubsequence;
	
	public CompositeIntSequence(final List<? extends AbstractIntSequence> subsequences) {
		// Reading the start value here advances the first subsequence, and an empty list fails on
		// get(0).
		super(subsequences.get(0).getNextValue(), subsequences.get(subsequences.size() - 1).getMaxValue());

		mSubsequenceIterator = subsequences.iterator();
		mCurrentSubsequence = mSubsequenceIterator.next();
	}

	@Override
	protected int computeNextValue(final int currentValue) {
		int subsequenceValue = mCurrentSubsequence.computeNextValue(currentValue);
		
		while (subsequenceValue > mCurrentSubsequence.getMaxValue()) {
			if (!mSubsequenceIterator.hasNext()) {
				subsequenceValue = this.getMaxValue();
				break;
			}
			
			mCurrentSubsequence = mSubsequenceIterator.next();
			subsequenceValue = mCurrentSubsequence.getNextValue();
		}
		
		return subsequenceValue;
	}
}
