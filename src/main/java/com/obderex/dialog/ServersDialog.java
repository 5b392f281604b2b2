/*
 * Presents a list whose first entry starts adding a new server and whose other entries are the
 * names of saved servers from Database.sServers, either as an AlertDialog or, when not shown as a
 * dialog, as an embedded ListView. The labels are built once in newInstance and carried in the
 * fragment arguments. While attached, the fragment listens for network changes from the service: a
 * disconnect dismisses the dialog form, while the embedded form swaps its list for a progress
 * view. Picking a saved server posts a LaunchServerConnectionEvent on the default EventBus, and
 * the first entry opens an InputTextDialog.
 */
package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.events.LaunchServerConnectionEvent;
import com.obderex.irc.Server;
import com.obderex.irc.Service;
import com.obderex.irc.Service.INetworkChangedReceiver;

import de.greenrobot.event.EventBus;

public class ServersDialog extends DialogFragment implements
		INetworkChangedReceiver {
	/**
	 * Labels read back from the arguments in onCreate; index 0 is the new-server label and index n
	 * is the n-th saved server as of creation, so positions from both list forms index straight
	 * into it.
	 */
	public CharSequence[] mItems;

	public static ServersDialog newInstance(Context context) {
		// One slot more than the saved servers, for the new-server label; with two saved servers
		// the array has length 3: the label, then both names in iteration order.
		CharSequence[] items = new CharSequence[Database.sServers.size() + 1];
		items[0] = context.getString(R.string.server_connect_new);
		int i = 1;
		for (Server.Data s : Database.sServers)
			items[i++] = s.getName();

		ServersDialog dialog = new ServersDialog();
		Bundle args = new Bundle();
		// Written through BundleWrapper.IMPL and read back the same way in onCreate, so the
		// "items" key must match in both places.
		BundleWrapper.IMPL.putCharSequenceArray(args, "items", items);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Pairs with the registration made once the service is bound; with no bound service there
		// is nothing to remove.
		Service s = ((ObdeRex) getActivity()).getService();
		if (s != null)
			s.removeNetworkChangedReceiver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItems = BundleWrapper.IMPL.getCharSequenceArray(getArguments(),
				"items");
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// In dialog form the dialog supplies the content, so the base view is used; otherwise the
		// layout holding the list and progress views is inflated, which onViewCreated and
		// networkChanged look up by id.
		return (getShowsDialog()) ? super.onCreateView(inflater, container,
				savedInstanceState) : inflater.inflate(
				R.layout.fragment_server_dialog, container, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		((ObdeRex) getActivity()).runWithService(new Runnable() {
			@Override
			public void run() {
				// the dialog may be gone by the time the service is bound
				if (getActivity() != null)
					((ObdeRex) getActivity()).getService()
							.registerNetworkChangedReceiver(ServersDialog.this);
			}
		});

		return new AlertDialog.Builder(getActivity())
				.setAdapter(
						new ArrayAdapter<CharSequence>(getActivity(),
								android.R.layout.simple_list_item_1, mItems),
						mOnClickListener).setTitle(R.string.server_connect)
				.create();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		((ObdeRex) getActivity()).runWithService(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null)
					((ObdeRex) getActivity()).getService()
							.registerNetworkChangedReceiver(ServersDialog.this);
			}
		});

		if (!getShowsDialog()) {
			ListView list = (ListView) view.findViewById(R.id.list);
			list.setAdapter(new ArrayAdapter<CharSequence>(getActivity(),
					android.R.layout.simple_list_item_1, mItems));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					// The embedded form has no DialogInterface, so null is passed; the shared
					// listener uses only the position.
					mOnClickListener.onClick(null, position);
				}
			});
		}
	}

	@Override
	public void networkChanged(boolean connected) {
		if (getShowsDialog()) {
			if (!connected)
				dismiss();
		} else {
			View view = getView();
			if (view != null) {
				View content = view.findViewById(R.id.list);
				View progress = view.findViewById(R.id.progress);
				// Exactly one of the two views is visible: connected shows the list, disconnected
				// shows the progress view.
				content.setVisibility(connected ? View.VISIBLE : View.GONE);
				progress.setVisibility(!connected ? View.VISIBLE : View.GONE);
			}
		}
	}

	DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Index 0 is the "new server" label. Any other index is matched against saved servers
			// by name, ignoring case. The first server whose name matches posts its connection
			// event.
			String serverName = mItems[which].toString();
			// If no saved server matches the label, for example because it was removed after the
			// labels were built, nothing is posted.
			if (which != 0) {
				for (Server.Data s : Database.sServers) {
					if (s.getName().equalsIgnoreCase(serverName)) {
						EventBus.getDefault().post(
								new LaunchServerConnectionEvent(s));
						break;
					}
				}
			} else {
				// The first entry asks for a new server
				InputTextDialog
						.newInstance(null, 0, R.string.server_dialog_title,
								R.string.server_dialog_hint,
								InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_VARIATION_URI)
						.show(getFragmentManager(),
								"obderex:dialog:newserver");
			}
		}
	};
}
