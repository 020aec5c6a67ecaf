package com.amazon.avod.qos;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * This class represents a generic tag in the QoS model.  A QosReportingTag has a name and a value, and can optionally have an instance attribute.
 *
 * An instance attribute allows two similar QoS events to be disambiguated.
 */
public class QosReportingTag<T> {
    private final T mValue;
    private final String mName;
    private final String mInstanceId;

    /**
     * Name and value must be non-null; a null instanceId means the tag is un-instanced.
     */
    private QosReportingTag(final String name, final T value, final String instanceId) {
        mName = Preconditions.checkNotNull(name);
        mValue = Preconditions.checkNotNull(value);
        mInstanceId = instanceId;
    }

    // The generic constructor is private; tags are created through these typed factories.
    public static QosReportingTag<Boolean> newBooleanTag(final String name, final Boolean value, final String instanceId) {
        return new QosReportingTag<Boolean>(name, value, instanceId);
    }

    public static QosReportingTag<Number> newNumberTag(final String name, final Number value, final String instanceId) {
        return new QosReportingTag<Number>(name, value, instanceId);
    }

    public static QosReportingTag<String> newStringTag(final String name, final String value, final String instanceId) {
        return new QosReportingTag<String>(name, value, instanceId);
    }

    /**
     * Equal only when value, name and instance id all match; same name and value with different
     * instance ids are different tags, and two un-instanced tags compare equal on those fields.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof QosReportingTag<?>) {
            final QosReportingTag<?> otherTag = (QosReportingTag<?>)obj;
            return Objects.equal(mValue, otherTag.mValue)
                    && Objects.equal(mName, otherTag.mName)
                    && Objects.equal(mInstanceId, otherTag.mInstanceId);
        }
        return false;
    }

    /**
     * @return The instance used by this tag.  If the tag is un-instanced, this will return {@code null}.  Check {@link #isInstanced()} to see if the tag
     * has an instance.
     */
    @Nullable
    public String getInstanceId() {
        return mInstanceId;
    }

    public String getName() {
        return mName;
    }

    public T getValue() {
        return mValue;
    }

    /**
     * Uses the same three fields as equals(), so equal tags hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mName, mValue, mInstanceId);
    }

    /**
     * @return {@code true} if this tag has an instance attribute.  {@code false} otherwise.
     */
    public boolean isInstanced() {
        return (mInstanceId != null);
    }
}
