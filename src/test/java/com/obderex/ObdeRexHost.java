/*
 * Runs the app interactively on one thread, which loops to advance the main looper 100 ms per
 * pass. A daemon thread feeds stdin lines into a queue, and the loop handles at most one line per
 * pass. After each pass, show prints a changed title, new toasts and rows added since the last
 * print. Progress is tracked per adapter, so going back to a page prints only its new rows.
 */
package com.obderex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.obderex.fragment.PageFragment;
import com.obderex.irc.Service;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: runs ObdeRex in Robolectric as the device would. It serves the app's own
 * service to its bind, keeps the main looper running, types each line of stdin into the current
 * page's input box and presses Send, and prints the page's title and new lines.
 * ":screenshot FILE" writes a PNG of the screen, ":quit" ends. The system property
 * obderex.link opens as a VIEW intent. Not a test: surefire's includes don't match it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObdeRexHost {

    /**
     * Rows already printed per adapter, keyed by identity so that an adapter's equals can't merge
     * two lists.
     */
    private final Map<Object, Integer> mShown = new IdentityHashMap<Object, Integer>();
    /**
     * Title and subtitle as last printed, so each change prints once.
     */
    private String mTitle = "";
    /**
     * Toast count at the last check.
     */
    private int mToasts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.setupService(Service.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.onBind(null));

        // The platform's default handler, which ObdeRex's crash handler hands each crash on to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                System.out.println("[crash in " + thread.getName() + "] " + e);
            }
        });
        String link = System.getProperty("obderex.link", "");
        // An empty property, the default, starts at home.
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ObdeRex activity = Robolectric.buildActivity(ObdeRex.class, intent).setup().get();

        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.put(line);
                    }
                } catch (Exception e) {
                    // end of input
                }
                // End of input or a read error both queue ":quit", so the loop ends when stdin
                // closes.
                lines.add(":quit");
            }
        };
        reader.setDaemon(true);
        reader.start();

        while (true) {
            // Returns null after 100 ms without input; the looper is still advanced, so the app
            // runs on while idle.
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (":quit".equals(line)) {
                activity.finish();
                break;
            } else if (line != null && line.startsWith(":screenshot ")) {
                // 12 is the length of ":screenshot ", so the rest is the file name.
                screenshot(activity, line.substring(12).trim());
            } else if (line != null) {
                type(activity, line);
            }
            // Runs on every pass, even with no input, so incoming messages are printed as they
            // arrive.
            show(activity);
        }
    }

    private void type(ObdeRex activity, String line) {
        PageFragment page = activity.getCurrentView();
        View view = page == null ? null : page.getView();
        // Pages with no input box, such as home, get a notice instead.
        if (view == null || view.findViewById(R.id.text) == null) {
            System.out.println("[no input box on this page]");
            return;
        }
        ((EditText) view.findViewById(R.id.text)).setText(line);
        view.findViewById(R.id.send).performClick();
        // idle runs the tasks due now without moving the clock, so the sent line appears before
        // show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(ObdeRex activity) {
        CharSequence title = activity.getSupportActionBar().getTitle();
        CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
        String now = title + (subtitle == null ? "" : " (" + subtitle + ")");
        if (!now.equals(mTitle)) {
            mTitle = now;
            System.out.println("== " + now);
        }
        // Only the latest toast is printed, so two toasts in one pass print one line.
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        PageFragment page = activity.getCurrentView();
        View view = page == null ? null : page.getView();
        View list = view == null ? null : view.findViewById(R.id.list);
        if (!(list instanceof AdapterView)) {
            return;
        }
        Adapter adapter = ((AdapterView<?>) list).getAdapter();
        Integer shown = mShown.get(adapter);
        // A new adapter starts at row 0. If the list shrank below the stored count, nothing
        // prints, and the count drops to the new size.
        for (int i = shown == null ? 0 : shown; adapter != null && i < adapter.getCount(); ++i) {
            View item = adapter.getView(i, null, (AdapterView<?>) list);
            System.out.println(item instanceof TextView ? ((TextView) item).getText() : adapter.getItem(i));
        }
        // IdentityHashMap accepts the null key, so a page without an adapter is stored as 0.
        mShown.put(adapter, adapter == null ? 0 : adapter.getCount());
    }

    private void screenshot(ObdeRex activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out; the NATIVE graphics mode set on the class makes the
        // drawing real.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[screenshot] " + file);
    }
}
