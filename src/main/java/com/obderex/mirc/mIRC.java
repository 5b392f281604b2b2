package com.obderex.mirc;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.obderex.theme.Theme;

/**
 * Turns the mIRC formatting codes of a line into Android spans and removes the codes:
 * \u0003fg[,bg] colour (numbers 0 to 15 are the theme's mIRC colours; a bare \u0003 ends the
 * colours), \u0002 bold, \u001f underline, \u001d italic, \u0016 reverse (swaps foreground and
 * background colours) and \u000f reset of everything.
 */
public final class mIRC {

    private static final char COLOR = '\u0003';
    private static final char BOLD = '\u0002';
    private static final char UNDERLINE = '\u001f';
    private static final char ITALIC = '\u001d';
    private static final char REVERSE = '\u0016';
    private static final char RESET = '\u000f';

    /** No colour set. */
    private static final int NONE = -1;

    private mIRC() {
    }

    public static Spanned toSpannable(String text) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        final int length = text.length();

        boolean bold = false;
        boolean underline = false;
        boolean italic = false;
        boolean reverse = false;
        int foreground = NONE;
        int background = NONE;
        // start of the text written with the current formatting
        int runStart = 0;

        int i = 0;
        while (i < length) {
            final char c = text.charAt(i);

            if (c != COLOR && c != BOLD && c != UNDERLINE && c != ITALIC && c != REVERSE && c != RESET) {
                builder.append(c);
                i++;
                continue;
            }

            // The formatting changes here: the text written so far gets the formatting it had.
            applySpans(builder, runStart, bold, underline, italic, reverse ? background : foreground,
                    reverse ? foreground : background);
            runStart = builder.length();
            i++;

            switch (c) {
            case BOLD:
                bold = !bold;
                break;
            case UNDERLINE:
                underline = !underline;
                break;
            case ITALIC:
                italic = !italic;
                break;
            case REVERSE:
                reverse = !reverse;
                break;
            case RESET:
                bold = false;
                underline = false;
                italic = false;
                reverse = false;
                foreground = NONE;
                background = NONE;
                break;
            case COLOR:
                int end = skipDigits(text, i);
                if (end == i) {
                    // a bare colour code ends both colours
                    foreground = NONE;
                    background = NONE;
                    break;
                }
                foreground = Integer.parseInt(text.substring(i, end));
                i = end;

                // ",bg" only counts when a digit follows the comma; otherwise the comma is text
                if (i + 1 < length && text.charAt(i) == ',') {
                    end = skipDigits(text, i + 1);
                    if (end > i + 1) {
                        background = Integer.parseInt(text.substring(i + 1, end));
                        i = end;
                    }
                }
                break;
            }
        }

        applySpans(builder, runStart, bold, underline, italic, reverse ? background : foreground,
                reverse ? foreground : background);

        return builder;
    }

    /** Returns the index after the one or two digits found at start (start itself when none). */
    private static int skipDigits(String text, int start) {
        int end = start;
        while (end < text.length() && end - start < 2 && text.charAt(end) >= '0' && text.charAt(end) <= '9') {
            end++;
        }
        return end;
    }

    /** Gives the text from start to the end of the builder the spans of the given formatting. */
    private static void applySpans(SpannableStringBuilder builder, int start, boolean bold, boolean underline,
            boolean italic, int foreground, int background) {
        final int end = builder.length();
        if (start >= end) {
            return;
        }

        if (bold) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (italic) {
            builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (underline) {
            builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (foreground >= 0 && foreground < 16) {
            builder.setSpan(new ForegroundColorSpan(Theme.get().getColor(foreground)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (background >= 0 && background < 16) {
            builder.setSpan(new BackgroundColorSpan(Theme.get().getColor(background)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
