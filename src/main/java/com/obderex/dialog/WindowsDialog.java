/*
 * Lists open windows, servers and channels, and reports the chosen Item to the target fragment or,
 * failing that, the activity. newInstance snapshots each Channel into a Parcelable Item holding
 * its display name, name, server flag, server id and current-page flag, and stores the list in the
 * arguments. onCreate restores the list and builds ChannelAdapter over the display names; the
 * adapter reads the same mItems through its dialog reference, so mItems must be set before the
 * adapter is built. Channel rows are indented more than server rows, and the row that is the
 * current page is disabled.
 */
package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.Server;

import java.util.ArrayList;

public final class WindowsDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	private ChannelAdapter mAdapter;

	/**
	 * Package-private so ChannelAdapter can read it; positions in the adapter, the titles array
	 * and this list line up one to one.
	 */
	ArrayList<Item> mItems;

	public static WindowsDialog newInstance(Fragment target,
			ArrayList<Channel> windows) {
		WindowsDialog dialog = new WindowsDialog();
		Bundle args = new Bundle();
		ArrayList<Item> items = new ArrayList<Item>(windows.size());
		for (int i = 0; i < windows.size(); i++) {
			items.add(new Item(windows.get(i)));
		}
		args.putParcelableArrayList("items", items);
		dialog.setArguments(args);
		dialog.setTargetFragment(target, 0);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItems = getArguments().getParcelableArrayList("items");
		CharSequence[] titles = new CharSequence[mItems.size()];
		for (int i = 0; i < mItems.size(); i++) {
			Item item = mItems.get(i);
			titles[i] = item.mDisplayName;
		}
		// Must come after mItems is assigned, since the ChannelAdapter constructor reads
		// dialog.mItems.
		mAdapter = new ChannelAdapter(this, getActivity(),
				R.layout.fragment_windows_item, titles);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.windows_dialog_title).setAdapter(mAdapter, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is a position in mAdapter, whose rows follow mItems order.
		getListener().onItemSelected(mItems.get(which));
	}

	static class ChannelAdapter extends ArrayAdapter<CharSequence> {
		final WindowsDialog dialog;
		/**
		 * Stays true only when no item is the current page; the constructor clears it on the first
		 * current-page item so the list consults isEnabled per row.
		 */
		private boolean mAreAllItemsEnabled = true;

		public ChannelAdapter(WindowsDialog dialog, Context context,
				int resource, CharSequence[] items) {
			super(context, resource, items);
			this.dialog = dialog;

			for (int i = 0; i < items.length; i++)
				if (dialog.mItems.get(i).mIsCurrentPage) {
					mAreAllItemsEnabled = false;
					break;
				}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			if (position < dialog.mItems.size()) {
				Item item = dialog.mItems.get(position);

				// Channels are indented further than servers
				float paddingdp = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						(!item.mIsServer) ? 25 : 14, getContext()
								.getResources().getDisplayMetrics());

				// Adding 0.5 before the cast rounds to the nearest pixel: 25dp at density 1.5 is
				// 37.5, which becomes 38.
				view.setPadding((int) (paddingdp + 0.5),
						view.getPaddingTop(), view.getPaddingRight(),
						view.getPaddingBottom());

				view.setTag(position);
			}

			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAreAllItemsEnabled;
		}

		@Override
		public boolean isEnabled(int position) {
			Item item = dialog.mItems.get(position);
			return !item.mIsCurrentPage;
		}
	}

	private OnItemSelectedListener getListener() {
		Fragment target = getTargetFragment();
		if (target != null && target instanceof OnItemSelectedListener) {
			return (OnItemSelectedListener) target;
		}

		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof OnItemSelectedListener) {
			return (OnItemSelectedListener) activity;
		}

		throw new IllegalStateException(
				"You must either set a target fragment which implements OnItemSelectedListener"
						+ ", or make the Activity implements OnItemSelectedListener");
	}

	public static interface OnItemSelectedListener {

		public void onItemSelected(Item item);

	}

	public static class Item implements Parcelable {

		public CharSequence mDisplayName;
		public String mName;

		public boolean mIsServer;
		/**
		 * Id of the window's server, taken through getServer() even when the window is a server
		 * itself.
		 */
		public int mId;

		public boolean mIsCurrentPage;

		public Item(Channel channel) {
			mDisplayName = channel.getDisplayName();
			mName = channel.getName();
			mIsServer = channel instanceof Server;
			mId = channel.getServer().getId();
			// A channel with no associated fragment counts as not the current page.
			mIsCurrentPage = (channel.getAssociatedFragment() != null) ? channel
					.getAssociatedFragment().isCurrentPage() : false;
		}

		public Item(Parcel in) {
			mDisplayName = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
			mName = in.readString();
			// Booleans travel as bytes, 1 meaning true; the read order must match writeToParcel:
			// display name, name, server flag, id, current-page flag.
			mIsServer = in.readByte() == 1;
			mId = in.readInt();
			mIsCurrentPage = in.readByte() == 1;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			TextUtils.writeToParcel(mDisplayName, out, flags);
			out.writeString(mName);
			out.writeByte((byte) (mIsServer ? 1 : 0));
			out.writeInt(mId);
			out.writeByte((byte) (mIsCurrentPage ? 1 : 0));
		}

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public Item createFromParcel(Parcel in) {
				return new Item(in);
			}

			public Item[] newArray(int size) {
				return new Item[size];
			}
		};

	}

}
