/*
 * Holds a read-only setting whose stored string is JSON, turned into a T by a caller-supplied
 * JacksonJsonParser and cached by the base class until the raw string changes. Parse, I/O and
 * contract failures are logged and turned into null, so readers get their default instead. Every
 * update path throws. asString is not reached through updateValue, because this class's
 * updateValue throws first.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class JacksonJsonConfigurationValue<T> extends CachingConfigurationValue<T> {
    @Nonnull
    private final JacksonJsonParser<T> mJacksonJsonParser;

    @Deprecated
    public JacksonJsonConfigurationValue(@Nonnull final String key,
                                         @Nullable final T defaultValue,
                                         @Nonnull final ConfigEditor configStorage,
                                         @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        // A null class makes updateValueObject throw UnsupportedOperationException before it could
        // reach the throwing updateValue.
        this(key, defaultValue, null, configStorage, jacksonJsonParser);
    }

    public JacksonJsonConfigurationValue(@Nonnull final String key,
                                         @Nullable final T defaultValue,
                                         @Nullable final Class<T> clazz,
                                         @Nonnull final ConfigEditor configStorage,
                                         @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        super(key, defaultValue, clazz, configStorage);
        // Checked at construction, so a missing parser fails when the setting is created rather
        // than on its first read.
        mJacksonJsonParser = Preconditions.checkNotNull(jacksonJsonParser, "jacksonJsonParser");
    }

    @Nullable
    private T handleParsingExceptionAndReturnNull(@Nonnull final Exception exception, @Nonnull final String value) {
        DLog.exceptionf(exception, "Exception parsing JSON (key = %s, source = %s)", mKey, value);
        return null;
    }

    @Override
    @Nonnull
    protected String asString(@Nonnull final T value) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    protected T parse(@Nonnull final String value) {
        T parsed;

        try {
            final JsonParser jsonParser = FactoryHolder.JSON_FACTORY.createJsonParser(value);
            // Advance to the first token before handing off to the parser
            jsonParser.nextToken();
            parsed = mJacksonJsonParser.parse(jsonParser);
        } catch (final JsonParseException e) {
            // JsonParseException is a subclass of IOException, so it must be caught before
            // IOException; both end in the same log-and-null result.
            parsed = handleParsingExceptionAndReturnNull(e, value);
        } catch (final IOException e) {
            parsed = handleParsingExceptionAndReturnNull(e, value);
        } catch (final JsonContractException e) {
            parsed = handleParsingExceptionAndReturnNull(e, value);
        }

        return parsed;
    }

    @Override
    public void updateValue(final T updateTo) {
        // Reads still work; only writes are refused, so the value can change only through other
        // writers of the same key.
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }

    @Override
    public void updateValueString(final String updateTo) {
        throw new UnsupportedOperationException("Illegal to update a json configuration value");
    }

    /**
     * Holder idiom: the JVM creates the shared JsonFactory only when parse first touches this
     * class, and class initialization makes that creation thread-safe.
     */
    private static class FactoryHolder {
        static final JsonFactory JSON_FACTORY = new JsonFactory();
    }
}
