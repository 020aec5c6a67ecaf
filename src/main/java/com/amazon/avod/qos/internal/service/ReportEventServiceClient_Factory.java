/*
 * Supplies ReportEventServiceClient instances to a Dagger graph. create() always returns one
 * shared, stateless factory, and each get() constructs a new client through its no-argument
 * constructor.
 */
package com.amazon.avod.qos.internal.service;

import dagger.internal.Factory;

public final class ReportEventServiceClient_Factory implements Factory<ReportEventServiceClient> {
    private static final ReportEventServiceClient_Factory INSTANCE = new ReportEventServiceClient_Factory();

    public static Factory<ReportEventServiceClient> create() {
        return INSTANCE;
    }

    @Override
    public ReportEventServiceClient get() {
        return new ReportEventServiceClient();
    }
}
