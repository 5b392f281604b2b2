/*
 * Supplies the view pager with its pages by asking the activity to map positions to fragments,
 * titles and controllers. The activity lays pages out as leading stand-alone pages, then each
 * cached server followed by its channels, then trailing stand-alone pages. The server cache is
 * held here and filled by the activity's cache methods. getItem records the position each page was
 * handed out at, so that getItemPosition can keep pages that did not move and let the pager
 * rebuild the rest.
 */
package com.obderex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.WorkaroundFragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.obderex.fragment.ChannelFragment;
import com.obderex.fragment.HomeFragment;
import com.obderex.fragment.PageFragment;
import com.obderex.irc.Channel;

public class ObdeRex$AndroPagerAdapter extends WorkaroundFragmentStatePagerAdapter {
    final ObdeRex activity;

    /**
     * Server cache keyed by server id. SparseArray keeps its keys in ascending order, and that
     * order sets the order of server groups in the pager.
     */
    private final SparseArray<ObdeRex$ServerWrapper> mServersList = new SparseArray<>();

    public ObdeRex$AndroPagerAdapter(ObdeRex act, FragmentManager mgr) {
        super(mgr);
        activity = act;
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment fragment = activity.getPageAtPosition(position, true);
        // create is true, so a missing server or channel fragment is built first. The recorded
        // position is what getItemPosition compares against later.
        fragment.setLastPositionInsidePager(position);
        return fragment;
    }

    @Override
    public int getCount() {
        // Stays zero until the service is bound. Each server whose weak reference still holds
        // counts once, plus its channels, and every stand-alone page adds one; e.g. one server
        // with two channels and one stand-alone page gives 4.
        int count = 0;

        if (activity.mBoundService != null) {
            final SparseArray<ObdeRex$ServerWrapper> servers = this.getServerList();

            for (int i = 0; i < servers.size(); i++) {
                ObdeRex$ServerWrapper wrapper = servers.valueAt(i);

                if (wrapper.server.get() == null) {
                    continue;
                }

                // One page for the server itself plus one per channel
                count += 1 + (wrapper.channels == null ? 0 : wrapper.channels.size());
            }

            count += activity.mPageList.size();
        }

        return count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof HomeFragment) {
            ((HomeFragment)object).close();
        }

        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // A page keeps its place only if its current position equals the one recorded in getItem.
        // Home fragments and other objects get POSITION_NONE, so notifyDataSetChanged rebuilds
        // them.
        if (!(object instanceof HomeFragment) && object instanceof PageFragment) {
            PageFragment pageFrag = (PageFragment)object;

            if (activity.getPositionForPage(pageFrag) == pageFrag.getLastPositionInsidePager()) {
                return POSITION_UNCHANGED;
            }
        }

        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (activity.mBoundService == null) {
            return null;
        }

        PageFragment page = activity.getPageAtPosition(position, false);

        // A page that has not been built yet falls back to its controller's title.
        if (page == null) {
            Channel controller = activity.getControllerAtPosition(position);
            return controller.getTitle();
        }

        return page.getTitle();
    }

    public SparseArray<ObdeRex$ServerWrapper> getServerList() {
        return mServersList;
    }

    public boolean hasPanelOpened(int position) {
        PageFragment fragment = activity.getPageAtPosition(position, false);

        if (fragment == null) {
            return false;
        } else if (!(fragment instanceof ChannelFragment)) {
            return false;
        } else {
            ChannelFragment panel = (ChannelFragment) fragment;
            // True only for a channel page that has a user list and shows it open.
            return !panel.hasUserList() ? false : panel.isUserListOpened();
        }
    }
}
