/*
 * Owns one server connection: the socket, the connection, reader and writer threads, and the flags
 * they share, which ConnectionThread uses directly. spawnConnectionThread starts connecting, send
 * queues outgoing text once the writer exists, and closeConnection sets the exit flag and tears
 * everything down on a separate thread. The reader's listener also calls internalClose when the
 * stream ends or fails. mLock guards the exit flag and every teardown.
 */
package com.obderex.socket;

import android.util.Log;

import com.obderex.irc.Server;
import com.obderex.parser.MessageHandler;

import java.io.IOException;
import java.net.Socket;

public final class SocketManager {

    /**
     * Starts from the server data; ConnectionThread writes back the mode it actually used.
     */
    boolean mUseSSL;
    /**
     * Set by closeConnection under mLock and never cleared in this class.
     */
    boolean mExitFlag;
    Thread mConnectionThread;
    MessageHandler mMessageHandler;
    InputSocket mInputSocket;
    OutputSocket mOutputSocket;
    Socket mSocket;
    Server mServer;
    /**
     * Selects the reconnecting form of the announcement shown when a connection attempt starts.
     */
    boolean mIsReconnecting;
    Object mLock = new Object();
    Server.Data mData;
    SocketConnected mListener;

    public SocketManager( Server server, Server.Data data, SocketConnected listener,
            MessageHandler messageHandler, boolean isReconnecting ) {
        mServer = server;
        mData = data;
        mMessageHandler = messageHandler;
        mListener = listener;
        mIsReconnecting = isReconnecting;
        mUseSSL = data.isSecuredConnection();
    }

    public void send(String data) {
        // Data sent before the writer exists or after teardown is dropped.
        if (mOutputSocket != null)
            mOutputSocket.queueData(data);
    }

    /**
     * Reached from closeConnection and from the reader's listener, hence the lock.
     * onConnectionClosed is called in both branches, but the fields are cleared only when a socket
     * exists.
     */
    final void internalClose() {
        synchronized (mLock) {

            if (mOutputSocket != null)
                mOutputSocket.close();
            if (mInputSocket != null)
                mInputSocket.close();
            if (mSocket == null) {
                mServer.onConnectionClosed();

            } else {
                try {
                    mSocket.close();
                } catch (IOException e) {
                }
                mSocket = null;
                mInputSocket = null;
                mOutputSocket = null;
                mServer.onConnectionClosed();
            }
        }
    }

    public void closeConnection() {
        synchronized (mLock) {
            mExitFlag = true;
        }
        // Perform the close in a separate thread.
        Runnable run = new Runnable() {
            public void run() {
                synchronized (mLock) {
                    Log.d("ObdeRex", "Closing connection ...");
                    if (mConnectionThread != null) {
                        mConnectionThread.interrupt();
                    }
                    internalClose();
                }
            }
        };
        Thread closingThread = new Thread(run, mData.getName() + " closing thread");
        closingThread.start();

    }

    public void join() throws InterruptedException {
        // Waits at most 2000 ms for each thread, about four seconds in total.
        if (mInputSocket != null || mOutputSocket != null) {
            if (mInputSocket != null)
                mInputSocket.join(2000, 0);
            if (mOutputSocket != null)
                mOutputSocket.join(2000, 0);
        }
    }

    public void spawnConnectionThread() {
        // Replaces any previous value of mConnectionThread with the new thread.
        mConnectionThread = new ConnectionThread(this);
        mConnectionThread.setName(mData.getName() + " connection thread");
        mConnectionThread.start();
    }

    InputSocket.InputSocketListener mInputSocketListener = new InputSocket.InputSocketListener() {

        public void onError(IOException e) {
            // Without the exit flag the end was unexpected, so the server is told to disconnect
            // with the reason; teardown follows either way.
            if (!mExitFlag) {
                mServer.disconnect(e.getMessage(), false, false);
            }
            internalClose();
        }

        public void onClosed() {
            if (!mExitFlag) {
                mServer.disconnect("Closed link", false, false);
            }
            internalClose();
        }
    };

    public interface SocketConnected {

        void connectionSuccessfull();

        void connectionError();

    }
}
