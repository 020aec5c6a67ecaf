package com.amazon.identity.auth.device.storage;

import com.amazon.identity.auth.device.utils.Copyable;
import com.amazon.identity.auth.device.utils.ObjectUtils;
import com.amazon.identity.auth.device.utils.ValidationUtils;

import java.util.Date;
import java.util.Locale;

public class StoredValue<T> implements Copyable
{
    /**
     * Dirty can change after construction, but the code here only ever clears it.
     */
    private boolean dirty;
    private boolean deleted;
    
    private final T value;
    private final Date timestamp;

    StoredValue(
            final T value,
            final Date dateTime,
            final boolean dirty,
            final boolean deleted)
    {
        ValidationUtils.checkNotNull(dateTime, "dateTime");
        this.value = value;
        // Date is mutable, so the constructor stores its own copy and later changes to the
        // caller's Date cannot move this timestamp.
        this.timestamp = (Date)dateTime.clone();
        this.dirty = dirty;
        this.deleted = deleted;
    }

    /**
     * Clear the dirty bit if the sync time and dirty time match.
     * 
     * Note, this doesnt set the timestamp.
     */
    void clearDirtyIfSynced(final Date dateTime)
    {
        // Clears only on an exact millisecond match with the sync time.
        if (this.timestamp.equals(dateTime))
        {
            this.dirty = false;
        }
    }

    /**
     * Clear the dirty bit if the timestamp is not after the given date.
     * 
     * Note, this doesnt set the timestamp.
     */
    void clearDirtyIfNotNewer(final Date dateTimeToCompare)
    {
        // "Not after" includes equal, so a timestamp equal to or earlier than the given date is
        // clean.
        if (!this.timestamp.after(dateTimeToCompare))
        {
            this.dirty = false;
        }
    }

    /**
     * Returns true if the given date is null or the timestamp is after it.
     */
    boolean isNewerThan(final Date dateTimeToCompare)
    {
    	// A null date counts as older than any stored value.
    	return (dateTimeToCompare == null) || this.timestamp.after(dateTimeToCompare);
    }
    

    /**
     * Returns {@link #deepCopy()}.
     */
    @Override
    public Copyable copy()
    {
        return this.deepCopy();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        // from this point on we know they are the same type, so we can cast the object input
        final StoredValue<?> rhs = (StoredValue<?>)obj;

        return this.deleted == rhs.deleted && this.dirty == rhs.dirty && getTimestamp().equals(rhs.getTimestamp())
                && ObjectUtils.equals(getValue(), rhs.getValue());
    }
    
    Date getTimestamp()
    {
        // Returns a copy so callers cannot change the stored timestamp through the returned Date.
        return (Date)this.timestamp.clone();
    }

    boolean isDeleted()
    {
        return this.deleted;
    }

    public StoredValue<T> deepCopy()
    {
        try
        {
            // copy() declares no checked exception, so a value that cannot be cloned surfaces as
            // an unchecked RuntimeException.
            return new StoredValue<T>(ObjectUtils.deepClone(this.value), (Date)this.timestamp.clone(), this.dirty, this.deleted);
        }
        catch (final CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

    T getValue()
    {
        return this.value;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.timestamp == null ? 0 : this.timestamp.hashCode());
        // Same constants as Boolean.hashCode, over the same four fields equals compares.
        result = prime * result + (this.deleted ? 1231 : 1237);
        result = prime * result + (this.dirty ? 1231 : 1237);
        result = prime * result + (this.value == null ? 0 : this.value.hashCode());
        return result;
    }

    boolean isDirty()
    {
        return this.dirty;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps the output independent of the device locale; the timestamp prints as
        // epoch milliseconds.
        return String.format(Locale.US, "Value: %s, TimeStamp: %d, Deleted: %s, Dirty: %s", (this.value == null ? "None"
                : this.value.toString()), this.timestamp.getTime(), Boolean.toString(this.deleted), Boolean
                .toString(this.dirty));
    }

    
}
