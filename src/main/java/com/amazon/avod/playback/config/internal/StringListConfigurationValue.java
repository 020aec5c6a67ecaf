package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link com.amazon.avod.playback.config.ConfigurationValue} which contains a {@link List} of {@link String}
 * entries separated by a given delimiter.
 */
public class StringListConfigurationValue extends CachingConfigurationValue<List<String>> {
    @SuppressWarnings("unchecked")
    private static final Class<List<String>> VALUE_CLAZZ
        = (Class<List<String>>) (Class<?>) List.class;

    private final String mSplitter;
    private final Joiner mJoiner;

    /**
     * @param key
     *            the id of the configuration value.
     * @param param
     *            A String containing the entries of the list, separated by the {@code splitter} parameter.
     * @param configEditor
     *            an object which allows the caller to read or update the value from a central storage location.
     * @param splitter
     *            A String containing the delimiter/separator characters used to split the given String into List entries. Redundant spaces
     *            around the String are trimmed.
     */
    public StringListConfigurationValue(final String key, final String param, final ConfigEditor configEditor, final String splitter) {
        // The default is parsed with the same splitter before the fields are set, which is why the
        // helper is static. A null param gives a null default.
        super(key, splitStringToList(param, splitter), VALUE_CLAZZ, configEditor);
        mSplitter = splitter;
        mJoiner = Joiner.on(mSplitter);
    }

    /**
     * @param toSet
     *            A String containing the entries of the list, separated by the {@code splitter} parameter.
     * @return A {@link List} of {@link String} entries parsed from {@code toSet}.
     */
    protected static final List<String> splitStringToList(final String toSet, final String splitter) {
        if (toSet == null) {
            return null;
        }
        // Keeps entry order and duplicates.
        final List<String> list = Lists.newLinkedList();

        // split takes a regex and drops trailing empty pieces. With ",", the string "a, b,,c "
        // gives [a, b, c].
        for (final String str : toSet.split(splitter)) {
            final String noSpaceVersion = str.trim();
            if (!"".equals(noSpaceVersion)) {
                list.add(noSpaceVersion);
            }
        }
        return list;
    }

    @Override
    @Nonnull
    protected String asString(@Nonnull final List<String> values) {
        // Joined with the splitter text exactly as given. The list survives a write and read back
        // only when that text is a literal that occurs in no entry.
        return mJoiner.join(values);
    }

    @Nullable
    @Override
    protected List<String> parse(@Nonnull final String targetString) {
        return splitStringToList(targetString, mSplitter);
    }
}
