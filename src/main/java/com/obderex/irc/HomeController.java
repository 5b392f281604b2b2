/*
 * A Server subclass for the home window. It is built with a new Data, its connect, fillView and
 * setReconnectFlag do nothing, and its associated view is a HomeView.
 */
package com.obderex.irc;

import android.content.Context;

import com.obderex.view.HomeView;

public class HomeController extends Server {

	public HomeController(final Context context, final int server,
			final Service service) {
		super(context, new Data(), server, service);
	}

	@Override
	public void connect(final boolean automatic) {

	}

	@Override
	protected void fillView() {

	}

	@Override
	public void createAssociatedView() {
		mView = new HomeView(getContext(), this);
	}

	@Override
	public void setReconnectFlag() {
		// Nothing to do
	}
}
