package com.amazon.avod.feedback;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reasonings for why logs are being submitted.
 */
public enum LogSubmissionCause {
    FEEDBACK("User:Feedback:%s"),
    ERROR_DIALOG("Auto:Error:%s:%s");

    final String mTemplate;

    private LogSubmissionCause(final String template) {
        mTemplate = template;
    }

    /**
     * Retrieves the LogTag for the cause.
     */
    @Nonnull
    public String getLogTag(@Nullable final String... variableTokens) {
        final long submitTimeMillis = System.currentTimeMillis();
        final String submitTimeToken = Long.toString(submitTimeMillis);
        final String logTag;
        // Null only when a caller passes an explicit null array; a call with no arguments passes
        // an empty array, takes the other branch and gives the same tag.
        if (variableTokens == null) {
            logTag = String.format(mTemplate, submitTimeToken);
        } else {
            // The submit time is always the last template argument
            final List<String> tokens = Lists.newArrayList(variableTokens);
            // The time fills the last placeholder; e.g. ERROR_DIALOG.getLogTag("Player") at 1000
            // ms gives "Auto:Error:Player:1000".
            tokens.add(submitTimeToken);
            logTag = String.format(mTemplate, tokens.toArray());
        }
        return logTag;
    }
}
