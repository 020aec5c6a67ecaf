package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

//@formatter:off
/**
 * Parses the {@link Enum} of type {@code E} by matching a JSON string against each constant's
 * {@link NamedEnum#getValue()}.
 * <br>
 * <br>
 * Note, this class requires that the {@link Enum} to be of type {@link NamedEnum}.
 * <br>
 * <br>
 *
 * @param <E> the genericized {@link Enum} type that is required by this class
 */
public class EnumParser<E extends Enum<E> & NamedEnum> implements JacksonJsonParser<E> {
    //@formatter:on

    private final Class<E> mEnumType;

    private EnumParser(@Nonnull final Class<E> enumType) {
        mEnumType = Preconditions.checkNotNull(enumType, "enumType");
    }

    @Nonnull
    private E findValue(@Nonnull final String nameLookup) throws JsonContractException {
        Preconditions.checkNotNull(nameLookup);

        // Linear scan on every call. Matching is exact and case-sensitive. If two constants share
        // a value, the earlier-declared one wins. A constant whose value is null never matches.
        final E[] values = mEnumType.getEnumConstants();
        for (final E value : values) {
            if (nameLookup.equals(value.getValue())) {
                return value;
            }
        }

        // An unknown string is reported as a contract violation, never mapped to a default
        // constant.
        throw new JsonContractException(String.format("value %s didn't resolve to %s enum",
                nameLookup, mEnumType.getSimpleName()));
    }

    /**
     * Each call builds a new parser. Unlike EnumGenerator, a null enumType fails immediately in
     * the constructor.
     */
    public static <T extends Enum<T> & NamedEnum> EnumParser<T> newParser(final Class<T> enumType) {
        // Note: the enum type is used to capture the enum type ({@code T}) and infer that is of type {@linkplain NamedEnum}
        return new EnumParser<T>(enumType);
    }

    @Override
    public E parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException,
            JsonContractException {
        Preconditions.checkNotNull(jsonParser, "jsonParser");
        final JsonToken token = jsonParser.getCurrentToken();
        // FIELD_NAME is accepted so an enum can be read from an object key. Any other token,
        // including VALUE_NULL or a number, throws.
        final boolean isTextualEnum = token == JsonToken.VALUE_STRING || token == JsonToken.FIELD_NAME;

        if (isTextualEnum) {
            return findValue(jsonParser.getText());
        }
        throw new JsonContractException("expected string(enum)");
    }

    @Override
    public E parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonParseException,
            JsonContractException {
        Preconditions.checkNotNull(jsonNode, "jsonNode");
        // A JSON null or numeric node is not textual and throws, so there is no lenient conversion
        // from numbers.
        if (jsonNode.isTextual()) {
            return findValue(jsonNode.textValue());
        }
        throw new JsonContractException("expected string(enum)");
    }

}
