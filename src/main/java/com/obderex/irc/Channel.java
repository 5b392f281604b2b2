package com.obderex.irc;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.StrikethroughSpan;

import com.obderex.events.ChangeViewEvent;
import com.obderex.events.UpdateTitleStripEvent;
import com.obderex.fragment.ChannelFragment;
import com.obderex.fragment.PageFragment;
import com.obderex.logs.Logger;
import com.obderex.parser.irc.MessageParser;
import com.obderex.utils.Utilities;
import com.google.common.base.Splitter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Controller of one page (a channel; Server, Query and ChannelsList extend it). It keeps what the
 * page shows (lines, users, state, input history) so that a new fragment can be filled from it,
 * and forwards every change to the associated fragment on the UI thread.
 */
public class Channel {

    /** The fragment lists drop their oldest line past this count, as the old list view did. */
    private static final int MAX_MESSAGES = 500;

    private Server mServer;
    private String mName;
    private String mChannelKey = "";

    /** False for the pages that are not channels: the server, a query and the channels list. */
    private final boolean mIsChannel;
    private boolean mIsRegistered;
    private boolean mIsLinked;
    private boolean mIsCurrentController;
    private boolean mKeepOnFling;

    /** Bits: 1 highlight, 2 new message, 4 system message (see ChannelFragment.stateToColoredText). */
    private int mState;

    /** Lines shown in the page, oldest first. */
    private final ArrayList<CharSequence> mMessages = new ArrayList<CharSequence>();

    /** Users, kept in the order of the fragment's user list (User.compareTo: rank, then nick). */
    private final ArrayList<User> mUsers = new ArrayList<User>();

    /** Input history, oldest first. */
    private final ArrayList<String> mHistory = new ArrayList<String>();

    private final MessageParser mParser;
    private Logger mLogger;

    protected boolean mLoggingEnabled;

    protected ChannelFragment mFragment;

    public Channel(Server server, boolean isChannel) {
        mServer = server;
        mIsChannel = isChannel;
        // Read once, when the page is made; pages made before a change of the setting keep the
        // value they had.
        mLoggingEnabled = Utilities.canLog();
        mParser = new MessageParser(this);
    }

    public Server getServer() {
        return mServer;
    }

    public void setServer(Server server) {
        mServer = server;
    }

    public Context getContext() {
        return getServer().getService();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
        // Registration depends on the name, so it is worked out again on each rename.
        checkForRegistration();
    }

    public CharSequence getDisplayName() {
        return ChannelFragment.stateToColoredText(getState(), getName());
    }

    /**
     * Title of the page while it has no fragment; it is drawn as ChannelFragment.getTitle draws it.
     */
    public CharSequence getTitle() {
        CharSequence title = ChannelFragment.stateToColoredText(getState(), getName());

        // No strike-through while the server is connecting, even though the page is not linked
        // yet.
        if (!isLinked() && !getServer().isConnecting()) {
            final SpannableStringBuilder sb = new SpannableStringBuilder(title);
            sb.setSpan(new StrikethroughSpan(), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title = new SpannedString(sb);
        }

        return title;
    }

    public String getChannelKey() {
        return mChannelKey;
    }

    public void setChannelKey(String key) {
        mChannelKey = key;
    }

    public boolean isLinked() {
        return mIsLinked;
    }

    /**
     * The title strip strikes unlinked pages through, and only a linked page can send.
     */
    public void setIsLinked(boolean isLinked) {
        mIsLinked = isLinked;

        // Read into a local once, so the null check and the call use the same fragment even if
        // destroy clears mFragment in between.
        final ChannelFragment fragment = mFragment;
        if (fragment != null) {
            fragment.enableSendButton(isLinked, true);
        }

        EventBus.getDefault().post(new UpdateTitleStripEvent(false));
    }

    public boolean isCurrentController() {
        return mIsCurrentController;
    }

    public void setIsCurrentController(boolean isCurrentController) {
        mIsCurrentController = isCurrentController;
    }

    public void setKeepOnFling(boolean keepOnFling) {
        mKeepOnFling = keepOnFling;
    }

    //
    // Favourites.
    //

    /**
     * A channel is registered when the favourite channels of its server hold its name. The other
     * pages have nothing to add to the favourites, so they count as registered.
     */
    public void checkForRegistration() {
        if (!mIsChannel) {
            mIsRegistered = true;
        } else {
            final ArrayList<Data> favourites = getServer().getServerInfos().getChannels();
            // Data.equals compares the names only, so the key and the ids of the stored record
            // play no part here.
            mIsRegistered = favourites != null && favourites.contains(new Data(new ProtectedName(getName())));
        }
    }

    public boolean isRegistered() {
        return mIsRegistered;
    }

    /**
     * The favourite record of this channel, to be saved for its server.
     */
    public Data buildChannelInfos() {
        final Data data = new Data(new ProtectedName(getName()));
        data.setKey(getChannelKey());
        data.setDatabaseServerID(getServer().getServerInfos().getDatabaseID());
        return data;
    }

    //
    // State shown by the title strip and the windows dialog.
    //

    public int getState() {
        return mState;
    }

    public void addState(int state) {
        // An event is posted only when a new bit is set. With state 2, adding 2 posts nothing;
        // adding 1 makes 3 and posts one event.
        if ((mState | state) != mState) {
            mState |= state;
            EventBus.getDefault().post(new UpdateTitleStripEvent(false));
        }
    }

    public void resetState() {
        // Posts even when the state was already 0.
        mState = 0;
        EventBus.getDefault().post(new UpdateTitleStripEvent(false));
    }

    //
    // Lines.
    //

    /**
     * Adds a line to the page, its fragment and its log. The state (2 for a message, 4 for a system
     * line, 0 for none) is added only while the page is not the current one.
     */
    public void addMessage(final CharSequence message, int state) {
        final boolean removeFirst;
        // The drop is decided under the same lock as the add, and passed on so that the fragment's
        // list drops its first line exactly when this one does. At 500 lines, the 501st add
        // removes index 0 here and the first line there.
        synchronized (mMessages) {
            mMessages.add(message);
            removeFirst = mMessages.size() > MAX_MESSAGES;
            if (removeFirst) {
                mMessages.remove(0);
            }
        }

        if (mLoggingEnabled) {
            getLogger().log(message);
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                if (removeFirst) {
                    fragment.removeFirstLine();
                }
                fragment.addMessageUI(message);
            }
        });

        // The current page is never marked; the state given is ignored for it.
        if (!isCurrentController()) {
            addState(state);
        }
    }

    /**
     * Empties the page (/clear).
     */
    public void clear() {
        synchronized (mMessages) {
            mMessages.clear();
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.setMessages(new ArrayList<CharSequence>());
            }
        });
    }

    /**
     * Sends text typed for this page, as the input field does.
     */
    public void sendMessage(String message) {
        getParser().parseAndSend(message);
    }

    public MessageParser getParser() {
        return mParser;
    }

    /**
     * The logger is made on first use, named after the page and started in the folder of the
     * server. A server names its own "status" and starts it once the network name is known.
     */
    public Logger getLogger() {
        // Made on the first call only, so destroy has nothing to stop for a page that never
        // logged.
        if (mLogger == null) {
            mLogger = new Logger(getServer().getService());
            mLogger.setName(getName());
            mLogger.startLogging(getServer().getName());
        }
        return mLogger;
    }

    //
    // Users.
    //

    /**
     * Users of a NAMES reply (353), each nick prefixed by its rank symbols (e.g. "@+nick"). They are
     * shown once the end of the list (366) arrives.
     */
    public void addUsers(String names) {
        synchronized (mUsers) {
            // Empty pieces from doubled or trailing spaces are skipped.
            for (String name : Splitter.on(' ').omitEmptyStrings().split(names)) {
                int i = 0;
                // Leading rank symbols are stripped. "@+nick", with @ and + valid ranks, gives i =
                // 2, nick "nick" and ranks "@+". A name made only of rank symbols gives an empty
                // nick.
                while (i < name.length() && getServer().isValidUserRank(name.charAt(i))) {
                    i++;
                }

                final User user = new User(name.substring(i), getServer().getValidRanks());
                if (i > 0) {
                    user.addRankChan(name.substring(0, i));
                }
                // Appended unsorted; the order is set when endOfUsersList sorts.
                mUsers.add(user);
            }
        }
    }

    public void endOfUsersList() {
        final ArrayList<User> users;
        synchronized (mUsers) {
            // Sorted and copied under the lock, so the fragment gets a list that later changes to
            // mUsers do not touch.
            Collections.sort(mUsers);
            users = new ArrayList<User>(mUsers);
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.removeAllUsers();
                fragment.addUsers(users);
                fragment.usersListReceived();
            }
        });
    }

    public void addUser(User user) {
        final int index;
        synchronized (mUsers) {
            // Both lists keep the same order, so the index found here is the one the fragment
            // inserts at.
            index = insertUser(user);
        }

        // The fragment gets its own User object, separate from the one kept in mUsers.
        final User copy = new User(user);
        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.addUser(index, copy);
            }
        });
    }

    public void removeUser(String nick) {
        final User user;
        synchronized (mUsers) {
            // An unknown nick posts nothing to the fragment.
            user = takeUser(nick);
            if (user == null) {
                return;
            }
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.removeUser(user);
            }
        });
    }

    public void removeAllUsers() {
        synchronized (mUsers) {
            mUsers.clear();
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.removeAllUsers();
            }
        });
    }

    public void renameUser(final String oldNick, final String newNick) {
        synchronized (mUsers) {
            // Taken out and inserted again because a new nick can move the user in the order.
            final User user = takeUser(oldNick);
            if (user == null) {
                return;
            }
            user.setNick(newNick);
            insertUser(user);
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.renameUser(oldNick, newNick);
            }
        });
    }

    /**
     * Takes the user of that nick out of the list, or gives null when none has it. The caller holds
     * the lock of mUsers.
     */
    private User takeUser(String nick) {
        // The search uses a User built from the nick alone, with no ranks.
        final int index = mUsers.indexOf(new User(nick, null));
        return index < 0 ? null : mUsers.remove(index);
    }

    public boolean userExists(String nick) {
        synchronized (mUsers) {
            return mUsers.contains(new User(nick, null));
        }
    }

    /**
     * The best rank symbol of the user here, or "" when it has none or is not in the list.
     */
    public String getUserRank(User user) {
        synchronized (mUsers) {
            final int index = mUsers.indexOf(user);
            return index < 0 ? "" : mUsers.get(index).getRankChan();
        }
    }

    public void addUserRank(final String nick, final String rank) {
        synchronized (mUsers) {
            // A rank change can move the user, so it is taken out and inserted again at its new
            // place.
            final User user = takeUser(nick);
            if (user == null) {
                return;
            }
            user.addRankChan(rank);
            insertUser(user);
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.addUserRank(nick, rank);
            }
        });
    }

    public void removeUserRank(final String nick, final String rank) {
        synchronized (mUsers) {
            final User user = takeUser(nick);
            if (user == null) {
                return;
            }
            user.delRankChan(rank);
            insertUser(user);
        }

        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.removeUserRank(nick, rank);
            }
        });
    }

    /**
     * Redraws the user list after rank changes.
     */
    public void updateListView() {
        postToFragment(new FragmentChange() {
            @Override
            public void run(ChannelFragment fragment) {
                fragment.updateListView();
            }
        });
    }

    /**
     * Inserts before the first user that compares greater, as the fragment's list does, and
     * returns the position. The caller holds mUsers.
     */
    private int insertUser(User user) {
        int index = 0;
        // Using <= 0 puts a new user after those that compare equal, so equal users keep the order
        // they came in.
        while (index < mUsers.size() && mUsers.get(index).compareTo(user) <= 0) {
            index++;
        }
        mUsers.add(index, user);
        return index;
    }

    //
    // Input history (pref max_history_size), oldest entry first.
    //

    /**
     * A sent line equal to the newest entry is not stored again; a forced entry (the unsent text
     * the input field keeps while browsing) always gets its own place.
     */
    public void addHistoryEntry(String entry, boolean force) {
        synchronized (mHistory) {
            // Only the newest entry is compared; an equal entry further back is stored again.
            if (!force && !mHistory.isEmpty() && mHistory.get(mHistory.size() - 1).equals(entry)) {
                return;
            }

            mHistory.add(entry);

            // The limit is read on every add, so lowering it trims the oldest entries on the next
            // add. A limit of 0 or less leaves the history empty.
            final int max = Utilities.getPreferences().getInt("max_history_size", 20);
            while (mHistory.size() > max) {
                mHistory.remove(0);
            }
        }
    }

    /**
     * The entry at that index, or null past either end.
     */
    public String getHistoryEntry(int index) {
        synchronized (mHistory) {
            return (index >= 0 && index < mHistory.size()) ? mHistory.get(index) : null;
        }
    }

    public void replaceHistoryEntry(int index, String entry) {
        synchronized (mHistory) {
            if (index >= 0 && index < mHistory.size()) {
                mHistory.set(index, entry);
            }
        }
    }

    /**
     * Index of the newest entry, the first one shown when browsing up; -1 when empty.
     */
    public int getFirstHistoryEntryIndex() {
        synchronized (mHistory) {
            // Gives -1 when the history is empty, an index for which getHistoryEntry returns null.
            return mHistory.size() - 1;
        }
    }

    //
    // Page.
    //

    /**
     * A change of the linked fragment's views, run on its thread.
     */
    private interface FragmentChange {
        void run(ChannelFragment fragment);
    }

    /**
     * Runs the change on the thread of the fragment linked now, if one is.
     */
    private void postToFragment(final FragmentChange change) {
        final ChannelFragment fragment = mFragment;
        if (fragment != null) {
            fragment.post(new Runnable() {
                @Override
                public void run() {
                    change.run(fragment);
                }
            });
        }
    }

    public ChannelFragment getAssociatedFragment() {
        return mFragment;
    }

    /**
     * Links the fragment whose views are ready (on the UI thread) and fills them with the lines,
     * the users and the send state of this page. Later changes reach it through its post(); the
     * fill is posted too, after the changes already queued, and replaces what they showed, so no
     * line or user is shown twice.
     */
    public void setAssociatedFragment(final ChannelFragment fragment) {
        // Set before the snapshots are taken. A change made between here and the snapshot is
        // posted ahead of the fill and then replaced by it. A change made after the snapshot runs
        // after the fill. Either way none is lost.
        mFragment = fragment;

        final ArrayList<CharSequence> messages;
        synchronized (mMessages) {
            messages = new ArrayList<CharSequence>(mMessages);
        }
        final ArrayList<User> users;
        synchronized (mUsers) {
            users = new ArrayList<User>(mUsers);
        }

        fragment.post(new Runnable() {
            @Override
            public void run() {
                // Wipes whatever the changes queued before the fill drew, so nothing shows twice.
                fragment.clearMessages();
                fragment.setMessages(messages);
                fragment.removeAllUsers();
                fragment.addUsers(users);
                fragment.usersListReceived();
            }
        });
        // Called directly, not posted; this method runs on the UI thread.
        fragment.enableSendButton(isLinked(), true);
    }

    public PageFragment newFragment() {
        // The new fragment becomes the target of postToFragment at once.
        mFragment = ChannelFragment.newInstance(getServer().getId(), getName());
        return mFragment;
    }

    /**
     * Shows the page of that channel.
     */
    public void switchTo(Channel channel) {
        EventBus.getDefault().post(new ChangeViewEvent(channel));
    }

    /**
     * Called when the server drops this page: its log is closed and the fragment let go.
     */
    public void destroy() {
        if (mLogger != null) {
            mLogger.stopLogging(true);
        }
        // From here on postToFragment drops every change.
        mFragment = null;
    }

    /**
     * A favourite channel of a server, as stored in the table `channels`. Two records are equal
     * when their names are (ignoring case).
     */
    public static class Data {

        private int mDatabaseID = 0;
        private int mDatabaseServerID = 0;
        private ProtectedName mName;
        private String mKey = "";
        private boolean mAutoJoin = true;
        private String mFiSHKey = "";

        public Data() {
        }

        public Data(ProtectedName name) {
            mName = name;
        }

        public int getDatabaseID() {
            return mDatabaseID;
        }

        public void setDatabaseID(int databaseID) {
            mDatabaseID = databaseID;
        }

        public int getDatabaseServerID() {
            return mDatabaseServerID;
        }

        public void setDatabaseServerID(int databaseServerID) {
            mDatabaseServerID = databaseServerID;
        }

        public ProtectedName getName() {
            return mName;
        }

        public void setName(ProtectedName name) {
            mName = name;
        }

        public String getKey() {
            return mKey;
        }

        public void setKey(String key) {
            mKey = key;
        }

        public boolean isAutoJoin() {
            return mAutoJoin;
        }

        public void setAutoJoin(boolean autoJoin) {
            mAutoJoin = autoJoin;
        }

        public String getFiSHKey() {
            return mFiSHKey;
        }

        public void setFiSHKey(String fishKey) {
            mFiSHKey = fishKey;
        }

        /**
         * The list of favourite channels shows this.
         */
        @Override
        public String toString() {
            return String.valueOf(mName);
        }

        @Override
        public int hashCode() {
            // Built from the name alone, matching equals.
            return mName == null ? 0 : mName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            final Data other = (Data) obj;
            return mName == null ? other.mName == null : mName.equals(other.mName);
        }
    }
}
