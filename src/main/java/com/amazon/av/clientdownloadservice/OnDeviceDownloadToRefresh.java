/*
 * Immutable value holding an optional owner application enum constant and an optional title id,
 * assembled through a mutable Builder and serialized by its Generator. Builder fields left null
 * become Optional.absent(), and the Generator leaves such fields out entirely instead of writing
 * null. equals and hashCode compare both Optionals by content.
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
 * Both fields are public final Optionals and never null; instances with the same enum constant and
 * title id are equal, and so are two with both fields absent.
 */
public class OnDeviceDownloadToRefresh {
    public final Optional<OwnerApplicationType> ownerApplication;
    public final Optional<String> titleId;

    private OnDeviceDownloadToRefresh(Builder builder) {
        this.ownerApplication = Optional.fromNullable(builder.ownerApplication);
        this.titleId = Optional.fromNullable(builder.titleId);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OnDeviceDownloadToRefresh)) {
            return false;
        }
        OnDeviceDownloadToRefresh other = (OnDeviceDownloadToRefresh) o;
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
     * Callers set the public fields directly; build() can run repeatedly, each time producing a
     * new instance from the current values, with nulls turned into absent.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
        public OwnerApplicationType ownerApplication;
        public String titleId;

        
        public OnDeviceDownloadToRefresh build() {
            return new OnDeviceDownloadToRefresh(this);
        }
    }

    /**
     * A {@link JacksonJsonGenerator} for {@link com.amazon.av.clientdownloadservice.OnDeviceDownloadToRefresh} instances.
     */
    public static class Generator implements JacksonJsonGenerator<OnDeviceDownloadToRefresh> {
        private final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator;
        private final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator;

        public Generator() {
             // How each OwnerApplicationType constant is spelled in the JSON is decided by
             // EnumGenerator.
             this.mownerApplicationTypeGenerator = EnumGenerator.newGenerator(OwnerApplicationType.class); 
             this.mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE; 
        }

        @Override
        public void generate(@Nonnull final OnDeviceDownloadToRefresh onDeviceDownloadToRefresh,
                             @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // Adds the enclosing braces around writeFields, which on its own emits only the
            // key/value pairs for an object that is already open.
            jsonGen.writeStartObject();
            writeFields(onDeviceDownloadToRefresh, jsonGen);
            jsonGen.writeEndObject();
        }

        public void writeFields(@Nonnull final OnDeviceDownloadToRefresh onDeviceDownloadToRefresh,
                                     @Nonnull final JsonGenerator jsonGen)
                throws IOException {
            // Fields go out in a fixed order, ownerApplication first and then titleId, each only
            // when present; with both absent the result is an empty object.
            if (onDeviceDownloadToRefresh.ownerApplication.isPresent()) {
                jsonGen.writeFieldName(Fields.OWNERAPPLICATION);
                mownerApplicationTypeGenerator.generate(onDeviceDownloadToRefresh.ownerApplication.get(), jsonGen);
            }
            if (onDeviceDownloadToRefresh.titleId.isPresent()) {
                jsonGen.writeFieldName(Fields.TITLEID);
                mtitleIdentifierTypeGenerator.generate(onDeviceDownloadToRefresh.titleId.get(), jsonGen);
            }

        }

    }

    /**
     * Key names used by the Generator; renaming a constant changes the JSON key that is produced.
     */
    private static class Fields {
        public static final String OWNERAPPLICATION = "ownerApplication";
        public static final String TITLEID = "titleId";
    }
}
