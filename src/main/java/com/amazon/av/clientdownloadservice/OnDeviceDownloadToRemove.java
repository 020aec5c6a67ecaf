/*
 * Holds one download to remove as an immutable pair of title ID and owner application, and writes
 * it to JSON. The caller fills the Builder's public fields, then build() passes the Builder to the
 * private constructor, which rejects a missing field. Equality, hashing and toString all use the
 * same two fields. The Generator opens a JSON object and hands both fields to writeFields, which
 * writes each one through its own value generator.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Class that represents an on-device download that needs to be removed.
 */
public class OnDeviceDownloadToRemove  {

    /**
     * Never null once built, because the constructor checks it.
     */
    public final String titleId;

    public final OwnerApplicationType ownerApplication;

    private OnDeviceDownloadToRemove(final Builder builder) {
        // A missing field fails at once with a NullPointerException that names the field, so an
        // existing object always has both fields set.
        titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        ownerApplication = Preconditions.checkNotNull(builder.ownerApplication, "Unexpected null field: ownerApplication");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof OnDeviceDownloadToRemove)) {
            return false;
        } else {
            final OnDeviceDownloadToRemove that = (OnDeviceDownloadToRemove) obj;
            // Both fields are non-null by construction, so this is a plain value comparison; the
            // same title with a different owner application is not equal.
            return Objects.equal(titleId, that.titleId)
                   && Objects.equal(ownerApplication, that.ownerApplication);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(titleId, ownerApplication);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
           .add("titleId", titleId)
           .add("ownerApplication", ownerApplication)
           .toString();
    }

    /** Builder for this immutable class. */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public String titleId;
        public OwnerApplicationType ownerApplication;

        public Builder() {
        }

        /**
         * Can be called more than once; each call makes a new object from the Builder's current
         * field values.
         */
        public OnDeviceDownloadToRemove build() {
            return new OnDeviceDownloadToRemove(this);
        }
    }

    /**
     * Generator for OnDeviceDownloadToRemove
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownloadToRemove> {

        private final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator =
                EnumGenerator.newGenerator(OwnerApplicationType.class);

        private final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        @Override
        public void generate(final OnDeviceDownloadToRemove onDeviceDownloadToRemove,
                             final JsonGenerator jsonGenerator) throws IOException {
            // The output has the form {"titleId": ..., "ownerApplication": ...}, with writeFields
            // supplying everything between the braces.
            jsonGenerator.writeStartObject();
            writeFields(onDeviceDownloadToRemove, jsonGenerator);
            jsonGenerator.writeEndObject();
        }

        /**
         * Writes only the field pairs, so the JSON generator must already be inside an open
         * object; titleId is always written before ownerApplication.
         */
        public void writeFields(final OnDeviceDownloadToRemove onDeviceDownloadToRemove,
                                final JsonGenerator jsonGenerator) throws IOException {

            jsonGenerator.writeFieldName("titleId");
            mtitleIdentifierTypeGenerator.generate(onDeviceDownloadToRemove.titleId, jsonGenerator);

            jsonGenerator.writeFieldName("ownerApplication");
            mownerApplicationTypeGenerator.generate(onDeviceDownloadToRemove.ownerApplication, jsonGenerator);

        }
    }
}
