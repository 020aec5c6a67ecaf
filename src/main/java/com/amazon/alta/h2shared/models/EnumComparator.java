/*
 * Orders enum values by their declaration position. Because only ordinal() is read, one comparator
 * works for any enum type.
 */
package com.amazon.alta.h2shared.models;

import java.util.Comparator;

/**
 * Compares enums of any type by ordinal, sorting null first.
 */
public class EnumComparator implements Comparator<Enum<?>> {

    @Override
    public int compare(final Enum<?> left, final Enum<?> right) {
        int result = 0;
        // When both are null the result stays 0, and equal ordinals also leave it at 0.
        if (left != null || right != null) {
            if (left == null) {
                result = -1;
            } else if (right == null) {
                result = 1;
            } else {
                if (left.ordinal() < right.ordinal()) {
                    result = -1;
                } else if (left.ordinal() > right.ordinal()) {
                    result = 1;
                }
            }
        }
        return result;
    }

}
