/*
 * Stores a set of strings as one delimited string, with case-insensitive matching. The constructor
 * and parse share splitStringToSet, which trims elements and drops blank ones. asString joins them
 * back with the splitter, in case-insensitive sorted order.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.google.common.base.Joiner;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A case-insensitive string set that splits elements with a delimiter.
 *
 */
public class StringSetConfigurationValue extends CachingConfigurationValue<Set<String>> {
    /**
     * A class literal cannot carry type arguments, so the raw Set.class is cast to the generic
     * type.
     */
    private static final Class<Set<String>> VALUE_CLAZZ = (Class<Set<String>>) (Class) Set.class;

    private final Joiner mJoiner;
    private final String mSplitter;

    public StringSetConfigurationValue(final String key,
                                       final String defaultValue,
                                       final ConfigEditor editor,
                                       final String splitter) {
        // The helper is static because it runs before mSplitter is set; a null default gives a
        // null set.
        super(key, splitStringToSet(defaultValue, splitter), VALUE_CLAZZ, editor);
        mSplitter = splitter;
        mJoiner = Joiner.on(mSplitter);
    }

    protected static final Set<String> splitStringToSet(final String configValue,
            final String splitter) {
        if (configValue == null) {
            return null;
        } else {
            // TreeSet.add keeps the existing element when an equal one is added, so "Foo,foo,bar"
            // gives {bar, Foo}: the first spelling wins and the order is alphabetical, not the
            // input order.
            final Set<String> list = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            // The splitter is read as a regular expression here but written literally by the
            // Joiner.
            final String[] array = configValue.split(splitter);

            for (final String element : array) {
                final String trimmedElement = element.trim();
                if (!"".equals(trimmedElement)) {
                    list.add(trimmedElement);
                }
            }

            return list;
        }
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final Set<String> value) {
        return mJoiner.join(value);
    }

    @Nullable
    @Override
    protected Set<String> parse(@Nonnull final String value) {
        return splitStringToSet(value, mSplitter);
    }
}
