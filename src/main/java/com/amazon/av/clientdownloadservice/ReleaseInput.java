/*
 * Carries the downloads to release as an immutable list on top of the BaseInput fields, and writes
 * it to JSON. The constructor runs the BaseInput setup first and then requires a titles list.
 * Equality and hashing combine the BaseInput parts with that list. The Generator writes the list
 * as a JSON array of objects, each holding a titleId and an ownerApplication.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.ListGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.concurrent.NotThreadSafe;

/**
 *  Represents input for Release Api
 */
public class ReleaseInput extends BaseInput {

    public final ImmutableList<OnDeviceDownloadToRemove> titles;

    private ReleaseInput(final Builder builder) {
        super(builder);
        // Only null is rejected; an empty list is accepted and produces an empty JSON array.
        titles = Preconditions.checkNotNull(builder.titles, "Unexpected null field: titles");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ReleaseInput)) {
            return false;
        } else {
            final ReleaseInput that = (ReleaseInput) obj;
            // super.equals compares the fields held by BaseInput, so equal titles alone do not
            // make two inputs equal.
            return super.equals(obj)
                   && Objects.equal(titles, that.titles);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), titles);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
           .add("titles", titles)
           .toString();
    }

    /** Builder for this immutable class. */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends BaseInput.Builder {
        public ImmutableList<OnDeviceDownloadToRemove> titles;

        public Builder() {
        }

        public ReleaseInput build() {
            return new ReleaseInput(this);
        }
    }

    /**
     * Generator for ReleaseInput.
     */
    public static class Generator extends BaseInput.Generator {

        /**
         * Built once per Generator; each element goes through OnDeviceDownloadToRemove.Generator,
         * which wraps it in its own object.
         */
        private final ListGenerator<OnDeviceDownloadToRemove> mOnDeviceDownloadToRemoveListTypeGenerator =
                ListGenerator.newGenerator(new OnDeviceDownloadToRemove.Generator());

        /**
         * Emits only the "titles" field, so an enclosing object must already be open.
         */
        public void writeFields(final ReleaseInput releaseInput,
                    final JsonGenerator jsonGenerator) throws IOException {
            jsonGenerator.writeFieldName("titles");
            mOnDeviceDownloadToRemoveListTypeGenerator.generate(releaseInput.titles, jsonGenerator);

        }
    }
}
