/*
 * Lists the servers in Database.sServers with a custom adapter and lets the user edit, delete or
 * add them. Tapping a row opens a two-item dialog. Delete removes the server from the in-memory
 * list and from the database, then refreshes the adapter. Edit opens the add-server panel with the
 * server's position as "id". The options menu's add_server item opens the same panel with no
 * extras.
 */
package com.obderex.preference.implementation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.irc.Server;
import com.obderex.preference.gingerbread.PrefAddServer;
import com.obderex.utils.Utilities;

import java.util.ArrayList;

public class PreferenceServersList extends Preferences {
    /**
     * Set in onCreateView and used by update and by the delete handler, so both require the view
     * to have been created first.
     */
    PreferenceServersList.ServerAdapter mAdapter;

    public PreferenceServersList() {
    }

    @Override
    public void update() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void save() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.preference_servers_list, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // ServerAdapter stores the very ArrayList it is given, so removing an entry from
        // Database.sServers and then notifying the adapter is enough to redraw the rows.
        mAdapter = new PreferenceServersList.ServerAdapter(view.getContext(), Database.sServers);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long l) {
                final Server.Data item = (Server.Data) adapterView.getAdapter().getItem(position);
                // The order of this array fixes the which values in onClick: 0 is edit and 1 is
                // delete; any other value also falls through to edit.
                CharSequence[] items = new CharSequence[] {getContext().getString(R.string.edit), getContext().getString(R.string.delete)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(view.getContext().getString(R.string.action));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            // The in-memory entry is removed before the database row. The adapter
                            // is notified last, so the list redraws without the deleted server.
                            Database.sServers.remove(item);
                            (new Database(getContext())).removeServer(item);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Bundle extras = new Bundle();
                            extras.putInt("id", Database.sServers.indexOf(item));
                            mPlatformImplementation.startPreferencePanel("com.obderex.preference.honeycomb.PreferenceAddServerFragment", PrefAddServer.class, extras, 0, item.getName());
                        }

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        return view;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        mPlatformImplementation.inflate(R.menu.servers_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        boolean result = false;
        switch(id) {
            case R.id.add_server:
                // Unlike the edit path, no "id" extra is given, and the title comes from the
                // add_server string rather than a server name.
                mPlatformImplementation.startPreferencePanel("com.obderex.preference.honeycomb.PreferenceAddServerFragment", PrefAddServer.class, null, R.string.add_server, null);
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Holds the four text views of a row in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private static class ViewHolder {
        TextView name;
        TextView url;
        TextView nick;
        TextView charset;

        private ViewHolder() {
        }
    }

    /**
     * Adapts a list of Server.Data to rows. Item ids are simply positions, so an id changes when
     * an earlier entry is removed.
     */
    public static class ServerAdapter extends BaseAdapter {
        private final ArrayList mItems;
        private final LayoutInflater mLayoutInflater;

        public ServerAdapter(Context context, ArrayList items) {
            this.mItems = items;
            this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return this.mItems.size();
        }

        public Object getItem(int position) {
            return this.mItems.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = this.mLayoutInflater.inflate(R.layout.preference_server_list_item_gb, parent, false);
            }

            // Checking the tag, not just convertView, covers both a fresh inflation and any reused
            // view that has no holder yet.
            PreferenceServersList.ViewHolder holder = (PreferenceServersList.ViewHolder) view.getTag();
            if (holder == null) {
                holder = new PreferenceServersList.ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.url = (TextView) view.findViewById(R.id.url);
                holder.nick = (TextView) view.findViewById(R.id.nick);
                holder.charset = (TextView) view.findViewById(R.id.charset);
                view.setTag(holder);
            }

            Server.Data item = (Server.Data) this.mItems.get(position);
            if (item != null) {
                holder.name.setText(item.getName());
                // Builds the address line: for example, host with port 6697 and a secured
                // connection gives "host:6697 (SSL)".
                StringBuilder url = new StringBuilder(item.getAddress());
                url.append(":").append(item.getPort());
                if (item.isSecuredConnection()) {
                    url.append(" (SSL)");
                }

                holder.url.setText(url.toString());
                String nick = item.getNick();
                // A server without its own nick shows the global nick preference, or "AndroUser"
                // when that is unset too.
                if (TextUtils.isEmpty(nick)) {
                    nick = Utilities.getPreferences().getString("preference_pseudo_pseudo", "AndroUser");
                }

                holder.nick.setText(nick);
                holder.charset.setText(item.getCharset().displayName());
            }

            return view;
        }
    }
}
