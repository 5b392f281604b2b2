/*
 * Shows current DCC transfers in a RecyclerView backed by DownloadsFragment$Adapter. While
 * resumed, it listens on the default EventBus: new tasks are inserted, and task updates start the
 * refresh runnable. mUpdateListViewRunnablePosted and mShouldUpdate together keep a single refresh
 * loop running only while the fragment is resumed. Multi-select deletion runs through an action
 * mode started with the DownloadsFragment$2 callback.
 */
package com.obderex.fragment.dcc;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ActionMode$Callback;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obderex.R;
import com.obderex.dcc.Utilities;
import com.obderex.events.dcc.TaskExecutedEvent;
import com.obderex.events.dcc.TaskUpdatedEvent;
import com.bignerdranch.android.multiselector.MultiSelector;

import de.greenrobot.event.EventBus;

public class DownloadsFragment extends Fragment {
    DownloadsFragment$Adapter mAdapter;
    ActionMode mActionMode;
    MultiSelector mMultiSelector = new MultiSelector();
    boolean mShouldUpdate;
    Handler mHandler;
    /**
     * True while mUpdateListViewRunnable is queued or rescheduling itself; the runnable clears it
     * when it stops.
     */
    boolean mUpdateListViewRunnablePosted;
    Runnable mUpdateListViewRunnable = new DownloadsFragment$1(this);

    public MultiSelector getMultiSelector() {
        return mMultiSelector;
    }

    /**
     * Declared after mMultiSelector because field initializers run in declaration order, so the
     * callback receives a non-null selector.
     */
    private ActionMode$Callback mDeleteMode = new DownloadsFragment$2(this, mMultiSelector);

    public void startSupportActionMode() {
        mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mDeleteMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created on the thread inflating the view, so the refresh runnable posted through it runs
        // on that thread's looper.
        mHandler = new Handler();

        View v = inflater.inflate(R.layout.fragment_downloads, container, false);

        mAdapter = new DownloadsFragment$Adapter(this);

        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycle_downloadsFragment);
        rv.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

        // Event delivery stops while paused. Clearing mShouldUpdate makes the runnable stop at its
        // next run instead of rescheduling.
        mShouldUpdate = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        mShouldUpdate = true;

        // Restarts the refresh loop, which may have stopped while paused.
        postUpdateListViewRunnable();
    }

    @Override
    public void onDestroy() {
        Utilities.clearIconsCache();

        super.onDestroy();
    }

    /**
     * An update only triggers a refresh pass; the event's task is not read.
     */
    public void onEventMainThread(TaskUpdatedEvent e) {
        postUpdateListViewRunnable();
    }

    /**
     * addTask inserts the row and also posts the refresh runnable.
     */
    public void onEventMainThread(TaskExecutedEvent e) {
        mAdapter.addTask(e.task);
    }

    /**
     * The flag keeps at most one copy of the runnable queued. The runnable clears it when it
     * stops, so the next call can restart the loop.
     */
    final void postUpdateListViewRunnable() {
        if (!mUpdateListViewRunnablePosted) {
            mUpdateListViewRunnablePosted = true;
            mHandler.post(mUpdateListViewRunnable);
        }
    }

}
