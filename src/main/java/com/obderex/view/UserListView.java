/*
 * Shows a channel's users as an expandable list, and keeps the backing list in the order the
 * adapter reads it by group position. Callers add users in bulk and then sort, or insert one user
 * at its sorted place. Rank and nick changes find the stored user, take it out, change it and
 * insert it again. Expanding a user shows one row with a private-chat button and a menu button.
 * Tapping or long-pressing a user acts on the channel view given by setChannel.
 */
package com.obderex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class UserListView extends ExpandableListView implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Only one attribute is requested, so the color is read back at index 0.
	 */
	private static final int[] ATTRS = new int[]{
		android.R.attr.textColorPrimary
	};
	
	/**
	 * Index in this list is the group position used by the adapter, the button tags and
	 * getItemAtPosition.
	 */
	private final ArrayList<User> mUsersList = new ArrayList<User>();
	/**
	 * Returned by the overridden isEnabled instead of the view's own enabled state.
	 */
	private boolean mEnabled = true;
	private ChannelLayout mLayout;
	private UserListExpandableListAdapter mAdapter;
	private ChannelView mChannel = null;
	/**
	 * Set on each long press, or to null when the long-pressed position has no User.
	 */
	private User mSelectedObject;
	private int mTextColor;

	public UserListView(final Context context) {
		this(context, null);
	}

	public UserListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		// The primary text color falls back to 0 if the theme lacks it. The TypedArray is recycled
		// right after reading.
		final TypedArray values = context.obtainStyledAttributes(attrs, ATTRS);
		mTextColor = values.getColor(0, 0);
		values.recycle();
		init();
	}

	private void init() {
		// A null indicator hides the group expand arrow.
		setGroupIndicator(null);
		setOnItemLongClickListener(this);
		mAdapter = new UserListExpandableListAdapter();
		setAdapter(mAdapter);
	}
	
	public void setChannel(final ChannelView channel) {
		mChannel = channel;
	}
	
	public ChannelView getChannel() {
		return mChannel;
	}

	public void setLayout(final ChannelLayout layout) {
		mLayout = layout;
	}

	public void enable(final boolean enable) {
		mEnabled = enable;
	}

	@Override
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Inserts before the first user that compares greater, so an already sorted list stays sorted.
	 * For example, inserting b into [a, c, d] skips a, stops at c with pos 1, and gives [a, b, c,
	 * d].
	 */
	protected synchronized void addAndSort(final User user) {
		int pos = 0;
		for(final User nick : mUsersList) {
			if(nick.compareTo(user) > 0) {
				mUsersList.add(pos, user);
				updateListView();
				return;
			}
			++pos;
		}
		mUsersList.add(user);
		updateListView();
	}
	
	/**
	 * Stores a copy made with the copy constructor. It neither sorts nor refreshes the view, so
	 * batch callers do both afterwards.
	 */
	public synchronized void addUser(final User user) {
		mUsersList.add(new User(user));
	}
	
	/**
	 * Sorts once after the whole batch rather than once per insert.
	 */
	public synchronized void addUsers(final Collection<User> nicks) {
		mUsersList.ensureCapacity(nicks.size() + mUsersList.size());
		for(final User nick : nicks) {
			addUser(nick);
		}
		Collections.sort(mUsersList);
		updateListView();
	}

	public synchronized void removeAllUsers() {
		mUsersList.clear();
		updateListView();
	}

	/**
	 * Passing false lets a caller remove several users and refresh once.
	 */
	public synchronized void removeUser(final User user, final boolean update) {
		mUsersList.remove(user);
		if(update) {
			updateListView();
		}
	}

	public synchronized void updateListView() {
		mAdapter.notifyDataSetChanged();
	}
	
	public void onClick(final View v) {
		switch(v.getId()) {
			case R.id.userlist_pv: {
				// The tag is the group position set in getChildView.
				final Integer id = (Integer) v.getTag();
				final User u = mUsersList.get(id.intValue());
				mLayout.hideUserList();
				mChannel.getServer().createPV(new ProtectedName(u.getNick()), true);
				break;
			}
			case R.id.userlist_menu: {
				ObdeRex.getInstance().openContextMenu(v);
				break;
			}
		}
	}
	
	public void collapseAll() {
		// At most one group is kept expanded, so collapsing the last one recorded collapses them
		// all.
		final int lastGroup = mAdapter.getLastExpandedGroupPosition();
		collapseGroup(lastGroup);
	}
	
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, 
			final long id) {
		mSelectedObject = (User) this.getItemAtPosition(position);
        if(mSelectedObject == null) {
            return false;
        }
        final String nick = mSelectedObject.getNick();
        mChannel.appendNick(nick);
        return true;
	}

	public User getCurrentlySelectedItem() {
		return mSelectedObject;
	}

	/**
	 * Adds each nick whose lowercase form starts with the given prefix. After a match that has no
	 * channel rank, the first non-match ends the scan. For prefix "a" over [a1 ranked, b, ab, ac,
	 * z], b is skipped, ab sets the flag, and z stops the loop, giving [a1, ab, ac].
	 */
	public synchronized ArrayList<String> getSuggestions(final String nick) {
		final ArrayList<String> list = new ArrayList<String>();
		boolean fin = false;
		for(final User user : mUsersList) {
			final String name = user.getNick().toLowerCase();
			if(name.startsWith(nick)) {
				list.add(user.getNick());
				if(user.getRankChan().length() == 0 ) {
					fin = true;
				}
			} else if(fin) {
				break;
			}
		}
		return list;
	}

	/**
	 * Add a list of users
	 *
	 * @param list list of users to add
	 */
	public void addUsers(final ArrayList<User> list) {
		// An argument typed as ArrayList picks this overload over the Collection one. That means
		// no sort takes place here.
		for(final User u : list) {
			addUser(u);
		}
		updateListView();
	}

	/**
	 * When a user get a rank in the channel, change the rank on the user list
	 *
	 * @param user user who has a new rank
	 * @param rank new rank of the user
	 */
	public synchronized void addUserRank(final String user, final String rank) {
		// The probe User is built only to find the stored instance by equality. The stored
		// instance is then changed in place.
		final User tmpUser = getUser(new User(user, null));
		if(tmpUser != null) {
			// The user is removed before its rank changes and reinserted with addAndSort, so its
			// position is recomputed from the updated object.
			mUsersList.remove(tmpUser);
			tmpUser.addRankChan(rank);
			addAndSort(tmpUser);
		}
	}

	/**
	 * When a user lose a rank, change the rank in the channel
	 *
	 * @param user user who has lost a rank
	 * @param rank rank lost by the user
	 */
	public synchronized void removeUserRank(final String user, final String rank) {
		final User tmpUser = getUser(new User(user, null));
		if(tmpUser != null) {
			mUsersList.remove(tmpUser);
			tmpUser.delRankChan(rank);
			addAndSort(tmpUser);
		}
	}

	/**
	 * When a user change his nick, change it on the user list
	 *
	 * @param oldNick old nick of the user
	 * @param newNick new nick of the user
	 */
	public void renameUser(final String oldNick, final String newNick) {
		// Same remove, change and reinsert sequence as the rank methods, so the renamed user moves
		// to its new sorted place.
		final User oldUser = getUser(new User(oldNick, null));
		if(oldUser != null) {
			mUsersList.remove(oldUser);
			oldUser.setNick(newNick);
			addAndSort(oldUser);
		}
	}

	private synchronized User getUser(final User user) {
		if(!userExists(user)) {
			return null;
		}
		// Returns the instance held in the list, not the probe, so callers change the listed user.
		return mUsersList.get(mUsersList.indexOf(user));
	}

	private synchronized boolean userExists(final User user) {
		return mUsersList.contains(user);
	}

	public void addUser(final int position, final User user) {
		mUsersList.add(position, user);
		updateListView();
	}
	
	public void addUserNoSort(final User user) {
		mUsersList.add(user);
		updateListView();
	}
	
	public class UserListExpandableListAdapter extends BaseExpandableListAdapter {
		
		private class ViewHolder {
			public Button pv_button;
			public Button menu_button;
		}
		
		private LayoutInflater mInflater;
		/**
		 * Starts at 0 until a group is expanded.
		 */
		private int mLastExpandedGroupPosition;
		
		public UserListExpandableListAdapter() {
			mInflater = (LayoutInflater) UserListView.this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public Object getChild(final int groupPosition, final int childPosition) {
			return null;
		}

		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		public int getChildrenCount(final int groupPosition) {
			// Every user has exactly one child row holding its action buttons.
			return 1;
		}

		public View getChildView(final int groupPosition, final int childPosition, 
				final boolean isLastChild, View convertView, final ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.userlist_subitem, null);
				viewHolder = new ViewHolder();
				viewHolder.pv_button = (Button) convertView.findViewById(R.id.userlist_pv);
				viewHolder.pv_button.setOnClickListener(UserListView.this);
				viewHolder.menu_button = (Button) convertView.findViewById(R.id.userlist_menu);
				viewHolder.menu_button.setOnClickListener(UserListView.this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The tags are refreshed on every bind because a recycled row may belong to another
			// user. The menu tags carry the nick and the half-op flag for the context menu.
			viewHolder.pv_button.setTag(groupPosition);
			final User u = mUsersList.get(groupPosition);
			viewHolder.menu_button.setTag(R.id.nick_tag, u.getNick());
			viewHolder.menu_button.setTag(R.id.hasHalfOp_tag, Boolean.valueOf(
					mChannel.getServer().hasHalfop()));
			// The private-chat button is hidden on the row of the server's own user.
			viewHolder.pv_button.setVisibility(mChannel.getServer().getMe().equals(u) ? View.GONE : View.VISIBLE);
			return convertView;
		}
		
		public Object getGroup(final int groupPosition) {
			return mUsersList.get(groupPosition);
		}

		public int getGroupCount() {
			return mUsersList.size();
		}

		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, 
				final ViewGroup parent) {
			// A new row is inflated on each call and convertView is ignored.
			convertView = mInflater.inflate(R.layout.userlist_item, null);
			((TextView)convertView).setTextColor(mTextColor);
			// The list is read under the view's lock, the same one the synchronized list methods
			// use.
			synchronized (UserListView.this) {
				((TextView)convertView).setText(mUsersList.get(groupPosition).getFormattedUserName());
			}
			return convertView;
		}

		public boolean isChildSelectable(final int groupPosition, final int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public void onGroupExpanded(final int groupPosition) {
			// Collapsing the previously expanded group keeps only one user open at a time.
			if (groupPosition != mLastExpandedGroupPosition) {
				collapseGroup(mLastExpandedGroupPosition);
			}
			super.onGroupExpanded(groupPosition);
			mLastExpandedGroupPosition = groupPosition;
		}
		
		public int getLastExpandedGroupPosition() {
			return mLastExpandedGroupPosition;
		}
		
	}
	
}
