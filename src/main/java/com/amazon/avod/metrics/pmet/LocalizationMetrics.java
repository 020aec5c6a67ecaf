/*
 * Defines the localization counter metrics. Each constant pairs a name template with an optional
 * value template. format fills the name template with the name parameters and tags the result with
 * the LOCALIZATION component. When the constant has a value template, format also builds the
 * values from the value parameters; otherwise it reports a plain counter. getReportableLocaleInfo
 * builds a ReportableString from a raw locale string, the server-configurable allowed set and the
 * fallback "Unknown", for use as a LANGUAGE_CHANGED value.
 */
package com.amazon.avod.metrics.pmet;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.locale.metrics.StringOverrideApplyResult;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This contains an enum for each type of Localization Metrics that are logged.
 */
public enum LocalizationMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * The name template takes one StringOverrideApplyResult parameter, which completes the name
     * after the "Localization:StringOverrides:Apply:" prefix.
     */
    STRING_OVERRIDES_APPLY(new MetricNameTemplate("Localization:StringOverrides:Apply:", ImmutableList.of(StringOverrideApplyResult.class)), Optional.absent()),
    CONSTRUCTOR_ARGS_REFLECTION_MISS(new MetricNameTemplate("Localization:ConstructorArgsMiss"), Optional.absent()),
    VIEW_INFLATION_ERROR(new MetricNameTemplate("Localization:ViewInflationError"), Optional.absent()),
    CLASS_NOT_FOUND_ERROR(new MetricNameTemplate("Localization:ClassNotFound"), Optional.absent()),
    /**
     * LANGUAGE_CHANGED is the only constant with a value template, so it is the only one whose
     * value parameters reach the output; it expects a WeblabTreatment for the name and a
     * ReportableString for the value.
     */
    LANGUAGE_CHANGED(new MetricNameTemplate("LanguageChanged:", ImmutableList.of(WeblabTreatment.class)),
        Optional.of(MetricValueTemplates.defaultBuilder().add("", ReportableString.class).build()));

    private final MetricNameTemplate mNameTemplate;
    private final Optional<MetricValueTemplates> mValueTemplates;

    LocalizationMetrics(final MetricNameTemplate nameTemplate, final Optional<MetricValueTemplates> valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        // Constants without values must pass Optional.absent() rather than null, or enum
        // initialization fails here.
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    /**
     * Takes in a String containing the country code and device language and sanitizes that String
     * by returning static Strings for unused values.
     * @param localeInfo unsanitized String input
     * @return {@link ReportableString} containing a country code and device language
     */
    public static ReportableString getReportableLocaleInfo(@Nonnull final String localeInfo) {
        Preconditions.checkNotNull(localeInfo, "localeInfo");
        final String unknown = "Unknown";
        // Each call builds a new config object and reads its current set, so a changed server list
        // is picked up on the next call.
        return new ReportableString(localeInfo, new WhiteListLocaleInfoConfig().getWhiteListLocaleInfo(), unknown);
    }

    @Override
    public ValidatedCounterMetric format(
            final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {

        // With no value template, valueParameters is ignored entirely and COUNTER_ONLY is
        // reported.
        final ImmutableList<String> values =
                mValueTemplates.isPresent() ? mValueTemplates.get().format(valueParameters) : COUNTER_ONLY;

        return new ValidatedCounterMetric(
                mNameTemplate.format(nameParameters),
                values,
                MetricComponent.LOCALIZATION);
    }

    /**
     * Server configurable whitelist of locale info values that may be reported.
     */
    static class WhiteListLocaleInfoConfig extends ServerConfigBase {

        /**
         * Joined with commas, this set becomes the default value for the server key below.
         */
        private final ImmutableSet<String> WHITELIST_LOCALE_INFO = ImmutableSet.of(
                "tr_TR", "es_US", "id_ID", "nb_NO",
                "en_US", "ja_JP", "fr_FR", "pl_PL", "hi_IN",
                "zh_TW", "te_IN", "ta_IN", "es_ES", "pt_BR",
                "nl_NL", "ko_KR", "cs_CZ", "zh_CN", "de_DE",
                "it_IT", "ru_RU", "da_DK", "sv_SE",
                "IndiaLanguageGroup",
                "NonIndiaLanguageGroup");

        /**
         * The key "whiteListLocaleInfo" is split on "," to match the join, so no entry may contain
         * a comma.
         */
        private final ConfigurationValue<Set<String>> mWhiteListLocaleInfo = newStringSetConfigValue("whiteListLocaleInfo",
                Joiner.on(",").join(WHITELIST_LOCALE_INFO), ",", ConfigType.SERVER);

        public Set<String> getWhiteListLocaleInfo() {
            return mWhiteListLocaleInfo.getValue();
        }
    }
}
