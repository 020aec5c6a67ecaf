/*
 * Immutable value holding an optional owner application enum constant and an optional title id,
 * built through a mutable Builder and written to JSON by its Generator. Fields left null on the
 * Builder become Optional.absent() and are omitted from the output rather than written as null.
 * Equality and hashing compare both Optionals by their contents.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Both fields are public final Optionals and never null; two instances with the same enum constant
 * and title id are equal, and so are two with both fields absent.
 */
public class OnDeviceDownloadToRecord {
    public final Optional<OwnerApplicationType> ownerApplication;
    public final Optional<String> titleId;

    private OnDeviceDownloadToRecord(Builder builder) {
        this.ownerApplication = Optional.fromNullable(builder.ownerApplication);
        this.titleId = Optional.fromNullable(builder.titleId);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OnDeviceDownloadToRecord)) {
            return false;
        }
        OnDeviceDownloadToRecord other = (OnDeviceDownloadToRecord) o;
        return Objects.equal(ownerApplication, other.ownerApplication)
                && Objects.equal(titleId, other.titleId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ownerApplication, titleId);
    }
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ownerApplication", ownerApplication)
                .add("titleId", titleId)
                .toString();
    }

    /**
     * Public mutable fields are set directly; each build() call makes a new instance from the
     * current values, with nulls turned into absent.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public OwnerApplicationType ownerApplication;
        public String titleId;

        
        public OnDeviceDownloadToRecord build() {
            return new OnDeviceDownloadToRecord(this);
        }
    }

    /**
     * A {@link JacksonJsonGenerator} for {@link com.amazon.av.clientdownloadservice.OnDeviceDownloadToRecord} instances.
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownloadToRecord> {
        private final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator;
        private final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator;

        public Generator() {
             // EnumGenerator bound to OwnerApplicationType decides how each constant is spelled in
             // the output.
             this.mownerApplicationTypeGenerator = EnumGenerator.newGenerator(OwnerApplicationType.class); 
             this.mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE; 
        }

        @Override
        public void generate(@Nonnull final OnDeviceDownloadToRecord onDeviceDownloadToRecord,
                             @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // Wraps writeFields in an object; writeFields alone emits just the pairs, for use
            // inside an object that is already open.
            jsonGen.writeStartObject();
            writeFields(onDeviceDownloadToRecord, jsonGen);
            jsonGen.writeEndObject();
        }

        public void writeFields(@Nonnull final OnDeviceDownloadToRecord onDeviceDownloadToRecord,
                                     @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // Present fields are written in a fixed order, ownerApplication then titleId; with
            // only titleId set, the output is an object holding just titleId.
            if (onDeviceDownloadToRecord.ownerApplication.isPresent()) {
                jsonGen.writeFieldName(Fields.OWNERAPPLICATION);
                mownerApplicationTypeGenerator.generate(onDeviceDownloadToRecord.ownerApplication.get(), jsonGen);
            }
            if (onDeviceDownloadToRecord.titleId.isPresent()) {
                jsonGen.writeFieldName(Fields.TITLEID);
                mtitleIdentifierTypeGenerator.generate(onDeviceDownloadToRecord.titleId.get(), jsonGen);
            }

        }

    }

    /**
     * Key names used by the Generator; changing one changes the JSON key that is written.
     */
    private static class Fields {
        public static final String OWNERAPPLICATION = "ownerApplication";
        public static final String TITLEID = "titleId";
    }
}
