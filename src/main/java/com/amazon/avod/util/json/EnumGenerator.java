package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

//@formatter:off
/**
 * Generates the {@link Enum} of type {@code E} by writing its {@link NamedEnum#getValue()} as a JSON string.
 * <br>
 * <br>
 * Note, this class requires that the {@link Enum} to be of type {@link NamedEnum}.
 * <br>
 * @param <E> the genericized {@link Enum} type that is required by this class
 */
public class EnumGenerator<E extends Enum<E> & NamedEnum> implements JacksonJsonGenerator<E> {
    //@formatter:on

    /**
     * Using the {@link #newGenerator(Class)} is the <b>ONLY</b> way to construct this class
     */
    private EnumGenerator() {
        // Note: intentionally does nothing
    }

    /**
     * enumType is neither stored nor checked, and null is accepted. It only fixes T at the call
     * site so the NamedEnum bound is enforced.
     */
    public static <T extends Enum<T> & NamedEnum> EnumGenerator<T> newGenerator(final Class<T> enumType) {
        // Note: the enum type is used to capture the enum type ({@code T}) and infer that is of type {@linkplain NamedEnum}
        return new EnumGenerator<T>();
    }

    @Override
    public void generate(@Nonnull final E value,
            @Nonnull final JsonGenerator jsonGenerator) throws IOException {
        Preconditions.checkNotNull(value, "value");
        Preconditions.checkNotNull(jsonGenerator, "generator");

        // Runs only when assertions are enabled. The type bound on E already guarantees this.
        assert value instanceof NamedEnum;

        // Writes getValue() rather than name(), which is the same string EnumParser matches
        // against.
        SimpleGenerators.StringGenerator.INSTANCE.generate(((NamedEnum) value).getValue(), jsonGenerator);
    }

}
