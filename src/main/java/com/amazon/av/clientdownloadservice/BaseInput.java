/*
 * Serializes input objects to JSON. Generator.generate opens an object, and writeFields then picks
 * the matching subtype generator with instanceof tests. That generator writes the fields, and
 * generate closes the object. Each subtype generator is built once per Generator instance, on
 * first use, and then reused. BaseInput itself holds no fields, so its equals, hashCode and
 * toString depend only on type.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import javax.annotation.concurrent.NotThreadSafe;

/** Base class for Input classes. */
public abstract class BaseInput {

    protected BaseInput(final Builder builder) {

    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof BaseInput)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash comes only from the runtime class, so every instance of the same subclass
        // shares one hash code.
        return this.getClass().hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    @SuppressWarnings("unchecked")
    public abstract static class  Builder {

    }

    /**
     * The memoized subtype generators are per-instance state, so reusing one Generator across
     * calls avoids rebuilding them.
     */
    public static class Generator implements JacksonJsonGenerator<BaseInput> {

        // Generators for child types, created lazily on first use
        private final Supplier<SummarizeInput.Generator> mSummarizeInputGenerator =
                Suppliers.memoize(new Supplier<SummarizeInput.Generator>() { @Override public SummarizeInput.Generator get () { return new SummarizeInput.Generator();} } );
        private final Supplier<SyncInput.Generator> mSyncInputGenerator =
                Suppliers.memoize(new Supplier<SyncInput.Generator>() { @Override public SyncInput.Generator get () { return new SyncInput.Generator();} } );
        private final Supplier<RefreshInput.Generator> mRefreshInputGenerator =
                Suppliers.memoize(new Supplier<RefreshInput.Generator>() { @Override public RefreshInput.Generator get () { return new RefreshInput.Generator();} } );
        private final Supplier<RecordInput.Generator> mRecordInputGenerator =
                Suppliers.memoize(new Supplier<RecordInput.Generator>() { @Override public RecordInput.Generator get () { return new RecordInput.Generator();} } );
        private final Supplier<ReleaseInput.Generator> mReleaseInputGenerator =
                Suppliers.memoize(new Supplier<ReleaseInput.Generator>() { @Override public ReleaseInput.Generator get () { return new ReleaseInput.Generator();} } );


        /** Generate entire JSON object and delegate to do writeFields*/
        @Override
        public void generate(final BaseInput baseInput, final JsonGenerator jsonGenerator) throws IOException {
            // writeFields writes only name/value pairs, so the braces must wrap it here. Calling
            // writeFields alone instead adds the fields into an object the caller has already
            // opened.
            jsonGenerator.writeStartObject();
            writeFields(baseInput, jsonGenerator);
            jsonGenerator.writeEndObject();
        }

        public void writeFields(final BaseInput baseInput, final JsonGenerator jsonGenerator) throws IOException {
            // The checks are separate ifs rather than an else-if chain, so each subtype the input
            // matches writes its fields. An input that matches none writes nothing, and generate
            // then emits an empty object.
            if (baseInput instanceof SummarizeInput) {
                mSummarizeInputGenerator.get().writeFields((SummarizeInput)baseInput,jsonGenerator);
            }
            if (baseInput instanceof SyncInput) {
                mSyncInputGenerator.get().writeFields((SyncInput)baseInput,jsonGenerator);
            }
            if (baseInput instanceof RefreshInput) {
                mRefreshInputGenerator.get().writeFields((RefreshInput)baseInput,jsonGenerator);
            }
            if (baseInput instanceof RecordInput) {
                mRecordInputGenerator.get().writeFields((RecordInput)baseInput,jsonGenerator);
            }
            if (baseInput instanceof ReleaseInput) {
                mReleaseInputGenerator.get().writeFields((ReleaseInput)baseInput,jsonGenerator);
            }
        }
    }


}
