package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

import javax.annotation.Nonnull;

/** Representation of a failover rule. */
@SuppressFBWarnings(value = "EQ_COMPARETO_USE_OBJECT_EQUALS", justification = "this class has a natural ordering that is inconsistent with equals")
public class FailoverRule implements Comparable<FailoverRule> {
    /**
     * Rules order by this id alone, so two rules with equal ids compare as 0 even when their other
     * fields differ.
     */
    private final int mRuleId;
    private final FailoverType mFailoverType;
    private final int mRetryCount;
    private final int mStatusCodeFrom;
    private final int mStatusCodeTo;
    private final String mFailoverSource;
    private final DownloadType mDownloadType;

    /**
     * failoverSource, failoverType and downloadType must not be null; the constructor rejects
     * null. The upper status bound is bound from the JSON key "stausCodeTo", spelled as given.
     */
    public FailoverRule(
            @JsonProperty("ruleId") final int ruleId,
            @JsonProperty("failoverSource") @Nonnull final String failoverSource,
            @JsonProperty("statusCodeFrom") final int statusCodeFrom,
            @JsonProperty("stausCodeTo") final int statusCodeTo,
            @JsonProperty("retryCount") final int retryCount,
            @JsonProperty("failoverType") @Nonnull final FailoverType failoverType,
            @JsonProperty("downloadType") @Nonnull final DownloadType downloadType) {
        mRuleId = ruleId;
        mFailoverSource = Preconditions.checkNotNull(failoverSource, "failoverSource");
        mStatusCodeFrom = statusCodeFrom;
        mStatusCodeTo = statusCodeTo;
        mRetryCount = retryCount;
        mFailoverType = Preconditions.checkNotNull(failoverType, "failoverType");
        mDownloadType = Preconditions.checkNotNull(downloadType, "downloadType");
    }

    @Override
    public int compareTo(@Nonnull final FailoverRule failoverRule) {
        // Explicit comparisons rather than subtraction, so extreme ids such as Integer.MIN_VALUE
        // against Integer.MAX_VALUE cannot overflow and flip the sign. Sorting therefore puts
        // lower ids first.
        return (mRuleId > failoverRule.mRuleId) ? 1 :
            (mRuleId < failoverRule.mRuleId ? -1 : 0);
    }

    @Nonnull
    public FailoverType getFailoverType() {
        return mFailoverType;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public int getRuleId() {
        return mRuleId;
    }

    /**
     * Tests if this FailoverRule matches the specified {@code failoverSource}
     * {@code statusCode} and {@code downloadType}. Note that a {@code failoverSource} of "anywhere"
     * indicates that it should match any {@code failoverSource}. Additionally, a {@code downloadType}
     * of "ANY" will cause it to match any {@code downloadType}.
     *
     * @param failoverSource The failover source to match.
     * @param statusCode The status code to match.
     * @param downloadType The download type to match.
     */
    public boolean matches(@Nonnull final String failoverSource, final int statusCode, @Nonnull final DownloadType downloadType) {
        Preconditions.checkNotNull(failoverSource, "failoverSource");
        Preconditions.checkNotNull(downloadType, "downloadType");

        // Both status bounds are inclusive: a rule for 500 to 599 matches 500 and 599, and a rule
        // whose from exceeds its to never matches. Source comparison ignores case.
        return (mFailoverSource.equalsIgnoreCase("anywhere") || mFailoverSource.equalsIgnoreCase(failoverSource))
                && statusCode >= mStatusCodeFrom && statusCode <= mStatusCodeTo
                && (mDownloadType == DownloadType.ANY || mDownloadType == downloadType);
    }

    /** Deserializes a JSON parser or node into {@link FailoverRule} objects. */
    public static class Parser implements JacksonJsonParser<FailoverRule> {
        /**
         * One mapper per Parser, reused for every parse call.
         */
        final ObjectMapper mObjectMapper = new ObjectMapper();

        @Nonnull
        @Override
        public FailoverRule parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            // Goes through the @JsonProperty constructor, so its null checks apply to parsed input
            // too.
            return mObjectMapper.readValue(jsonParser, FailoverRule.class);
        }

        @Nonnull
        @Override
        public FailoverRule parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            return mObjectMapper.convertValue(jsonNode, FailoverRule.class);
        }
    }
}
