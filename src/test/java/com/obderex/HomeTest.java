/*
 * Robolectric tests of the home screen and the web services it calls. setUp writes a tips file and
 * starts a local HTTP server on port 80 that answers from it and records crash reports in a second
 * file. start binds one Service per test and builds a fresh ObdeRex on each call. The helpers
 * advance the main looper until a view changes or a deadline passes. tearDown stops the server and
 * clears any test purchase.
 */
package com.obderex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.obderex.events.LaunchServerConnectionEvent;
import com.obderex.fragment.HomeFragment;
import com.obderex.irc.Service;
import com.obderex.utils.ObdeRexExceptionHandler;
import com.obderex.utils.Utilities;
import com.obderex.utils.billing.BillingHelper;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;
import example.app.AppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen and the outside services: the app.example stand-in (stubs/example/app) serves on
 * port 80, reached through the hosts file that surefire's argLine gives the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The Robolectric application, used for strings, system services and service binding.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Lines of language, a tab and tip HTML, which the server reads to answer tip requests.
     */
    private File mTips;
    private File mReports;
    private HttpServer mAppServer;
    /**
     * Made on the first start and reused, so an activity restarted within a test binds to the same
     * service and its state.
     */
    private Service mService;

    @Before
    public void setUp() throws Exception {
        mTips = File.createTempFile("home-tips", ".txt");
        // The tip holds HTML, and the test expects it shown with the tags dropped.
        tips("en\tUse <b>/join</b> to enter a channel.\n");
        mReports = File.createTempFile("home-reports", ".txt");
        // Removed so the file exists only once the server has written a report into it.
        mReports.delete();
        mAppServer = AppServer.start(80, mTips, mReports);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges still running.
        mAppServer.stop(0);
        mTips.delete();
        mReports.delete();
        // Clears the purchase set by the upgrade test, so later tests see the unpaid app.
        BillingHelper.setTestPurchase(null);
    }

    /**
     * Replaces the whole file; the tip test relies on the next request seeing the new contents.
     */
    private void tips(String lines) throws Exception {
        Files.write(mTips.toPath(), lines.getBytes(StandardCharsets.UTF_8));
    }

    private ObdeRex start() {
        if (mService == null) {
            mService = Robolectric.setupService(Service.class);
            // Without this mapping the activity's bindService would not reach the running service.
            shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, Service.class), mService.onBind(null));
        }
        // setup runs create, start and resume, and the idle then lets the posted work run.
        ObdeRex activity = Robolectric.buildActivity(ObdeRex.class).setup().get();
        idle(100);
        return activity;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static HomeFragment home(ObdeRex activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("obderex:home");
    }

    /** Polls the main looper until the home screen shows its tip of the day, or ms pass. */
    private static TextView tip(ObdeRex activity, long ms) {
        TextView tip = (TextView) home(activity).getView().findViewById(R.id.totd);
        // Ends when the tip is visible or the wall-clock deadline passes. The view is returned
        // either way, so callers can also assert that it stayed hidden.
        for (long end = System.currentTimeMillis() + ms; tip.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            idle(100);
        }
        return tip;
    }

    private static Menu menu(ObdeRex activity) {
        Menu menu = new RoboMenu(activity);
        // Filled as the options panel would be, so the items reflect the current purchase state.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static int ads(ObdeRex activity) {
        // 1 while an ad view is in the container, 0 after hideAd or a purchase.
        return ((ViewGroup) home(activity).getView().findViewById(R.id.ad)).getChildCount();
    }

    @Test
    public void homeScreenShowsServersTipAndAdThenFadesOutOnConnect() {
        ObdeRex activity = start();

        View view = home(activity).getView();
        ListView servers = (ListView) view.findViewById(R.id.servers).findViewById(R.id.list);
        // Row 0 is the entry for a new connection, and any further rows are servers.
        assertEquals(mApp.getString(R.string.server_connect_new), servers.getAdapter().getItem(0).toString());
        assertTrue(servers.getAdapter().getCount() > 1);
        assertTrue(((ViewGroup) view.findViewById(R.id.ad)).getChildAt(0) instanceof AdView);
        assertEquals("Use /join to enter a channel.", tip(activity, 15000).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.loading).getVisibility());

        // Only the switch away from home is checked, so the connection to port 1 never has to
        // succeed.
        EventBus.getDefault().post(new LaunchServerConnectionEvent(Uri.parse("irc://127.0.0.1:1/")));
        for (long end = System.currentTimeMillis() + 5000; home(activity) != null && System.currentTimeMillis() < end; ) {
            idle(100);
        }
        assertNull(home(activity));
        // Once connected, the home container is hidden and the page pager takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.home_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.awesome_pager).getVisibility());
    }

    @Test
    public void tipWaitsForTheNetworkAndRetriesAnUnknownLocale() throws Exception {
        Locale.setDefault(new Locale("xx"));
        tips("xx\tXx tip\n");
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isNetworkUp reports false and the tip loop doesn't ask.
        shadowOf(cm).setActiveNetworkInfo(null);
        ObdeRex activity = start();
        assertFalse(activity.isNetworkUp());

        // Network down: the loop only waits. Then up: the stand-in answers 404 for "xx" (twice in 4.5 s), and
        // the loop asks again until the tip comes.
        assertNotEquals(View.VISIBLE, tip(activity, 2500).getVisibility());
        tips("en\tEn tip\n");
        // The connectivity broadcast makes the activity check the network again.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertTrue(activity.isNetworkUp());
        assertNotEquals(View.VISIBLE, tip(activity, 4500).getVisibility());

        // The "xx" line is restored, so a later retry of the loop finds the tip.
        tips("xx\tXx tip\n");
        assertEquals("Xx tip", tip(activity, 15000).getText().toString());
    }

    @Test
    public void crashReportIsSentOnlyWhenEnabled() throws Exception {
        start();
        // Starting the activity installs the crash handler as the default one.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ObdeRexExceptionHandler);

        ObdeRexExceptionHandler.sendCrashReport(new Thread("home crashing thread"), new IllegalStateException("home first crash"));
        // The file is read straight after the call, so the test needs the report written by the
        // time sendCrashReport returns.
        String received = new String(Files.readAllBytes(mReports.toPath()), StandardCharsets.UTF_8);
        assertTrue(received, received.contains("thread_name: home crashing thread\nerror_message: home first crash\n"));
        assertTrue(received, received.contains("callstack: java.lang.IllegalStateException: home first crash\n\tat com.obderex.HomeTest"));

        // commit writes at once, so the next report already sees the setting off.
        Utilities.getPreferences().edit().putBoolean("preference_programme_crashreport", false).commit();
        ObdeRexExceptionHandler.sendCrashReport(new Thread("home crashing thread"), new IllegalStateException("home second crash"));
        // The file still holds the first report only.
        assertFalse(new String(Files.readAllBytes(mReports.toPath()), StandardCharsets.UTF_8).contains("home second crash"));
    }

    @Test
    public void upgradeUnpaidFailsAndAPurchaseHidesAdAndItem() {
        ObdeRex activity = start();
        assertNotNull(menu(activity).findItem(R.id.obderex_menu_item_upgrade));
        assertEquals(1, ads(activity));

        // With no purchase, the upgrade item ends in the upgrade_failed dialog.
        shadowOf(activity).clickMenuItem(R.id.obderex_menu_item_upgrade);
        idle(100);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.upgrade_failed), shadowOf(failed).getMessage().toString());

        // hideAd empties the ad container of the running activity.
        home(activity).hideAd();
        assertEquals(0, ads(activity));

        // A fresh activity started with the test purchase shows neither the upgrade item nor an
        // ad.
        BillingHelper.setTestPurchase("obderex_premium");
        activity = start();
        assertNull(menu(activity).findItem(R.id.obderex_menu_item_upgrade));
        assertEquals(0, ads(activity));
    }

    private static View find(View view, Class<?> type) {
        // Depth-first in child order. Descent stops at a view that matches itself, and the first
        // match is returned, or null.
        for (int i = 0; view instanceof ViewGroup && !type.isInstance(view) && i < ((ViewGroup) view).getChildCount(); ++i) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? view : null;
    }

    private static String webPage(ObdeRex activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The URL last loaded into the first web view inside the dialog's window.
        return shadowOf((WebView) find(dialog.getDialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void quickStartThenWhatsNewThenAbout() {
        ObdeRex activity = start();
        // The quick start dialog opens on a first start, in the dark or light theme.
        assertTrue(webPage(activity, "obderex:dialog:quickstart").matches("http://www\\.chatclient\\.example/quickstart/4\\.0/en/(dark|light)"));

        // The UPGRADE flag makes the next start show what's new, and the start then removes the
        // flag.
        Utilities.getPreferences().edit().putBoolean("UPGRADE", true).commit();
        activity = start();
        assertTrue(webPage(activity, "obderex:dialog:whatsnew").matches("http://www\\.chatclient\\.example/changelog/4\\.0/(dark|light)"));
        assertFalse(Utilities.getPreferences().contains("UPGRADE"));

        shadowOf(activity).clickMenuItem(R.id.obderex_menu_item_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        View page = Robolectric.buildActivity(About.class, about).setup().get().findViewById(android.R.id.content);
        // The first text view of the About page holds the name and version.
        assertEquals("ObdeRex\nversion 4.0", ((TextView) find(page, TextView.class)).getText().toString());
    }
}
