package com.amazon.avod.playbackclient.subtitle;

import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguagePreference;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for choosing the best-matching subtitle based on the given list
 * of available subtitles and user preference.
 *
 */
public class SubtitleLanguagePicker {

    // Use only the language portion of the candidate to determine a match?  E.g. a "de-US" candidate
    // matches a "de-DE" preference.
    private static final boolean USE_LANGUAGE_ONLY = true;

    // Require the SubtitleTypes to be the same?
    private static final boolean USE_TYPE = true;

    /**
     * Order matters: the first strategy that accepts any candidate wins. For a "de-DE" preference,
     * an "de-AT" candidate of the same type is picked by the second strategy before a "de-DE"
     * candidate of another type is reached by the third.
     */
    final ImmutableList<MatchStrategy> MATCH_STRATEGIES = ImmutableList.of( //
            // 1. As precise as possible
            new MatchStrategy(!USE_LANGUAGE_ONLY, USE_TYPE), // same IETF *and* same type
            new MatchStrategy(USE_LANGUAGE_ONLY, USE_TYPE), // same language *and* same type

            // 2. Relax on type if there is no perfect language and type match
            new MatchStrategy(!USE_LANGUAGE_ONLY, !USE_TYPE), // same IETF
            new MatchStrategy(USE_LANGUAGE_ONLY, !USE_TYPE)); // same language

    private final String mUiLanguageCode;
    private final SubtitleConfig mSubtitleConfig;

    /**
     * Create a SubtitleLanguagePicker with the system's current locale set as the user interface
     * locale.
     */
    public SubtitleLanguagePicker() {
        // The UI language is read once, at construction. A later change of application locale is
        // not seen by this instance.
        this(IETFUtils.toIETFLanguageTag(MediaSystemSharedDependencies.getInstance().getLocalization()
                .getCurrentApplicationLocale()), SubtitleConfig.getInstance());
    }

    public SubtitleLanguagePicker(@Nonnull final String uiLanguageCode, @Nonnull final SubtitleConfig subtitleConfig) {
        mUiLanguageCode = Preconditions.checkNotNull(uiLanguageCode, "uiLanguageCode");
        mSubtitleConfig = Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
    }

    /**
     * Every candidate is tried against a stricter strategy before any looser one is used. Within
     * one strategy, the collection's iteration order breaks ties. An empty collection yields null.
     */
    @Nullable
    private SubtitleLanguage getMatchingSubtitleLanguage(@Nonnull final Collection<SubtitleLanguage> availableLanguages,
                                                         @Nonnull final SubtitleLanguagePreference preference) {

        DLog.logf("Searching subtitle for preference %s, %s", preference.getLanguageCode(),
                preference.getSubtitleType());

        for(final MatchStrategy strategy: MATCH_STRATEGIES) {
            for(final SubtitleLanguage candidate: availableLanguages) {
                if(strategy.accepts(candidate, preference)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Attempts to find the best-fitting SubtitleLanguage as per the specified preference.
     *
     * @param availableLanguages Collection of available subtitle (languages).
     * @param preference Preference for one of the subtitles.
     * @return Best-matching subtitle language or <code>null</code>, which signals that nothing was found.
     */
    @Nullable
    public SubtitleLanguage getBestMatch(@Nonnull final Collection<SubtitleLanguage> availableLanguages,
                                        @Nonnull final SubtitleLanguagePreference preference) {
        Preconditions.checkNotNull(availableLanguages, "availableLanguages");
        Preconditions.checkNotNull(preference, "preference");

        SubtitleLanguage bestMatch = getMatchingSubtitleLanguage(availableLanguages, preference);
        // The fallback search keeps the preference's subtitle type and runs the same strategy list
        // with the UI language in place of the preferred one.
        if(bestMatch == null) {
            // If there was no close-enough match, fall back to the UI language only when the config allows it.
            // Otherwise the best match stays <code>null</code>, which essentially turns subs "off".
            if(mSubtitleConfig.allowSelectingUiLanguageAsFallback()) {
                bestMatch = getMatchingSubtitleLanguage(availableLanguages,
                        new SubtitleLanguagePreference(mUiLanguageCode, preference.getSubtitleType()));
            }
        }
        return bestMatch;
    }

    /**
     * Each strategy is just two flags: whether to compare the language part only, and whether the
     * subtitle types must be equal.
     */
    private static class MatchStrategy {
        private final boolean mUseOnlyLanguage;
        private final boolean mUseType;

        /**
         * Creates a new MatchStrategy with the specified parameters. <code>useOnlyLanguageMatch = true</code>
         * compares only the language portion of the candidate; <code>useTypeMatch = true</code>
         * means the two SubtitleTypes have to also match.
         */
        public MatchStrategy(final boolean useOnlyLanguageMatch, final boolean useTypeMatch) {
            mUseOnlyLanguage = useOnlyLanguageMatch;
            mUseType = useTypeMatch;
        }

        /**
         * Given the two subtitle elements, can the preference be satisfied?
         */
        public boolean accepts(@Nonnull final SubtitleLanguage candidate,
                               @Nonnull final SubtitleLanguagePreference preference) {

            // A candidate with a null or empty language code never matches, not even under the
            // loosest strategy.
            if(Strings.isNullOrEmpty(candidate.getLanguageCode())) {
                return false;
            }

            // Determine candidate language code
            final String candidateLangCode = IETFUtils.sanitize(mUseOnlyLanguage ? // c == "de-US" c' == "de"
                    IETFUtils.getLocaleFromLanguageTag(candidate.getLanguageCode()).getLanguage() : // use only language part
                        candidate.getLanguageCode());

            final String preferenceLangCode = IETFUtils.sanitize(preference.getLanguageCode());

            // In language-only mode, the candidate's language part must equal the preference's
            // language part. For example, "de" taken from "de-US" equals "de" taken from
            // "de-DE". Otherwise the full sanitized codes must be equal.
            final boolean isLanguageMatched = mUseOnlyLanguage ? //
                    IETFUtils.sanitize(IETFUtils.getLocaleFromLanguageTag(preference.getLanguageCode())
                            .getLanguage()).equals(candidateLangCode) ://
                    preferenceLangCode.equals(candidateLangCode);

            // True when types are required to match but differ
            final boolean useTypeMatch = mUseType && candidate.getSubtitleType() != preference.getSubtitleType();
            return isLanguageMatched && !useTypeMatch;
        }
    }
}
