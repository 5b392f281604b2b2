/*
 * Runs the connection attempt for a SocketManager on its own thread. Each pass announces the
 * attempt to every channel, opens a plain or TLS socket through a fresh ProxyManager, and on
 * failure closes any partial socket, posts an error and waits ten seconds before trying again.
 * Once connected it enables keep-alive, performs the TLS handshake when secure, starts the
 * InputSocket and OutputSocket threads and reports the outcome to the manager's listener. All
 * state lives in the manager's fields, with manager.mLock guarding the exit flag and socket
 * teardown against closeConnection.
 */
package com.obderex.socket;

import android.util.Log;

import com.obderex.R;
import com.obderex.parser.MessageFormatter;
import com.obderex.theme.Theme;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;

class ConnectionThread extends Thread {
    /**
     * The manager whose fields supply the address, port, charset and flags, and into which this
     * thread stores the socket and the reader and writer threads.
     */
    final SocketManager manager;
    /**
     * Holds the ProxyManager of the attempt in progress so interrupt() can close its socket; it is
     * cleared as soon as the attempt ends.
     */
    private ProxyManager mProxyManager;


    ConnectionThread(SocketManager manager){
        this.manager = manager;
    }

    @Override
    public void run() {
        // Read before the loop so the value is defined even when the exit flag ends the loop
        // before any attempt.
        boolean secureConnection = manager.mUseSSL;


        while (true) {
            // Checked under the lock because closeConnection sets the flag from another thread.
            synchronized (manager.mLock) {
                if (manager.mExitFlag) {
                    break;
                }
            }

            // Re-read on every pass, so a change to manager.mUseSSL between attempts applies to
            // the next try.
            secureConnection = manager.mUseSSL;
            int string_id = R.string.connection_start;
            if (manager.mIsReconnecting)
                string_id = R.string.connection_start_reconnecting;
            CharSequence startConnection = MessageFormatter.formatWithStars(
                    String.format(
                            manager.mServer.getContext().getString(string_id),
                            manager.mData.getAddress(),
                            manager.mData.getPort()
                    ),
                    Theme.get().getColor( "connexion" )
            );
            manager.mServer.addMessageToAllChannels(startConnection, 4);
            // A new ProxyManager for each attempt, stored in the field before connecting so a
            // concurrent interrupt() can reach it.
            mProxyManager = new ProxyManager( this );

            // Each of the three failures leaves the socket null. Because the plain branch below
            // requires !secureConnection, a failed TLS attempt goes straight to the retry path.
            if (secureConnection) {
                try {
                    manager.mSocket = mProxyManager.getSocket(
                            manager.mServer.getKeyManager(),
                            manager.mData.getAddress(),
                            manager.mData.getPort());
                } catch (NoSuchAlgorithmException e) {
                    Log.e("ObdeRex", "TLS secured connection is not available. (" + e.getMessage() + ")");
                    manager.mSocket = null;
                } catch (KeyManagementException e) {
                    Log.e("ObdeRex", "TLS secured connection is not available. (" + e.getMessage() + ")");
                    manager.mSocket = null;
                } catch (IOException e) {
                    Log.e("ObdeRex", "TLS secured connection is not available. (" + e.getMessage() + ")");
                    manager.mSocket = null;
                }
            }
            if (manager.mSocket == null && !secureConnection) {
                try {
                    // Failures are only logged and leave manager.mSocket null, which the check
                    // below treats as a failed attempt.
                    manager.mSocket = mProxyManager.getSocket( manager.mData.getAddress(), manager.mData.getPort());
                } catch (UnknownHostException e) {
                    Log.e("ObdeRex", "Can't connect to " + manager.mData.getAddress() + ": " + e.getMessage());
                } catch (IOException e) {
                    Log.e("ObdeRex", "Can't connect to " + manager.mData.getAddress() + ": " + e.getMessage());
                }
            }
            mProxyManager = null;
            // Success needs both a socket and isConnected(); anything else is closed and retried.
            if (manager.mSocket != null && manager.mSocket.isConnected()) {
                // Connection succeeded
                break;
            } else {
                // Connection failed. Ensure socket is closed then report the error.
                synchronized (manager.mLock) {
                    // Input is shut down before close; the IOException is ignored because the
                    // socket is discarded either way.
                    if (manager.mSocket != null) {
                        try {
                            manager.mSocket.shutdownInput();
                            manager.mSocket.close();
                        } catch (IOException e) {
                        }
                    }
                    // Rechecked after cleanup, so a close requested during the attempt ends the
                    // loop without posting an error.
                    if (manager.mExitFlag) {
                        break;
                    }
                }
                CharSequence errorMsg = MessageFormatter.formatError(
                        manager.mServer.getContext().getString(R.string.connection_error, manager.mData.getAddress())
                );
                manager.mServer.addMessage(errorMsg, 4);
                manager.mSocket = null;
            }
            try {
                // Fixed ten-second pause between attempts; an interrupt, as sent through
                // interrupt() by closeConnection, ends the loop at once.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                break;
            }
        }


        // Reached after success, an exit request or an interrupt; only a connected socket goes on
        // to setup.
        if (manager.mSocket != null && manager.mSocket.isConnected()) {

            try {
                // A keep-alive failure is logged but does not stop the connection.
                manager.mSocket.setKeepAlive(true);
            } catch (SocketException e) {
                Log.e("ObdeRex", "Oups, setKeepAlive failed: " + e.getMessage());
            }

            // Writes back the mode the connection actually used.
            manager.mUseSSL = secureConnection;

            // The handshake runs here, before the reader and writer threads start, so a TLS
            // failure is handled before any data flows.
            if (manager.mUseSSL) {
                // Perform TLS handshake.
                try {
                    ((SSLSocket) manager.mSocket).startHandshake();
                } catch (IOException e) {
                    Log.e("ObdeRex", "Error during SSL handshake: " + e.getMessage());
                    manager.mServer.addMessage(
                            MessageFormatter.formatError(manager.mServer.getContext().getString(R.string.ssl_handshake_error)),
                            4);

                    // Close the ssl connection, unless closing the connection has taken it meanwhile
                    synchronized (manager.mLock) {
                        if (manager.mSocket != null) {
                            try {
                                manager.mSocket.shutdownInput();
                                manager.mSocket.close();
                            } catch (IOException closeException) {
                            } catch (UnsupportedOperationException ignored) {
                            }
                        }
                    }
                    manager.mSocket = null;

                    // Completely start again, still secured, after the pause of a failed connection
                    try {
                        // After the pause a new ConnectionThread starts from scratch, still in TLS
                        // mode; an interrupt during the pause reports connectionError instead.
                        Thread.sleep(10000);
                    } catch (InterruptedException interrupted) {
                        manager.mListener.connectionError();
                        manager.mConnectionThread = null;
                        return;
                    }
                    // Cleared before spawning, because spawnConnectionThread stores the new thread
                    // in this same field.
                    manager.mConnectionThread = null;
                    manager.spawnConnectionThread();
                    return;
                }
            }

            try {
                // The reader starts before the writer is built, so if the writer fails the reader
                // thread may already be running when connectionError is reported.
                manager.mInputSocket = new InputSocket(manager.mSocket, manager.mData.getCharset(), manager.mMessageHandler, manager.mInputSocketListener);
                manager.mInputSocket.setName(manager.mData.getName() + " input socket thread");
                manager.mInputSocket.start();
            } catch (IOException e) {
                Log.e("ObdeRex", "Failed to create socket reader (" + e.getMessage() + ")");
                manager.mListener.connectionError();
                manager.mConnectionThread = null;
                return;
            }

            try {
                manager.mOutputSocket = new OutputSocket(manager.mSocket, manager.mData.getCharset());
                manager.mOutputSocket.setName(manager.mData.getName() + " output socket thread");
                manager.mOutputSocket.start();
            } catch (IOException e) {
                Log.e("ObdeRex", "Failed to create socket writer (" + e.getMessage() + ")");
                manager.mListener.connectionError();
                manager.mConnectionThread = null;
                return;
            }

            // Success is reported only after both threads have started.
            manager.mListener.connectionSuccessfull();
            manager.mConnectionThread = null;

        } else {
            // The loop ended without a connected socket, because of the exit flag or an interrupt.
            manager.mListener.connectionError();
            manager.mSocket = null;
            manager.mConnectionThread = null;
        }
    }

    @Override
    public void interrupt() {
        // Closing the attempt's socket makes a blocking connect return, and the interrupt flag
        // ends a sleep between attempts.
        if (mProxyManager != null)
            mProxyManager.interrupt();
        super.interrupt();
    }
}
