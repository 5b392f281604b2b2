package com.obderex.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads and clears the logcat buffer through the logcat command. From API 16 an application only
 * sees its own lines, which is what a crash report wants.
 */
public final class Logcat {

    private Logcat() {
    }

    /**
     * Empties the log buffer, so that a later crash report only holds lines of this run. Waits for
     * the command to end.
     */
    public static void clear() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
            // Waiting keeps a clear that is still running from wiping lines that are logged after
            // this method returns.
            process.waitFor();
        } catch (IOException e) {
            Log.e("ObdeRex", "Can't clear logcat: " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns the whole log buffer, one line per entry with its time, or an empty string when it
     * can't be read.
     */
    public static String get() {
        StringBuilder log = new StringBuilder();

        try {
            // -d dumps the buffer and exits, so readLine reaches the end of the stream. Without it
            // logcat keeps streaming and the loop never ends.
            Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e("ObdeRex", "Can't read logcat: " + e);
        }

        return log.toString();
    }
}
