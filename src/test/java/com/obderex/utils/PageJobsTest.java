package com.obderex.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.obderex.MiscHarness;
import com.obderex.R;
import com.obderex.dialog.ColorPickerDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** Jobs of a chat page: now playing, location, clipboard, colour picker, history, completion, camera key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageJobsTest.ParisGeocoder.class) // one sandbox for all: a second one found no connection
public class PageJobsTest extends MiscHarness {

    private final String other = "mp" + (System.nanoTime() / 1000 % 100000);

    private void key(int code) {
        input().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    @Test
    public void nowPlayingSendsTheTrackOrShowsTheErrorToast() throws Exception {
        Peer peer = new Peer(other);
        query(other);
        type("/np");
        assertEquals(app.getString(R.string.now_playing_error), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("playing", true)
                .putExtra("artist", "Misc Artist").putExtra("album", "Misc Album").putExtra("track", "Misc Track"));
        idle();
        type("/np");
        until("peer got /np", () -> peer.seen.indexOf("PRIVMSG " + other + " :Now playing: Misc Track by Misc Artist (Misc Album)") >= 0);
        peer.close();
    }

    /** The device's geocoder: Paris, France for any fix. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            address.setLocality("Paris");
            address.setCountryName("France");
            return Arrays.asList(address);
        }
    }

    @Test
    public void locationItemSendsCityAndCountry() throws Exception {
        Peer peer = new Peer(other);
        query(other);
        Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, fix);
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[] {MenuItem.class},
                (p, m, a) -> m.getName().equals("getItemId") ? R.id.location : null);
        assertTrue(page().onOptionsItemSelected(item));
        until("peer got the location", () -> peer.seen.indexOf("PRIVMSG " + other + " :I am in Paris, France") >= 0);
        peer.close();
    }

    @Test
    public void longPressCopiesALineWithToastAndVibration() {
        query(other);
        ListView list = (ListView) page().getView().findViewById(R.id.list);
        until("a line on the page", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        String line = list.getAdapter().getView(0, null, list).toString();
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0));
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().length() > 0);
        assertEquals(app.getString(R.string.clipboard_copied), ShadowToast.getTextOfLatestToast());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void colourPickerHistoryCompletionAndCameraKey() {
        query(other);
        // colour picker: colour 1 (tapped just inside its cell), background 0, bold, italic, underline, reset
        page().getView().findViewById(R.id.color).performClick();
        idle();
        ColorPickerDialog dialog = (ColorPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("obderex:dialog:colorpicker");
        android.view.View v = dialog.getDialog().getWindow().getDecorView();
        android.view.View fg = v.findViewById(R.id.chat_color_picker);
        int gap = (int) (4 * fg.getResources().getDisplayMetrics().density);
        float pitch = (fg.getWidth() - fg.getPaddingLeft() - fg.getPaddingRight() + gap) / 8f;
        fg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fg.getPaddingLeft() + pitch + 1, 1, 0));
        v.findViewById(R.id.chat_background_color_picker).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int id : new int[] {R.id.chat_bold_add, R.id.chat_italic_add, R.id.chat_underline_add, R.id.chat_reset_add}) {
            v.findViewById(id).performClick();
        }
        assertEquals("\u00031,0\u0002\u001d\u001f\u000f".replace('\u001d', 'I').replace('\u001f', 'U'), input().getText().toString().replace('\u001d', 'I').replace('\u001f', 'U'));
        // history with max_history_size 2
        Utilities.getPreferences().edit().putInt("max_history_size", 2).commit();
        type("misc one");
        type("misc two");
        type("misc three");
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("misc three", input().getText().toString());
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("misc two", input().getText().toString());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("misc three", input().getText().toString());
        // completion of the page's nick, then the camera key's "/"
        input().setText("m");
        input().setSelection(1);
        key(KeyEvent.KEYCODE_TAB);
        assertEquals(other, input().getText().toString());
        input().setText("");
        key(KeyEvent.KEYCODE_CAMERA);
        assertEquals("/", input().getText().toString());
    }
}
