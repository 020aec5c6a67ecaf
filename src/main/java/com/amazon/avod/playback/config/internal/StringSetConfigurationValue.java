package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.google.common.base.Joiner;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link com.amazon.avod.playback.config.ConfigurationValue} which contains a {@link Set} of {@link String}
 * entries separated by a given delimiter.
 */
public class StringSetConfigurationValue extends CachingConfigurationValue<Set<String>> {
    @SuppressWarnings("unchecked")
    private static final Class<Set<String>> VALUE_CLAZZ
        = (Class<Set<String>>) (Class<?>) Set.class;

    private final Joiner mJoiner;
    private final String mSplitter;

    /**
     * @param key
     *            the id of the configuration value.
     * @param param
     *            A String containing the entries of the set, separated by the {@code splitter} parameter.
     * @param configEditor
     *            an object which allows the caller to read or update the value from a central storage location.
     * @param splitter
     *            A regex String containing the delimiter/separator characters used to split the given String into set entries. Redundant
     *            spaces around the String are trimmed.
     */
    public StringSetConfigurationValue(final String key, final String param, final ConfigEditor configEditor, final String splitter) {
        // The default is parsed before the fields are set. A null param gives a null default.
        super(key, splitStringToSet(param, splitter), VALUE_CLAZZ, configEditor);
        mSplitter = splitter;
        mJoiner = Joiner.on(mSplitter);
    }

    /**
     * @param toSet
     *            A String containing the entries of the set, separated by the {@code splitter} parameter.
     * @return A Set of String entries parsed from {@code toSet}.
     */
    protected static final Set<String> splitStringToSet(final String toSet, final String splitter) {
        if (toSet == null) {
            return null;
        }
        // Case-insensitive, so "Foo" and "foo" collapse to whichever was added first. Lookups
        // ignore case, and iteration is sorted without regard to case.
        final Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        // The splitter is a regex. Trailing empty pieces are dropped, and blank entries are
        // skipped.
        for (final String str : toSet.split(splitter)) {
            final String noSpaceVersion = str.trim();
            if (!"".equals(noSpaceVersion)) {
                result.add(noSpaceVersion);
            }
        }
        return result;
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final Set<String> values) {
        // Joined in sorted order: {"b", "A"} with "," is written as "A,b".
        return mJoiner.join(values);
    }

    @Nullable
    @Override
    protected Set<String> parse(@Nonnull String targetString) {
        return splitStringToSet(targetString, mSplitter);
    }
}
