/*
 * Writes strings to a socket as lines from a dedicated thread that runs an Android Looper.
 * queueData posts each string as a message with what 1 to that thread's Handler, whose
 * handleMessage prints it. Strings queued before run() has made the Handler wait in a temporary
 * list, which run() flushes into the Handler and then sets to null. close() quits the Looper,
 * letting run() close the writer.
 */
package com.obderex.socket;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedList;

public final class OutputSocket   extends Thread {

	private Handler mHandler;
	private final Object mTemporaryQueueLock = new Object();
	/**
	 * Holds strings submitted before mHandler exists; null once run() has flushed it.
	 */
	private LinkedList mTemporaryQueue;
	PrintWriter mWriter;

	public OutputSocket( Socket socket,Charset charset ) throws IOException {
		OutputStream outputStream = socket.getOutputStream();
		OutputStreamWriter streamWriter = new OutputStreamWriter( outputStream, charset  );
		// Autoflush is on, so each println is flushed to the socket immediately.
		mWriter = new PrintWriter(streamWriter,true);
		mTemporaryQueue = new LinkedList();
	}

	@Override
	public void run() {
		// The Looper must be prepared on this thread before the Handler is created, so that the
		// Handler binds to this thread's queue.
		Looper.prepare();

		mHandler = new Handler() {
			@Override
			public void handleMessage( Message msg )  {
				switch (msg.what) {
					case 1:
						String s = (String)msg.obj;
						Log.d("ObdeRex",  "Sending raw data:" );
						// Only the first space-separated token of the line is logged.
						Log.d("ObdeRex",  s.split(" ", 2)[0] );
						mWriter.println( msg.obj );
						break;
				}
			}
		};

        // Flushed under the lock, so a concurrent queueData sees either the list or null, never a
        // half-drained state.
        synchronized ( mTemporaryQueueLock ) {
            while (!mTemporaryQueue.isEmpty()) {
                String s = (String)mTemporaryQueue.poll();
                Message m = mHandler.obtainMessage( 1, s );
                mHandler.sendMessage( m );
            }
            mTemporaryQueue = null;
        }

		// Blocks until close() quits the Looper.
		Looper.loop();

		mWriter.close();
        mWriter = null;
	}

	public void queueData( String data ) {
		// Looper may not be started yet at this point (started in run() method)
		if (mHandler == null ) {
            synchronized( mTemporaryQueueLock ) {
                if ( mTemporaryQueue == null ) {
                    Message m = mHandler.obtainMessage( 1, data );
                    mHandler.sendMessage( m );
                } else {
                    mTemporaryQueue.offer( data );
                }
            }
		} else {
			Message m = mHandler.obtainMessage( 1, data );
			mHandler.sendMessage( m );
		}
	}

	/**
	 * Without a Handler there is no Looper to quit, so the call has no effect before run() has
	 * created it.
	 */
	public void close() {
		if (mHandler != null)
			mHandler.getLooper().quit();

	}
}
