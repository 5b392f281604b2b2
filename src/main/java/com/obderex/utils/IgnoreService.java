/*
 * Keeps a set of ignore masks, each with a bit set of event flags, and answers whether a name is
 * ignored for given events. setUserIgnored adds flags to the first entry whose mask matches the
 * name, or creates a new entry. Unignoring clears flags and drops an entry once no flag is left.
 * Each change returns an IgnoredUserInfo whose status 1, 2 or 3 marks an added, changed or removed
 * entry and renders as a localized message. The set is created lazily on the first ignore, so
 * queries made before that return false or null.
 */
package com.obderex.utils;

import android.content.Context;

import com.obderex.R;
import com.obderex.irc.ProtectedName;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

public class IgnoreService {

    /**
     * One ignore entry: a mask with '*' wildcards compiled to a case-insensitive regex, plus flags
     * where, per flagsToString, 1 is private messages, 2 channel messages, 4 notices and 8
     * invites.
     */
    public class IgnoredUser {

        private ProtectedName mUsername;
        private int mFlags;
        private Pattern mRegexPattern;

        /**
         * Pattern.quote wraps the mask in \Q...\E, and each '*' becomes \E.*\Q, which leaves the
         * literal block, matches anything and reopens it. For example, "bob*" gives
         * ^\Qbob\E.*\Q\E$, which matches "Bobby" but not "abob".
         */
        public IgnoredUser(ProtectedName username, int flags) {
            mUsername = username;
            mFlags = flags;

          /*
           * Java equivalent to IRC ignore expressions:
           * - quote the mask, then replace a '*' to ".*" (IRC '*' equivalent to java '.*'
           * - Add boundaries
           * - Ignore case
           */
            mRegexPattern = Pattern.compile(String.format("^%s$",
                    Pattern.quote(mUsername.toString()).replace("*", "\\E.*\\Q")), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
        }

        public boolean matches(ProtectedName name) {
            // matches() needs the whole of getName(false) to fit the mask, not just a part of it.
            return mRegexPattern.matcher(name.getName(false)).matches();
        }

        public boolean isIgnored(int flags) {
            // True only when every requested bit is set: with flags 3, asking for 1 gives true but
            // asking for 5 gives false.
            return (mFlags & flags) == flags;
        }

        public boolean hasFlagFromFlags(int flags) {
            // Unlike isIgnored, any one shared bit is enough: flags 3 against 6 gives true.
            return (mFlags & flags) != 0;
        }

        public ProtectedName getName() {
            return mUsername;
        }

        public void addFlags(int flags) {
            mFlags |= flags;
        }

        public void deleteFlags(int flags) {
            mFlags &= ~flags;
        }

        public int getFlags() {
            return mFlags;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result
                    + ((mUsername == null) ? 0 : mUsername.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            IgnoredUser other = (IgnoredUser) obj;
            if (mUsername == null) {
                if (other.mUsername != null)
                    return false;
            } else if (!mUsername.equals(other.mUsername))
                return false;
            return true;
        }


        public String toString() {
            return mUsername.getName(true);
        }

        private IgnoreService getOuterType() {
            return IgnoreService.this;
        }

        public String flagsToString(Context context) {
            // No flags yields an empty string; otherwise the names are listed in the order
            // channel, private, notices, invites, joined by commas.
            if (mFlags == 0) {
                return "";
            } else {
                ArrayList<String> list = new ArrayList<String>();
                if (isIgnored(2))
                    list.add(context.getString(R.string.ignore_flag_channel_messages));
                if (isIgnored(1))
                    list.add(context.getString(R.string.ignore_flag_private_messages));
                if (isIgnored(4))
                    list.add(context.getString(R.string.ignore_flag_notices));
                if (isIgnored(8))
                    list.add(context.getString(R.string.ignore_flag_invites));
                return Joiner.on(", ").join(list);
            }
        }

    }

    public class IgnoredUserInfo {
        public IgnoredUser ignoredUser;
        public int status;

        public IgnoredUserInfo(IgnoredUser ignoredUser, int status) {
            this.ignoredUser = ignoredUser;
            this.status = status;
        }

        public String toString(Context context) {
            // Statuses 1 and 2 show the mask with its flag list, status 3 shows only the mask, and
            // any other value gives an empty string.
            switch (status) {
                case 1:
                    return context.getString(R.string.ignore_status_added, ignoredUser.getName().getName(true), ignoredUser.flagsToString(context));
                case 2:
                    return context.getString(R.string.ignore_status_changed, ignoredUser.getName().getName(true), ignoredUser.flagsToString(context));
                case 3:
                    return context.getString(R.string.ignore_status_removed, ignoredUser.getName().getName(true));
                default:
                    return "";
            }
        }
    }

    /**
     * Null until the first ignore; each public method checks for that before touching it.
     */
    private Set<IgnoredUser> mIgnoredUsers;

    /**
     * Checks whether a user matching the given name is ignored for all the given event flags.
     *
     * @param user
     * @return true if user is ignored
     */
    public boolean isIgnored(final ProtectedName user, final int eventType) {
        if (mIgnoredUsers == null) {
            return false;
        } else {
            try {
                // Iterables.find throws NoSuchElementException when nothing matches, and that
                // exception serves here as the false result.
                Iterables.find(mIgnoredUsers, new Predicate<IgnoredUser>() {

                    @Override
                    public boolean apply(IgnoredUser ignoredUser) {
                        return ignoredUser.matches(user)
                                && ignoredUser.isIgnored(eventType);
                    }
                });
                return true;
            } catch (NoSuchElementException e) {
                return false;
            }
        }
    }

    public IgnoredUserInfo setUserIgnored(ProtectedName name, boolean ignored, int type) {
        if (ignored) {
            return setUserIgnored(name, type);
        } else {
            return setUserUnignored(name, type);
        }
    }

    public Iterable getUserIgnoredList(final int filterType) {
        if (mIgnoredUsers == null) {
            return null;
        } else {
            // Returns a live filtered view, not a copy, of the entries that have any of the filter
            // bits; it is null before anything was ignored.
            return Iterables.filter(mIgnoredUsers, new Predicate<IgnoredUser>() {

                @Override
                public boolean apply(IgnoredUser ignoredUser) {
                    return ignoredUser.hasFlagFromFlags(filterType);
                }
            });

        }
    }

    private IgnoredUserInfo setUserIgnored(final ProtectedName username,
                                           int flags) {
        if (mIgnoredUsers == null) {
            mIgnoredUsers = new HashSet();
        }

        try {
            // The lookup tests the given name against the existing masks. An entry "bob*"
            // therefore absorbs a later ignore of "bobby" and gains its flags, instead of a new
            // entry being created.
            IgnoredUser ignoredUser = Iterables.find(mIgnoredUsers,
                    new Predicate<IgnoredUser>() {

                        @Override
                        public boolean apply(IgnoredUser ignoredUser) {
                            return ignoredUser.matches(username);
                        }
                    });
            // We find a user, add flags to it and return its status
            ignoredUser.addFlags(flags);
            return new IgnoredUserInfo(ignoredUser, 2);
        } catch (NoSuchElementException e) {
            // We didn't find a user, create it add return its status
            IgnoredUser ignoredUser = new IgnoredUser(username, flags);
            mIgnoredUsers.add(ignoredUser);
            return new IgnoredUserInfo(ignoredUser, 1);
        }
    }

    private IgnoredUserInfo setUserUnignored(final ProtectedName user, int flags) {
        if (mIgnoredUsers == null) {
            return null;
        }
        try {
            // Uses the same mask search as setUserIgnored; the result is null when there is no set
            // or no entry matches.
            IgnoredUser ignoredUser = Iterables.find(mIgnoredUsers,
                    new Predicate<IgnoredUser>() {

                        @Override
                        public boolean apply(IgnoredUser ignoredUser) {
                            return ignoredUser.matches(user);
                        }
                    });
            // We find a user, delete flags from it for return status
            ignoredUser.deleteFlags(flags);
            // No flag means user unignored, we just return a status
            if (ignoredUser.getFlags() == 0) {
                // Once all flags are cleared, the entry leaves the set and is reported as removed
                // (3); otherwise it is reported as changed (2).
                mIgnoredUsers.remove(ignoredUser);
                return new IgnoredUserInfo(ignoredUser, 3);
            } else {
                return new IgnoredUserInfo(ignoredUser, 2);
            }

        } catch (NoSuchElementException e) {
            // We didn't find a user, return nothing
            return null;
        }
    }

    public Iterable setAllUsersUnignored(int filterType) {
        if (mIgnoredUsers == null) {
            return null;
        } else {
            Set result = new HashSet();
            Set<IgnoredUser> ignoredUsers;

            // Iterating over a clone lets entries be removed from the real set inside the loop
            // without a ConcurrentModificationException. The entries themselves are shared, so
            // deleteFlags changes the live ones.
            ignoredUsers = (HashSet) ((HashSet) mIgnoredUsers).clone();
            for (IgnoredUser ignoredUser : ignoredUsers) {
                ignoredUser.deleteFlags(filterType);
                if (ignoredUser.getFlags() == 0) {
                    mIgnoredUsers.remove(ignoredUser);
                    result.add(new IgnoredUserInfo(ignoredUser,
                            3));
                } else {
                    result.add(new IgnoredUserInfo(ignoredUser,
                            2));
                }
            }
            // The result holds one info per existing entry, including changed ones that had none
            // of the filter bits.
            return result;
        }
    }
}
