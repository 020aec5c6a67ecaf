package com.amazon.avod.perf;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A non-operational metric that can be used to relay a complete and quantized metric data to MetricsBundle, so that is arrives bundled with others I.e., relays a value that is ready to be quantized.
 */
public class QuantizedMetric implements TimerMetric {
	private static final long NO_START_TIME = -1;
	public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");
    
    /**
     * The name carries the bias factor. For example, "Startup" with bias 1000 becomes
     * "Startup:x1000".
     */
    private final String mMetricName;
    private final ImmutableList<String> mTypeList; 
    private final double mRawValue;
    private final long mBiasFactor;

    /**
     * @param name name of the metric
     * @param rawValue the non-negative raw value. Bias factor will be applied to this raw value.
     * @param biasFactor a positive value which is multiplied with rawValue.
     */
    public QuantizedMetric(@Nonnull final String name, 
            @Nonnegative final double rawValue, 
            @Positive final long biasFactor) {
    	this(name, DEFAULT_TYPE_LIST, rawValue, biasFactor);
    }
    
    /**
     * @param name name of the metric
     * @param typeList Metric type list
     * @param rawValue the non-negative raw value. Bias factor will be applied to this raw value.
     * @param biasFactor a positive value which is multiplied with rawValue.
     */
    public QuantizedMetric(@Nonnull final String name, 
            @Nonnull final ImmutableList<String> typeList, 
            @Nonnegative final double rawValue, 
            @Positive final long biasFactor) {
    	// The raw value is not quantized here; only the bias factor is appended to the name.
    	mMetricName = String.format("%s:x%s", Preconditions.checkNotNull(name, "name"), biasFactor);
    	mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        mRawValue = Preconditions2.checkNonNegative(rawValue, "rawValue");
        // Bias must be above 0 and the raw value at least 0. Violations throw at construction.
        mBiasFactor = Preconditions2.checkPositive(biasFactor, "biasFactor");
    }

    @Nonnegative
	@Override
    public final long getDurationMillis() {
        // The scaled value is reported in place of a duration. The cast truncates toward zero, so
        // 2.75 times 10 is 27.5, which becomes 27.
        return (long) (mRawValue * mBiasFactor);
    }

    @Override
    public final String getName() {
        return mMetricName;
    }

    /**
     * No start time is tracked for this metric.
     */
    @Override
    public final long getStartTimeMillis() {
        // Always -1, since this metric has no start time.
        return NO_START_TIME;
    }

    @Override
	public ImmutableList<String> getTypeList() {
		return this.mTypeList;
	}
    
    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, value=%s]", mMetricName, mTypeList, getDurationMillis());
    }
}
