package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>Represents a ConfigurationValue of a JSON string that can be parsed by a provided JacksonJsonParser.
 *
 * @param <T> the type of object that the JSON string from the config is parsed to
 */
public class JacksonJsonConfigurationValue<T> extends CachingConfigurationValue<T> {
    /**
     * Holder idiom: the shared JsonFactory is built only when parse first touches FactoryHolder,
     * and JVM class initialisation makes that creation thread-safe.
     */
    private static class FactoryHolder {
        static final JsonFactory JSON_FACTORY = new JsonFactory();
    }

    @Nonnull
    private final JacksonJsonParser<T> mJacksonJsonParser;

    /**
     * Creates a new JacksonJsonConfigurationValue using a default value and a ConfigEditor.
     *
     * @param defaultValue The default value for this configuration value
     * @param parser The parser for the type of JAVA object stored as JSON
     * @deprecated Use the constructor which allows the value's Class to be passed.
     */
    @Deprecated
    public JacksonJsonConfigurationValue(@Nonnull final String key, @Nullable final T defaultValue, @Nonnull final ConfigEditor configEditor, @Nonnull final JacksonJsonParser<T> parser) {
        this(key, defaultValue, null, configEditor, parser);
    }

    /**
     * Creates a new JacksonJsonConfigurationValue using a default value and a ConfigEditor.
     *
     * @param defaultValue The default value for this configuration value
     * @param clazz The Class of type T, to be used for generics type safety
     * @param parser The parser for the type of JAVA object stored as JSON
     */
    public JacksonJsonConfigurationValue(@Nonnull final String key, @Nullable final T defaultValue, @Nullable final Class<T> clazz, @Nonnull final ConfigEditor configEditor, @Nonnull final JacksonJsonParser<T> parser) {
        super(key, defaultValue, clazz, configEditor);
        // A missing parser fails here at construction instead of on the first parse.
        mJacksonJsonParser = Preconditions.checkNotNull(parser, "jacksonJsonParser");
    }

    /**
     * Logs an exception helpfully, and returns null
     */
    @Nullable
    private T handleParsingExceptionAndReturnNull(@Nonnull final Exception exception, @Nonnull final String jsonString) {
        DLog.exceptionf(exception, "Exception parsing JSON (key = %s, source = %s)", mKey, jsonString);
        return null;
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final T value) {
        // A JSON value cannot be turned back into a string; together with the rejected updates
        // below, this value is read-only.
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    protected T parse(@Nonnull final String targetString) {
        // Every failure is logged with the key and the raw string, and parse returns null instead
        // of throwing.
        T value = null;
        try {
            JsonParser jp = FactoryHolder.JSON_FACTORY.createJsonParser(targetString);
            // Moves onto the first token so mJacksonJsonParser receives a JsonParser already
            // positioned on the root value.
            jp.nextToken();
            value = mJacksonJsonParser.parse(jp);
        } catch (final JsonParseException je) {
            value = this.handleParsingExceptionAndReturnNull(je, targetString);
        } catch (final IOException ioe) {
            value = this.handleParsingExceptionAndReturnNull(ioe, targetString);
        } catch (final JsonContractException jce) {
            value = this.handleParsingExceptionAndReturnNull(jce, targetString);
        }
        return value;
    }

    @Override
    public void updateValue(final T value) {
        // Both update paths throw, so no code path writes this key.
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }

    @Override
    public void updateValueString(final String value) {
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }
}
