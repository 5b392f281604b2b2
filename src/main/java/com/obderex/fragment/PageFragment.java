package com.obderex.fragment;

import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A page of the main screen: the server, channel and query pages of the pager, and the home page.
 */
public abstract class PageFragment extends SherlockFragment {
    /**
     * Stays -1 until the pager adapter calls setLastPositionInsidePager, so -1 tells a page that
     * was never placed.
     */
    private int mLastPositionInsidePager = -1;

    /**
     * Closes the page: what closing means depends on the page (part a channel, remove a server,
     * stop the home page's work).
     */
    public abstract void close();

    /**
     * @return the title shown for this page
     */
    public abstract CharSequence getTitle();

    /**
     * @return the subtitle shown under the title, or null when there is none
     */
    public CharSequence getSubtitle() {
        return null;
    }

    /**
     * Two pages are equal when they are the same fragment, or fragments of the same class showing
     * the same title (the characters only; colours and strike-through are ignored).
     *
     * @param pageFragment the page to compare with, may be null
     * @return true if both fragments show the same page
     */
    public boolean arePagesEqual(PageFragment pageFragment) {
        if (this == pageFragment) {
            return true;
        }

        // The check is on the exact class, so a subclass page is never equal to its parent's, even
        // with the same title.
        if (pageFragment == null || getClass() != pageFragment.getClass()) {
            return false;
        }

        // TextUtils.equals compares the characters only, so a struck-through title matches a plain
        // one; two null titles count as equal.
        return TextUtils.equals(getTitle(), pageFragment.getTitle());
    }

    /**
     * Where a stand-alone page goes in the pager: 1 before the server pages, 2 after them.
     *
     * @return the preferred position, 2 unless a page says otherwise
     */
    public int getPreferredPosition() {
        return 2;
    }

    /**
     * @return true while this page is the one shown by the pager
     */
    public boolean isCurrentPage() {
        // The pager adapter sets the hint to true on its primary page only.
        return getUserVisibleHint();
    }

    /**
     * @return the last position the pager adapter gave this page, or -1 if it never did
     */
    public int getLastPositionInsidePager() {
        return mLastPositionInsidePager;
    }

    public void setLastPositionInsidePager(int position) {
        mLastPositionInsidePager = position;
    }
}
