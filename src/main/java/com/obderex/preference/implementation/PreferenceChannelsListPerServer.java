/*
 * Lists the channels of the server at index "id" in Database.sServers. Tapping a channel offers
 * edit, which opens the channel panel with server_id and the channel's index, or delete, which
 * drops it from memory and the database and then refreshes the list. The add menu item opens the
 * same panel with only server_id. update depends on mRoot, mAdapter and serverInfos, which
 * onCreateView sets.
 */
package com.obderex.preference.implementation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.preference.gingerbread.PrefAddChannel;

import java.util.ArrayList;

public class PreferenceChannelsListPerServer extends Preferences {
	/**
	 * Index into Database.sServers. onCreateView sets it to -1 when no "id" argument is given.
	 */
	int mId = 0;
	Server.Data serverInfos = null;
	private ArrayAdapter mAdapter = null;
	private View mRoot;

	@Override
	public void update() {
		// The adapter wraps the server's own channel list, so this call is enough to show changes
		// made to that list.
		mAdapter.notifyDataSetChanged();
		TextView empty = (TextView) mRoot.findViewById(R.id.empty);
		if (serverInfos.getChannels().size() == 0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		mId = mPlatformImplementation.getArguments() != null ? mPlatformImplementation.getArguments().getInt("id", -1) : -1;
		serverInfos = Database.sServers.get(mId);
		mRoot = inflater.inflate(R.layout.channel_list_main, container, false);
		ListView list = (ListView) mRoot.findViewById(android.R.id.list);
		// A null channel list is replaced by an empty list stored on the server, so the adapter
		// and later edits share one list.
		if (serverInfos.getChannels() == null) {
			serverInfos.setChannels(new ArrayList<Channel.Data>(0));
		}
		if (serverInfos.getChannels().size() == 0) {
			TextView empty = (TextView) mRoot.findViewById(R.id.empty);
			empty.setVisibility(View.VISIBLE);
		}
		mAdapter = new ArrayAdapter<Channel.Data>(getContext(), R.layout.textview, serverInfos.getChannels());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Channel.Data channelInfos = ((ArrayAdapter<Channel.Data>) parent.getAdapter()).getItem(position);
				AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
				alertbox.setTitle(getContext().getString(R.string.choice));
				alertbox.setItems(new CharSequence[] { getContext().getString(R.string.edit), getContext().getString(R.string.delete) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Bundle args = new Bundle();
							args.putInt("server_id", mId);
							// The index is looked up at tap time, so it matches the list even
							// after earlier deletions.
							args.putInt("id", serverInfos.getChannels().indexOf(channelInfos));
							mPlatformImplementation.startPreferencePanel("com.obderex.preference.honeycomb.PreferenceAddChannelFragment", PrefAddChannel.class, args, 0, channelInfos.getName().getName(true));
							break;
						case 1:
							// The channel is removed from memory and from the database before
							// update refreshes the list and the empty-state label.
							serverInfos.getChannels().remove(channelInfos);
                            new Database(getContext()).removeChannel(channelInfos);
							update();
							break;
						}
					}
				});
				alertbox.create().show();
			}
		});
		return mRoot;
	}

	@Override
	public void save() {
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
		mPlatformImplementation.inflate(R.menu.add_server_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(int id) {
		boolean ret = false;
		switch (id) {
		case R.id.Menu_add_channel:
			Bundle bundle = new Bundle();
			// Only server_id is passed, with no channel "id".
			bundle.putInt("server_id", mId);
			mPlatformImplementation.startPreferencePanel("com.obderex.preference.honeycomb.PreferenceAddChannelFragment", PrefAddChannel.class, bundle, R.string.PrefAddChannel, null);
			ret = true;
			break;
		}
		return ret;
	}
}
