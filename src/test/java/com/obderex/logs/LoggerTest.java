/*
 * Checks that a query page's lines go to a per-peer log file under the default logging root, are
 * held back while external storage is reported removed, and are written once it is mounted again.
 */
package com.obderex.logs;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.obderex.MiscHarness;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest extends MiscHarness {

    /**
     * A missing file reads as empty, so a contains check fails instead of throwing.
     */
    private static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /**
     * Sets the shadow state before broadcasting, then idles so the storage receiver has run before
     * the caller checks the file.
     */
    private void storage(String state, String action) {
        ShadowEnvironment.setExternalStorageState(state);
        app.sendBroadcast(new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
        idle();
    }

    @Test
    public void pageLinesAreLoggedQueuedWhileStorageIsMissingAndWrittenWhenMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String other = "ml" + (System.nanoTime() / 1000 % 100000);
        Peer peer = new Peer(other);
        query(other);
        // The log sits at root, then the server's name, then the peer's nick plus ".log".
        File log = new File(new File(Logger.getDefaultLoggingRoot(), service.getServer(0).getName()), other + ".log");
        peer.send("NOTICE " + nick + " :misc logged line");
        // Its toString lists every path under the logging root plus the shown lines, describing a
        // timeout.
        until(new Object() { public String toString() { try { return java.nio.file.Files.walk(Logger.getDefaultLoggingRoot().toPath()).map(Object::toString).collect(java.util.stream.Collectors.joining(",")) + lines(); } catch (Exception e) { return e.toString(); } } }, () -> read(log).contains("misc logged line"));
        storage(Environment.MEDIA_REMOVED, Intent.ACTION_MEDIA_EJECT);
        peer.send("NOTICE " + nick + " :misc queued line");
        until("shown", () -> lines().contains("misc queued line"));
        assertFalse(read(log).contains("misc queued line"));
        storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        // No wait here: the mount broadcast, handled during storage's idle, has already written
        // the queued line.
        assertTrue(read(log).contains("misc queued line"));
        peer.close();
    }
}
