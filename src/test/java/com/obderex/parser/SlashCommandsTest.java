package com.obderex.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.Service;
import com.obderex.irc.User;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Slash commands typed into a page's input box of ObdeRex, connected to the local ngircd through a
 * relay that records what the program puts on the wire; a plain socket is the other user. The relay
 * holds back the replies (NAMES, topic, whois) that Server.onRaw matches with blank patterns: on
 * them its reader thread dies, and nothing after them would reach the program.
 */
@RunWith(RobolectricTestRunner.class)
public class SlashCommandsTest {
    private final String id = Integer.toString(1000 + new Random().nextInt(9000));
    private final String me = "cmdm" + id, peerNick = "cmdp" + id, chan = "#cmd" + id;

    private final LinkedBlockingQueue<String> wire = new LinkedBlockingQueue<String>();
    private ServerSocket relay;
    private Service service;
    private ActivityController<ObdeRex> controller;
    private Socket peer;
    private final LinkedBlockingQueue<String> peerLines = new LinkedBlockingQueue<String>();
    private volatile Throwable crash;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_pseudo_pseudo", me)
                .putString("preference_pseudo_altern", me + "_").putString("preference_irc_depart", "cmd bye all")
                .putBoolean("FIRST_LAUNCH", false).commit();
        Field nick = User.class.getDeclaredField("sPreferencesDefaultNick"); // read once per process
        nick.setAccessible(true);
        nick.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance"); // its main-thread poster may be stuck on the
        bus.setAccessible(true);                                     // last test's cleared looper queue
        bus.set(null, null);
        relay = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                Socket app2 = relay.accept(), irc = new Socket("127.0.0.1", 16667);
                daemon(() -> pump(app2, irc, wire));
                daemon(() -> pump(irc, app2, null));
            }
        });
        service = Robolectric.setupService(Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.onBind(null));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("irc://127.0.0.1:" + relay.getLocalPort() + "/"));
        controller = Robolectric.buildActivity(ObdeRex.class, link).setup();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e); // ObdeRex's own one ends the JVM
        waitFor("connected", () -> service.getServerCount() > 0 && server().isLinked());
    }

    @After
    public void stop() throws Exception {
        for (int i = 0; service != null && i < service.getServerCount(); i++) {
            service.getServer(i).disconnect(true);
        }
        controller.pause().stop().destroy();
        relay.close();
        if (peer != null) {
            peer.close();
        }
        assertNull("a thread of the program died: " + crash, crash);
    }

    @Test
    public void channelCommands() throws Exception {
        Channel page = joined();
        type(page, "/join " + chan);                     // already joined: no JOIN, page stays
        server().getServerInfos().setChannelCorrectionChar('#'); // as a saved server may have it
        type(page, "/j cmdb" + id + " sekrit");           // correction char and key
        for (String line : upTo("JOIN #cmdb" + id + " sekrit")) {
            assertFalse(line, line.startsWith("JOIN " + chan));
        }
        waitFor("#cmdb page", () -> page("#cmdb" + id) != null && page("#cmdb" + id).getAssociatedFragment() != null);
        type(page("#cmdb" + id), "/p");                  // bare part, with the depart preference
        sent("PART #cmdb" + id + " :cmd bye all");
        waitFor("#cmdb parted", () -> page("#cmdb" + id) == null);
        type(page, "/topic cmd topic words");
        peerSees("TOPIC " + chan + " :cmd topic words", null);
        type(page, "/topic " + chan + " other words");
        peerSees("TOPIC " + chan + " :other words", null);
        type(page, "/topic");
        sent("topic " + chan);
        type(page, "/topic #cmdo" + id);                // another channel's name alone asks its topic
        sent("topic #cmdo" + id);
        type(page, "/hop");
        sent("CYCLE " + chan);                           // ngircd answers 421: it has no CYCLE
        type(page, "/clear");
        waitFor("cleared page", () -> lines(page).isEmpty());
        type(page, "/k " + peerNick);                    // default reason, several words
        peerSees("KICK " + chan + " " + peerNick + " :My channel, my rules", null);
        sendPeer("JOIN " + chan);
        waitFor("peer back", () -> page.userExists(peerNick));
        type(page, "/kb " + peerNick + " cmd out now");   // USERHOST, then ban and kick
        sent("USERHOST " + peerNick);
        peerSees("MODE " + chan + " +b 127.0.0.1", null);
        peerSees("KICK " + chan + " " + peerNick + " :cmd out now", null);
        type(page, "/p " + chan + " bye");
        sent("part " + chan + " bye");
        waitFor("left", () -> page(chan) == null);
    }

    @Test
    public void messageCommands() throws Exception {
        Channel page = joined();
        type(page, "hello plain text");
        peerSees("PRIVMSG " + chan + " :hello plain text", null);
        type(page, "/msg " + peerNick + " hello msg text");
        peerSees("PRIVMSG " + peerNick + " :hello msg text", null);
        type(page, "/notice " + peerNick + " hello notice text");
        peerSees("NOTICE " + peerNick + " :hello notice text", null);
        type(page, "/key " + peerNick + " cmdsecret");   // FiSH: the whole "+OK <data>" is the text
        type(page, "/notice " + peerNick + " hello secret");
        peerSees("NOTICE " + peerNick + " :+OK ", null);
        type(page, "/delkey " + peerNick);
        type(page, "/me waves at all");
        peerSees("PRIVMSG " + chan + " :\u0001ACTION waves at all\u0001", null);
        type(page, "/ctcp " + peerNick + " PING");
        assertTrue(peerSees("PRIVMSG " + peerNick + " :\u0001PING ", null).endsWith("\u0001"));
        type(page, "/ping " + peerNick);
        peerSees("PRIVMSG " + peerNick + " :\u0001PING ", null);
        type(page, "/ping");                             // raw PING with a timestamp; the PONG shows its time
        assertTrue(sent("ping ").matches("ping \\d+"));
        waitFor("[PONG] line", () -> lines(service.getCurrentController()).toString().contains("[PONG] "));
        type(page, "/quote PRIVMSG " + peerNick + " :quoted text");
        peerSees("PRIVMSG " + peerNick + " :quoted text", null);
        type(page, "/invite " + peerNick + " " + chan);  // any other /word goes raw
        sent("invite " + peerNick + " " + chan);
        type(page, "/msg NickServ identify cmdpass" + id);  // a services login: its password stays out of the log
        sent("PRIVMSG NickServ :identify cmdpass" + id);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("cmdpass"));
        }
    }

    @Test
    public void modeCommands() throws Exception {
        Channel page = joined();
        String[][] typed = {
                {"/m " + chan + " +t", "mode " + chan + " +t"},
                {"/um +i", "mode " + me + " +i"}, {"/umode -i", "mode " + me + " -i"},
                {"/w " + peerNick, "whois " + peerNick},
                {"/v " + peerNick, "mode " + chan + " +v " + peerNick}, {"/voice", "ChanServ VOICE " + chan + " " + me},
                {"/h " + peerNick, "mode " + chan + " +h " + peerNick}, {"/halfop", "ChanServ HALFOP " + chan + " " + me},
                {"/o " + peerNick, "mode " + chan + " +o " + peerNick}, {"/op", "ChanServ OP " + chan + " " + me},
                {"/dv " + peerNick, "mode " + chan + " -v " + peerNick}, {"/devoice", "ChanServ DEVOICE " + chan + " " + me},
                {"/dh " + peerNick, "mode " + chan + " -h " + peerNick}, {"/dehalfop", "ChanServ DEHALFOP " + chan + " " + me},
                {"/do " + peerNick, "mode " + chan + " -o " + peerNick}, {"/deop", "ChanServ DEOP " + chan + " " + me},
        };
        for (String[] command : typed) {
            type(page, command[0]);
            sent(command[1]);
        }
        peerSees("MODE " + chan + " -o " + peerNick, null);
    }

    @Test
    public void queryNickAndQuitCommands() throws Exception {
        Channel page = joined();
        type(page, "/pv " + peerNick);
        waitFor("query page", () -> page(peerNick) != null && page(peerNick).getAssociatedFragment() != null);
        type(page(peerNick), "/q");                      // bare closes the query
        waitFor("query closed", () -> page(peerNick) == null);
        type(page, "/query");                            // not in a channel page
        assertTrue(page(chan) != null);
        type(page, "/q " + peerNick);
        waitFor("query page", () -> page(peerNick) != null);
        type(page, "/nick " + me + "x");
        peerSees(":" + me + "!", "NICK :" + me + "x");
        type(page, "/n " + me);
        peerSees(":" + me + "x!", "NICK :" + me);
        type(page, "/quit cmd gone now");
        assertTrue(peerSees(":" + me + "!", "cmd gone now").contains(" QUIT :"));
    }

    @Test
    public void localCommandsParse() throws Exception {
        Channel page = joined();
        type(page, "/sleep 50");                          // refused on the UI thread
        Thread commands = new Thread(() -> new com.obderex.parser.irc.MessageParser(page).parseAndSend("/sleep -5"));
        commands.start();                                 // as a server's commands run: a negative time is none
        commands.join();
        type(page, "/key " + peerNick + " cmdsecret");
        type(page, "/delkey " + peerNick);
        type(page, "/ignore " + peerNick);
        type(page, "/ignore -r " + peerNick);
        type(page, "/keyex " + peerNick);
        for (String line : upTo("NOTICE " + peerNick + " :DH1080_INIT ")) {
            assertFalse(line, line.matches("(?i)(sleep|key|delkey|ignore).*")); // none went out raw
        }
        for (String shown : new String[] {string(R.string.fish_key_changed, peerNick, "*****"),
                string(R.string.fish_key_removed, peerNick), peerNick + " is now ignored", peerNick + " is no longer"}) {
            waitForLine(service.getCurrentController(), shown);
        }
        type(page, "/np");
        assertEquals(string(R.string.now_playing_error), ShadowToast.getTextOfLatestToast());
        type(page, "/server 127.0.0.1:" + relay.getLocalPort());
        waitFor("second server", () -> service.getServerCount() == 2);
    }

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        Channel page = joined();
        type(page, "/ignore -p");
        waitForLine(page, "Usage: /ignore [-lrcnpi] nick");
        type(page, "/ignore -l");
        waitForLine(page, string(R.string.irc_list_empty));
        type(page, "/server a:1:2");
        waitForLine(page, string(R.string.invalid_server));
        type(page, "");
        assertEquals(string(R.string.empty_text), ShadowToast.getTextOfLatestToast());

        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);           // the device has no network now: nothing to reconnect to
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        waitFor("network down", () -> !service.isNetworkUp() && !server().isConnected());
        type(page, "/server 127.0.0.1");
        assertEquals(string(R.string.irc_connection_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.getServerCount());
        type(page, "/msg " + peerNick + " offline");
        assertTrue(ShadowToast.getTextOfLatestToast().matches(string(R.string.wasnt_in_the_channel) + "|"
                + string(R.string.wasnt_connected_to_the_server)));
    }

    // --- the program as the user drives it ---

    /** Joins the channel as the user would (typed in the server page), then the peer joins it. */
    private Channel joined() throws Exception {
        type(server(), "/join " + chan);
        sent("JOIN " + chan);
        waitFor(chan + " page " + server().getChannels() + " " + controller.get().getAdapter().getCount() + " " + controller.get().getCurrentView() + " " + service.getCurrentController(), () -> page(chan) != null && page(chan).getAssociatedFragment() != null);
        peer = new Socket("127.0.0.1", 16667);
        daemon(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                peerLines.add(line);
            }
        });
        sendPeer("NICK " + peerNick);
        sendPeer("USER peer 0 * :cmd peer");
        peerSees(" 001 ", null);
        sendPeer("JOIN " + chan);
        waitFor("peer joined", () -> page(chan).userExists(peerNick));
        return page(chan);
    }

    private Server server() {
        return service.getServer(service.getServerCount() - 1);
    }

    private Channel page(String name) {
        return server().getChannel(new ProtectedName(name), false);
    }

    private void type(Channel page, String text) {
        View view = page.getAssociatedFragment().getView();
        ((EditText) view.findViewById(R.id.text)).setText(text);
        view.findViewById(R.id.send).performClick();
        idle();
    }

    private static List<String> lines(Channel page) {
        List<String> out = new ArrayList<String>();
        View view = page == null || page.getAssociatedFragment() == null ? null : page.getAssociatedFragment().getView();
        if (view != null) {
            Adapter adapter = ((AdapterView<?>) view.findViewById(R.id.list)).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                out.add(((TextView) adapter.getView(i, null, null)).getText().toString());
            }
        }
        return out;
    }

    private void waitForLine(Channel page, String part) throws Exception {
        waitFor("'" + part + "' in " + lines(page), () -> lines(page).toString().contains(part));
    }

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    // --- the wire and the peer ---

    /** Waits for the program to send a line starting with the text; returns it. */
    private String sent(String start) throws Exception {
        List<String> before = upTo(start);
        return before.remove(before.size() - 1);
    }

    /** The lines the program sent up to and including the first one starting with the text. */
    private List<String> upTo(String start) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; idle()) {
            String line = wire.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && lines.add(line) && line.startsWith(start)) {
                return lines;
            }
        }
        throw new AssertionError("never sent '" + start + "' but " + lines);
    }

    /** Waits for the peer to receive a line containing both texts (either may be null). */
    private String peerSees(String part, String part2) throws Exception {
        List<String> seen = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; idle()) {
            String line = peerLines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && seen.add(line) && (part == null || line.contains(part)) && (part2 == null || line.contains(part2))) {
                return line;
            }
        }
        throw new AssertionError("peer never got '" + part + "' '" + part2 + "' but " + seen);
    }

    private void sendPeer(String line) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void pump(Socket from, Socket to, LinkedBlockingQueue<String> log) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.ISO_8859_1));
        OutputStream out = to.getOutputStream();
        for (String line; (line = in.readLine()) != null; ) {
            if (log != null && !line.startsWith("PING :obderex")) {
                log.add(line);
            }
            if (log == null && line.matches(":\\S+ (301|307|31[0-9]|320|332|335|353|366|378|474|671) .*")) {
                continue; // Server.onRaw matches these with blank patterns, and its reader thread dies
            }
            out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        to.close();
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // socket closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); idle()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
