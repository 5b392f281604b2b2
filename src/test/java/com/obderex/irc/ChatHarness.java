package com.obderex.irc;

import static org.junit.Assert.assertTrue;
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

import com.actionbarsherlock.view.MenuItem;
import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.fragment.PageFragment;
import com.obderex.parser.irc.MessageHandler;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ObdeRex with its Service as the device would, against the local ngircd, for the chat
 * tests. Our nick is "chatme" unless a saved server gives another; a Peer is the other user.
 */
class ChatHarness {
    /**
     * Opened as an ACTION_VIEW link; it uses the same host and port that Peer connects to.
     */
    static final String LINK = "irc://127.0.0.1:16667/";

    Service service;
    ObdeRex activity;
    /**
     * Kept so tests can drive lifecycle steps such as newIntent; stop sets it back to null.
     */
    ActivityController<ObdeRex> controller;

    ChatHarness start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_pseudo_pseudo", "chatme")
                .putString("preference_pseudo_altern", "chatme2").putBoolean("FIRST_LAUNCH", false).commit();
        Field nick = User.class.getDeclaredField("sPreferencesDefaultNick"); // read once per process
        nick.setAccessible(true);
        // Clearing the cached default nick makes the program read it again from the preferences
        // just written, instead of keeping one left by an earlier test.
        nick.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance"); // its main-thread poster outlives a test's looper
        bus.setAccessible(true);
        // With the field null, EventBus.getDefault() builds a new bus on its next call, so events
        // posted in this test go to subscribers registered in it.
        bus.set(null, null);
        service = Robolectric.setupService(Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.onBind(null));
        // setup runs create, start and resume, and the given intent is the one the activity sees
        // when it starts.
        controller = Robolectric.buildActivity(ObdeRex.class, intent).setup();
        activity = controller.get();
        return this;
    }

    ChatHarness startLinked(String link) throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The count is checked first because server() indexes count - 1, and && skips that call
        // while no server exists.
        waitFor("server linked", () -> service.getServerCount() > 0 && server().isLinked());
        return this;
    }

    /**
     * The most recently added server; with no servers the index is -1 and the lookup is not valid.
     */
    Server server() {
        return service.getServer(service.getServerCount() - 1);
    }

    Channel page(String name) {
        return server().getChannel(new ProtectedName(name), false);
    }

    /**
     * Disconnects every server before tearing the activity down. Because controller is then null,
     * a second call only repeats the disconnects, and a harness that never started, with service
     * still null, does nothing.
     */
    void stop() {
        for (int i = 0; service != null && i < service.getServerCount(); i++) {
            service.getServer(i).disconnect(true);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    void idle() {
        // Advances Robolectric's main-looper clock by 50 ms and runs the tasks due in that span,
        // so short delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is tested first, so a true one returns at once; otherwise each round
        // sleeps 20 ms of real time and idles 50 ms of looper time, and the assertion fails once
        // 15 real seconds have passed.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); idle()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Hands a server line to the program's own message handler, on a thread as the socket does. */
    void feed(final String line) throws Exception {
        Thread t = new Thread(() -> new MessageHandler(server()).analyse(line));
        t.start();
        // Joining waits until the handler has finished with the line, so the following idle runs
        // whatever UI work it posted.
        t.join();
        idle();
    }

    /** The lines the page's fragment shows. */
    static List<String> lines(Channel page) {
        List<String> out = new ArrayList<String>();
        // A missing page, fragment or view gives an empty list rather than an exception, so
        // waitFor keeps polling while a page is still being built.
        PageFragment fragment = page == null ? null : page.getAssociatedFragment();
        View view = fragment == null ? null : fragment.getView();
        if (view != null) {
            Adapter adapter = ((AdapterView<?>) view.findViewById(R.id.list)).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row is rendered fresh with no recycled view, and every row view is cast to
                // TextView.
                out.add(((TextView) adapter.getView(i, null, null)).getText().toString());
            }
        }
        return out;
    }

    void waitForLine(final Channel page, final String part) throws Exception {
        // The description is built once, when the wait begins, so a timeout message shows the
        // lines as they were then. The match runs on the list's toString, so ["a", "b"] becomes
        // "[a, b]" and a part can span two neighbouring lines.
        waitFor("'" + part + "' in " + page.getName() + " " + lines(page), () -> lines(page).toString().contains(part));
    }

    /** Types into the current page's input box and presses Send. */
    void type(String text) {
        // The input box and Send button are looked up in the view of the fragment the activity
        // reports as current.
        View view = activity.getCurrentView().getView();
        ((EditText) view.findViewById(R.id.text)).setText(text);
        view.findViewById(R.id.send).performClick();
        idle();
    }

    /**
     * Stands in for the action bar's item: getItemId answers the given id and every other method
     * returns null, which is enough for handlers that only read the id.
     */
    static MenuItem menuItem(final int id) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class[] {MenuItem.class},
                (proxy, method, args) -> "getItemId".equals(method.getName()) ? id : null);
    }

    /** The other user: a plain socket speaking IRC. */
    static class Peer {
        final Socket socket;
        /**
         * Filled by the reader thread and drained by expect; any line expect takes, matching or
         * not, is gone from the queue.
         */
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

        Peer(String nick) throws Exception {
            socket = new Socket("127.0.0.1", 16667);
            // The thread ends when readLine returns null or the socket is closed under it; both
            // cases just stop reading.
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // As a daemon the reader cannot keep the JVM running when a test never calls quit.
            reader.setDaemon(true);
            reader.start();
            send("NICK " + nick);
            send("USER peer 0 * :Chat peer");
            // Numeric 376, end of MOTD, means registration succeeded; numeric 433 means the nick
            // is taken, so the same nick is sent again after half a second. Each expect call has
            // its own 15-second limit.
            while (expect(" 376 ", " 433 ").contains(" 433 ")) { // the last test's peer may not be gone yet
                Thread.sleep(500);
                send("NICK " + nick);
            }
        }

        void send(String line) throws Exception {
            OutputStream out = socket.getOutputStream();
            out.write((line + "\r\n").getBytes("UTF-8"));
            out.flush();
        }

        /** Waits for a line containing one of the texts and returns it. */
        String expect(String... parts) throws Exception {
            List<String> seen = new ArrayList<String>();
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
                // Polling every 100 ms keeps the deadline checked even when no lines arrive; lines
                // that match nothing are kept only for the failure message.
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                for (String part : parts) {
                    if (line != null && line.contains(part)) {
                        return line;
                    }
                }
                if (line != null) {
                    seen.add(line);
                }
            }
            throw new AssertionError("peer never got " + java.util.Arrays.toString(parts) + " but " + seen);
        }

        void quit() throws Exception {
            // The socket is closed right after QUIT without waiting for the server's reply, so the
            // nick may stay in use briefly, which the 433 retry above allows for.
            send("QUIT");
            socket.close();
        }
    }
}
