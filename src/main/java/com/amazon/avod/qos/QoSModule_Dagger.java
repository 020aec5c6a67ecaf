package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.Provides;
import dagger.multibindings.IntoSet;

/**
 * Binds the QoS implementations of the media system: the event reporter factory, and the
 * component that registers the QoS event types with the event manager.
 */
@dagger.Module
public class QoSModule_Dagger {
    @Provides
    public EventReporterFactory provideEventReporterFactory(final QosEventReporterFactory qosEventReporterFactory) {
        return qosEventReporterFactory;
    }

    @Provides
    @IntoSet
    public MediaComponent provideEventModelMediaComponent(final QosEventModelMediaComponent component) {
        return component;
    }
}
