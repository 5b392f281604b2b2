package com.obderex.irc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.events.LaunchServerConnectionEvent;
import com.obderex.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

/** Connecting to the local ngircd: irc:// links, the New connection dialog, saved and autoconnect servers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own harness.
     */
    private final ChatHarness h = new ChatHarness();
    private Server.Data mSaved;
    private ChatHarness.Peer mPeer;

    @After
    public void tearDown() throws Exception {
        // The harness is stopped before the database cleanup, and the destroyed activity still
        // serves as the Context for Database.
        h.stop();
        if (mPeer != null) {
            mPeer.quit();
        }
        if (mSaved != null) {
            new Database(h.activity).removeServer(mSaved);
            new Database(h.activity).loadConfiguration();
        }
    }

    @Test
    public void ircLinkConnectsAndRegisters() throws Exception {
        h.startLinked(ChatHarness.LINK);
        Server server = h.server();
        assertEquals(1, h.service.getServerCount());
        // Numeric replies appear on the server page as the number in parentheses without leading
        // zeros, so 001 shows as "(1)".
        h.waitForLine(server, "(1) Welcome to the Internet Relay Network chatme!");
        h.waitForLine(server, "(250)"); // the MOTD comes next and stays hidden by default
        // A hand-fed ISUPPORT reply: its NETWORK value becomes the action bar title.
        h.feed(":irc.obderex.test 005 chatme NETWORK=ChatNet :are supported on this server");
        assertEquals("ChatNet", h.activity.getSupportActionBar().getTitle().toString());
        String lines = ChatHarness.lines(server).toString();
        assertFalse(lines.contains("(372)"));
        // indexOf and lastIndexOf agree only when the text appears once, and the wait above has
        // already shown that it appears.
        assertEquals("each line once", lines.indexOf("(1) Welcome"), lines.lastIndexOf("(1) Welcome"));
        assertTrue(server.isValidChannelName(new ProtectedName("&chat"))); // CHANTYPES=#&+
        assertTrue(server.isValidUserRank('~')); // PREFIX=(qaohv)~&@%+
        // Delivering the same link again starts another connection, so the count goes to two
        // rather than reusing the first server.
        h.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ChatHarness.LINK))).resume(); // opened again
        h.waitFor("second server", () -> h.service.getServerCount() == 2);
        h.controller.pause().resume();           // the link is handled once, not again on each resume
        assertEquals(2, h.service.getServerCount());

        h.activity.onOptionsItemSelected(ChatHarness.menuItem(R.id.obderex_menu_item_disconnect));
        // The awaited server is the first one captured above, not the newest.
        h.waitFor("unlinked", () -> !server.isLinked());
    }

    @Test
    public void newConnectionDialogChecksTheEntry() throws Exception {
        // A plain ACTION_MAIN start opens no connection, so the server count stays zero until the
        // dialog is used.
        h.start(new Intent(Intent.ACTION_MAIN));
        h.activity.onOptionsItemSelected(ChatHarness.menuItem(R.id.obderex_menu_item_new_connection));
        h.idle();
        AlertDialog servers = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(servers).clickOnItem(0); // "New server..."
        h.idle();
        DialogFragment input = (DialogFragment) h.activity.getSupportFragmentManager().findFragmentByTag("obderex:dialog:newserver");
        View view = input.getView();
        EditText text = (EditText) view.findViewById(R.id.input_text_input);
        // The entries are empty, a host with a space and '!', and a port above 65535; each must
        // set the same error text. Clearing the error before each click keeps an earlier error
        // from passing the check.
        for (String bad : Arrays.asList("", "bad host!", "127.0.0.1:99999")) {
            text.setText(bad);
            text.setError(null);
            view.findViewById(R.id.input_text_button).performClick();
            assertEquals(bad, h.activity.getString(R.string.invalid_port_range), String.valueOf(text.getError()));
        }
        // None of the rejected entries may have started a server.
        assertEquals(0, h.service.getServerCount());

        text.setText("127.0.0.1:16667");
        view.findViewById(R.id.input_text_button).performClick();
        h.waitFor("server linked", () -> h.service.getServerCount() == 1 && h.server().isLinked());
        // The port typed after the colon reaches the server's saved data.
        assertEquals(16667, h.server().getServerInfos().getPort());
    }

    /** irc://host?id=N connects a saved server: MOTD shown when asked, favourite channels, its commands, rejoin. */
    @Test
    public void savedServerLinkRunsCommandsAndJoinsFavourites() throws Exception {
        // The peer joins first, so under usual IRC rules it is channel operator and may set +i.
        ChatHarness.Peer peer = mPeer = new ChatHarness.Peer("chatpeer");
        peer.send("JOIN #chatfav");
        peer.send("MODE #chatfav +i"); // our JOIN is refused with 473 (a NAMES reply would stop the program)
        // Waiting for the MODE echo makes sure the channel is invite-only before the app tries to
        // join.
        peer.expect("MODE #chatfav +i");
        h.start(new Intent(Intent.ACTION_MAIN));
        // The preferences are written after this first start, and the second start reads them when
        // it links the saved server.
        Utilities.getPreferences().edit().putBoolean("preference_irc_motd", true).putInt("wait_before_join", 300).commit();
        mSaved = saveServer(false);
        // The first start served only to provide a Context for saving the server; stopping it
        // leaves the linked start as the only running one.
        h.stop();

        h.startLinked("irc://127.0.0.1?id=" + mSaved.getDatabaseID());
        Server server = h.server();
        // The nick comes from the saved server, not from the "chatme" preference the harness sets.
        assertEquals("chatsvd", server.getMe().getNick());
        h.waitForLine(server, "(372) :- Welcome to the ObdeRex test server");
        // The favourite channel's join is refused as invite-only, and the refusal appears on the
        // server page.
        h.waitForLine(server, "(473) #chatfav");

        // a later end of MOTD runs the server's commands (set only now: onEndMOTD reaches the parser through the
        // server page's fragment, which the first, fast end of MOTD may find not yet bound) and joins unlinked pages again
        server.getServerInfos().setCustomCommands(new ArrayList<String>(Arrays.asList("/msg chatpeer hi from commands")));
        // The fed JOIN opens a page for #chatopen as if the app had joined it; the peer then
        // creates that channel and makes it invite-only, and the fed KICK leaves the page
        // unlinked.
        h.feed(":chatsvd!~chat@127.0.0.1 JOIN :#chatopen");
        peer.send("JOIN #chatopen");
        peer.send("MODE #chatopen +i");
        peer.expect("MODE #chatopen +i");
        h.feed(":chatpeer!~peer@127.0.0.1 KICK #chatopen chatsvd :out"); // only unlinked pages are joined again
        h.feed(":irc.obderex.test 376 chatsvd :End of MOTD command");
        // The custom command reaches the peer as a PRIVMSG whose text is the rest of the command
        // line.
        assertTrue(peer.expect("PRIVMSG chatpeer").endsWith(":hi from commands"));
        // The rejoin of the kicked page is refused with 473, shown on whichever page is current.
        h.waitForLine(h.activity.getService().getCurrentController(), "(473) #chatopen");
    }

    @Test
    public void autoconnectServerConnectsAtStart() throws Exception {
        h.start(new Intent(Intent.ACTION_MAIN));
        mSaved = saveServer(true);
        // The autoconnect server is saved through the first start's Context; the next start is
        // what should pick it up.
        h.stop();

        h.start(new Intent(Intent.ACTION_MAIN));
        h.waitFor("autoconnected", () -> h.service.getServerCount() == 1 && h.server().isLinked());
        assertEquals("chatauto", h.server().getMe().getNick());
        // With a server connecting at start, the home fragment is not shown.
        assertNull(h.activity.getSupportFragmentManager().findFragmentByTag("obderex:home"));
    }

    /** ngircd refuses the SASL capability (NAK): the program ends the negotiation and registers. */
    @Test
    public void refusedSaslStillRegisters() throws Exception {
        h.start(new Intent(Intent.ACTION_MAIN));
        Server.Data data = new Server.Data();
        data.setName("chatsasl");
        data.setAddress("127.0.0.1");
        data.setPort(16667);
        data.setNick("chatsasl");
        data.setUsingAuthenticationService(true);
        data.setAuthenticationService(1);
        // The request goes through the default EventBus, which start() recreated, so the newly
        // created activity or service receives it.
        EventBus.getDefault().post(new LaunchServerConnectionEvent(data));
        h.waitFor("registered", () -> h.service.getServerCount() == 1 && h.server().isLinked());
    }

    /**
     * Saves a server with one favourite channel and reloads, so the static list holds both; the
     * insert must come first because it sets the id the channel refers to.
     */
    private Server.Data saveServer(boolean autoConnect) {
        Server.Data data = new Server.Data();
        data.setName("chatsaved");
        data.setAddress("127.0.0.1");
        data.setPort(16667);
        data.setNick(autoConnect ? "chatauto" : "chatsvd"); // not the nick the previous test may still hold
        data.setAutoConnect(autoConnect);
        Database db = new Database(h.activity);
        db.insertOrUpdateServer(data);
        Channel.Data channel = new Channel.Data(new ProtectedName("#chatfav"));
        channel.setDatabaseServerID(data.getDatabaseID());
        db.insertOrUpdateChannel(channel);
        db.loadConfiguration();
        return data;
    }
}
