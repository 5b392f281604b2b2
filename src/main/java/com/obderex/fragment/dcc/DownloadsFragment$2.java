/*
 * Action-mode callback for multi-select deletion in DownloadsFragment. It shows the downloads menu
 * and deletes the selected rows through the adapter. On exit it clears every selection and drops
 * the fragment's reference to the mode.
 */
package com.obderex.fragment.dcc;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.obderex.R;
import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;

class DownloadsFragment$2 extends ModalMultiSelectorCallback {
    final DownloadsFragment fragment;

    DownloadsFragment$2(DownloadsFragment downloadsFragment, MultiSelector multiSelector) {
        super(multiSelector);
        this.fragment = downloadsFragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        this.fragment.getActivity().getMenuInflater().inflate(R.menu.fragment_downloads, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_downloadsFragment_delete:
                // Removes the selected task rows and their tasks. The selection is then cleared so
                // that no stale positions stay marked.
                this.fragment.mAdapter.removeSelectedItems();
                this.fragment.mMultiSelector.clearSelections();
                return true;
            default:
                // Menu items other than delete are left unhandled by returning false.
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The fragment's reference is nulled after the superclass runs, so mActionMode never
        // points at a finished mode.
        super.onDestroyActionMode(actionMode);
        this.fragment.mMultiSelector.clearSelections();
        this.fragment.mActionMode = null;
    }
}
