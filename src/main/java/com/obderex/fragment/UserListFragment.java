package com.obderex.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obderex.R;
import com.obderex.irc.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class show nicknames of a user list. This is an adapted {@code ListFragment}
 */
public class UserListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
    private OnUserSelectedListener mListener;
    private int mTopPadding;
    private boolean mListShown;
    private boolean mListAvailable;

    /**
     * Construct a new user list fragment.
     */
    public UserListFragment() {
        setListAdapter(new Adapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list state may be set before the view exists, so the saved flag is applied once the
        // activity is created.
        setListShown(mListShown);
        // From this point on, usersListReceived may toggle the list views directly.
        mListAvailable = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The adapter cannot inflate rows until it has a context; onDetach clears it again, so
        // getView must not run while detached.
        getCustomAdapter().setContext(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        getCustomAdapter().setContext(null);
    }

    /**
     * Set the default top padding in the list.
     * This padding is used when the custom view is applied.
     * @param topPadding the top padding in pixels
     */
    public void setTopPadding(int topPadding) {
        mTopPadding = topPadding;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mListener == null) {
            return;
        }

        // Position comes from the ListView, so header rows or padding could give null; those
        // clicks are ignored.
        User user = (User)getListView().getItemAtPosition(position);
        if (user != null) {
            mListener.onUserSelected(user);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Apply another padding that listFragment because the parent layout doesn't takes care of it anymore
        getListView().setPadding(getListView().getPaddingLeft(), mTopPadding, getListView().getPaddingRight(), getListView().getPaddingBottom());
        getListView().setOnItemLongClickListener(this);
    }

    /**
     * Notify to the ListFragment to show it's views (progress bar/list view).
     */
    public void usersListReceived() {
        // Remembered so a list that arrives before onActivityCreated is still shown once the views
        // exist.
        mListShown = true;
        if (mListAvailable) {
            setListShown(true);
        }
    }

    /**
     * Get the custom adapter associated to the list.
     * @return the user list adapter
     */
    public Adapter getCustomAdapter() {
        return (Adapter)getListAdapter();
    }

    /**
     * Set the functor which will be called when a user is selected in the list.
     * @param functor an OnUserSelectedListener handler
     */
    public void setOnUserSelectedListener(OnUserSelectedListener functor) {
        mListener = functor;
    }

    @Override
    public boolean onItemLongClick(AdapterView av, View v, int position, long id) {
        if (null == mListener) {
            // Returning false lets the long press fall through when no listener is set or no user
            // is at that spot.
            return false;
        }

        User user = (User)getListView().getItemAtPosition(position);
        if (user == null) {
            return false;
        } else {
            return mListener.onUserSelectedLongPress(user);
        }
    }

    /**
     * Adapter holding the users shown in the list.
     */
    class Adapter extends BaseAdapter {
        /**
         * Kept sorted by User.compareTo when filled through addUserAndSort; addUser and addUsers
         * append or insert with no sorting.
         */
        private final ArrayList mList = new ArrayList();
        private LayoutInflater mInflater;

        /**
         * Set the context used to inflate the item views.
         * @param context the context, or null to release the inflater.
         */
        public void setContext(Context context) {
            if (null == context) {
                mInflater = null;
            }else {
                mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }


        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // When convertView is not null, we can reuse it directly, there is no need
                // to re-inflate it.
                convertView = mInflater.inflate(R.layout.user_item, null);
            }

            ((TextView)convertView).setText(((User)mList.get(position)).getFormattedUserName());

            return convertView;
        }

        /**
         * Get nick suggestions with the prefix given.
         * @param filter match the text in the prefix
         * @return a new ArrayList with match nick
         */
        public synchronized ArrayList getSuggestions(String filter) {
            // Nicks are lowercased with a fixed locale, so filter must already be lowercase for
            // any match. On an empty filter every nick matches.
            Iterator iterator = mList.iterator();
            ArrayList listStr = new ArrayList();

            // Relies on ranked users coming first: after the first unranked match, the first
            // non-match ends the search.
            boolean breakAutoNext = false;
            while (iterator.hasNext()) {
                User user = (User)iterator.next();
                if (user.getNick().toLowerCase(Locale.US).startsWith(filter)) {
                    listStr.add(user.getNick());

                    // If no more user have better grade than normal.
                    if (user.getRankChan().length() == 0) {
                        // An empty rank string marks a normal user; from here on, matches are
                        // expected to be contiguous.
                        breakAutoNext = true;
                    }
                } else if (breakAutoNext) {
                    break;
                }
            }

            return listStr;
        }

        /**
         * Add a copy of a user in the list of user without sorting.
         * @param user User object to add to the list.
         * @param updateDisplay notify the Adapter to refresh view.
         */
        public synchronized void addUser(User user, boolean updateDisplay) {
            // Stores a copy, so later changes to the caller's User do not reach the list.
            mList.add(new User(user));
            if (updateDisplay) {
                notifyDataSetChanged();
            }
        }

        /**
         * Stores the given object itself, not a copy, at index lastRank, which must lie within 0
         * to size.
         */
        public synchronized void addUser(int lastRank, User user) {
            mList.add(lastRank, user);
            notifyDataSetChanged();
        }

        /**
         * Add to the list users contained in the collection. No duplication
         * check is done.
         * @param users collection of Users object to add.
         */
        public synchronized void addUsers(Collection users) {
            // Grows the backing array once for the whole batch; each add skips its own notify, and
            // a single notify follows.
            mList.ensureCapacity(mList.size() + users.size());
            Iterator iterator = users.iterator();
            while (iterator.hasNext()) {
                addUser((User)iterator.next(), false);
            }

            notifyDataSetChanged();
        }

        /**
         * Remove all users in the list and notify to refresh the view.
         */
        public synchronized void removeAllUsers() {
            mList.clear();
            notifyDataSetChanged();
        }

        /**
         * Remove a user from the list.
         * @param user user object to remove
         */
        public synchronized void removeUser(User user) {
            // Removal relies on User.equals; if nothing is equal the list is unchanged, but the
            // adapter is still notified.
            mList.remove(user);
            notifyDataSetChanged();
        }

        /**
         * Give rank to a user in the list and notify to update.
         * @param nick user nick to rank or derank
         * @param rank rank given to or taken from the user
         * @param isNegative if true that mean that rank is removed to the user
         */
        public synchronized void editRankToUser(String nick, String rank, boolean isNegative) {
            // Retrieve the user in the list
            User tmp = getUser(new User(nick, null));
            if (tmp != null) {
                // We remove the user from the list.
                mList.remove(tmp);
                // Update the user.
                if (isNegative) {
                    tmp.delRankChan(rank);
                } else {
                    tmp.addRankChan(rank);
                }
                // Add and sort the user again.
                addUserAndSort(tmp);
            }
        }

        /**
         * Rename a user in user list (it's supposed that the new user name is not present in the
         * list of user). The user is also resorted according to his new nickname.
         * @param nick user nick to rename
         * @param newNick new user nick
         */
        public synchronized void renameUser(String nick, String newNick) {
            // Retrieve the user in the list
            User tmp = getUser(new User(nick, null));
            if (tmp != null) {
                // We remove the user from the list.
                mList.remove(tmp);
                // Change the user name.
                tmp.setNick(newNick);
                // Add and sort the user again.
                addUserAndSort(tmp);
            }
        }

        /**
         * Linear insertion before the first element that compares greater, so among equals the new
         * one goes last. For example, ranks [a, c] with b gives [a, b, c].
         */
        private synchronized void addUserAndSort(User person) {
            Iterator iterator = mList.iterator();
            int idx = 0;
            while (iterator.hasNext()) {
                int cmp = ((User)iterator.next()).compareTo(person);
                if (cmp > 0) {
                    mList.add(idx, person);
                    notifyDataSetChanged();
                    return;
                }

                ++idx;
            }

            // Nothing compared greater, or the list was empty, so the user goes at the end.
            mList.add(person);
            notifyDataSetChanged();
        }

        /**
         * Return a User object when the nick matches. The compare method is
         * applied on the class User.
         * @param user user to compare
         * @return the user object from the list
         */
        private synchronized User getUser(User user) {
            // Two equality scans; returns the stored instance, not the probe, so changes made to
            // it reach the list.
            if (mList.contains(user)) {
                return (User)mList.get(mList.indexOf(user));
            } else {
                return null;
            }
        }
    }

    /**
     * This interface provides a callback when there is a selection of a user.
     */
    public interface OnUserSelectedListener {
        /**
         * This method defines the behavior when a user is clicked in the list.
         * @param user user to select.
         */
        public void onUserSelected(User user);
        /**
         * Define the behavior when user select user
         * @param user selected user
         * @return true if value was consumed
         */
        public boolean onUserSelectedLongPress(User user);
    }
}
