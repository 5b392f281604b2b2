package com.obderex.irc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.obderex.R;
import com.obderex.fragment.ChannelFragment;
import com.obderex.utils.Utilities;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pages and incoming lines, connected to the local ngircd as "chatme" with "chatpeer" as the
 * other user. Our own JOIN is handed to the message handler: ngircd answers a real JOIN with
 * NAMES (353), which Server.onRaw matches with a blank pattern and dies on.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
    private static final String PEER = ":chatpeer!~peer@127.0.0.1 ";
    private final ChatHarness h = new ChatHarness();
    private ChatHarness.Peer peer;
    private String me; // "chatme", or its alternative while the last test's quit is still known

    @Before
    public void setUp() throws Exception {
        peer = new ChatHarness.Peer("chatpeer");
        h.startLinked(ChatHarness.LINK);
        me = h.server().getMe().getNick();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
        // The peer stays null when its own connection failed in setUp.
        if (peer != null) {
            peer.quit();
        }
    }

    @Test
    public void privateMessageNoticeInviteAndError() throws Exception {
        Server server = h.server();
        peer.send("PRIVMSG " + me + " :hi there");
        h.waitFor("query page", () -> h.page("chatpeer") instanceof Query);
        h.waitForLine(server, "New private message from chatpeer");
        // The query adds a tab next to the server's, giving 2.
        h.waitFor("query tab " + h.activity.getAdapter().getCount(), () -> h.activity.getAdapter().getCount() == 2);

        peer.send("NOTICE " + me + " :psst");
        h.waitForLine(server, "-chatpeer- psst");

        Utilities.getPreferences().edit().putBoolean("preference_autojoin_on_invite", true).commit();
        peer.send("JOIN #chatinv");
        peer.send("MODE #chatinv +k sesame"); // the auto-join gets 475, not NAMES
        peer.send("INVITE " + me + " #chatinv");
        h.waitForLine(server, "chatpeer invites you to #chatinv");
        h.waitForLine(server, "(475) #chatinv");

        h.feed("PING :irc.obderex.test");
        h.feed("ERROR :Closing connection");
        h.waitForLine(server, "Closing connection");
        // ERROR unlinks the server but keeps its pages.
        h.waitFor("unlinked", () -> !server.isLinked());
        assertNotNull(h.page("chatpeer")); // pages are kept
    }

    @Test
    public void channelPageShowsOthersAndSends() throws Exception {
        peer.send("JOIN #chat1");
        peer.send("MODE #chat1 +i"); // ngircd lets others send in: no +n
        // Wait for ngircd to echo the mode, so +i is in force before the rejoin at the end, which
        // must be refused with 473.
        peer.expect("MODE #chat1 +i");
        // Handed to the handler instead of sent, so ngircd never answers with NAMES.
        h.feed(":" + me + "!~obderex@127.0.0.1 JOIN :#chat1");
        Channel chat = h.page("#chat1");
        h.waitFor("channel page shown", () -> h.activity.getService().getCurrentController() == chat);
        h.waitForLine(chat, "You joined #chat1");
        assertEquals("127.0.0.1", h.activity.getSupportActionBar().getTitle().toString()); // the server name, as coded

        h.type("hello there");
        assertTrue(peer.expect("PRIVMSG #chat1").endsWith(":hello there"));

        h.feed(PEER + "JOIN :#chat1");
        h.waitForLine(chat, "chatpeer has joined #chat1");
        ChannelFragment page = (ChannelFragment) chat.getAssociatedFragment();
        // Completion offers the nick that matches the prefix.
        assertEquals(Arrays.asList("chatpeer"), page.getSuggestions("chatp"));
        // Mode parameters are taken in order: +o takes our nick and +k takes "sesame".
        h.feed(PEER + "MODE #chat1 +ok " + me + " sesame");
        h.feed(PEER + "MODE #chat1 +v chatpeer");
        assertEquals("+", chat.getUserRank(new User("chatpeer", null)));
        assertEquals("sesame", chat.getChannelKey());
        h.feed(PEER + "MODE #chat1 -k");                    // a removal, which takes no key here
        assertNull(chat.getChannelKey());
        h.waitForLine(chat, "chatpeer sets mode +ok");
        h.feed(PEER + "NICK :chatpal");
        h.waitForLine(chat, "chatpeer is now known as chatpal");
        // A nick change replaces the old name in completion.
        assertEquals(Arrays.asList("chatpal"), page.getSuggestions("chatp"));
        h.feed(":chatpal!~peer@127.0.0.1 TOPIC #chat1 :new topic");
        h.waitForLine(chat, "chatpal changed the topic to: "); // the text: blank FiSH prefix, see Server.onTopic
        h.feed(":chatpal!~peer@127.0.0.1 PART #chat1 :bye");
        h.waitForLine(chat, "chatpal has left #chat1 (bye)");
        // chatx and chaty join only so a kick and a quit can remove them.
        h.feed(":chatx!~x@h JOIN :#chat1");
        h.feed(":chatpal!~peer@127.0.0.1 KICK #chat1 chatx :out");
        h.waitForLine(chat, "chatx was kicked by chatpal (out)");
        h.feed(":chaty!~y@h JOIN :#chat1");
        h.feed(":chaty!~y@h QUIT :gone");
        h.waitForLine(chat, "chaty has quit (gone)");
        // Part, kick and quit each remove the user from the channel.
        assertFalse(chat.userExists("chatpal") || chat.userExists("chatx") || chat.userExists("chaty"));

        // own kick: the page is unlinked and, with preference_irc_kick, joined again (refused: +i)
        Utilities.getPreferences().edit().putBoolean("preference_irc_kick", true).commit();
        h.feed(PEER + "KICK #chat1 " + me + " :out");
        h.waitForLine(chat, "You were kicked from #chat1 by chatpeer (out)");
        assertFalse(chat.isLinked());
        h.waitForLine(chat, "(473) #chat1");
    }

    @Test
    public void pagesCloseSwitchAndShowUsers() throws Exception {
        Server server = h.server();
        h.feed(":" + me + "!~obderex@127.0.0.1 JOIN :#chat2");
        h.feed(PEER + "JOIN :#chat2");
        Channel chat = h.page("#chat2");
        h.waitFor("channel page shown", () -> h.activity.getCurrentView() == chat.getAssociatedFragment());

        // user list drawer
        ChannelFragment page = (ChannelFragment) chat.getAssociatedFragment();
        page.onOptionsItemSelected(ChatHarness.menuItem(R.id.toggle_userlist));
        h.waitFor("user list open", () -> {
            // The drawer only advances when drawn, so each poll draws the view once.
            page.getView().draw(new Canvas()); // the drawer slides as it is drawn
            return page.isUserListOpened();
        });

        // Windows dialog: the server, then back to the channel
        h.activity.onOptionsItemSelected(ChatHarness.menuItem(R.id.obderex_menu_item_window));
        // Lets the dialog be built before it is read.
        h.idle();
        // The Windows dialog lists the server at item 0 and the channel at item 1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        h.waitFor("server page", () -> h.activity.getService().getCurrentController() == server);
        h.activity.onOptionsItemSelected(ChatHarness.menuItem(R.id.obderex_menu_item_window));
        h.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        h.waitFor("channel page", () -> h.activity.getService().getCurrentController() == chat);

        // long-press on the tab: a linked channel is parted (ngircd: 403, we never joined), the PART reply removes it
        longPressTab(1);
        h.waitForLine(chat, "(403) #chat2");
        assertNotNull(h.page("#chat2"));
        h.feed(":" + me + "!~obderex@127.0.0.1 PART #chat2");
        // Only the server's tab is left.
        h.waitFor("page removed", () -> h.page("#chat2") == null && h.activity.getAdapter().getCount() == 1);
    }

    /** With the app hidden, others' private messages notify, and the notification opens the latest one's page. */
    @Test
    public void hiddenAppNotifiesOthersPrivateMessagesOnly() throws Exception {
        // A second sender, so the notification can be checked for the latest one.
        ChatHarness.Peer pal = new ChatHarness.Peer("chatpal");
        try {
            h.controller.pause();                        // the app goes to the background
            NotificationManager manager = (NotificationManager) h.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            peer.send("PRIVMSG " + me + " :first");
            h.waitFor("a notification", () -> shadowOf(manager).getNotification(R.id.notification_pv_id) != null);
            pal.send("PRIVMSG " + me + " :second");
            // chatpal's message reuses the same notification id, so the notification read next
            // belongs to the latest sender.
            h.waitFor("chatpal's page", () -> h.page("chatpal") != null);
            h.idle();
            Intent open = shadowOf(shadowOf(manager).getNotification(R.id.notification_pv_id).contentIntent).getSavedIntent();
            assertEquals("chatpal", open.getStringExtra("com.obderex.from"));

            // Clear first, so the null check below shows that our own message posted nothing.
            manager.cancelAll();
            h.server().sendMessage(new ProtectedName("chatpal"), "my own words"); // what Send does on chatpal's page
            assertTrue(pal.expect("PRIVMSG chatpal").endsWith(":my own words"));
            h.idle();
            assertNull(shadowOf(manager).getNotification(R.id.notification_pv_id));
        } finally {
            // Quit even on failure, so the next test can reuse the nick.
            pal.quit();
        }
    }

    private void longPressTab(int position) {
        ViewGroup strip = (ViewGroup) h.activity.findViewById(R.id.titles);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            // Tabs carry their position as an Integer tag; a missing or non-Integer tag never
            // matches.
            if (Integer.valueOf(position).equals(tab.getTag())) {
                tab.performLongClick();
                return;
            }
        }
        // Reached only when no tab had that position.
        fail("no tab " + position);
    }
}
