/*
 * Supplies ViewPager pages as fragments, keeping each live fragment in mFragments and the saved
 * state of each destroyed one in mSavedState, both indexed by page position. instantiateItem and
 * destroyItem queue their adds and removes in one shared transaction, which finishUpdate commits
 * and runs, so the pager must call finishUpdate after each batch. saveState writes both lists into
 * a Bundle that restoreState reads back. clear empties both lists, so getItem is asked again for
 * every page.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A copy of FragmentStatePagerAdapter whose fragment and saved-state lists can be emptied with
 * clear(), which the stock class keeps private.
 */
public abstract class ClearableFragmentStatePagerAdapter extends PagerAdapter {
    private static final String TAG = "ClearableFragmentStatePagerAdapter";

    private final FragmentManager mFragmentManager;
    /**
     * Begun on first need by instantiateItem or destroyItem and shared by both until finishUpdate
     * commits it; null between updates.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * A null entry means nothing is held at that position. The list is grown with nulls when a
     * higher position is written.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private Fragment mCurrentPrimaryItem = null;

    public ClearableFragmentStatePagerAdapter(final FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Forgets every page held so far: the fragments restored or created for each position and the
     * states saved when they were destroyed. The next instantiateItem asks getItem again, so pages
     * kept from an earlier activity are not shown at positions that now hold other pages.
     */
    public void clear() {
        mSavedState.clear();
        mFragments.clear();
    }

    @Override
    public void startUpdate(final ViewGroup container) {
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // If we already have this item instantiated, there is nothing
        // to do. This can happen when we are restoring the entire pager
        // from its saved state, where the fragment manager has already
        // taken care of restoring the fragments we previously had instantiated.
        if (mFragments.size() > position) {
            final Fragment f = mFragments.get(position);
            if (f != null) {
                return f;
            }
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        final Fragment fragment = getItem(position);
        // A page destroyed earlier gets back the state saved in destroyItem, so it resumes as it
        // was left.
        if (mSavedState.size() > position) {
            final Fragment.SavedState fss = mSavedState.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so that set can write the position, e.g. size 2 and position 4 adds
        // entries 2, 3 and 4.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // Pages start hidden; only setPrimaryItem shows the menu and the visible hint of the
        // current page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        final Fragment fragment = (Fragment) object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // The state is saved before the remove is queued, so instantiateItem can hand it to a new
        // fragment for this position.
        mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
        mFragments.set(position, null);

        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        final Fragment fragment = (Fragment) object;
        // Only a change of primary page swaps the flags, so repeated calls for the same page do
        // nothing.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(final ViewGroup container) {
        if (mCurTransaction != null) {
            // This commit does not throw when the activity's state is already saved.
            // executePendingTransactions then runs it at once, so the added fragments have views
            // before the pager calls isViewFromObject.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (mSavedState.size() > 0) {
            state = new Bundle();
            final Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
            mSavedState.toArray(fss);
            // Entries for positions with no saved state are stored as nulls and come back as
            // nulls.
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < mFragments.size(); i++) {
            final Fragment f = mFragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                // The key is "f" followed by the position, e.g. "f3" for position 3; restoreState
                // parses the number back from it.
                final String key = "f" + i;
                mFragmentManager.putFragment(state, key, f);
            }
        }
        // This is null when neither list holds anything, and restoreState then leaves both lists
        // as they are.
        return state;
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
        if (state != null) {
            final Bundle bundle = (Bundle) state;
            // The class loader lets the Bundle unparcel the Fragment.SavedState entries.
            bundle.setClassLoader(loader);
            final Parcelable[] fss = bundle.getParcelableArray("states");
            mSavedState.clear();
            mFragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    mSavedState.add((Fragment.SavedState) fss[i]);
                }
            }
            final Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                if (key.startsWith("f")) {
                    // E.g. "f3" gives index 3. The key "states" does not start with "f", so it is
                    // never parsed here.
                    final int index = Integer.parseInt(key.substring(1));
                    final Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (mFragments.size() <= index) {
                            mFragments.add(null);
                        }
                        f.setMenuVisibility(false);
                        mFragments.set(index, f);
                    } else {
                        Log.w(TAG, "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
