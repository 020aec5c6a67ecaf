/*
 * Request that adds a required list of on-device downloads, an optional owner application and
 * optional downloads settings to the state of BaseInput. Callers fill the public fields of Builder
 * and call build, which copies them into final fields. Generator later writes those fields as JSON
 * pairs in a fixed order and leaves out the optional ones when they are absent.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.ListGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.concurrent.NotThreadSafe;

public class SyncInput extends BaseInput{
    public final ImmutableList<OnDeviceDownload> downloads;
    public final Optional<OwnerApplicationType> ownerApplication;
    public final Optional<downloadsSettings> downloadsSettings;

    private SyncInput(final Builder builder) {
        super(builder);
        // If the builder has no downloads list, build throws NullPointerException with this
        // message; an empty list is accepted.
        downloads = Preconditions.checkNotNull(builder.downloads, "Unexpected null field: downloads");
        // An unset optional field becomes Optional.absent. The generator skips absent fields, and
        // equals treats two absent values as equal.
        ownerApplication = Optional.fromNullable(builder.ownerApplication);
        downloadsSettings = Optional.fromNullable(builder.downloadsSettings);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SyncInput)) {
            return false;
        }
        final SyncInput that = (SyncInput)other;

        // Inherited state is compared first, then each of the three fields in turn.
        return super.equals(other)
        && Objects.equal(this.downloads, that.downloads)
                && Objects.equal(this.ownerApplication, that.ownerApplication)
  && Objects.equal(this.downloadsSettings, that.downloadsSettings)
        ;
                        }

    @Override
    public int hashCode() {
        return Objects.hashCode( 
                super.hashCode(), this.downloads, this.ownerApplication, this.downloadsSettings);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("downloads", this.downloads)
                          .add("ownerApplication", this.ownerApplication)
                          .add("downloadsSettings", this.downloadsSettings)
                        .toString();
    }

    /**
     * Each build call reads the fields as they are at that moment, so changing the builder
     * afterwards does not affect an instance that was already built.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BaseInput.Builder {
        public ImmutableList<OnDeviceDownload> downloads;
        public OwnerApplicationType ownerApplication;
        public downloadsSettings downloadsSettings;

        public SyncInput build() {
            return new SyncInput(this);
        }
    }

    public static class Generator extends BaseInput.Generator{
        private final ListGenerator<OnDeviceDownload> mOnDeviceDownloadListTypeGenerator = ListGenerator.newGenerator(new OnDeviceDownload.Generator());
        private final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator = EnumGenerator.newGenerator(OwnerApplicationType.class);
        private final downloadsSettings.Generator mdownloadsSettingsGenerator = new downloadsSettings.Generator();

        /**
         * Writes only name and value pairs, not the enclosing braces, so Jackson requires the
         * generator to be inside an object when this is called; downloads is always the first pair
         * written.
         */
        public void writeFields(final SyncInput data, final JsonGenerator generator) throws IOException {
            generator.writeFieldName("downloads");
                    mOnDeviceDownloadListTypeGenerator.generate(data.downloads, generator);

            // An absent value is left out entirely rather than written as JSON null.
            if (data.ownerApplication.isPresent()) {
                generator.writeFieldName("ownerApplication");
                    mownerApplicationTypeGenerator.generate(data.ownerApplication.get(), generator);

            }
            if (data.downloadsSettings.isPresent()) {
                generator.writeFieldName("downloadsSettings");
                mdownloadsSettingsGenerator.generate(data.downloadsSettings.get(), generator);
            }
        }
    }

}
