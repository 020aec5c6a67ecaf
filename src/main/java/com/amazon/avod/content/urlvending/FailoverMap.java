/*
 * Holds an ordered list of failover rules. It offers a built-in default list through a shared
 * static instance, and a Jackson parser that builds an instance from a JSON array of rules. The
 * string constants are the location labels used by the default rules.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

public class FailoverMap {
    public static final String ANYWHERE = "anywhere";
    public static final String MIDAS = "Midas";
    public static final String LIVE_PLAYBACK_ORIGIN = "LivePlaybackOrigin";
    public static final String CDN = "CDN";

    private final List<FailoverRule> mFailoverRuleList;
    /**
     * The default rules are built once when the class loads. Because the list is immutable,
     * callers of getFailoverRuleList on the shared instance cannot change it; a mutation call
     * throws UnsupportedOperationException.
     */
    private static final ImmutableList<FailoverRule> DEFAULT_FAILOVER_RULE_LIST = ImmutableList.<FailoverRule>builder()
            .add(new FailoverRule(1, LIVE_PLAYBACK_ORIGIN, 260, 260, 1, FailoverType.CLOSE_PLAYER, DownloadType.ANY))
            .add(new FailoverRule(2, ANYWHERE, 591, 591, 1, FailoverType.ORIGIN, DownloadType.ANY))
            .add(new FailoverRule(3, LIVE_PLAYBACK_ORIGIN, 404, 404, 100, FailoverType.ORIGIN, DownloadType.FRAGMENT))
            .add(new FailoverRule(4, LIVE_PLAYBACK_ORIGIN, 400, 599, 3, FailoverType.ORIGIN, DownloadType.MANIFEST))
            .add(new FailoverRule(5, MIDAS, 400, 599, 3, FailoverType.MANIFEST_SERVICE, DownloadType.ANY))
            .add(new FailoverRule(6, CDN, 400, 599, 3, FailoverType.CDN, DownloadType.ANY))
            .add(new FailoverRule(7, ANYWHERE, -2, -2, 3, FailoverType.CDN, DownloadType.ANY))
            .add(new FailoverRule(8, ANYWHERE, 400, 599, 3, FailoverType.CDN, DownloadType.ANY))
            .build();

    /**
     * This must stay below the rule list. Static fields initialize in textual order, so if it came
     * first the list would still be null and checkNotNull would throw during class loading.
     */
    private static final FailoverMap DEFAULT_INSTANCE = new FailoverMap(DEFAULT_FAILOVER_RULE_LIST);

    public static FailoverMap getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public List<FailoverRule> getFailoverRuleList() {
        return mFailoverRuleList;
    }

    /**
     * The given list is stored as is, not copied. Requiring ImmutableList keeps the stored rules
     * from changing later.
     */
    public FailoverMap(@Nonnull final ImmutableList<FailoverRule> failoverRulesList) {
        mFailoverRuleList = Preconditions.checkNotNull(failoverRulesList, "failoverRulesList");
    }

    /**
     * Both overloads hand the input to a list parser built around FailoverRule.Parser and wrap the
     * resulting list. Any contract error from a single rule propagates out of parse.
     */
    public static class Parser implements JacksonJsonParser<FailoverMap> {
        private final ListParser<FailoverRule> mParser = ListParser.newParser(new FailoverRule.Parser());

        @Override
        @Nonnull
        public FailoverMap parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonContractException {
            return new FailoverMap(mParser.parse(jsonParser));
        }

        @Override
        @Nonnull
        public FailoverMap parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {

            return new FailoverMap(mParser.parse(jsonNode));
        }
    }
}
