package com.amazon.avod.util;

import android.text.Html;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns text with HTML markup into plain text.
 */
public final class MarkupUtils {
    private MarkupUtils() {
    }

    /**
     * Drops the tags and decodes the entities ("&amp;amp;" becomes "&amp;"); line break tags become
     * line breaks.
     *
     * @return the plain text; null stays null
     */
    @Nullable
    public static String format(@Nullable final String markup) {
        if (markup == null) {
            return null;
        }
        return Html.fromHtml(markup, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
