package com.amazon.avod.util.json;

import javax.annotation.Nonnull;

/**
 * An enum whose JSON form is a name of its own, which may differ from {@link Enum#name()}.
 * {@link EnumParser} and {@link EnumGenerator} read and write that name.
 */
public interface NamedEnum {
    /**
     * @return the name under which this constant appears in JSON
     */
    @Nonnull
    String getValue();
}
