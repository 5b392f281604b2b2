/*
 * Base holder for the download list. Each holder is tied to the fragment's multi-selector and
 * keeps the fragment for its click handlers, and Factory maps a view type to the matching
 * subclass.
 */
package com.obderex.view.dcc;

import android.view.View;

import com.obderex.fragment.dcc.DownloadsFragment;
import com.bignerdranch.android.multiselector.SwappingHolder;

public abstract class ViewHolder extends SwappingHolder {

    protected DownloadsFragment mDownloadsFragment;

    public abstract void bindItem(Item item);

    public ViewHolder(DownloadsFragment downloadsFragment, View v) {
        super(v, downloadsFragment.getMultiSelector());
        mDownloadsFragment = downloadsFragment;
    }

    public static class Factory {

        /**
         * These type constants must match each Item's getViewType. An unknown type throws instead
         * of returning null.
         */
        public static ViewHolder create(int viewType, DownloadsFragment fragment, View v) {
            switch (viewType) {
                case 2130903070:
                    return new Header.HeaderViewHolder(fragment, v);
                case 2130903071:
                    return new DownloadTaskItem.DownloadTaskViewHolder(fragment, v);
                case 2130903072:
                    return new Text.TextViewHolder(fragment, v);
                default:
                    throw new IllegalArgumentException("No ViewHolder found for type " + viewType);
            }
        }
    }
}
