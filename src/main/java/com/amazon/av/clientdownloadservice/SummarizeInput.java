/*
 * Request type that adds no fields of its own, so all of its state lives in BaseInput and its
 * equality and hashing defer to the base. Callers set the inherited fields on Builder and then
 * call build; Generator extends the base generator and contributes no output.
 */
package com.amazon.av.clientdownloadservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;

import javax.annotation.concurrent.NotThreadSafe;

public class SummarizeInput extends BaseInput{

    private SummarizeInput(final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SummarizeInput)) {
            return false;
        }
        final SummarizeInput that = (SummarizeInput)other;

        // The instanceof check above rejects other BaseInput subtypes before the inherited state
        // is compared.
        return super.equals(other);
                        }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                        .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends BaseInput.Builder{


        public SummarizeInput build() {
            return new SummarizeInput(this);
        }
    }

    public static class Generator extends BaseInput.Generator{

        /**
         * Writes nothing, since this type has no fields beyond those of BaseInput.
         */
        public void writeFields(final SummarizeInput data, final JsonGenerator generator) throws IOException {
        }
    }

}
