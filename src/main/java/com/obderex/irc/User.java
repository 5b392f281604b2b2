/*
 * Models one IRC user: the nick and its channel ranks live in a UserKey, while alternate nick,
 * ident, host and real name are plain strings. Constructors other than the copy constructor go
 * through init, which fills blank fields from preference defaults. Equality and hashing ignore
 * nick case, ordering is left to UserKey, and the best rank decides the color of the formatted
 * name.
 */
package com.obderex.irc;

import android.text.SpannedString;

import com.obderex.parser.MessageFormatter;
import com.obderex.theme.Theme;
import com.obderex.type.UserKey;
import com.obderex.utils.Utilities;

import java.util.Collection;
import java.util.Locale;

public class User implements Comparable {

    private UserKey mNick;
    private static String sPreferencesDefaultNick = null;
    private static String sPreferencesAltNick = null;
    private static String sPreferencesIdent = null;
    private String altNick = "";
    private String identd = "";
    private String host = "";
    private String realname = "";
    private boolean mIsServerName;

    public static boolean isValidUserName(String username) {
        // Rejects null or empty names and any containing '@', a space, newline, NUL or carriage
        // return, the same characters cleanNick strips.
        if (username == null || username.length() == 0 || username.indexOf('@') >= 0 || username.indexOf(' ') >= 0 || username.indexOf('\n') >= 0 || username.indexOf('\0') >= 0 || username.indexOf('\r') >= 0) {
            return false;
        }

        return true;
    }

    public User(String nick, Collection validRanks) {
        init(nick, "", "", "", "", validRanks);
    }

    public User(String nick, boolean isServerName, Collection validRanks) {
        // Set before init, because init reads this flag to decide whether the nick is cleaned.
        mIsServerName = isServerName;
        init(nick, "", "", "", "", validRanks);
    }

    public User(String nick, String altnick, String identd, String host, Collection validRanks) {
        init(nick, altnick, identd, host, "", validRanks);
    }

    public User(String nick, String altnick, String identd, String host, String realname, Collection validRanks) {
        init(nick, altnick, identd, host, realname, validRanks);
    }

    public User(User otherUser) {
        // The copy skips init, so its fields are taken as they are rather than filled from
        // preference defaults; the UserKey is built from the source's key.
        altNick = otherUser.altNick;
        host = otherUser.host;
        identd = otherUser.identd;
        mIsServerName = otherUser.mIsServerName;
        realname = otherUser.realname;

        if (otherUser.mNick != null) {
            mNick = new UserKey(otherUser.mNick);
        }
    }

    public void addRankChan(String addRanks) {
        mNick.getRanks().add(addRanks);
    }

    public void delRankChan(String delRanks) {
        mNick.getRanks().remove(delRanks);
    }

    public String getAltNick() {
        return altNick;
    }

    public String getIdentd() {
        return identd;
    }

    public String getNick() {
        return mNick.getNick();
    }

    public String getRankChan() {
        return mNick.getRanks().getBestRank();
    }

    public String getRealname() {
        return realname;
    }

    public void setNick(String nick) {
        if (nick == null || nick.length() == 0) {
            mNick.setNick(sPreferencesDefaultNick);
            return;
        }

        mNick.setNick(nick);
    }

    private void init(String nick, String altnick, String identd, String host, String realname, Collection validRanks) {
        // Preferences are read only on the first init, so later changes to them do not reach this
        // class.
        if (sPreferencesDefaultNick == null) {
            sPreferencesDefaultNick = Utilities.getPreferences().getString("preference_pseudo_pseudo", "AndroUser");
            sPreferencesAltNick = Utilities.getPreferences().getString("preference_pseudo_altern", "AndroUser2");
            sPreferencesIdent = Utilities.getPreferences().getString("preference_pseudo_identd", "obderex");
        }

        mNick = new UserKey(validRanks);

        // nick must be non-null; an empty one takes the default nick, and other nicks are stripped
        // by cleanNick unless this user is a server name.
        if (nick.length() == 0) {
            mNick.setNick(sPreferencesDefaultNick);
        } else {
            if (!mIsServerName) { // Server names can have '@'
                mNick.setNick(cleanNick(nick));
            } else {
                mNick.setNick(nick);
            }
        }

        // An empty altnick or identd is replaced by its preference default, while host and
        // realname are kept even when empty.
        this.altNick = (altnick.length() == 0) ? sPreferencesAltNick : altnick;
        this.identd = (identd.length() == 0) ? sPreferencesIdent : identd;
        this.host = host;
        this.realname = realname;
    }

    @Override
    public String toString() {
        return mNick.getNick();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the lower-cased nick so users that equals compares with equalsIgnoreCase, such as
        // "Bob" and "bob", give the same hash.
        result = prime * result + ((mNick.getNick() == null) ? 0 : mNick.getNick().toLowerCase(Locale.US).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        final User other = (User) obj;

        if (mNick.getNick() == null) {
            if (other.getNick() != null) {
                return false;
            }
        } else if (!mNick.getNick().equalsIgnoreCase(other.getNick())) {
            return false;
        }

        return true;
    }

    public CharSequence getFormattedUserName() {
        final String rank = getRankChan();

        // With no rank the plain nick is returned; otherwise '+' uses the voice color, '%' the
        // half-operator color and any other rank the operator color, e.g. rank "@" and nick "bob"
        // gives "@bob" in the operator color.
        if (rank.length() == 0) {
            return new SpannedString(getNick());
        }

        final int color;

        if (rank.equals("+")) {
            color = Theme.get().getColor("voice");
        } else if (rank.equals("%")) {
            color = Theme.get().getColor("half_operator");
        } else {
            color = Theme.get().getColor("operator");
        }

        return MessageFormatter.colorText(rank + getNick(), color);
    }

    public int compareTo(User user) {
        return mNick.compareTo(user.mNick);
    }

    public int compareTo(Object object) {
        return compareTo((User) object);
    }

    public static String cleanNick(String nick) {
        // Removes every '@', newline, NUL, space and carriage return, e.g. "a b@c" becomes "abc";
        // null gives an empty string.
        return (nick == null || nick.length() == 0) ? "" : nick.replaceAll("@|\n|\0| |\r", "");
    }

    public void setValidRanks(Collection validRanks) {
        mNick.setValidRanks(validRanks);
    }

    public boolean isServerName() {
        return mIsServerName;
    }
}
