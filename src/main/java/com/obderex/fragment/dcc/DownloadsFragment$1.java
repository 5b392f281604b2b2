/*
 * Repeating refresh task for DownloadsFragment. While an adapter exists and the fragment is
 * resumed, it refreshes the rows and reposts itself every 1000 ms as long as some task is active.
 * Otherwise it clears the posted flag so postUpdateListViewRunnable can restart it.
 */
package com.obderex.fragment.dcc;

class DownloadsFragment$1 implements Runnable {
    final DownloadsFragment fragment;

    DownloadsFragment$1(DownloadsFragment downloadsFragment) {
        this.fragment = downloadsFragment;
    }

    @Override
    public void run() {
        if (this.fragment.mAdapter != null && this.fragment.mShouldUpdate) {
            if (this.fragment.mAdapter.scheduleUpdate()) {
                this.fragment.mHandler.postDelayed(this, 1000);
                return;
            }
            this.fragment.mUpdateListViewRunnablePosted = false;
        }
        this.fragment.mUpdateListViewRunnablePosted = false;
    }
}
