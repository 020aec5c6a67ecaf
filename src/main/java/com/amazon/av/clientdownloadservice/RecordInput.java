/*
 * Carries the titles to record as an immutable list on top of the BaseInput fields, and writes it
 * to JSON. The constructor runs the BaseInput setup first and then requires a titles list.
 * Equality and hashing combine the BaseInput parts with that list. The Generator writes the titles
 * as a JSON array of OnDeviceDownloadToRecord objects.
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
 *  Represents input for Record Api
 */
public class RecordInput extends BaseInput {

    public final ImmutableList<OnDeviceDownloadToRecord> titles;

    private RecordInput(final Builder builder) {
        super(builder);
        // Only null is rejected; an empty list is accepted and produces an empty JSON array.
        titles = Preconditions.checkNotNull(builder.titles, "Unexpected null field: titles");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RecordInput)) {
            return false;
        } else {
            final RecordInput that = (RecordInput) obj;
            // super.equals compares the fields held by BaseInput, so two inputs with equal titles
            // but different base fields are not equal.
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
        public ImmutableList<OnDeviceDownloadToRecord> titles;

        public Builder() {
        }

        public RecordInput build() {
            return new RecordInput(this);
        }
    }

    /**
     * Generator for RecordInput.
     */
    public static class Generator extends BaseInput.Generator {

        /**
         * Built once per Generator, so every element is written by one shared
         * OnDeviceDownloadToRecord.Generator.
         */
        private final ListGenerator<OnDeviceDownloadToRecord> mOnDeviceDownloadToRecordListTypeGenerator =
                ListGenerator.newGenerator(new OnDeviceDownloadToRecord.Generator());

        /**
         * Emits only the "titles" field, so an enclosing object must already be open.
         */
        public void writeFields(final RecordInput recordInput,
                    final JsonGenerator jsonGenerator) throws IOException {
            jsonGenerator.writeFieldName("titles");
            mOnDeviceDownloadToRecordListTypeGenerator.generate(recordInput.titles, jsonGenerator);

        }
    }
}
