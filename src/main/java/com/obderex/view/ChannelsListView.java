/*
 * Lists the server's channels, reusing the channel view and showing a fixed localized name in
 * place of a channel name in both its display name and title.
 */
package com.obderex.view;

import android.content.Context;

import com.obderex.R;
import com.obderex.irc.Channel;

public class ChannelsListView extends ChannelView
{	
	@Override
	public CharSequence getDisplayName()
	{
		return getContext().getText(R.string.channels_list);
	}

	@Override
	public CharSequence getTitle()
	{
		return getContext().getString(R.string.channels_list);
	}
	
	public ChannelsListView(Context context, Channel controller)
	{
		super(context, controller);
	}
}
