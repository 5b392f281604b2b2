/*
 * Shows a titled list of action labels for one user and reports the chosen action's id with the
 * user's nick to a listener. The nick and the Item list travel in the fragment arguments, which is
 * why Item is Parcelable; onCreate reads them back and itemsToArray turns the items into the
 * labels AlertDialog needs. The listener is the target fragment if it implements
 * OnActionItemSelectedListener, else the hosting activity, else an IllegalStateException is
 * thrown.
 */
package com.obderex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.obderex.irc.User;

import java.util.ArrayList;

public class UserActionDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	/**
	 * Pairs an action id with its label; writeToParcel and the Parcel constructor must handle the
	 * fields in the same order, id first, then text.
	 */
	public static class Item implements Parcelable {
		public long id;
		public CharSequence text;

		public Item(long id, CharSequence text) {
			this.id = id;
			this.text = text;
		}

		public Item(Parcel in) {
			id = in.readLong();
			// TextUtils' CharSequence creator keeps styled spans that reading a plain string would
			// drop.
			text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(id);
			TextUtils.writeToParcel(text, out, flags);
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

	private String mUser;
	private ArrayList<Item> mItems;

	/**
	 * Only the nick is stored, not the User object, and the target's request code is always 0.
	 */
	public static UserActionDialog newInstance(Fragment target, User user,
			ArrayList<Item> items) {
		UserActionDialog dialog = new UserActionDialog();
		Bundle args = new Bundle();
		args.putString("user", user.getNick());
		args.putParcelableArrayList("items", items);
		dialog.setArguments(args);
		dialog.setTargetFragment(target, 0);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUser = getArguments().getString("user");
		mItems = getArguments().getParcelableArrayList("items");
		setCancelable(true);
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle("Actions")
				.setItems(itemsToArray(), this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is a position in the array from itemsToArray, which keeps mItems order, so it
		// indexes mItems directly.
		getListener().onActionItemSelected(mItems.get(which).id, mUser);
	}

	private CharSequence[] itemsToArray() {
		CharSequence[] array = new CharSequence[mItems.size()];
		int i = 0;
		for (Item item : mItems)
			array[i++] = item.text;
		return array;
	}

	private OnActionItemSelectedListener getListener() {
		Fragment target = getTargetFragment();
		// The target fragment takes precedence over the activity.
		if (target != null && target instanceof OnActionItemSelectedListener) {
			return (OnActionItemSelectedListener) target;
		}

		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof OnActionItemSelectedListener) {
			return (OnActionItemSelectedListener) activity;
		}

		throw new IllegalStateException(
				"You must either set a target fragment which implements OnActionItemSelectedListener"
						+ ", or make the Activity implements OnActionItemSelectedListener");
	}

	public static interface OnActionItemSelectedListener {

		public void onActionItemSelected(long id, String user);

	}

}
