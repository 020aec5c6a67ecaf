package com.amazon.avod.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a workaround for {@link TextView#setAllCaps(boolean)} not keeping text spans:
 * spanned text is upper-cased manually and its spans are re-applied.
 */
public class SpanAwareCaseWorkaround {
    /**
     * Sets text in a span-aware way while maintaining setAllCaps behaviour.
     * @param view - The view to set this on.
     * @param text - The text to set.
     */
    public void setSpanAwareUpperCaseText(@Nonnull final TextView view, @Nullable final CharSequence text ) {
        Preconditions.checkNotNull(view, "view");

        // Null and plain text go straight to setText, so the view's own all-caps setting still
        // applies to them.
        if (text != null && text instanceof Spanned) {
            // If the string contains Spans, setAllCaps doesn't work.
            // As a workaround, re-apply the non-span string to maintain setAllCaps
            // behaviour while allowing clickableSpan behaviour.
            final Spanned spanned = (Spanned) text;
            final Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
            final Locale locale = Locale.getDefault();
            final StringBuilder upper = new StringBuilder(spanned.length());
            final int[] offsets = new int[spanned.length() + 1];
            for (int i = 0; i < spanned.length(); ) {
                final int codePoint = Character.codePointAt(spanned, i);
                final int next = i + Character.charCount(codePoint);
                for (int j = i; j < next; j++) {
                    offsets[j] = upper.length();
                }
                upper.append(new String(Character.toChars(codePoint)).toUpperCase(locale));
                i = next;
            }
            offsets[spanned.length()] = upper.length();
            final SpannableString spannableString = new SpannableString(upper);
            
            for (final Object object : spans) {
              // Each span is reattached at the matching offsets in the upper-cased text. Its original flags are replaced
              // by SPAN_EXCLUSIVE_EXCLUSIVE.
              spannableString.setSpan(object, 
                                      offsets[spanned.getSpanStart(object)], 
                                      offsets[spanned.getSpanEnd(object)], 
                                      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            view.setText(spannableString);
            // The text is already upper-case, and all-caps is turned off so the spans survive. It
            // stays off for later setText calls on this view.
            view.setAllCaps(false);
        } else {
            view.setText(text);
        }
    }
}
