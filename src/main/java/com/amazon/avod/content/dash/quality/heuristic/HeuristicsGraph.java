package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Representation of the Graph data structure used by the heuristics.
 */
public class HeuristicsGraph {
    private final double[] mXValues;
    private final double[] mYValues;

    public HeuristicsGraph(@Nonnull final double[] xValues, @Nonnull final double[] yValues) {
        mXValues = Preconditions.checkNotNull(xValues, "xValues");
        mYValues = Preconditions.checkNotNull(yValues, "yValues");
        // Parallel arrays, where x[i] pairs with y[i]. The binary search in project expects
        // xValues in ascending order.
        Preconditions.checkArgument(mXValues.length == mYValues.length,
                "length of xValues must be equal to length of yValues");
    }

    /**
     * Parse Heuristics graph from input string.
     *
     * @param input input string in format "[[x1, y1], [x2, y2] ....]"
     * @return Heuristics graph object
     * @throws IllegalArgumentException if the input string is invalid.
     */
    public static HeuristicsGraph parseHeuristicsGraphFromString(@Nonnull final String input) {
        Preconditions.checkNotNull(input, "input");
        try {
            final double[][] pairs = JacksonCache.OBJECT_MAPPER.readValue(input, double[][].class);
            Preconditions.checkArgument(pairs.length > 0, String.format("Incorrect format of input: %s", input));
            Preconditions.checkArgument(pairs[0].length == 2, String.format("Incorrect format of input: %s", input));
            // The pairs are split into columns: [[0, 1], [0.5, 2]] gives x = [0, 0.5] and y = [1,
            // 2].
            final double[][] xAndYValues = new double[2][pairs.length];
            for (int i = 0, len = pairs.length; i < len; ++i) {
                xAndYValues[0][i] = pairs[i][0];
                xAndYValues[1][i] = pairs[i][1];
            }
            return new HeuristicsGraph(xAndYValues[0], xAndYValues[1]);
        } catch (final IOException e) {
            DLog.errorf("Failed to parse heuristics graph with exception: %s", e);
        }
        // Reached only after a logged IOException, so unreadable input always surfaces as
        // IllegalArgumentException.
        throw new IllegalArgumentException(String.format("Incorrect format of input: %s", input));
    }

    /**
     * @return all x values in the graph.
     */
    @Nonnull
    public double[] getXValues() {
        // Returns the backing array itself, so writes to it change the graph.
        return mXValues;
    }

    /**
     * @return all y values in the graph.
     */
    @Nonnull
    public double[] getYValues() {
        return mYValues;
    }

    /**
     * Projects a value in [0..1] domain onto the range covered, assuming linear
     * progression from one data point to another.
     *
     * @param normalizedValue value to be projected onto the graph
     * @return normalized value `y` for given `normalizedValue` `x`.
     */
    public double project(final double normalizedValue) {
        int first    = 0;
        int last     = mYValues.length - 1;
        int midPoint = 0;
        double percentageBetweenPoints;
        double output;

        // Narrows to the segment where x[mid] <= v < x[mid+1], then interpolates. With x = [0,
        // 0.5, 1], y = [0, 10, 30] and v = 0.75, the segment is 1 and v is halfway along it,
        // giving 20.
        while (last > first) {
            midPoint = first + ((last - first) / 2);
            if (normalizedValue < mXValues[midPoint]) {
                last = midPoint;
                continue;
            }
            // A value equal to x[mid+1] moves into the next segment, so each point belongs to the
            // segment it starts.
            if (normalizedValue >= mXValues[midPoint+1]) {
                midPoint++;
                first = midPoint;
                continue;
            }
            percentageBetweenPoints =
                    (normalizedValue - mXValues[midPoint]) /
                            (mXValues[midPoint + 1] - mXValues[midPoint]);

            output = mYValues[midPoint] + (percentageBetweenPoints * (mYValues[midPoint + 1] - mYValues[midPoint]));
            return output;
        }
        /* outside the graph's domain, use the y value of the nearest end point */
        double result = mYValues[midPoint];
        return result;
    }
}
