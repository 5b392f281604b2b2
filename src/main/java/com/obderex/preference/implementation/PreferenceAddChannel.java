/*
 * Edits one channel of a server held in the shared Database.sServers list, or creates a new one.
 * onCreate reads the "id" and "server_id" arguments, where -1 means a new channel. It then fills
 * the form from the existing channel or with defaults. save copies the form into a Channel.Data
 * and stores it through Database. A new channel is appended to the server's in-memory list only
 * after that store succeeds. The object builds no view and handles no menu or refresh.
 */
package com.obderex.preference.implementation;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.listener.NotEmptyListener;
import com.obderex.utils.Utilities;

public class PreferenceAddChannel extends Preferences {
	private EditTextPreference nomSalon, mdp;
	/**
	 * Positions in Database.sServers and in that server's channel list, read from the arguments.
	 * mChannelId -1 means a new channel, while mServerId must point at a real server whenever save
	 * runs.
	 */
	private int mChannelId, mServerId;
	
	@Override
	public void update() {
		// do nothing
	}

	@Override
	public void save() {
		// An empty name skips saving entirely, so a new channel left unnamed is discarded when the
		// fragment pauses.
		if (!nomSalon.getText().equals("")) {
			Server.Data server = Database.sServers.get(mServerId);
			// An existing channel is changed in place. Its in-memory fields are already updated
			// before the database call below reports its result.
			Channel.Data channel = mChannelId == -1 ? new Channel.Data() : server.getChannels().get(mChannelId);
			channel.setDatabaseServerID(server.getDatabaseID());
			channel.setKey(mdp.getText());
			channel.setName(Utilities.formatChannelName(server.getChannelCorrectionChar(), new ProtectedName(nomSalon.getText())));
			channel.setAutoJoin(((CheckBoxPreference) findPreference("ajout_salon_autoconnect")).isChecked());
			channel.setFiSHKey(((EditTextPreference) findPreference("ajout_salon_fish_key")).getText());
			Database db = new Database(getContext());
			// A false result is reported as a name that already exists. A new channel joins the
			// server's list only when the write succeeded, so the list and the database stay in
			// step.
			if(db.insertOrUpdateChannel(channel)) {
				if (mChannelId == -1)
					server.getChannels().add(channel);
			} else
				Toast.makeText(getContext(), String.format(getContext().getString(R.string.preference_add_channel_already_exists), channel.getName()), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}
	
	@Override
	public void onCreate() {
		nomSalon = (EditTextPreference) findPreference("ajout_salon_nom_salon");
		nomSalon.setOnPreferenceChangeListener(new NotEmptyListener());
		mdp = (EditTextPreference) findPreference("ajout_salon_key");
		// A missing bundle or missing key both give -1. For example, arguments holding only
		// server_id 2 open a blank form that save later adds to server 2.
		mChannelId = mPlatformImplementation.getArguments() == null ? -1 : mPlatformImplementation.getArguments().getInt("id", -1);
		mServerId = mPlatformImplementation.getArguments() == null ? -1 : mPlatformImplementation.getArguments().getInt("server_id", -1);
		// Only a non-negative id loads an existing channel. Its fields, including the auto-join
		// box and the FiSH key, are copied into the form.
		if (mChannelId >= 0) {
			Channel.Data channel = Database.sServers.get(mServerId).getChannels().get(mChannelId);
			nomSalon.setText(channel.getName().getName(true));
			mdp.setText(channel.getKey());
			CheckBoxPreference cb = (CheckBoxPreference) findPreference("ajout_salon_autoconnect");
			cb.setChecked(channel.isAutoJoin());
			EditTextPreference editText = (EditTextPreference) findPreference("ajout_salon_fish_key");
			editText.setText(channel.getFiSHKey());
		} else {
			// Defaults for a new channel are a blank name, key and FiSH key, with auto-join
			// switched on.
			nomSalon.setText("");
			mdp.setText("");
			CheckBoxPreference cb = (CheckBoxPreference) findPreference("ajout_salon_autoconnect");
			cb.setChecked(true);
			EditTextPreference editText = (EditTextPreference) findPreference("ajout_salon_fish_key");
			editText.setText("");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu) {
		// do nothing
	}

	@Override
	public boolean onOptionsItemSelected(int itemID) {
		// do nothing
		return false;
	}
}
