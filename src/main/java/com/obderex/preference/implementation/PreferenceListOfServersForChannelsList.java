/*
 * Shows the shared Database.sServers list in a ListView. A tap opens a per-server channels-list
 * panel through the platform, passing the tapped server's position under "id" and its name as the
 * title. The adapter is kept in a field so update can refresh the rows later.
 */
package com.obderex.preference.implementation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.irc.Server;
import com.obderex.preference.gingerbread.PrefChannelsListPerServer;

public class PreferenceListOfServersForChannelsList extends Preferences {
    private ArrayAdapter mAdapter;

    /**
     * Only valid after onCreateView, because mAdapter is assigned there and is null until then.
     */
    @Override
    public void update() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void save() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.preference_channels_list, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        mAdapter =
                new ArrayAdapter(getContext(), R.layout.preference_channel_list_item_gb, Database.sServers);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Server.Data item = (Server.Data) adapterView.getAdapter().getItem(i);
                Bundle extras = new Bundle();
                // The position is passed rather than the object, so the receiving panel must look
                // the server up by index. indexOf matches with equals and yields -1 if the item is
                // no longer in the list.
                extras.putInt("id", Database.sServers.indexOf(item));
                mPlatformImplementation.startPreferencePanel("com.obderex.preference.honeycomb.PreferenceChannelsListPerServerFragment",
                        PrefChannelsListPerServer.class,
                        extras,
                        0,
                        item.getName());
            }
        });
        return view;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        return false;
    }
}
