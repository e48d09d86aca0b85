/*
 * Wraps one or more text pieces in a single style span (color, italic or bold) covering the whole
 * joined text. Each public method passes a fresh span to buildSpanned, which appends the pieces
 * and then fixes the span to their full length.
 */
package com.symedex.avea.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class SpanFormatter {

    public static CharSequence colorText(int color, CharSequence... contents) {
        CharSequence result = buildSpanned(contents, new ForegroundColorSpan(color));
        return result;
    }

    public static CharSequence italicText(CharSequence... contents) {
        CharSequence result = buildSpanned(contents, new StyleSpan(Typeface.ITALIC));
        return result;
    }

    public static CharSequence boldText(CharSequence... contents) {
        CharSequence result = buildSpanned(contents, new StyleSpan(Typeface.BOLD));
        return result;
    }

    private static CharSequence buildSpanned(CharSequence[] contents, Object... spans) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        attachSpans(builder, spans);
        for (CharSequence text:contents) {
            builder.append(text);
        }
        finalizeSpans(builder, spans);
        return builder;
    }

    /**
     * A zero-length INCLUSIVE_EXCLUSIVE span at 0 grows as text is appended at its end, so it
     * covers each piece as it arrives.
     */
    private static void attachSpans(Spannable spannable, Object[] spans) {
        for (Object span:spans) {
            spannable.setSpan(span, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Switches the spans to EXCLUSIVE_EXCLUSIVE so text appended later is not styled. With no text
     * the spans are removed instead, because a zero-length exclusive span is not allowed.
     */
    private static void finalizeSpans(Spannable spannable, Object[] spans) {
        int len = spannable.length();
        for (Object span:spans) {
            if (len > 0) {
                spannable.setSpan(span, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spannable.removeSpan(span);
            }
        }
    }
}
