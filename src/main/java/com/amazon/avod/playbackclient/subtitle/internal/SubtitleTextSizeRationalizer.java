/*
 * Clamps a subtitle text size into the closed range 50 to 200, held in a static instance of the
 * nested integer range type. Values inside the range come back unchanged. Values below it come
 * back as 50, and values above it as 200. The range type stores two mutable bounds and checks
 * membership with both ends included.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

public class SubtitleTextSizeRationalizer {

    /**
     * Valid range for text size
     */
    private static final IntegerRange VALID_RANGE = IntegerRange.from(50, 200);

    /**
     * Utility to assist with the performing the rationalization of the text size
     *
     * @param value value to be rationalized
     * @return the rationalized value
     */
    public int rationalize(final int value) {

        int rationalizedValue = value;

        // Both bounds count as inside, so 50 and 200 pass through unchanged, while 30 becomes 50
        // and 250 becomes 200.
        if( !VALID_RANGE.contains(rationalizedValue) ) {
            if ( rationalizedValue < VALID_RANGE.getBegin() ) {
                rationalizedValue = VALID_RANGE.getBegin();
            } else {
                // Reached only when the value is above the end, since it is outside and not below
                // the begin.
                rationalizedValue = VALID_RANGE.getEnd();
            }
        }

        return rationalizedValue;
    }

    public static final class IntegerRange {
        private int mBegin;
        private int mEnd;

        private IntegerRange(final int begin, final int end) {

            this.mBegin = begin;
            this.mEnd = end;
        }

        public void clear() {

            this.mBegin = 0;
            // Begin 0 and end -1 make contains false for every value and size return 0.
            this.mEnd = -1;
        }

        public boolean contains(final int value) {

            return !(value < mBegin) && !(value > mEnd);
        }

        public static IntegerRange emptyRange() {

            return new IntegerRange(0, -1);
        }

        /**
         * Returns a closed range defined from the two parameters.
         */
        public static IntegerRange from(final int begin, final int end) {

            return new IntegerRange(begin, end);
        }

        public int getBegin() {

            return this.mBegin;
        }

        public int getEnd() {

            return this.mEnd;
        }

        public void set(final int begin, final int end) {

            this.mBegin = begin;
            this.mEnd = end;
        }

        public int size() {

            // Counts both ends, so [50,200] gives 151 and the empty [0,-1] gives 0.
            return (this.mEnd - this.mBegin) + 1;
        }

        @Override
        public String toString() {

            return String.format("[%d,%d]", this.mBegin, this.mEnd);
        }
    }
}
