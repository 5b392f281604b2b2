/*
 * Click handler for a section header's cancel control. It deletes every task row whose task mode
 * equals the mode given at construction, removing each task from TaskManager. It then restores
 * that section's placeholder through addEmptyItems.
 */
package com.obderex.fragment.dcc;

import android.view.View;

import com.obderex.dcc.TaskManager;
import com.obderex.view.dcc.DownloadTaskItem;
import com.obderex.view.dcc.Item;

import java.util.ArrayList;
import java.util.List;

class DownloadsFragment$Adapter$CancelListener implements View.OnClickListener {
    private int mMode;
    final DownloadsFragment$Adapter adapter;

    /**
     * The adapter passes mode 1 for the downloads header and 2 for the uploads header.
     */
    DownloadsFragment$Adapter$CancelListener(DownloadsFragment$Adapter adapter, int mode) {
        this.adapter = adapter;
        this.mMode = mode;
    }

    public void onClick(View view) {
        boolean removed = false;
        List<Integer> positions = new ArrayList<>();
        // Walk backwards so that removing an item does not shift the positions still to be removed
        for (int i = this.adapter.mItems.size() - 1; i >= 0; i--) {
            Item item = (Item) this.adapter.mItems.get(i);
            if ((item instanceof DownloadTaskItem) && ((DownloadTaskItem) item).taskData.getMode() == this.mMode) {
                TaskManager.getInstance().remove(((DownloadTaskItem) item).taskData.getId());
                this.adapter.notifyItemRemoved(i);
                // Each position is notified during the scan but removed from the list only
                // afterwards. Because positions are collected in descending order, both refer to
                // indices that are still valid.
                positions.add(Integer.valueOf(i));
            }
        }
        // Set only when some row matched. A section that holds just its placeholder therefore does
        // not get a second one.
        if (!positions.isEmpty()) {
            removed = true;
        }
        for (Integer num : positions) {
            this.adapter.mItems.remove(num.intValue());
            removed = true;
        }
        if (removed) {
            this.adapter.addEmptyItems(this.mMode);
        }
    }
}
