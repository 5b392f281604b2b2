package com.obderex.mirc;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.obderex.theme.Theme;
import com.obderex.theme.ThemeParser;
import com.obderex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MircTest {

    private static <T> T span(Spanned s, int at, Class<T> type) {
        T[] spans = s.getSpans(at, at + 1, type);
        return spans.length == 0 ? null : spans[0];
    }

    @Test
    public void codesBecomeSpansAndAreRemoved() throws Exception {
        Theme theme = new ThemeParser().parse(RuntimeEnvironment.getApplication(), R.raw.obderex_theme_default);
        Theme.setTheme(theme);

        Spanned s = mIRC.toSpannable("a\u00034,12red\u0003 \u0002b\u0002\u001fu\u000fn\u00035,x\u0016r");
        assertEquals("ared bun,xr", s.toString());
        assertNull(span(s, 0, ForegroundColorSpan.class));
        assertEquals(theme.getColor(4), span(s, 1, ForegroundColorSpan.class).getForegroundColor());
        assertEquals(theme.getColor(12), span(s, 1, BackgroundColorSpan.class).getBackgroundColor());
        assertNull("a bare colour code ends the colours", span(s, 4, ForegroundColorSpan.class));
        assertEquals(Typeface.BOLD, span(s, 5, StyleSpan.class).getStyle());
        assertNull("bold toggles off", span(s, 6, StyleSpan.class));
        assertNotNull(span(s, 6, UnderlineSpan.class));
        assertNull("reset clears everything", span(s, 7, UnderlineSpan.class));
        assertEquals("a comma without a digit stays text", theme.getColor(5), span(s, 8, ForegroundColorSpan.class).getForegroundColor());
        assertEquals("reverse swaps the colours", theme.getColor(5), span(s, 10, BackgroundColorSpan.class).getBackgroundColor());
    }
}
