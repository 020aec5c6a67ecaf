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
            final SpannableString spannableString = new SpannableString(text.toString().toUpperCase(Locale.getDefault()));
            
            for (final Object object : spans) {
              // Each span is reattached at its original offsets. Its original flags are replaced
              // by SPAN_EXCLUSIVE_EXCLUSIVE.
              spannableString.setSpan(object, 
                                      spanned.getSpanStart(object), 
                                      spanned.getSpanEnd(object), 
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
