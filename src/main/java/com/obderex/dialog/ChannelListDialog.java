/*
 * Shows a dialog that lists channel windows by the display names of their views and switches the
 * app to the window the user taps. The constructor first waits until the app's current view is a
 * ChannelView. It then builds a names array that runs parallel to the channel list and wraps both
 * in a ChannelAdapter. onCreate inflates the list, attaches the adapter and a click handler, and
 * sets the title and icon. If no table was given, nothing is built, and onCreate dismisses the
 * dialog at once.
 */
package com.obderex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.view.BaseChannelView;
import com.obderex.view.ChannelView;

import java.util.ArrayList;

public final class ChannelListDialog extends Dialog {

	private ArrayList<Channel> mChannelsList = null;
	private ListView mListView;
	private ChannelAdapter mAdapter;
	private ChannelView mCurrentView = null;

	public ChannelListDialog(Context context, ArrayList<Channel> table) {
		super(context);
		if (table != null) {
			// Wait for current view has been correctly initialized
			do {
				// This loop never sleeps or yields, so the constructor returns only once
				// getCurrentView yields a ChannelView.
				BaseChannelView cv = ObdeRex.getInstance().getCurrentView();
				if (cv instanceof ChannelView)
					mCurrentView = (ChannelView) cv;
			} while (mCurrentView == null);

			mChannelsList = table;
			// Entry i of this array names entry i of mChannelsList. The click handler maps a
			// position back to a channel through that shared index.
			CharSequence[] s = new CharSequence[mChannelsList.size()];
			for (int i = 0; i < mChannelsList.size(); i++) {
				s[i] = ((Channel) mChannelsList.get(i)).getAssociatedView()
						.getDisplayName();
			}
			mAdapter = new ChannelAdapter(getContext(),
					R.layout.nicklist_item, s, mChannelsList);

			// When the only entry is the window already shown, there is nothing to pick, so the
			// dialog dismisses itself.
			if (mChannelsList.size() == 1
					&& mChannelsList.get(0) == mCurrentView.getController()) {
				dismiss();
			}
		}
	}

	/**
	 * Shows the display names as text and uses the parallel channel list to style each row.
	 */
	private class ChannelAdapter extends ArrayAdapter<CharSequence> {
		private final ArrayList<Channel> mList;

		public ChannelAdapter(final Context context, int textViewResourceId,
				final CharSequence[] objects, final ArrayList<Channel> lst) {
			super(context, textViewResourceId, objects);
			mList = lst;
		}

		@Override
		public View getView(final int position, final View old,
				final ViewGroup root) {
			final View v = super.getView(position, old, root);

			// Rows past the end of the channel list are returned without styling.
			if (position < mList.size()) {
				final Channel cv = mList.get(position);
				// Server rows get 14 dip of left padding and all other rows get 25, so channels
				// appear indented under servers. At a density of 2.0, a channel row gets 50.0 px,
				// and adding 0.5 before the int cast rounds this to 50.
				float p = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						14, getContext().getResources().getDisplayMetrics());
				
				if (!(cv instanceof Server)) {
					p = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							25, getContext().getResources().getDisplayMetrics());
				}

				((TextView) v).setTextColor(getContext().getResources()
						.getColor(android.R.color.primary_text_light));
				((TextView) v).setPadding((int) (p + 0.5), v.getPaddingTop(),
						v.getPaddingRight(), v.getPaddingBottom());
				v.setTag(position);
			}

			return v;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null table means the constructor set up no adapter and no current view, so the dialog
		// closes before it touches either.
		if (mChannelsList == null) {
			dismiss();
			return;
		}

		// Android requires window features to be requested before setContentView, which is why
		// this call comes before the content view is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mListView = (ListView) getLayoutInflater().inflate(R.layout.nicklist,
				null);

		mListView.setBackgroundResource(android.R.color.background_light);

		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < mChannelsList.size()) {
					final Channel ci = mChannelsList.get(position);
					// Tapping the window already shown does nothing, unless it is the only entry;
					// in that case the dialog simply closes.
					if (ci != null
							&& !mCurrentView.equals(ci.getAssociatedView())) {
						ObdeRex.getInstance().changeView(
								ci.getAssociatedView());
						dismiss();
					} else if (mChannelsList.size() == 1)
						dismiss();
				}
			}
		});
		setContentView(mListView);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_dialog_menu_generic);
		setTitle(R.string.choose_window);
	}
}
