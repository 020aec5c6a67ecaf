/*
 * Stores a list of strings as one delimited string. The constructor parses the default string with
 * the same static helper that parse uses, and asString joins the elements back with the splitter.
 * Elements are trimmed, blank ones dropped, and order and duplicates kept.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A string list that splits elements with a delimiter.
 *
 */
public class StringListConfigurationValue extends CachingConfigurationValue<List<String>> {
    /**
     * A class literal cannot carry type arguments, so the raw List.class is cast to the generic
     * type.
     */
    private static final Class<List<String>> VALUE_CLAZZ = (Class<List<String>>) (Class) List.class;

    private final Joiner mJoiner;
    private final String mSplitter;

    public StringListConfigurationValue(final String key,
                                        final String defaultValue,
                                        final ConfigEditor editor,
                                        final String splitter) {
        // The helper is static because it runs before mSplitter is assigned; a null default gives
        // a null default list.
        super(key, splitStringToList(defaultValue, splitter), VALUE_CLAZZ, editor);
        mSplitter = splitter;
        mJoiner = Joiner.on(mSplitter);
    }

    protected static final List<String> splitStringToList(final String configValue, final String splitter)
    {
        if (configValue == null) {
            return null;
        } else {
            final List<String> list = Lists.newLinkedList();
            // The splitter is read as a regular expression here but written literally by the
            // Joiner, so a splitter such as "|" splits between every character.
            final String[] s = configValue.split(splitter);

            for (final String element : s) {
                final String trimmedElement = element.trim();
                // For example " a , ,b " with splitter "," gives [a, b].
                if (!"".equals(trimmedElement)) {
                    list.add(trimmedElement);
                }
            }

            return list;
        }
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final List<String> value) {
        return mJoiner.join(value);
    }

    @Nullable
    @Override
    protected List<String> parse(@Nonnull final String value) {
        return splitStringToList(value, mSplitter);
    }
}
