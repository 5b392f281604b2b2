package com.obderex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.Server;
import com.obderex.irc.Service;

/**
 * A page bound to a controller (a server, a channel or a query) held by the service. The fragment
 * only keeps the server id and the name in its arguments, so that it can find its controller again
 * after being recreated.
 */
public abstract class BaseChannelFragment extends PageFragment {
    /**
     * Null until the service has been reached and holds the controller. Every use must allow for
     * null.
     */
    protected Channel mController;

    /**
     * Tied to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores the arguments used to find the controller of the fragment.
     *
     * @param serverId the id of the server in the service
     * @param name the name of the channel or query, null for the server page
     * @param fragment the fragment to set the arguments on
     * @return the given fragment
     */
    public static BaseChannelFragment setFragmentArguments(int serverId, String name, BaseChannelFragment fragment) {
        Bundle args = new Bundle();
        // These keys are read back in onViewCreated. Renaming them breaks fragments restored from
        // a saved state.
        args.putInt("obderex:server_id", serverId);
        args.putString("obderex:name", name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @return the layout inflated as the view of the fragment
     */
    protected abstract int getLayout();

    /**
     * Finds the controller of the fragment in the service.
     *
     * @return the controller, or null if the service doesn't have it (anymore)
     */
    protected abstract Channel retrieveControllerFromService(Service service, int serverId, String name);

    /**
     * Fills the actions submenu of the options menu.
     *
     * @return true if the submenu has entries, false to hide it
     */
    protected abstract boolean buildActionsMenu(SubMenu menu);

    /**
     * Handles a click on an entry of the actions submenu.
     *
     * @return true if the item was handled
     */
    protected abstract boolean onActionsItemSelected(MenuItem item);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayout(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fragment restored with the activity is created before the service is bound, so the
        // controller is looked up once the service is there.
        final ObdeRex activity = (ObdeRex) getActivity();
        activity.runWithService(new Runnable() {
            @Override
            public void run() {
                Bundle args = getArguments();
                // A missing server id reads as 0.
                mController = retrieveControllerFromService(activity.getService(),
                        args.getInt("obderex:server_id"), args.getString("obderex:name"));

                if (mController != null) {
                    // The views are ready: the controller can give them its messages and users.
                    mController.setAssociatedFragment((ChannelFragment) BaseChannelFragment.this);
                    // The menu needs the controller, so it is only asked for from now on.
                    setHasOptionsMenu(true);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The userlist toggle is always added, whatever the controller.
        menu.add(0, R.id.toggle_userlist, 0, R.string.menu_toggle_userlist)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SubMenu actions = menu.addSubMenu(R.string.menu_actions);
        actions.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // An actions submenu without entries is hidden.
        actions.getItem().setVisible(buildActionsMenu(actions));
    }

    public Channel getController() {
        return mController;
    }

    /**
     * @return the name of the controller, or the name given in the arguments while there is no
     *         controller
     */
    public String getName() {
        // Before the lookup this is the name from the arguments, which is null for the server
        // page.
        return mController != null ? mController.getName() : getArguments().getString("obderex:name");
    }

    /**
     * @return the server of the controller, or null while there is no controller
     */
    public Server getServer() {
        return mController == null ? null : mController.getServer();
    }

    public boolean isLinked() {
        return mController != null && mController.isLinked();
    }

    /**
     * Sets the padding at the top of the page.
     *
     * @param newPadding the top padding in pixels
     */
    public void updatePadding(int newPadding) {
        View view = getView();
        if (view != null) {
            // Only the top padding changes. While there is no view, nothing happens.
            view.setPadding(view.getPaddingLeft(), newPadding, view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /**
     * Runs the runnable on the UI thread; it can be called from any thread.
     */
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Asks the activity to build the options menu again.
     */
    public void invalidateOptionsMenu() {
        // Needs the fragment to be attached, since getSherlockActivity() is null otherwise.
        getSherlockActivity().supportInvalidateOptionsMenu();
    }
}
