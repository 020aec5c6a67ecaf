package com.amazon.avod.parser;

import com.amazon.avod.util.json.JsonContractException;

import javax.annotation.Nonnull;

/**
 * Collects the fields of a model while an {@link ObjectParser} reads them, and builds the model.
 *
 * @param <T> the model type
 */
public interface ModelBuilder<T> {
    /**
     * @return the model of the fields collected
     * @throws JsonContractException if a field the model needs is missing
     */
    @Nonnull
    T build() throws JsonContractException;
}
