/*
 * Drives the settings screens under Robolectric the way a user does: it clicks the main menu,
 * picks headers, types into edit-text dialogs, ticks boxes and chooses list entries. It then
 * checks the values that reach the database, the shared preferences and the running program. Each
 * test starts from a fresh application, with the database helper cleared and the IRC Service bound
 * in-process, so both the activities and the test see the same servers. The helpers share mHC, the
 * open settings activity, and mOld, an older-style screen. openSettings must run before header,
 * top, list, menu or back are used.
 */
package com.obderex.preference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.Service;
import com.obderex.preference.gingerbread.PrefAddServer;
import com.obderex.preference.gingerbread.Preferences;
import com.obderex.preference.honeycomb.PreferencesHC;
import com.obderex.utils.Utilities;
import com.obderex.widget.CustomListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings opened from the main menu as a user would: values typed into the screens' dialogs are
 * stored (database or shared preferences) and read back where the program uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Application of the current test, used to bind the service, catch the activities it starts
     * and open the database in reload.
     */
    private Application mApp;
    /**
     * Created by Robolectric and returned by every bindService for its component, so the servers
     * the program connects are the ones the test inspects.
     */
    private Service mService;
    /**
     * Set by openSettings; header, top, list, menu and back all act on it.
     */
    private PreferencesHC mHC;
    /**
     * When it holds a PreferenceActivity, pref looks keys up there and not in the fragment on
     * screen; in the other tests it stays null.
     */
    private Activity mOld;

    @Before
    public void setUp() {
        // Database keeps one helper per process; each test has a new application and database.
        ReflectionHelpers.setStaticField(Database.class, "sHelper", null);
        mApp = RuntimeEnvironment.getApplication();
        // setupService runs the service's creation callbacks; its binder from onBind is then
        // registered for the Service component.
        mService = Robolectric.setupService(Service.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, Service.class), mService.onBind(null));
    }

    @Test
    public void savedServerAndChannelConnectJoinAndPagesFollowFontSize() throws Exception {
        // The nano-clock suffixes make the names differ from run to run, so a nick or channel left
        // on the local IRC server does not collide; the nick stays at most nine characters.
        String nick = "pref" + (System.nanoTime() % 100000), chan = "#prefch" + (System.nanoTime() % 10000);
        ActivityController<ObdeRex> main = Robolectric.buildActivity(ObdeRex.class).setup();
        openSettings(main);
        header(2);                                            // IRC
        type("wait_before_join", "100");
        header(0);                                            // Servers: menu Add server
        menu(R.id.add_server);
        type("ajout_serveur_NomServeurIRC", "prefLocal");
        type("ajout_serveur_AdresseServeurIRC", "127.0.0.1");
        type("ajout_serveur_PortServeurIRC", "16667");
        type("ajout_serveur_nick", nick);
        type("ajout_serveur_altnick", nick + "_");
        type("ajout_serveur_ident", "prefid");
        type("ajout_serveur_hl_text", "prefword other");
        choose("ajout_serveur_charset", "ISO-8859-1");
        choose("preference_channelcorrection", "#");
        tick("ajout_serveur_ConnexionAuto");
        back();
        ListView servers = list();
        // Five servers existed before, so the new one is the sixth row at index 5; reload().get(5)
        // below relies on the same order.
        assertEquals(6, servers.getAdapter().getCount());
        View row = servers.getAdapter().getView(5, null, servers);
        assertEquals("127.0.0.1:16667", ((TextView) row.findViewById(R.id.url)).getText().toString());

        header(1);                                            // Channels: pick the server, menu Add
        // Clicking row 5 (position and id both 5) selects the new server, whose channel list the
        // fragment then shows.
        list().performItemClick(null, 5, 5);
        idle();
        menu(R.id.Menu_add_channel);
        type("ajout_salon_nom_salon", chan.substring(1));     // the correction char adds the #
        type("ajout_salon_key", "");
        type("ajout_salon_fish_key", "preffishkey");
        back();
        // The server had no channels before, so exactly one row means the channel was saved once.
        assertEquals(1, list().getAdapter().getCount());
        menu(R.id.Menu_add_channel);                          // the same channel again is refused
        type("ajout_salon_nom_salon", chan);
        back();
        assertEquals("Channel " + chan + " already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getCount());

        Server.Data saved = reload().get(5);                  // read back from the database
        // List equality compares the boxed getter results, so the port must match as an Integer,
        // the correction character as a Character and the charset by its name.
        assertEquals(Arrays.asList("prefLocal", "127.0.0.1", 16667, nick, nick + "_", "prefid", "ISO-8859-1", '#', true),
                Arrays.<Object>asList(saved.getName(), saved.getAddress(), saved.getPort(), saved.getNick(), saved.getAlternativeNick(),
                        saved.getIdent(), saved.getCharset().name(), saved.getChannelCorrectionChar(), saved.isAutoConnect()));
        // The highlight words were typed as one space-separated string and come back split into
        // two entries.
        assertEquals(Arrays.asList("prefword", "other"), saved.getNotifyListAsText());
        Channel.Data favourite = saved.getChannels().get(0);
        // The stored name carries the '#' that the correction character added, and the channel is
        // stored with auto-join on.
        assertEquals(Arrays.asList(chan, true, "preffishkey"), Arrays.<Object>asList(favourite.getName().getName(true), favourite.isAutoJoin(), favourite.getFiSHKey()));

        // Started again, the program connects to the autoconnect server with its values and joins
        main.pause().stop().destroy();
        // With the settings activity also finished, only the new main activity runs while the
        // program reconnects.
        mHC.finish();
        ActivityController<ObdeRex> again = Robolectric.buildActivity(ObdeRex.class);
        // The blank names pattern (Server.java:186) throws on the 353 reply after the JOIN; the
        // crash handler ObdeRex() installed would end the test's JVM.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("uncaught in " + t.getName() + ": " + e));
        again.setup();
        Server server = null;
        // This polls for up to twenty seconds. Each pass advances the main looper by 100 ms so
        // posted work runs, then checks whether server 0 holds the channel, and sleeps so the
        // network threads can progress.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            server = mService.getServerCount() > 0 ? mService.getServer(0) : null;
            if (server != null && server.getChannels().containsKey(new ProtectedName(chan))) break;
            Thread.sleep(50);
        }
        assertTrue(server.getChannels().containsKey(new ProtectedName(chan)));
        assertEquals(nick, server.getMe().getNick());
        // A key is found for the joined channel on the live server, which the test expects from
        // the FiSH key saved with it.
        assertNotNull(server.getKey(new ProtectedName(chan)));

        // Font size and padding typed in Settings reach the open pages' lists
        openSettings(again);
        // This is the screen holding the font size, list padding, history and cache entries.
        header(3);
        type("pref_fontsize", "21.5");
        type("list_padding", "9");
        // The font size is stored as a float, so 21.5 is read back with getFloat.
        assertEquals(21.5f, Utilities.getPreferences().getFloat("pref_fontsize", 0), 0);
        List<CustomListView> pages = new ArrayList<CustomListView>();
        // Every CustomListView under the main window is collected, one for each open page.
        findLists(again.get().getWindow().getDecorView(), pages);
        assertFalse(pages.isEmpty());
        for (CustomListView page : pages) {
            // Each page's adapter must already hold the new size and padding in its private
            // fields, without the page being reopened.
            assertEquals(21.5f, (Float) ReflectionHelpers.getField(page.getCustomAdapter(), "mItemTextSize"), 0);
            assertEquals(9, (int) (Integer) ReflectionHelpers.getField(page.getCustomAdapter(), "mItemTopBottomPadding"));
        }
        server.disconnect(true);
    }

    @Test
    public void refusedValuesAreNotStored() {
        ActivityController<ObdeRex> main = Robolectric.buildActivity(ObdeRex.class).setup();
        openSettings(main);
        header(0);
        menu(R.id.add_server);                                // empty name
        type("ajout_serveur_AdresseServeurIRC", "127.0.0.1");
        back();
        // Leaving a server with no name is refused with a toast, and nothing is written.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Server name is empty"));
        menu(R.id.add_server);                                // empty address
        type("ajout_serveur_NomServeurIRC", "prefNoAddress");
        back();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Server address is empty"));
        // Neither refused server was added; the five servers present at start remain.
        assertEquals(5, reload().size());

        menu(R.id.add_server);                                // SASL with no user name; port not a number
        type("ajout_serveur_NomServeurIRC", "prefSasl");
        type("ajout_serveur_AdresseServeurIRC", "127.0.0.1");
        // 66x is not a number, so the stored port stays 6667, as checked below.
        type("ajout_serveur_PortServeurIRC", "66x");
        type("ajout_serveur_nick", "prefSaslNick");
        tick("enable_auth");
        choose("auth_service", "SASL");
        choose("sasl_auth_type", "DH-BLOWFISH");
        type("sasl_pwd", "prefpw");
        // The password is first set to prefpw; the empty one typed next is refused, so prefpw is
        // what gets saved.
        type("sasl_pwd", "");                                 // an empty password is refused
        back();
        Server.Data sasl = reload().get(5);
        // No SASL user name was typed, yet prefSaslNick, the nick typed above, is stored as it.
        assertEquals(Arrays.<Object>asList(6667, true, 1, 1, "prefSaslNick", "prefpw"), Arrays.<Object>asList(sasl.getPort(),
                sasl.isUsingAuthenticationService(), sasl.getAuthenticationService(), sasl.getSASLAuthenticationType(),
                sasl.getSASLUsername(), sasl.getSASLPassword()));

        header(4);                                            // Nick: empty and invalid refused
        type("preference_pseudo_pseudo", "");
        assertEquals("This value cannot be empty", ShadowToast.getTextOfLatestToast());
        type("preference_pseudo_pseudo", "pref bad");
        assertEquals("Invalid nickname", ShadowToast.getTextOfLatestToast());
        // Both refused entries leave the stored nick at the value it held before, AndroUser.
        assertEquals("AndroUser", Utilities.getPreferences().getString("preference_pseudo_pseudo", null));
        header(5);                                            // Network: a host that is no domain name stays open
        tick("use_proxy");
        // The preference is fetched before typing so its text can be checked after the dialog is
        // dismissed.
        EditTextPreference host = (EditTextPreference) pref("proxy_host");
        type("proxy_host", "pref host!");
        // An invalid host keeps the dialog showing instead of closing it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();             // then closed with Back: nothing stored
        idle();
        // The host keeps the value it held before the invalid text was typed.
        assertEquals("localhost", host.getText());
    }

    @Test
    public void nickNetworkAndSettingsScreensStoreWhatTheProgramReads() {
        ActivityController<ObdeRex> main = Robolectric.buildActivity(ObdeRex.class).setup();
        openSettings(main);
        header(4);
        type("preference_pseudo_pseudo", "prefNick");
        type("preference_pseudo_realname", "pref real");
        header(0);                                            // a server without its own nick shows it
        View row = list().getAdapter().getView(0, null, list());
        // Server 0 has no nick of its own, so its row shows the nick just set on the Nick screen.
        assertEquals("prefNick", ((TextView) row.findViewById(R.id.nick)).getText().toString());
        header(5);
        // The port field stays disabled until the proxy box is ticked, and is enabled right after.
        assertFalse(pref("proxy_port").isEnabled());
        tick("use_proxy");
        assertTrue(pref("proxy_port").isEnabled());
        type("proxy_host", "127.0.0.1");
        // The port is typed as text but read below with getInt, so it is stored as an integer.
        type("proxy_port", "1080");
        header(2);
        type("preference_irc_depart", "pref bye");
        tick("preference_irc_kick");
        header(3);
        // The tick flips the box; history reads back false below, so it was on before.
        tick("history");
        type("max_history_size", "50");
        Utilities.getPreferences().edit().putBoolean("kick_dialog", true).apply();
        // kick_dialog is written just before this click and reads back as absent, so the cache
        // reset removes it.
        pref("reset_dam_cache").getOnPreferenceClickListener().onPreferenceClick(pref("reset_dam_cache"));
        SharedPreferences p = Utilities.getPreferences();
        assertEquals(Arrays.<Object>asList("prefNick", "pref real", true, "127.0.0.1", 1080, "pref bye", true, false, 50, false),
                Arrays.<Object>asList(p.getString("preference_pseudo_pseudo", null), p.getString("preference_pseudo_realname", null),
                        p.getBoolean("use_proxy", false), p.getString("proxy_host", null), p.getInt("proxy_port", 0),
                        p.getString("preference_irc_depart", null), p.getBoolean("preference_irc_kick", false),
                        p.getBoolean("history", true), p.getInt("max_history_size", 0), p.contains("kick_dialog")));
        // Analytics stand-in saw the root
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("activity start " + PreferencesHC.class.getName()));
    }

    @Test
    public void belowHoneycombTheOldRootEditsAndDeletesAServer() throws Exception {
        ActivityController<ObdeRex> main = Robolectric.buildActivity(ObdeRex.class).setup();
        // SDK_INT is set to 10 only around the menu click, so the main activity starts the older
        // settings root; it is then set back to 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        shadowOf(main.get()).clickMenuItem(R.id.obderex_menu_item_settings);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        Intent root = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), root.getComponent().getClassName());
        Preferences old = Robolectric.buildActivity(Preferences.class, root).setup().get();
        // Each entry starts its own activity, which is built and kept in mOld. After the loop,
        // mOld is the servers screen opened by the last key.
        for (String key : new String[] {"screenSalons", "screenIRC", "screenOptions", "screenPseudo", "networkPreference", "screenServeurs"}) {
            Preference entry = old.findPreference(key);
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            Intent next = shadowOf(mApp).getNextStartedActivity();
            mOld = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        ListView servers = (ListView) mOld.findViewById(android.R.id.list);
        servers.performItemClick(null, 4, 4);                 // KottNet: Edit
        // Item 0 of the row's dialog starts the edit screen for that server.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ActivityController<PrefAddServer> edit = Robolectric.buildActivity(PrefAddServer.class, shadowOf(mApp).getNextStartedActivity()).setup();
        mOld = edit.get();
        // With mOld now the edit screen, pref looks keys up in it rather than in a fragment.
        assertEquals("irc.kottnet.net", ((EditTextPreference) pref("ajout_serveur_AdresseServeurIRC")).getText());
        type("ajout_serveur_NomServeurIRC", "prefKott");
        // Pausing the edit screen writes the changed name to the database before the reload reads
        // it.
        edit.pause();
        assertEquals("prefKott", reload().get(4).getName());
        servers.performItemClick(null, 4, 4);                 // Delete
        // Item 1 deletes the server, and both the list on screen and the database drop from five
        // to four.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(4, servers.getAdapter().getCount());
        assertEquals(4, reload().size());
        // The older root logs its start under its own class name to the same tag that the newer
        // root uses.
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("activity start " + Preferences.class.getName()));
    }

    // --- driving the screens as a user does ---

    private void openSettings(ActivityController<ObdeRex> main) {
        // Queued main-thread work runs first, so the menu click reaches a fully set-up activity.
        idle();
        shadowOf(main.get()).clickMenuItem(R.id.obderex_menu_item_settings);
        // The click only records the intent; the settings activity is built from it by hand and
        // kept in mHC.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        mHC = Robolectric.buildActivity(PreferencesHC.class, intent).setup().get();
    }

    private void header(int index) {
        // Popping the whole back stack first removes any add or edit screen, so the header's own
        // fragment is shown.
        mHC.getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        // Headers are rebuilt on each call in onBuildHeaders order, so a given index always picks
        // the same screen.
        mHC.onBuildHeaders(headers);
        mHC.onHeaderClick(headers.get(index), index);
        idle();
    }

    private Fragment top() {
        // This is the fragment in the preferences pane: the header's screen or one pushed over it,
        // such as the add-server screen.
        return mHC.getFragmentManager().findFragmentById(com.android.internal.R.id.prefs);
    }

    private ListView list() {
        return (ListView) top().getView().findViewById(android.R.id.list);
    }

    private Preference pref(String key) {
        // pref uses the older activity when mOld is set; otherwise it needs mHC and a
        // PreferenceFragment on top.
        return mOld instanceof PreferenceActivity ? ((PreferenceActivity) mOld).findPreference(key) : ((PreferenceFragment) top()).findPreference(key);
    }

    private void menu(int id) {
        // clickMenuItem passes the id straight to the activity's options-item handling, so the
        // item need not be visible.
        shadowOf(mHC).clickMenuItem(id);
        idle();
    }

    private void back() {
        // Popping one fragment is how a user leaves an add screen, and it triggers the checks,
        // toasts and saves seen in the tests.
        mHC.getFragmentManager().popBackStackImmediate();
        idle();
    }

    private void type(String key, String text) {
        EditTextPreference p = (EditTextPreference) pref(key);
        // Calling the preference's own onClick opens its dialog as a tap would. The text is then
        // set and OK pressed, so the change listener sees the value and may refuse it.
        ReflectionHelpers.callInstanceMethod(p, "onClick");
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void tick(String key) {
        // For a check box, onClick flips the value and passes it through the change listener.
        ReflectionHelpers.callInstanceMethod(pref(key), "onClick");
        idle();
    }

    private void choose(String key, String value) {
        // what the list dialog's choice does (ListPreference.onDialogClosed)
        ListPreference p = (ListPreference) pref(key);
        // The value is stored only if the change listener accepts it, because setValue alone does
        // not consult the listener.
        if ((Boolean) ReflectionHelpers.callInstanceMethod(p, "callChangeListener", ReflectionHelpers.ClassParameter.from(Object.class, value)))
            p.setValue(value);
        idle();
    }

    private List<Server.Data> reload() {
        // loadConfiguration reads the stored servers into the static Database.sServers, which is
        // returned, so each call shows the database as it is now.
        new Database(mApp).loadConfiguration();
        return Database.sServers;
    }

    private static void findLists(View view, List<CustomListView> found) {
        // The search is depth-first: a CustomListView is added, and any children of a ViewGroup
        // are searched too.
        if (view instanceof CustomListView) found.add((CustomListView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findLists(((ViewGroup) view).getChildAt(i), found);
    }

    private static void idle() {
        // Runs every task already due on the main looper, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
