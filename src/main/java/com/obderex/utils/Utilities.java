package com.obderex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obderex.irc.ProtectedName;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole application. getPreferences only works once
 * cachePreferenceManager has been called (ObdeRex does it first thing in onCreate).
 */
public final class Utilities {

    /** Channel prefixes of RFC 2811, used when no server tells which ones it accepts. */
    private static final String CHANNEL_PREFIXES = "#&+!";

    /** Host names: dot-separated labels of letters, digits and inner hyphens (IPv4 addresses fit too). */
    private static final Pattern DOMAIN_NAME = Pattern.compile(
            "^[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?)*\\.?$");

    /** Keys under which DontAskMeDialog stores "don't ask me again" (the "id" given by ChannelFragment). */
    private static final String[] DONT_ASK_ME_KEYS = { "kick_dialog", "kick_ban_dialog" };

    private static SharedPreferences sPreferences;
    /**
     * Volatile, so a reader on another thread sees the latest value.
     */
    private static volatile boolean sApplicationVisible = false;

    private Utilities() {
    }

    /**
     * Keeps the default shared preferences of the application, so code without a context can
     * read the settings through getPreferences.
     */
    public static void cachePreferenceManager(Context context) {
        // The application context is used so the cached preferences never hold on to an activity.
        sPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SharedPreferences getPreferences() {
        return sPreferences;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** API 11 and up. */
    public static boolean isHoneycombOrAbove() {
        return getSDKVersion() >= 11;
    }

    /** API 9 and up. */
    public static boolean isGingerbreadOrAbove() {
        return getSDKVersion() >= 9;
    }

    public static int dipToPixels(Context context, int dip) {
        // For example, 10 dip at density 1.5 gives 15 px, and 3 dip at 1.5 gives 4.5, which rounds
        // to 5.
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Puts the correction character in front of a name that does not start with a channel prefix.
     * The char 0 means no correction, and the name is returned as it is.
     */
    public static ProtectedName formatChannelName(char correctionChar, ProtectedName name) {
        String channelName = name.getName(true);

        // An empty name also gets the character. With '#', "chat" becomes "#chat" and "" becomes
        // "#", while "&chat" is kept.
        if (correctionChar != 0 && (channelName.length() == 0 || CHANNEL_PREFIXES.indexOf(channelName.charAt(0)) < 0)) {
            return new ProtectedName(correctionChar + channelName);
        }

        return name;
    }

    /** Folder holding the client certificates (PKCS12 files) that servers may use. */
    public static String getCertificateFolderRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/ObdeRex/certificates/";
    }

    /** Folder holding the user's theme files (*.xml). */
    public static File getThemeFolderRoot() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ObdeRex/themes/");
    }

    /** The language of the device, such as "en" or "fr". */
    public static String getCurrentLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True when the screen is large enough to show the user list beside the chat instead of in a
     * sliding drawer.
     */
    public static boolean hasFixedUserlist(Context context) {
        // Only the size bits are compared, so both large and xlarge screens count.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether the activity is in the foreground; notifications are only posted when it is not. */
    public static boolean isApplicationVisible() {
        return sApplicationVisible;
    }

    public static void setApplicationVisibility(boolean visible) {
        sApplicationVisible = visible;
    }

    public static boolean isValidDomainName(String name) {
        // 253 characters is the longest a written host name may be. The pattern also accepts one
        // trailing dot.
        return name != null && name.length() <= 253 && DOMAIN_NAME.matcher(name).matches();
    }

    /** Asks again every question that was answered with "don't ask me again". */
    public static void resetDontAskMeCache() {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String key : DONT_ASK_ME_KEYS) {
            editor.remove(key);
        }
        // apply writes in the background, but the removals are seen in memory at once.
        editor.apply();
    }

    public static boolean stringIsNotEmpty(String string) {
        return string != null && string.length() > 0;
    }

    /**
     * Turns a number of seconds into text such as "2d 3h 4m 5s", leaving out the leading units
     * that are zero. Text that is not a number is returned as it is.
     */
    public static String stringToTime(String seconds) {
        long total;
        try {
            // Padding spaces are trimmed before parsing. A null argument throws
            // NullPointerException, because only NumberFormatException is caught.
            total = Long.parseLong(seconds.trim());
        } catch (NumberFormatException e) {
            return seconds;
        }

        // For example, 183845 gives "2d 3h 4m 5s". Once a larger unit is shown, inner zeros are
        // kept: 3605 gives "1h 0m 5s".
        long days = total / 86400;
        long hours = (total / 3600) % 24;
        long minutes = (total / 60) % 60;
        long secs = total % 60;

        StringBuilder builder = new StringBuilder();
        if (days > 0) {
            builder.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            builder.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            builder.append(minutes).append("m ");
        }
        builder.append(secs).append('s');

        return builder.toString();
    }

    /**
     * Logs are written on the external storage, so they can only be written while it is mounted
     * for writing. Service.dispatchSDEvent asks again whenever the storage state changes.
     */
    public static boolean canLog() {
        // MEDIA_MOUNTED means mounted for reading and writing, so read-only storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
