package com.amazon.avod.qos.internal.metrics;

import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The values of one QoS event, taken from a {@link MetricsBuilder} when it is built: every field
 * that was set goes into the event's JSON body under the field's name, and each custom tag under
 * its name (suffixed with its instance, if any). Unset (null) fields are left out.
 */
public class Metrics {
    private static final String CUSTOM_TAGS_FIELD = "customTags";

    private final String mEventType;
    private final String mTitleId;
    private final String mJsonString;

    public Metrics(@Nonnull final MetricsBuilder builder) {
        Preconditions.checkNotNull(builder, "builder");
        mEventType = builder.eventType;
        mTitleId = builder.titleId;
        mJsonString = toJson(builder).toString();
    }

    @Nonnull
    private static JSONObject toJson(@Nonnull final MetricsBuilder builder) {
        final JSONObject json = new JSONObject();
        for (final Field field : MetricsBuilder.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || CUSTOM_TAGS_FIELD.equals(field.getName())) {
                continue;
            }
            try {
                final Object value = field.get(builder);
                if (value != null) {
                    json.put(field.getName(), value);
                }
            } catch (final IllegalAccessException | JSONException e) {
                DLog.exceptionf(e, "QoS metric field %s could not be written", field.getName());
            }
        }

        final Map<String, QosReportingTag<?>> customTags = builder.customTags;
        if (customTags != null) {
            for (final QosReportingTag<?> tag : customTags.values()) {
                final String name = tag.isInstanced()
                        ? String.format("%s_%s", tag.getName(), tag.getInstanceId())
                        : tag.getName();
                try {
                    json.put(name, tag.getValue());
                } catch (final JSONException e) {
                    DLog.exceptionf(e, "QoS tag %s could not be written", name);
                }
            }
        }
        return json;
    }

    /**
     * @return the name of the event
     */
    @Nullable
    public String getEventType() {
        return mEventType;
    }

    /**
     * @return the ASIN of the title the event is about
     */
    @Nullable
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * @return the event's body
     */
    @Nonnull
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public String toString() {
        return mJsonString;
    }
}
