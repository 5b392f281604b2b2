/*
 * Opens the sockets for one ConnectionThread attempt, going through a SOCKS proxy when the
 * "use_proxy" preference is set, with proxy_host and proxy_port defaulting to localhost and 8080.
 * The plain method connects a java.net.Socket. The TLS method builds a TLS SSLContext from the
 * given key managers, wraps either a proxied or a direct socket, and turns on HTTPS hostname
 * checking. Only the plain socket is kept in mSocket for interrupt().
 */
package com.obderex.socket;

import com.obderex.utils.Utilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

class ProxyManager {
    final ConnectionThread thread;
    private Socket mSocket;

    ProxyManager( ConnectionThread thread ) {
        this.thread = thread;
    }

    /**
     * connect has no timeout and blocks until it succeeds or fails; interrupt() from another
     * thread closes mSocket to end the wait.
     */
    public Socket getSocket(String host, int port) throws IOException {
        if (Utilities.getPreferences().getBoolean("use_proxy", false)) {
            InetSocketAddress proxyAddr =
                    new InetSocketAddress( Utilities.getPreferences().getString( "proxy_host", "localhost" ),
                        Utilities.getPreferences().getInt( "proxy_port", 8080 ) );
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);
            mSocket = new Socket(proxy);

        } else {
            mSocket = new Socket();
        }
        InetSocketAddress addr = new InetSocketAddress(host, port);
        mSocket.connect(addr);
        return mSocket;
    }

    public SSLSocket getSocket(KeyManager[] keyManagerArray, String host, int port)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        SSLSocket socket;
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source make SSLContext use the platform defaults.
        sslContext.init(keyManagerArray, null, null);
        if (Utilities.getPreferences().getBoolean("use_proxy", false)) {
            InetSocketAddress proxyAddr =
                    new InetSocketAddress(Utilities.getPreferences().getString("proxy_host", "localhost"),
                            Utilities.getPreferences().getInt("proxy_port", 8080));
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);
            Socket tempSocket = new Socket(proxy);
            tempSocket.connect(new InetSocketAddress(host, port));
            // Layers TLS over the connected proxy socket; autoClose true means closing the SSL
            // socket also closes the proxy socket.
            socket = (SSLSocket) sslContext.getSocketFactory().createSocket(tempSocket, host, port, true);
        } else {
            // Without a proxy, the factory creates and connects the socket in one call.
            socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        }
        SSLParameters parameters = socket.getSSLParameters();
        // HTTPS endpoint identification makes the handshake check the server certificate against
        // the host name.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        return socket;
    }

    public void interrupt() {
        // Closes the socket from the last plain getSocket call, if any, so its blocking connect
        // ends with an IOException.
        if( mSocket != null ) {
            try {
                mSocket.close();
            } catch(IOException ignored) {}
        }
    }
}
