/*
 * Builds styled text for display and masks secrets in log strings. One method puts a
 * text-appearance span on every non-overlapping match of a search term. One widens letter spacing
 * by inserting scaled non-breaking spaces. One masks password and token values. The methods share
 * no state and can be called in any order.
 */
package io.sydarix.vpn.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.text.style.TextAppearanceSpan;

public class StyleUtil {
    public static SpannableString createHighlightedString(String string, String highlightedTerm,
                                                          int highlightStyleResource, Context context, boolean ignoreCase) {
        SpannableString spanString;
        if (string == null) {
            spanString = new SpannableString("");
        } else {
            spanString = new SpannableString(string);
            // Only the search runs on lowercased copies; the spans go on spanString, which keeps
            // the original casing. highlightedTerm must be non-null when ignoreCase is true.
            if (ignoreCase) {
                string = string.toLowerCase();
                highlightedTerm = highlightedTerm.toLowerCase();
            }
            if (!TextUtils.isEmpty(highlightedTerm)) {
                int termLength = highlightedTerm.length();
                // After each match the search resumes past its end, so matches never overlap:
                // "aaaa" with term "aa" gets spans at 0–2 and 2–4.
                for (int lastIndex = 0; lastIndex < string.length(); lastIndex += termLength) {
                    lastIndex = string.indexOf(highlightedTerm, lastIndex);
                    if (lastIndex <= -1) {
                        break;
                    }
                    // A new span is made for each match because setting the same span object again
                    // moves it rather than adding a second one.
                    @SuppressWarnings("deprecation")
                    TextAppearanceSpan app = new TextAppearanceSpan(context, highlightStyleResource);
                    spanString.setSpan(app, lastIndex, lastIndex + termLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spanString;
    }

    /**
     * Sets the char spacing for the specified Spannable by inserting a horizontally
     * scaled non-breaking space between each pair of characters.
     *
     * @param src The Spannable to adjust.
     * @param kerning The horizontal scale applied to each inserted space.
     * @return The adjusted Spannable, or null if the source was null.
     */
    public static Spannable applyKerning(CharSequence src, float kerning) {
        if (src == null) return null;
        final int srcLen = src.length();

        // With fewer than two characters there is no gap to fill, so the text is returned
        // unchanged, wrapped only if it is not already Spannable.
        if (srcLen < 2) return src instanceof Spannable ? (Spannable)src : new SpannableString(src);

        SpannableStringBuilder builder;
        if (src instanceof SpannableStringBuilder) {
            builder = (SpannableStringBuilder)src;
        } else {
            builder = new SpannableStringBuilder(src);
        }

        final String nonBreakingSpace = "\u00A0";

        // Inserting from the end keeps the lower indices valid. "abc" becomes "a", space, "b",
        // space, "c", and each space is scaled by kerning. A SpannableStringBuilder argument is
        // modified in place.
        for (int i = srcLen - 1; i >= 1; --i) {
            builder.insert(i, nonBreakingSpace);
            builder.setSpan(new ScaleXSpan(kerning), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * {"token":"abc"} becomes {"token":"<REDACTED>"}. The patterns match only with no whitespace
     * around the colon, and a null input is returned as null.
     */
    public static String logSafeString(String input) {
        return input != null ? input.replaceAll("\"password\":\"[^\"]*\"", "\"password\":\"<REDACTED>\"")
                .replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"<REDACTED>\"") : null;
    }

}
