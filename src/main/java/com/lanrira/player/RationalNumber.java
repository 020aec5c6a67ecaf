/*
 * Pairs an int numerator and denominator and compares them field by field without reducing, so 1/2
 * and 2/4 are unequal and hash differently. The constructor stores both as given, zero
 * denominators included.
 */
package com.lanrira.player;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public final class RationalNumber {
    public int numerator = 0;
    public int denominator = 1;

    public RationalNumber(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        RationalNumber rationalNumber = (RationalNumber)o;

        return this.numerator == rationalNumber.numerator && this.denominator == rationalNumber.denominator;
    }

    @Override
    public final int hashCode()
    {
        return Objects.hash(numerator, denominator);
    }
}
