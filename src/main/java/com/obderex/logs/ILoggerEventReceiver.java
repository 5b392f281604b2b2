/*
 * Callback that receives the new logging state as a boolean each time it changes.
 */
package com.obderex.logs;

public interface ILoggerEventReceiver {

	void onLoggingStateChanged(final boolean state);

}
