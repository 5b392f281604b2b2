/*
 * Tests colour themes. A user theme file in the theme folder, chosen through the theme preference,
 * colours the connection lines and the page title strip. A broken user theme shows an error toast
 * and falls back to classic. The bundled themes parse with every named key, sixteen numbered
 * colours and the message and action patterns, while altered copies are refused with specific
 * messages. User themes are built by editing the text of a bundled resource, so the tests depend
 * on exact strings inside it. Connections go to the local IRC server through the harness's start,
 * and until polls for results.
 */
package com.obderex.theme;

import static org.junit.Assert.*;

import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obderex.MiscHarness;
import com.obderex.R;
import com.obderex.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.SAXException;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest extends MiscHarness {

    /**
     * Every bundled theme is asked for each of these keys; the results are not compared, so a
     * lookup fails the test only by throwing.
     */
    private static final String[] KEYS = {"error", "information", "highlight", "state_hl", "state_newmessage",
            "state_systemmessage", "operator", "half_operator", "voice", "text_light", "misc", "join", "part", "away",
            "quit", "mode", "nick", "invite", "topic", "whois", "ping", "ctcp", "notice", "raw", "connexion",
            "disconnexion", "stars", "title", "kick"};

    private static String bundled(int id) {
        // The \A delimiter makes next() return the whole resource as one string.
        return new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(id), "UTF-8").useDelimiter("\\A").next();
    }

    private static void writeTheme(String name, String xml) throws Exception {
        File dir = Utilities.getThemeFolderRoot();
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, name + ".xml"));
        w.write(xml);
        w.close();
    }

    private static boolean hasColour(CharSequence text, int colour) {
        // Only Spanned text can carry colour spans. The colour must match exactly, alpha byte
        // included.
        if (!(text instanceof Spanned)) return false;
        for (ForegroundColorSpan s : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (s.getForegroundColor() == colour) return true;
        }
        return false;
    }

    private static boolean stripHasColour(View v, int colour) {
        // A TextView's own text decides the match. Otherwise children are searched depth-first,
        // stopping at the first match.
        if (v instanceof TextView) return hasColour(((TextView) v).getText(), colour);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (stripHasColour(((ViewGroup) v).getChildAt(i), colour)) return true;
            }
        }
        return false;
    }

    @Test
    public void userThemeFromTheFolderColoursPagesAndTitleStrip() throws Exception {
        // The replacements only take effect if the dark theme holds these exact key and colour
        // pairs. #123456 is then expected to show as 0xFF123456, with full alpha.
        writeTheme("miscnight", bundled(R.raw.obderex_theme_default_dark)
                .replace("\"connexion\">#A5D6A7", "\"connexion\">#123456")
                .replace("\"state_systemmessage\">#9E9E9E", "\"state_systemmessage\">#654321"));
        // Written to the default preferences file with commit, so the theme is stored before start
        // loads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putString("theme", "miscnight").commit();
        start("irc://127.0.0.1:16667/");
        assertEquals(1, Theme.get().getParentTheme());
        ListView list = (ListView) page().getView().findViewById(R.id.list);
        until("connexion line", () -> list.getAdapter().getCount() > 0);
        // Row 0 is the first line on the new page and must carry the connexion colour.
        assertTrue(hasColour(((TextView) list.getAdapter().getView(0, null, list)).getText(), 0xFF123456));
        until("connected", () -> service.getServer(0).isLinked());
        type("/query " + nick);
        // The query moves away from the server page before the nick change, so the title is
        // expected to take the state_systemmessage colour. The new nick stays at most nine
        // characters.
        type("/nick " + nick.substring(0, 8) + "z");
        until("server page title coloured in the strip", () -> stripHasColour(activity.getWindow().getDecorView(), 0xFF654321));
    }

    @Test
    public void brokenThemeShowsTheErrorAndFallsBackToClassic() throws Exception {
        // This file has no parent_theme tag, and the toast names that tag.
        writeTheme("miscbroken", "<theme><name>x</name><colors/></theme>");
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .edit().putString("theme", "miscbroken").commit();
        start(null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.theme_error,
                "Your XML document must contains one 'parent_theme' tag"), ShadowToast.getTextOfLatestToast());
        assertEquals("classic", Utilities.getPreferences().getString("theme", null));
        assertNotNull(Theme.get());
        // The classic theme is loaded in place of the broken one and gives misc its colour.
        assertEquals(0xFF6A1B9A, Theme.get().getColor("misc"));
    }

    private static String parseError(String xml) {
        try {
            // Returns the exception's message, or null when the text parses.
            new ThemeParser(true).parse(new ByteArrayInputStream(xml.getBytes()));
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void bundledThemesCarryEveryKeyAndParserRejectsBrokenFiles() throws Exception {
        // Two raw theme files and one XML resource go through the same checks.
        for (int id : new int[] {R.raw.obderex_theme_default, R.raw.obderex_theme_default_dark, R.xml.theme}) {
            Theme t = new ThemeParser(true).parse(RuntimeEnvironment.getApplication(), id);
            for (String key : KEYS) t.getColor(key);
            // None of the sixteen numbered colours may read back as 0.
            for (int i = 0; i < 16; i++) assertNotEquals(0, t.getColor(i));
            assertNotNull(t.getPattern("message"));
            assertNotNull(t.getPattern("action"));
        }
        String ok = bundled(R.raw.obderex_theme_default);
        assertNull(parseError(ok));
        // Each altered copy breaks one rule, in turn: an unknown parent name, id 16 out of range,
        // a duplicate id 14, a malformed colour, fifteen colours, no patterns section and a nested
        // theme tag.
        assertTrue(parseError(ok.replace(">light<", ">blue<")).contains("'light' and 'dark'"));
        assertTrue(parseError(ok.replace("id=\"15\"", "id=\"16\"")).contains("Color id must be"));
        assertTrue(parseError(ok.replace("id=\"15\"", "id=\"14\"")).contains("already exists"));
        assertTrue(parseError(ok.replace("#D2D2D2", "#12")).contains("Unknown color"));
        assertTrue(parseError(ok.replaceAll("<color id=\"15\">[^<]*</color>", "")).contains("exactly 16"));
        assertTrue(parseError(ok.replaceAll("(?s)<patterns>.*</patterns>", "")).contains("'patterns'"));
        assertTrue(parseError("<theme><theme/></theme>").contains("one 'theme' tag"));
        assertNull(parseError(ok.replace("<mirc>", "<mirc><note/>").replace("<obderex>", "<obderex><note/>")
                .replace("<patterns>", "<patterns><note/>")));     // other elements are neither colours nor patterns

        // a user theme missing a colour and a pattern gets them from its parent's default
        Theme partial = new ThemeParser(false).parse(new ByteArrayInputStream(ok.replace("<color id=\"misc\">#6A1B9A</color>", "")
                .replace("<pattern name=\"action\"><bold>*</bold></pattern>", "").getBytes()));
        // Parsed with false, the copy missing misc and action is accepted; the two lookups below
        // pass only after this call.
        partial.fillWithDefaultTheme(RuntimeEnvironment.getApplication());
        assertEquals(0xFF6A1B9A, partial.getColor("misc"));
        assertNotNull(partial.getPattern("action"));
    }
}
