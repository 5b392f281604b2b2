/*
 * Reads lines from a socket on its own thread and passes each one to a MessageHandler until end of
 * stream, a read error or a close request. The listener hears exactly one outcome: onError after
 * an IOException, onClosed in every other case. close() may come from another thread; it sets the
 * shared flag under mLock and shuts input down so a blocked readLine returns.
 */
package com.obderex.socket;

import android.util.Log;

import com.obderex.parser.MessageHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.Charset;

public final class InputSocket extends Thread {

    private Socket mSocket;
    private InputStreamReader mStreamReader;
    private BufferedReader mReader;
    private MessageHandler mHandler;
    private InputSocketListener mListener;
    private final Object mLock = new Object();
    private boolean mClosed;

    public InputSocket( Socket socket, Charset charset, MessageHandler handler, InputSocketListener listener ) throws IOException {
        InputStream inputStream = socket.getInputStream();
        mStreamReader = new InputStreamReader( inputStream, charset );
        // A 16384-character buffer sits over the charset decoder.
        mReader = new BufferedReader(mStreamReader, 16384);
        mSocket = socket;
        mHandler = handler;
        mListener = listener;
        mClosed = false;
    }

    @Override
    public void run() {
        while( true ) {
            synchronized ( mLock ) {
                if  (mClosed )
                    break;
            }
            try {
                // Blocks until a full line arrives; null means the peer ended the stream or input
                // was shut down.
                String line = mReader.readLine();
                Log.d("ObdeRex","Raw socket data:");
                Log.d("ObdeRex",  line == null ? "null" : line );
                if( line == null )
                    break;

                mHandler.analyse( line );
            } catch ( IOException e ) {
                mListener.onError( e );
                // Returning here skips onClosed, so onError and onClosed are never both called.
                return;
            }
            // Checked again after handling, so a close during analyse stops the loop before the
            // next blocking read.
            synchronized ( mLock ) {
                if  (mClosed )
                    break;
            }
        }
        mListener.onClosed();
    }

    public void close() {
        synchronized ( mLock ) {
        mClosed = true;

        try {
            // Makes a blocked readLine return end of stream. SSLSocket throws
            // UnsupportedOperationException for shutdownInput, hence the second ignored catch.
            mSocket.shutdownInput();
        } catch (IOException e) {
        } catch (UnsupportedOperationException e) {
        }

        try {

            mReader.close();
        } catch( IOException e ) {
        }
        }
    }

    public interface InputSocketListener {
        public void onError( IOException e );
        public void onClosed();
    }

}
