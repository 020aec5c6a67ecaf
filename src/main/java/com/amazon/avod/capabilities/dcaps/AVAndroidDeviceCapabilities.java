/*
 * Holds an immutable snapshot of a device's metadata, software and hardware capabilities plus an
 * app version, and turns it into a JSON request body. Each of the three parts is built through its
 * own Builder, which turns null or empty optional strings into absent Optionals and copies its
 * values into an immutable object on build. The top-level constructor null-checks the three parts
 * and passes the app version through checkNonNegative. JsonRequestGenerator first writes the three
 * parts as one JSON document into a byte buffer. It then writes that text as a single string field
 * of the request object, alongside the schema, a client version and a test flag.
 */
package com.amazon.avod.capabilities.dcaps;

import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.parser.JsonUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Device capabilities (metadata, software and hardware) reported to the DCaps
 * (device capabilities) service.
 */
@Immutable
public class AVAndroidDeviceCapabilities implements Serializable {
    public final Metadata metadata;
    public final Software software;
    public final Hardware hardware;
    /**
     * Sent in the request as client_version with an android prefix, so 42 becomes android.42.
     */
    public final int appVersion;

    /**
     * Not a constructor parameter and not public. It is read within this class by equals, hashCode
     * and JsonRequestGenerator, which sends it as the request's schema field.
     */
    private final String schemaUrl;

    public AVAndroidDeviceCapabilities(@Nonnull final Metadata metadata,
                                       @Nonnull final Software software,
                                       @Nonnull final Hardware hardware,
                                       @Nonnegative final int appVersion) {
        // Each part is required, and a null one fails here with a NullPointerException carrying
        // the part's name.
        this.metadata = Preconditions.checkNotNull(metadata, "metadata");
        this.software = Preconditions.checkNotNull(software, "software");
        this.hardware = Preconditions.checkNotNull(hardware, "hardware");
        // The value returned by checkNonNegative is what gets stored.
        this.appVersion = Preconditions2.checkNonNegative(appVersion, "appVersion");

        // Every instance gets the same schema string, so in practice two objects differ in
        // equality only through their parts and app version.
        this.schemaUrl = "http://schema.example/schema/AVAndroidDeviceCapabilities/2.0";
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof AVAndroidDeviceCapabilities)) {
            return false;
        }

        final AVAndroidDeviceCapabilities other = (AVAndroidDeviceCapabilities) obj;

        // Compares all five fields. appVersion is autoboxed for Objects.equal, which gives the
        // same answer as == on the ints.
        return Objects.equal(metadata, other.metadata) &&
                Objects.equal(software, other.software) &&
                Objects.equal(hardware, other.hardware) &&
                Objects.equal(appVersion, other.appVersion) &&
                (Objects.equal(schemaUrl, other.schemaUrl));
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects always hash alike.
        return Objects.hashCode(metadata, software, hardware, appVersion, schemaUrl);
    }

    /**
     * Device identity, display geometry and SIM details, set once through Builder. The private
     * constructor means instances come only from newBuilder().build().
     */
    @Immutable
    public static class Metadata implements Serializable {
        /**
         * The Optional fields here are never present with an empty string, because the setters map
         * both null and an empty string to absent.
         */
        public final Optional<String> manufacturer;
        public final Optional<String> model;
        public final String deviceTypeId;
        public final String displayWidthBucket;
        public final String displayDensityBucket;
        public final float displayWidthInches;
        public final int displayWidthPixels;
        public final float displayDensityX;
        public final float displayHeightInches;
        public final int displayHeightPixels;
        public final float displayDensityY;
        public final Optional<String> simCountryIso;
        public final Optional<String> simOperator;
        public final Optional<String> simOperatorName;

        /**
         * Each call returns a fresh Builder with optional strings absent, numbers at zero and
         * required strings at null.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Copies every builder value once. String, Optional and primitive values cannot change
         * afterwards, so later setter calls on the same builder do not affect this object.
         */
        private Metadata(final Builder builder) {
            manufacturer = builder.manufacturer;
            model = builder.model;
            deviceTypeId = builder.deviceTypeId;
            displayWidthBucket = builder.displayWidthBucket;
            displayDensityBucket = builder.displayDensityBucket;
            displayWidthInches = builder.displayWidthInches;
            displayWidthPixels = builder.displayWidthPixels;
            displayDensityX = builder.displayDensityX;
            displayHeightInches = builder.displayHeightInches;
            displayHeightPixels = builder.displayHeightPixels;
            displayDensityY = builder.displayDensityY;
            simCountryIso = builder.simCountryIso;
            simOperator = builder.simOperator;
            simOperatorName = builder.simOperatorName;
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof Metadata)) {
                return false;
            }

            final Metadata other = (Metadata) obj;

            // The float fields go through Float.equals after boxing, so NaN equals NaN while 0.0f
            // and -0.0f count as different.
            return Objects.equal(manufacturer, other.manufacturer) &&
                    Objects.equal(model, other.model) &&
                    Objects.equal(deviceTypeId, other.deviceTypeId) &&
                    Objects.equal(displayWidthBucket, other.displayWidthBucket) &&
                    Objects.equal(displayDensityBucket, other.displayDensityBucket) &&
                    Objects.equal(displayWidthInches, other.displayWidthInches) &&
                    Objects.equal(displayWidthPixels, other.displayWidthPixels) &&
                    Objects.equal(displayDensityX, other.displayDensityX) &&
                    Objects.equal(displayHeightInches, other.displayHeightInches) &&
                    Objects.equal(displayHeightPixels, other.displayHeightPixels) &&
                    Objects.equal(displayDensityY, other.displayDensityY) &&
                    Objects.equal(simCountryIso, other.simCountryIso) &&
                    Objects.equal(simOperator, other.simOperator) &&
                    Objects.equal(simOperatorName, other.simOperatorName);
        }

        @Override
        public int hashCode() {
            // Covers exactly the fields that equals compares, keeping hashCode consistent with it.
            return Objects.hashCode(manufacturer, model, deviceTypeId, displayWidthBucket,
                    displayDensityBucket, displayWidthInches, displayWidthPixels, displayDensityX,
                    displayHeightInches, displayHeightPixels, displayDensityY, simCountryIso,
                    simOperator, simOperatorName);
        }

        /**
         * Collects Metadata values through chained setters. The builder can be reused: calling
         * build() again after more setters gives a second, independent snapshot.
         */
        public static class Builder {
            private Optional<String> manufacturer = Optional.absent();
            private Optional<String> model = Optional.absent();
            private String deviceTypeId;
            private String displayWidthBucket;
            private String displayDensityBucket;
            private float displayWidthInches;
            private int displayWidthPixels;
            private float displayDensityX;
            private float displayHeightInches;
            private int displayHeightPixels;
            private float displayDensityY;
            private Optional<String> simCountryIso = Optional.absent();
            private Optional<String> simOperator = Optional.absent();
            private Optional<String> simOperatorName = Optional.absent();

            private Builder() {
            }

            public Metadata build() {
                // Passes the builder itself, so the constructor reads its private fields directly.
                // There is no copy step or validation in between.
                return new Metadata(this);
            }

            public Builder manufacturer(@Nullable final String val) {
                // emptyToNull followed by fromNullable makes manufacturer("") and
                // manufacturer(null) both give Optional.absent(). Any other string, even a blank
                // one such as " ", is kept as given.
                manufacturer = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }

            public Builder model(@Nullable final String val) {
                model = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }

            public Builder deviceTypeId(@Nonnull final String val) {
                // checkNotNull throws before the assignment, so a null argument leaves any earlier
                // value in place.
                deviceTypeId = Preconditions.checkNotNull(val, "deviceTypeId");
                return this;
            }

            public Builder displayWidthBucket(@Nonnull final String val) {
                displayWidthBucket = Preconditions.checkNotNull(val, "displayWidthBucket");
                return this;
            }

            public Builder displayDensityBucket(@Nonnull final String val) {
                displayDensityBucket = Preconditions.checkNotNull(val, "displayDensityBucket");
                return this;
            }

            /**
             * No range check is done. Zero or negative sizes and densities are stored and later
             * serialized as given.
             */
            public Builder displayWidthInches(final float val) {
                displayWidthInches = val;
                return this;
            }

            public Builder displayWidthPixels(final int val) {
                displayWidthPixels = val;
                return this;
            }

            public Builder displayDensityX(final float val) {
                displayDensityX = val;
                return this;
            }

            public Builder displayHeightInches(final float val) {
                displayHeightInches = val;
                return this;
            }

            public Builder displayHeightPixels(final int val) {
                displayHeightPixels = val;
                return this;
            }

            public Builder displayDensityY(final float val) {
                displayDensityY = val;
                return this;
            }

            public Builder simCountryIso(@Nullable final String val) {
                simCountryIso = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }

            public Builder simOperator(@Nullable final String val) {
                simOperator = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }

            public Builder simOperatorName(@Nullable final String val) {
                simOperatorName = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }
        }
    }

    /**
     * Client name, API level, optional OS version and flavor, and a software version, set once
     * through its Builder.
     */
    @Immutable
    public static class Software implements Serializable {
        public final String topLevelClient;
        public final int apiLevel;
        public final Optional<String> osVersion;
        public final Optional<String> osFlavor;
        public final int softwareVersion;

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Like Metadata, this copies builder values that cannot change, so the built object keeps
         * no link to the builder.
         */
        private Software(final Builder builder) {
            topLevelClient = builder.topLevelClient;
            apiLevel = builder.apiLevel;
            osVersion = builder.osVersion;
            osFlavor = builder.osFlavor;
            softwareVersion = builder.softwareVersion;
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof Software)) {
                return false;
            }

            final Software other = (Software) obj;

            // The two int fields are autoboxed for Objects.equal, which compares them by value.
            return Objects.equal(topLevelClient, other.topLevelClient) &&
                    Objects.equal(apiLevel, other.apiLevel) &&
                    Objects.equal(osVersion, other.osVersion) &&
                    Objects.equal(osFlavor, other.osFlavor) &&
                    Objects.equal(softwareVersion, other.softwareVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(topLevelClient, apiLevel, osVersion, osFlavor, softwareVersion);
        }

        public static class Builder {
            private String topLevelClient;
            private int apiLevel;
            private Optional<String> osVersion = Optional.absent();
            private Optional<String> osFlavor = Optional.absent();
            private int softwareVersion;

            private Builder() {
            }

            /**
             * @return the newly constructed object.
             */
            public Software build() {
                return new Software(this);
            }

            /**
             * Sets the value for the topLevelClient field.
             *
             * @param val assigned to topLevelClient.
             * @throws NullPointerException if val is null
             * @return this Builder, enabling chained method calls.
             */
            public Builder topLevelClient(@Nonnull final String val) {
                topLevelClient = Preconditions.checkNotNull(val, "topLevelClient");
                return this;
            }

            /**
             * Stored as given with no range check and written as the apiLevel number field.
             */
            public Builder apiLevel(final int val) {
                apiLevel = val;
                return this;
            }

            /**
             * Sets the value for the osVersion field.
             *
             * @param val assigned to osVersion.
             * @return this Builder, enabling chained method calls.
             */
            public Builder osVersion(@Nullable final String val) {
                osVersion = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }

            /**
             * Sets the value for the osFlavor field.
             *
             * @param val assigned to osFlavor.
             * @return this Builder, enabling chained method calls.
             */
            public Builder osFlavor(@Nullable final String val) {
                osFlavor = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }

            /**
             * Stored as given and written as the softwareVersion number field.
             */
            public Builder softwareVersion(@Nonnegative final int val) {
                softwareVersion = val;
                return this;
            }
        }
    }

    /**
     * Optional chipset name and boolean feature flags. In the JSON output the underscore in the
     * location and telephony sub-feature names becomes a dot, while bluetooth_le keeps its
     * underscore.
     */
    @Immutable
    public static class Hardware implements Serializable {
        public final Optional<String> chipset;
        public final boolean bluetooth;
        public final boolean bluetooth_le;
        public final boolean location;
        public final boolean location_gps;
        public final boolean location_network;
        public final boolean telephony;
        public final boolean telephony_cdma;
        public final boolean telephony_gsm;
        public final boolean wifi;

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Copies the chipset Optional and the nine flags from the builder.
         */
        private Hardware(final Builder builder) {
            chipset = builder.chipset;
            bluetooth = builder.bluetooth;
            bluetooth_le = builder.bluetooth_le;
            location = builder.location;
            location_gps = builder.location_gps;
            location_network = builder.location_network;
            telephony = builder.telephony;
            telephony_cdma = builder.telephony_cdma;
            telephony_gsm = builder.telephony_gsm;
            wifi = builder.wifi;
        }

        @Override
        public boolean equals(@Nullable final Object obj) {
            if (this == obj) {
                return true;
            } else if (!(obj instanceof Hardware)) {
                return false;
            }

            final Hardware other = (Hardware) obj;

            return Objects.equal(chipset, other.chipset) &&
                    Objects.equal(bluetooth, other.bluetooth) &&
                    Objects.equal(bluetooth_le, other.bluetooth_le) &&
                    Objects.equal(bluetooth, other.bluetooth) &&
                    Objects.equal(location, other.location) &&
                    Objects.equal(location_gps, other.location_gps) &&
                    Objects.equal(location_network, other.location_network) &&
                    Objects.equal(telephony, other.telephony) &&
                    Objects.equal(telephony_cdma, other.telephony_cdma) &&
                    Objects.equal(telephony_gsm, other.telephony_gsm) &&
                    Objects.equal(wifi, other.wifi);
        }

        @Override
        public int hashCode() {
            // The order differs from equals, but hashCode only needs to cover the same fields for
            // equal objects to hash alike.
            return Objects.hashCode(
                    bluetooth,
                    bluetooth_le,
                    location,
                    location_gps,
                    location_network,
                    telephony,
                    telephony_cdma,
                    telephony_gsm,
                    wifi,
                    chipset);
        }

        public static class Builder {
            /**
             * Flags start false, so any feature whose setter is never called is reported as false.
             */
            private Optional<String> chipset = Optional.absent();
            private boolean bluetooth;
            private boolean bluetooth_le;
            private boolean location;
            private boolean location_gps;
            private boolean location_network;
            private boolean telephony;
            private boolean telephony_cdma;
            private boolean telephony_gsm;
            private boolean wifi;

            private Builder() {
            }

            public Hardware build() {
                return new Hardware(this);
            }

            public Builder chipset(@Nullable final String val) {
                // As in the other builders, null and an empty string both give an absent chipset.
                chipset = Optional.fromNullable(Strings.emptyToNull(val));
                return this;
            }

            public Builder bluetooth(final boolean val) {
                bluetooth = val;
                return this;
            }

            public Builder bluetooth_le(final boolean val) {
                bluetooth_le = val;
                return this;
            }

            public Builder location(final boolean val) {
                location = val;
                return this;
            }

            public Builder location_gps(final boolean val) {
                location_gps = val;
                return this;
            }

            public Builder location_network(final boolean val) {
                location_network = val;
                return this;
            }

            public Builder telephony(final boolean val) {
                telephony = val;
                return this;
            }

            public Builder telephony_cdma(final boolean val) {
                telephony_cdma = val;
                return this;
            }

            public Builder telephony_gsm(final boolean val) {
                telephony_gsm = val;
                return this;
            }

            public Builder wifi(final boolean val) {
                wifi = val;
                return this;
            }
        }
    }

    /**
     * Writes one request object holding the serialized capabilities document, the schema, the
     * client version and a fixed testCall flag.
     */
    public static class JsonRequestGenerator implements JacksonJsonGenerator<AVAndroidDeviceCapabilities> {

        @Override
        public void generate(@Nonnull final AVAndroidDeviceCapabilities object,
                             @Nonnull final JsonGenerator requestGenerator)
                throws IOException {
            // The capabilities go into a separate in-memory generator so that they can be embedded
            // as text rather than as a nested JSON object.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // UTF8 here matches the charset used to decode the buffered bytes once writing is
            // done.
            final JsonGenerator generator = JacksonJsonFactoryCache
                    .JSON_FACTORY.createGenerator(baos, JsonEncoding.UTF8);

            final Metadata metadata = object.metadata;
            final Software software = object.software;
            final Hardware hardware = object.hardware;

            // Opens the root of the capabilities document. It holds three nested objects,
            // metadata, software and hardware, each closed by its own writeEndObject.
            generator.writeStartObject();

            generator.writeObjectFieldStart("metadata");
            // The Optional itself is handed to writeStringFieldIfPresent rather than its raw
            // string.
            JsonUtils.writeStringFieldIfPresent(generator, "manufacturer", metadata.manufacturer);
            JsonUtils.writeStringFieldIfPresent(generator, "model", metadata.model);
            // Written unconditionally, unlike the Optional-backed fields that go through
            // JsonUtils.
            generator.writeStringField("deviceTypeId", metadata.deviceTypeId);
            generator.writeStringField("displayWidthBucket", metadata.displayWidthBucket);
            generator.writeStringField("displayDensityBucket", metadata.displayDensityBucket);
            // The Jackson float overload writes the value as a JSON number.
            generator.writeNumberField("displayWidthInches", metadata.displayWidthInches);
            generator.writeNumberField("displayWidthPixels", metadata.displayWidthPixels);
            generator.writeNumberField("displayDensityX", metadata.displayDensityX);
            generator.writeNumberField("displayHeightInches", metadata.displayHeightInches);
            generator.writeNumberField("displayHeightPixels", metadata.displayHeightPixels);
            generator.writeNumberField("displayDensityY", metadata.displayDensityY);
            JsonUtils.writeStringFieldIfPresent(generator, "simCountryIso", metadata.simCountryIso);
            JsonUtils.writeStringFieldIfPresent(generator, "simOperator", metadata.simOperator);
            JsonUtils
                    .writeStringFieldIfPresent(generator, "simOperatorName", metadata.simOperatorName);
            generator.writeEndObject();

            generator.writeObjectFieldStart("software");
            // Name, API level and software version are written directly. OS version and flavor go
            // through the Optional helper.
            generator.writeStringField("topLevelClient", software.topLevelClient);
            generator.writeNumberField("apiLevel", software.apiLevel);
            JsonUtils.writeStringFieldIfPresent(generator, "osVersion", software.osVersion);
            JsonUtils.writeStringFieldIfPresent(generator, "osFlavor", software.osFlavor);
            generator.writeNumberField("softwareVersion", software.softwareVersion);
            generator.writeEndObject();

            generator.writeObjectFieldStart("hardware");
            // chipset is the only Optional in hardware. Every flag after it is always written as a
            // boolean.
            JsonUtils.writeStringFieldIfPresent(generator, "chipset", hardware.chipset);
            generator.writeBooleanField("bluetooth", hardware.bluetooth);
            generator.writeBooleanField("bluetooth_le", hardware.bluetooth_le);
            generator.writeBooleanField("location", hardware.location);
            // The JSON key uses a dot where the Java field uses an underscore, for example
            // location_gps is written as location.gps.
            generator.writeBooleanField("location.gps", hardware.location_gps);
            generator.writeBooleanField("location.network", hardware.location_network);
            generator.writeBooleanField("telephony", hardware.telephony);
            generator.writeBooleanField("telephony.cdma", hardware.telephony_cdma);
            generator.writeBooleanField("telephony.gsm", hardware.telephony_gsm);
            generator.writeBooleanField("wifi", hardware.wifi);
            generator.writeEndObject();

            // Closes the root object opened before metadata, so all three sections sit inside one
            // top-level object.
            generator.writeEndObject();

            // Jackson buffers output internally, and closing flushes it into baos. Reading the
            // bytes before this point could give truncated JSON.
            generator.close();
            // Decodes with the same UTF-8 charset the generator used to encode, so non-ASCII
            // values survive the round trip.
            final String capabilities = new String(baos.toByteArray(), "UTF-8");
            baos.close();

            // The capabilities document is embedded in the request as a JSON string.
            requestGenerator.writeStartObject();
            // Writing the document as a string field escapes its quotes, so the receiver has to
            // parse this value a second time to get the capabilities object.
            requestGenerator.writeStringField("capabilities", capabilities);
            requestGenerator.writeStringField("schema", object.schemaUrl);
            // %d formats the int in decimal, so appVersion 7 becomes android.7.
            requestGenerator.writeStringField("client_version", String.format("android.%d", object.appVersion));

            // This generator always sends false here.
            requestGenerator.writeBooleanField("testCall", false);
            // Only the outer object is ended here. requestGenerator stays open, and flushing or
            // closing it is left to the caller.
            requestGenerator.writeEndObject();
        }
    }
}
