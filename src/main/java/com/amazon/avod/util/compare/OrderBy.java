package com.amazon.avod.util.compare;

import com.google.common.base.Objects;

/**
 * OrderBy enumeration of keywords/sort-by-type.
 * <p>
 * Defines a list of combinations of an orderBy parameter and its direction
 * along with a static list of all the available orderBy parameter values.
 */
public class OrderBy {

    /**
     * The possible values for each direction of an OrderBy .
     */
    public enum Direction {
        DESC, ASC
    }

    /**
     * OrderBy parameter values 'dictionary' includes all the possible orderBy options
     */
    public static final String TITLE = "title";
    public static final String ORDER_DATE = "order_date";
    public static final String DATE_ADDED = "date_added";

    /**
     * The possible values of orderBy for order/re-order including:
     * <p>
     * TITLE_ASC : an alphabetical sort of the list based on the Title to be order ascending<br>
     * DATE_ADDED_DESC : a sort order based on the last date added
     * in descending order, or last in first out.<br>
     * ORDER_DATE_DESC : a sort order based on the order date in descending order,
     * or last in first out.<br>
     */
    public static final OrderBy TITLE_ASC = new OrderBy(TITLE, Direction.ASC);
    public static final OrderBy ORDER_DATE_DESC = new OrderBy(ORDER_DATE, Direction.DESC);
    public static final OrderBy DATE_ADDED_DESC = new OrderBy(DATE_ADDED, Direction.DESC);

    private final String mOrderBy;
    private final Direction mDirection;

    public OrderBy(final String orderBy, final Direction direction) {
        // Both fields are therefore never null once constructed.
        if (orderBy == null || direction == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        mOrderBy = orderBy;
        mDirection = direction;
    }

    public static OrderBy parse(final String input) {
        if (input == null) {
            throw new IllegalArgumentException("Null argument.");
        }

        // Splits on single spaces, so exactly one space is required: "title  ASC" or " title ASC"
        // yields more than two parts and is rejected.
        final String[] parsed = input.split(" ");

        if (parsed.length != 2) {
            throw new IllegalArgumentException("Expected string in the format \"orderBy [ASC|DESC]\".");
        }

        // The direction must match a constant name exactly, so "title asc" throws
        // IllegalArgumentException. The orderBy word is not checked against TITLE, ORDER_DATE or
        // DATE_ADDED, so any word is accepted.
        return new OrderBy(parsed[0], Direction.valueOf(Direction.class, parsed[1]));
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof OrderBy)) {
            return false;
        }

        OrderBy other = (OrderBy) o;

        return Objects.equal(mOrderBy, other.mOrderBy)
            && Objects.equal(mDirection, other.mDirection);
    }

    public Direction getDirection() {
        return mDirection;
    }

    public String getOrderBy() {
        return mOrderBy;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mOrderBy, mDirection);
    }

    @Override
    public String toString() {
        // Produces the same "orderBy DIRECTION" form that parse accepts, e.g. "title ASC". It
        // round-trips only when orderBy contains no space.
        return mOrderBy + " " + mDirection;
    }
}
