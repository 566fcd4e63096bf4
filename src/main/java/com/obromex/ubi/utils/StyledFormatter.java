/*
 * Applies printf-style formatting to a CharSequence while keeping its styling. format walks a
 * builder with FORMAT_PATTERN and replaces each specifier in place. Spanned arguments for %s are
 * inserted as-is with their spans, and other arguments go through String.format.
 * formatWithClickSpan builds a styled title and feeds it through the same path.
 */
package com.obromex.ubi.utils;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.RelativeSizeSpan;

import com.obromex.ubi.customviews.CustomTypefaceSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyledFormatter {
    /**
     * Group 1 is the argument index ('2$', '<' or empty), group 2 any flags and width, and group 3
     * the conversion letter, or 't'/'T' plus a date/time suffix.
     */
    public static final Pattern FORMAT_PATTERN = Pattern.compile(
            "%([0-9]+\\$|<?)"     // argument index
                    + "([^a-zA-z%]*)"     // flags
                    + "([[a-zA-Z%]&&[^tT]]|[tT][a-zA-Z])"   // conversion type / date/time conversion suffix
    );

    public static SpannedString format(CharSequence format, Object... arguments) {
        return format(Locale.getDefault(), format, arguments);
    }

    public static SpannedString format(Locale l, CharSequence format, Object... arguments) {
        SpannableStringBuilder out = new SpannableStringBuilder(format);
        int i = 0;
        int index = -1;
        int previous = -1;

        while (i < out.length()) {
            // A new matcher is built on every pass because each replacement changes the builder's
            // contents.
            Matcher matcher = FORMAT_PATTERN.matcher(out);
            if (!matcher.find(i)) {
                break;
            }
            int start = matcher.start();
            int end = matcher.end();

            String argumentIndex = matcher.group(1);
            String flags = matcher.group(2);
            CharSequence substitute;
            String typeSuffix = matcher.group(3);

            if (typeSuffix.equals("%")) {
                substitute = "%";
            } else if (typeSuffix.equals("n")) {
                substitute = "\n";
            } else {
                // an explicit index does not move the running index
                int argumentPosition = previous;
                // Plain specifiers take the next running index and '<' reuses the last position.
                // '2$' selects position 1 without moving the running index, so '%2$s %s' uses
                // arguments 1 and 0.
                if (argumentIndex.equals("")) {
                    ++index;
                    argumentPosition = index;
                } else if (argumentIndex.equals("<")) {
                    // explicit previous
                } else {    // explicit index
                    argumentPosition = Integer.parseInt(argumentIndex.substring(0, argumentIndex.length() - 1)) - 1;
                }

                previous = argumentPosition;
                // A position outside arguments, or '<' before any argument was used, throws
                // ArrayIndexOutOfBoundsException.
                Object argument = arguments[argumentPosition];

                if (typeSuffix.equals("s") && argument instanceof Spanned) {
                    substitute = (Spanned) argument;
                } else {
                    substitute = String.format(l, "%" + flags + typeSuffix, argument);
                }
            }

            out.replace(start, end, substitute);

            // Scanning resumes after the inserted text, so '%' characters inside a substitute are
            // not treated as specifiers.
            i = start + substitute.length();
        }

        return new SpannedString(out);
    }

    /**
     * The title is enlarged by 1.2 and gets the click span over its whole length, then replaces
     * the first argument specifier of template.
     */
    public static SpannedString formatWithClickSpan(String title, String template, CustomTypefaceSpan clickSpan) {
        SpannableString clickableTitle = new SpannableString(title);
        clickableTitle.setSpan(new RelativeSizeSpan(1.2f), 0, clickableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clickableTitle.setSpan(clickSpan, 0, clickableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return format(template, clickableTitle);
    }
}
