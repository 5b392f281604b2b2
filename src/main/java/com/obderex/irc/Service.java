package com.obderex.irc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.util.Log;
import android.util.SparseArray;

import com.obderex.R;
import com.obderex.events.CacheServerEvent;
import com.obderex.events.RemoveServerFromCacheEvent;
import com.obderex.events.UpdatePagerEvent;
import com.obderex.logs.ILoggerEventReceiver;
import com.obderex.notifications.Builder;
import com.obderex.notifications.NotificationFactory;
import com.obderex.parser.MessageFormatter;
import com.obderex.theme.Theme;
import com.obderex.utils.Utilities;
import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The bread and butter of ObdeRex.
 *
 * This service holds a reference to all of the existing servers and channels.
 */
public final class Service extends android.app.Service {

    // The list of every servers currently available
    final SparseArray mServersList = new SparseArray();

    // The identifier given to the next server added
    private int mCurrentId = 0;

    // Receivers interested in external storage state changes
    private final List mSDListeners = new ArrayList();

    private final IBinder mBinder = new Binder();

    private Object mCurrentControllerLock = new Object();

    private Channel mCurrentController;

    // List of classes interested in knowing if the phone is switching
    // from using 2G/3G, wifi or being connected or not
    final List mNetworkListeners = new ArrayList();
    private BroadcastReceiver mNetworkStateIntentReceiver;

    private boolean mDropPacket;
    private boolean mDroppedPacket;
    private NetworkInfo mOldNetworkInfo;

    /**
     * This flag is false when we are certain we do not have Internet connection
     * (using WiFi or 2G/3G connection)
     *
     */
    boolean mIsNetworkUp;

    /**
     * Information about external storage
     */
    private BroadcastReceiver mExternalStorageReceiver;

    private BroadcastReceiver mNowPlayingReceiver;
    boolean mIsPlaying;
    String mArtist, mAlbum, mTrack;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ObdeRex_Service", "Creating ObdeRex service");

        /**
         * Let's make sure Internet connection is really available
         */
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeds the network flag before any broadcast arrives; no active network counts as down.
        mIsNetworkUp = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        synchronized (mNetworkListeners) {
            for (final INetworkChangedReceiver receiver : (List<INetworkChangedReceiver>) mNetworkListeners) {
                receiver.networkChanged(mIsNetworkUp);
            }
        }

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mNetworkStateIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // A missing extra is read as false, so the network is treated as up unless the
                    // broadcast says otherwise.
                    final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    final boolean isNetworkUp = !noConnectivity;
                    final NetworkInfo newNetworkInfo = cm.getActiveNetworkInfo();

                    // Logs the new connection type
                    Log.i("ObdeRex", "Network changed: " + newNetworkInfo);

                    Log.i("ObdeRex", "Connected? " + isNetworkUp);

                    // Listeners are told about every broadcast, even ones hasConnectivityChanged
                    // later filters out.
                    mIsNetworkUp = isNetworkUp;

                    synchronized (mNetworkListeners) {
                        for (INetworkChangedReceiver receiver : (List<INetworkChangedReceiver>) mNetworkListeners) {
                            receiver.networkChanged(mIsNetworkUp);
                        }
                    }

                    // Servers are only dropped when the connection type or connected state really
                    // changed, so repeated broadcasts for the same network do not disconnect
                    // everyone.
                    if (!hasConnectivityChanged(newNetworkInfo)) {
                        Log.d("ObdeRex", "Connectivity has not changed since the last time!");
                    } else {
                        synchronized (mServersList) {
                            for (int i = 0; i < mServersList.size(); i++) {
                                Server s = (Server) mServersList.valueAt(i);
                                // Every server is disconnected first; whether it reconnects
                                // depends on the new network. With no active network the reconnect
                                // flag is left as it was.
                                s.disconnect("Network connection lost", false, false);
                                if (newNetworkInfo != null) {
                                    // If the network is up, try to reconnect.
                                    if (newNetworkInfo.isConnected()) {
                                        s.setReconnectFlag();
                                    } else {
                                        s.removeReconnectFlag();
                                    }
                                }
                            }
                        }
                        NotificationFactory.getInstance().resetMainCounter();
                        NotificationFactory.getInstance().updateMainNotification();
                    }
                }
            }
        };

        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dispatchSDEvent();
            }
        };

        final IntentFilter sdStatefilter = new IntentFilter();
        // Media broadcasts carry a file URI, so the filter needs the file scheme or none of them
        // would match.
        sdStatefilter.addDataScheme("file");
        sdStatefilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdStatefilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdStatefilter.addAction(Intent.ACTION_MEDIA_EJECT);
        registerReceiver(mExternalStorageReceiver, sdStatefilter);

        registerReceiver(mNetworkStateIntentReceiver, intentFilter);

        // NOW PLAYING
        IntentFilter f = new IntentFilter();
        f.addAction("com.android.music.metachanged");
        f.addAction("com.android.music.playstatechanged");
        f.addAction("com.android.music.queuechanged");

        mNowPlayingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Only meta and play-state changes update the track; queue changes are received
                // and ignored. Play state is only changed by playstatechanged, so a metadata
                // change keeps the last playing flag.
                if ("com.android.music.playstatechanged".equals(action) ||
                        "com.android.music.metachanged".equals(action)) {

                    mArtist = intent.getStringExtra("artist");
                    mAlbum = intent.getStringExtra("album");
                    mTrack = intent.getStringExtra("track");

                    if ("com.android.music.playstatechanged".equals(action)) {
                        mIsPlaying = intent.getBooleanExtra("playing", false);
                    }
                }
            }
        };
        registerReceiver(mNowPlayingReceiver, f);

    }

    /**
     * Checks if the value or the type of the new {@link NetworkInfo} object
     * differs from the current {@link NetworkInfo}, and determines if it should
     * be propagated or not.
     *
     * @param otherNetworkInfo
     * @return True if Server objects should be notified; false otherwise
     */
    final boolean hasConnectivityChanged(final NetworkInfo otherNetworkInfo) {
        // When either side is null the change is always reported and the new info is stored as the
        // baseline.
        if (mOldNetworkInfo == null || otherNetworkInfo == null) {
            // Either the current or the previous network information is invalid.
            // Let's continue execution anyway.

            // Replace the current object
            mOldNetworkInfo = otherNetworkInfo;
            return true;
        }

        // One broadcast after a connected-to-connected report is swallowed without touching the
        // stored info; the next one goes through the normal comparison again.
        if (mDropPacket) {
            // The previous statement hints that there was a change. So after more
            // operations, let's remove the flag
            mDropPacket = false;
            mDroppedPacket = true;
            return false;
        } else if (!mDroppedPacket && otherNetworkInfo.isConnected() && mOldNetworkInfo.isConnected()) {
            // The current network info has not dropped any packet (which means it should
            // execute this block painlessly)
            // BUT the last network info was connected, and so is the newest one, which is weird.
            mDropPacket = true;
            mOldNetworkInfo = otherNetworkInfo;
            return true;
        } else {
            // At this point, the network switch has dropped an ACTION_CONNECTION_CHANGE intent
            // on its last execution and we are trying to recover from that. So, let us continue
            // execution onto the next steps anyway
            mDroppedPacket = false;
        }

        boolean hasChanged = false;

        // A change means a different network type or a flip of the connected state; e.g. wifi to
        // mobile, both connected, counts.
        if (mOldNetworkInfo.getType() != otherNetworkInfo.getType() || mOldNetworkInfo.isConnected() != otherNetworkInfo.isConnected()) {
            hasChanged = true;
        }

        mOldNetworkInfo = otherNetworkInfo;
        return hasChanged;
    }

    @Override
    public void onDestroy() {
        Log.i("ObdeRex_Service", "Destroying ObdeRex service");

        if (mNetworkStateIntentReceiver != null) {
            unregisterReceiver(mNetworkStateIntentReceiver);
            mNetworkStateIntentReceiver = null;
        }

        if (mExternalStorageReceiver != null) {
            // The storage receiver may already be unregistered, which throws
            // IllegalArgumentException; the field is cleared either way.
            try {
                unregisterReceiver(mExternalStorageReceiver);
            } catch (IllegalArgumentException ignored) {
            } finally {
                mExternalStorageReceiver = null;
            }
        }

        if (mNowPlayingReceiver != null) {
            unregisterReceiver(mNowPlayingReceiver);
            mNowPlayingReceiver = null;
        }

        // Closing open connections
        synchronized (mServersList) {
            // All servers are asked to disconnect before waiting on any, so they close in parallel
            // instead of one after another.
            for (int i = 0; i < mServersList.size(); i++) {
                ((Server) mServersList.valueAt(i)).disconnect(true);
            }

            for (int i = 0; i < mServersList.size(); i++) {
                try {
                    ((Server) mServersList.valueAt(i)).waitForConnectionClosed();
                } catch (InterruptedException ignored) {
                }
            }
        }

        stopForeground(true);

        // Making sure the garbage collector will remove every reference to
        // this service
        NotificationFactory.getInstance().setService(null);

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i("ObdeRex_Service", "Starting ObdeRex service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ObdeRex_Service", "Received start id " + startId + ": " + intent);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ObdeRex_Service", "Binding service. Intent: " + intent);

        NotificationFactory.getInstance().setService(this);
        NotificationFactory.getInstance().createHandler();

        // Binding puts the service in the foreground with an ongoing notification showing the
        // connected server count.
        startForeground(R.string.app_name, Builder.createOnGoingNotification(this, getConnectedServerCount(), 0));

        return mBinder;
    }

    public SparseArray getServerList() {
        return mServersList;
    }

    public int getServerCount() {
        return mServersList.size();
    }

    public Server getServer(int i) {
        synchronized (mServersList) {
            // Looks up by the id given in addNewServer, not by position; returns null for an
            // unknown id.
            return (Server) mServersList.get(i);
        }
    }

    /**
     * Removes a server from the current list of servers. When it is the only
     * server left, its channels are removed instead.
     *
     * @param location
     */
    public final synchronized void removeServer(final int location) {
        // The last server is never removed; its channels are emptied so there is always one
        // server. An unknown id with one server does nothing but still posts the pager update.
        if (mServersList.size() == 1) {
            synchronized (mServersList) {
                final Server serverToRemove = (Server) mServersList.get(location);

                if (serverToRemove == null) {
                    return;
                }

                serverToRemove.removeAllChannels();
            }
        } else {
            synchronized (mServersList) {
                mServersList.remove(location);
            }

            EventBus.getDefault().post(new RemoveServerFromCacheEvent(location));
        }

        EventBus.getDefault().post(new UpdatePagerEvent());
    }

    public synchronized ArrayList getChannelsList(Channel toExclude, boolean visibleChannelsOnly) {
        // Retrieving the list of every single available channel or query
        final ArrayList returnList = new ArrayList();

        synchronized (mServersList) {
            for (int i = 0; i < mServersList.size(); i++) {
                final Server currentServer = (Server) mServersList.valueAt(i);
                final ArrayList currentChannelsList = currentServer.getChannelsList();

                // Adding the current server to the list if it is not empty
                if (!currentServer.equals(toExclude) || currentChannelsList.size() != 0) {
                    returnList.add(currentServer);
                }

                for (Channel channel : (ArrayList<Channel>) currentChannelsList) {
                    if (visibleChannelsOnly && toExclude != null && toExclude.equals(channel)) {
                        continue;
                    }

                    returnList.add(channel);
                }
            }
        }

        // When only the excluded entry would be left, null is returned instead of a one-item list.
        if (returnList.size() == 1 && toExclude != null && toExclude.equals(returnList.get(0))) {
            return null;
        }

        return returnList;
    }

    public int getConnectedServerCount() {
        int count = 0;

        synchronized (mServersList) {
            for (int i = 0; i < mServersList.size(); i++) {
                if (((Server) mServersList.valueAt(i)).isLinked()) {
                    count++;
                }
            }
        }

        return count;
    }

    public void addNewServer(Server server) {
        synchronized (mServersList) {
            // Ids only grow and are never reused, so a removed server's id stays free; the cache
            // event gets the id just assigned.
            mServersList.put(mCurrentId++, server);
            EventBus.getDefault().post(new CacheServerEvent(mCurrentId - 1, server, true));
        }
    }

    public int getCurrentId() {
        return mCurrentId;
    }

    public Channel getCurrentController() {
        synchronized (mCurrentControllerLock) {
            return mCurrentController;
        }
    }

    public void setCurrentController(Channel channel) {

        synchronized (mCurrentControllerLock) {
            // Only one channel is marked as current controller at a time; the new one has its
            // state reset before being marked.
            if (mCurrentController != null) {
                mCurrentController.setIsCurrentController(false);
            }

            mCurrentController = channel;

            if (mCurrentController != null) {
                mCurrentController.resetState();
                mCurrentController.setIsCurrentController(true);
            }
        }
    }

    public void registerListener(ILoggerEventReceiver reciever) {
        synchronized (mSDListeners) {
            if (!mSDListeners.contains(reciever)) {
                mSDListeners.add(reciever);
            }
        }
    }

    public void unregisterListener(ILoggerEventReceiver reciever) {
        synchronized (mSDListeners) {
            mSDListeners.remove(reciever);
        }
    }

    public void dispatchSDEvent() {
        // Dispatching SD related events to every class interested in it
        synchronized (mSDListeners) {
            for (final ILoggerEventReceiver reciever : (List<ILoggerEventReceiver>) mSDListeners) {
                reciever.onLoggingStateChanged(Utilities.canLog());
            }
        }
    }

    public void addMessageToCurrentView(Server server, CharSequence message) {

        // Messages from another server get a "[name#id]" prefix so their origin stays visible in
        // the current page. Without a current page the message is dropped.
        final Channel current = mCurrentController;
        if (current != null) {
            if (server != null && !server.equals(current.getServer())) {
                final SpannableStringBuilder builder = new SpannableStringBuilder(MessageFormatter.colorText("[" + server.getName() + "#" + server.getId() + "]", Theme.get().getColor("misc")));
                builder.append(" ").append(message);
                message = new SpannedString(builder);
            }

            current.addMessage(message, 0);
        }
    }

    public boolean isNetworkUp() {
        return mIsNetworkUp;
    }

    public void registerNetworkChangedReceiver(final INetworkChangedReceiver receiver) {
        synchronized (mNetworkListeners) {
            mNetworkListeners.add(receiver);
            // A new receiver is told the current state immediately, so it need not wait for the
            // next broadcast.
            receiver.networkChanged(mIsNetworkUp);
        }
    }

    public void removeNetworkChangedReceiver(final INetworkChangedReceiver receiver) {
        synchronized (mNetworkListeners) {
            mNetworkListeners.remove(receiver);
        }
    }

    /**
     * NOW PLAYING
     */
    public boolean hasNowPlayingInformations() {
        // Now-playing needs both a playing state and a non-empty track.
        return mIsPlaying && !Strings.isNullOrEmpty(mTrack);
    }

    public String getNowPlayingArtist() {
        return mArtist;
    }

    public String getNowPlayingAlbum() {
        return mAlbum;
    }

    public String getNowPlayingTrack() {
        return mTrack;
    }

    public final class Binder extends android.os.Binder {

        public Service getService() {
            return Service.this;
        }

    }

    public interface INetworkChangedReceiver {

        public void networkChanged(boolean networkUp);
    }
}
