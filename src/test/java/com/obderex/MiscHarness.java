/*
 * Base for the misc tests that drive the app against a local IRC server on port 16667. start sets
 * the nicks, resets two process-wide statics, binds the Service and builds ObdeRex from a MAIN or
 * VIEW intent. The other helpers type into the current page, read its lines and poll conditions
 * while advancing the main looper. Peer is a second client on a raw socket. stop disconnects every
 * server and destroys the activity after each test.
 */
package com.obderex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obderex.fragment.ChannelFragment;
import com.obderex.irc.Channel;
import com.obderex.irc.Service;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** Starts Service + ObdeRex as the device does, for the misc tests (issue 9); not a test itself. */
public abstract class MiscHarness {
    protected Application app;
    protected Service service;
    protected ObdeRex activity;
    private ActivityController<ObdeRex> controller;
    /**
     * Microseconds of nanoTime modulo 100000: 123456789000 ns gives 123456789, and then 56789, so
     * "misc56789". Runs so differ and don't clash on the shared server.
     */
    protected final String nick = "misc" + (System.nanoTime() / 1000 % 100000);

    protected void start(String link) {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_pseudo_pseudo", nick)
                .putString("preference_pseudo_altern", nick + "_").commit();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance"); // its main-thread poster outlives a test's looper
            bus.setAccessible(true);
            // Setting it to null makes the next getDefault build a new bus for this test.
            bus.set(null, null);
            Field defaultNick = com.obderex.irc.User.class.getDeclaredField("sPreferencesDefaultNick"); // read once per process
            defaultNick.setAccessible(true);
            // Cleared so the nick is read again from this test's preferences.
            defaultNick.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure stops the test with its cause.
            throw new AssertionError(e);
        }
        service = Robolectric.setupService(Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.onBind(null));
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(ObdeRex.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** Ends the connection and the activity, so the next test starts alone on the server and the bus. */
    @After
    public void stop() {
        // Servers are indexed from 0, and the first null ends the list.
        for (int i = 0; service != null && service.getServer(i) != null; i++) {
            service.getServer(i).disconnect(true);
        }
        if (controller != null) {
            // Runs the lifecycle in its device order, so the activity unbinds and unregisters
            // before the next test.
            controller.pause().stop().destroy();
        }
        idle();
    }

    /**
     * Connects to the local ngircd and opens a query page with the given nick (joining a channel
     * stops at Server's blank namesReplyPattern); returns its page.
     */
    protected ChannelFragment query(String other) {
        start("irc://127.0.0.1:16667/");
        until("connected", () -> service.getServer(0) != null && service.getServer(0).isLinked());
        type("/query " + other);
        // Server names may change case, so the match ignores it.
        until("query " + other, () -> page().getController() != null && page().getController().getName().equalsIgnoreCase(other));
        return page();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * A 20-second wall-clock deadline. Each round idles the looper 100 ms and sleeps 20 ms so
     * socket threads can progress. fail throws an Error, which passes the catch, while exceptions
     * from cond are wrapped with what was awaited.
     */
    protected static void until(Object what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(String.valueOf(what), e);
        }
        // Runs work posted by the change the condition saw.
        idle();
    }

    protected ChannelFragment page() {
        return (ChannelFragment) activity.getCurrentView();
    }

    protected Channel channel() {
        return page().getController();
    }

    protected EditText input() {
        return (EditText) page().getView().findViewById(R.id.text);
    }

    /** Types a line into the current page's input box and presses Send. */
    protected void type(String line) {
        input().setText(line);
        page().getView().findViewById(R.id.send).performClick();
        idle();
    }

    /** The current page's lines, one per line. */
    protected String lines() {
        StringBuilder sb = new StringBuilder();
        // Empty when no page or view is shown yet.
        if (activity.getCurrentView() == null || page().getView() == null) return "";
        AdapterView<?> list = (AdapterView<?>) page().getView().findViewById(R.id.list);
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); ++i) {
            View item = adapter.getView(i, null, list);
            // A row's text when it is a text view, else the adapter item's toString.
            sb.append(item instanceof TextView ? ((TextView) item).getText() : adapter.getItem(i)).append('\n');
        }
        return sb.toString();
    }

    /** A second IRC user on a plain socket. */
    protected static class Peer {
        final Socket socket;
        final PrintWriter out;
        final BufferedReader in;
        /**
         * A StringBuffer, because the reader thread appends while the test thread reads.
         */
        public final StringBuffer seen = new StringBuffer();

        public Peer(String nick) throws Exception {
            socket = new Socket("127.0.0.1", 16667);
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Thread t = new Thread(() -> {
                try {
                    for (String l; (l = in.readLine()) != null; ) {
                        seen.append(l).append('\n');
                        // Answers "PING :x" with "PONG :x", so the server doesn't drop the peer.
                        if (l.startsWith("PING")) send("PONG" + l.substring(4));
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread, so a reader blocked on an open socket doesn't keep the JVM alive.
            t.setDaemon(true);
            t.start();
            send("NICK " + nick);
            send("USER " + nick + " 0 * :" + nick);
            // Numeric 001 welcomes a registered client, so the constructor returns only once the
            // peer can talk.
            until(seen, () -> seen.indexOf(" 001 ") >= 0);
        }

        public void send(String line) {
            // IRC lines end in CR LF, and the flush sends each line at once.
            out.print(line + "\r\n");
            out.flush();
        }

        public void close() throws Exception {
            // Closing makes readLine fail in the reader thread, which ends it quietly.
            socket.close();
        }
    }
}
