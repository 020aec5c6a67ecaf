package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Locale;

/**
 * A class to represent a birthdate of a user.
 */
public class Birthdate implements Comparable<Birthdate>, Parcelable {
    public static final Parcelable.Creator<Birthdate> CREATOR = new Parcelable.Creator<Birthdate>() {
        @Override
        public Birthdate createFromParcel(final Parcel source) {
            return new Birthdate(source);
        }

        @Override
        public Birthdate[] newArray(final int size) {
            return new Birthdate[size];
        }
    };

    private static final int LESS = -1;
    private static final int EQUAL = 0;
    private static final int GREATER = 1;
    private static final String DELIMITER = "-";

    /**
     * 0 in any field means that field is not set.
     */
    public static final int UNSET_VALUE = 0;

    private int mYear;
    private int mMonth;
    private int mDayOfMonth;

    /**
     * Constructor used by parcel.
     *
     * @param source Parcel to deserialize.
     */
    public Birthdate(final Parcel source) {
        // Java evaluates the arguments left to right, so year, month, day are read in the order
        // writeToParcel wrote them.
        this.setDate(source.readInt(), source.readInt(), source.readInt());
    }

    /**
     * Create a birthdate with the specified day, month, and year.
     *
     * @param year Year of the birthdate to create.
     * @param month Month of the birthdate to create, starting at 1.
     * @param dayOfMonth Day of month of the birthdate to create.
     */
    public Birthdate(final int year, final int month, final int dayOfMonth) {
        this.setDate(year, month, dayOfMonth);
    }

    /**
     * Create a birthdate from a string.
     * 
     * @param dateString Date string must be in the format YYYY-MM-DD, it will be parsed by
     * splitting the string by "-", and all elements must match the identified format.
     * @throws IllegalArgumentException Exception thrown if the above format isn't matched.
     */
    public Birthdate(final String dateString) {
        // Splits on "-" with no range checks. "2010-13-40" is accepted as 2010, 13, 40.
        // Non-numeric parts throw NumberFormatException. Trailing empty parts are dropped by
        // split, so "2010-05-" has two parts and is rejected.
        final String[] split = dateString.split(DELIMITER);
        if (split == null || split.length != 3) {
            throw new IllegalArgumentException("Date string must be in YYYY-MM-DD format.");
        }
        this.setDate(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
    }

    /**
     * Set all of the values of the birthdate to the values provided.
     * 
     * @param year New birth year of the date to set.
     * @param month New birth month of the date to set.
     * @param dayOfMonth New birth day of month to set.
     */
    private void setDate(final int year, final int month, final int dayOfMonth) {
        this.mYear = year;
        this.mMonth = month;
        this.mDayOfMonth = dayOfMonth;
    }

    /**
     * Compare the current Birthdate to another Birthdate.
     * 
     * @param other Another Birthdate.
     * @return A integer, if:
     * - LESS: The current Birthdate is older than the other Birthdate.
     * - EQUAL: The current Birthdate is exactly as old as the other Birthdate.
     * - GREATER: The current Birthdate is younger than the other Birthdate.
     */
    @Override
    public int compareTo(final Birthdate other) {
        // Chronological order, with the earlier date LESS. Unset fields are 0, so they sort before
        // any set value. For example, year 1990 month 5 against year 1990 month 6 is LESS. A null
        // other throws NullPointerException.
        int result = Birthdate.LESS;
        if (this.mYear >= other.mYear) {
            if (this.mYear == other.mYear) {
                //same year, look at month now
                if (this.mMonth < other.mMonth) {
                    result = Birthdate.LESS;
                }
                else if (this.mMonth == other.mMonth) {
                    //same month, check day
                    if (this.mDayOfMonth < other.mDayOfMonth) {
                        result = Birthdate.LESS;
                    }
                    else if (this.mDayOfMonth == other.mDayOfMonth) {
                        result = Birthdate.EQUAL;
                    }
                    else {
                        result = Birthdate.GREATER;
                    }
                }
                else {
                    result = Birthdate.GREATER;
                }
            }
            else {
                result = Birthdate.GREATER;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) { return true; }
        // Compares exact classes, so a subclass instance never equals a Birthdate.
        if (object == null || this.getClass() != object.getClass()) { return false; }

        final Birthdate birthdate = (Birthdate) object;

        return this.mDayOfMonth == birthdate.mDayOfMonth && this.mMonth == birthdate.mMonth && this.mYear == birthdate.mYear;
    }

    /**
     * Get the current age in years for this birthdate.
     *
     * @return Current age in years for this birthdate
     * if and only if the year is set, otherwise 0. Month and day
     * are taken into account when set.
     */
    public int getAgeInYears() {
        // Today's month from Calendar is 0-based, hence the +1 below. For example, born in month 6
        // and today in month 5, ten calendar years later, gives 10 - 1 = 9. An unset day (0) never
        // exceeds today's day, so it counts as reached in the birth month. A future year gives a
        // negative value, and the result is clamped to 0.
        int ageInYears = 0;
        if (this.mYear != Birthdate.UNSET_VALUE) {
            //fall back to just the year when the month is not set
            final Calendar today = Calendar.getInstance();

            final int currentMonth = today.get(Calendar.MONTH);
            final int currentDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
            final int yearsSinceBirthdate = today.get(Calendar.YEAR) - this.mYear;
            if (this.mMonth != Birthdate.UNSET_VALUE) {
                if (currentMonth + 1 < this.mMonth) {
                    //birthday month not reached yet this year
                    ageInYears = yearsSinceBirthdate - 1;
                }
                else if (currentMonth + 1 == this.mMonth) {
                    //birthday month, compare the day
                    if (currentDayOfMonth < this.mDayOfMonth) {
                        ageInYears = yearsSinceBirthdate - 1;
                    }
                    else {
                        ageInYears = yearsSinceBirthdate;
                    }
                }
                else {
                    ageInYears = yearsSinceBirthdate;
                }
            }
            else {
                ageInYears = yearsSinceBirthdate;
            }
        }
        return Math.max(0, ageInYears);
    }

    /**
     * Create and return a calendar instance based on the current birthdate instance.
     * If content is unset for a field, then it will leave that field set to whatever the calendar
     * instance retrieved from {@link Calendar#getInstance()} will be.
     * 
     * @return Calendar instance based on the current (possibly potentially populated) birthdate.
     */
    public Calendar getCalendar() {
        // Unset fields keep the current date's values, and the time of day is always the current
        // time. Calendar is lenient by default, so a day beyond the month's length rolls into the
        // next month.
        final Calendar calendar = Calendar.getInstance();
        if (mYear != UNSET_VALUE) {
            calendar.set(Calendar.YEAR, mYear);
        }
        if (mMonth != UNSET_VALUE) {
            //Calendar months start at 0
            calendar.set(Calendar.MONTH, mMonth - 1);
        }
        if (mDayOfMonth != UNSET_VALUE) {
            calendar.set(Calendar.DAY_OF_MONTH, mDayOfMonth);
        }
        return calendar;
    }

    public int getDayOfMonth() {
        return this.mDayOfMonth;
    }

    public int getMonth() {
        return this.mMonth;
    }

    public int getYear() {
        return this.mYear;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal dates hash alike.
        int hashCode = 31 + this.mDayOfMonth;
        hashCode = 31 * hashCode + this.mMonth;
        hashCode = 31 * hashCode + this.mYear;
        return hashCode;
    }

    @Override
    public String toString() {
        // Zero-padded with US digits, so the string parses back through the String constructor.
        // For example, (2010, 5, 3) gives "2010-05-03", and unset fields print as zeros.
        return String.format(Locale.US, "%04d%s%02d%s%02d", this.mYear, Birthdate.DELIMITER, this.mMonth, Birthdate.DELIMITER, this.mDayOfMonth);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order must match the read order in the Parcel constructor.
        dest.writeInt(this.mYear);
        dest.writeInt(this.mMonth);
        dest.writeInt(this.mDayOfMonth);
    }
}
