/*
 * Builds and maintains the flat list behind the transfers RecyclerView. The list runs: downloads
 * header (mode 1), its task rows or a placeholder Text, then uploads header (mode 2), its rows or
 * a placeholder. addTask inserts rows and scheduleUpdate refreshes them from the fragment's
 * repeating runnable. removeSelectedItems and the header cancel listeners remove rows and then
 * restore placeholders through addEmptyItems. Each structural change is paired with its notifyItem
 * call, and header statuses are kept in step by updateHeader.
 */
package com.obderex.fragment.dcc;

import android.support.v7.widget.RecyclerView$Adapter;
import android.support.v7.widget.RecyclerView$ViewHolder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obderex.R;
import com.obderex.dcc.Task;
import com.obderex.dcc.TaskData;
import com.obderex.dcc.TaskManager;
import com.obderex.view.dcc.DownloadTaskItem;
import com.obderex.view.dcc.Header;
import com.obderex.view.dcc.Item;
import com.obderex.view.dcc.Text;
import com.obderex.view.dcc.ViewHolder;
import com.obderex.view.dcc.ViewHolder$Factory;

import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment$Adapter extends RecyclerView$Adapter {
    /**
     * Raw list of Item objects in display order. updateHeader relies on index 0 being the
     * downloads header; the shown inserts and removals start at index 1 or skip headers.
     */
    List mItems;
    final DownloadsFragment fragment;

    /**
     * Bridges the raw-typed callback to the typed overload below by casting to the project's
     * ViewHolder.
     */
    public void onBindViewHolder(RecyclerView$ViewHolder viewHolder, int i) {
        onBindViewHolder((ViewHolder) viewHolder, i);
    }

    public DownloadsFragment$Adapter(DownloadsFragment downloadsFragment) {
        super();
        this.fragment = downloadsFragment;
        this.mItems = new ArrayList();
        SparseArray tasks = TaskManager.getInstance().getTasks();
        // Both scans hold the tasks array's monitor, so code that also synchronizes on it cannot
        // change the array between them.
        synchronized (tasks) {
            this.mItems.add(new Header(downloadsFragment.getString(R.string.downloadsFragment_downloads), new DownloadsFragment$Adapter$CancelListener(this, 1), 1));
            boolean hasDownloads = false;
            // This pass keeps only mode 1 tasks in the array's index order; the second pass does
            // the same for mode 2.
            for (int i = 0; i < tasks.size(); i++) {
                TaskData data = ((Task) tasks.valueAt(i)).getData();
                if (data.getMode() == 1) {
                    this.mItems.add(new DownloadTaskItem(data));
                    hasDownloads = true;
                }
            }
            // An empty section gets a Text placeholder, so after construction each header is
            // followed by at least one row.
            if (!hasDownloads) {
                this.mItems.add(new Text(downloadsFragment.getText(R.string.downloadsFragment_no_active_downloads)));
            }
            this.mItems.add(new Header(downloadsFragment.getString(R.string.downloadsFragment_uploads), new DownloadsFragment$Adapter$CancelListener(this, 2), 2));
            boolean hasUploads = false;
            for (int i2 = 0; i2 < tasks.size(); i2++) {
                TaskData data2 = ((Task) tasks.valueAt(i2)).getData();
                if (data2.getMode() == 2) {
                    this.mItems.add(new DownloadTaskItem(data2));
                    hasUploads = true;
                }
            }
            if (!hasUploads) {
                this.mItems.add(new Text(downloadsFragment.getText(R.string.downloadsFragment_no_active_uploads)));
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type doubles as a layout resource id: it is inflated directly and passed to the
        // factory along with the fragment.
        return ViewHolder$Factory.create(i, this.fragment, LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false));
    }

    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.bindItem((Item) this.mItems.get(i));
    }

    @Override
    public int getItemCount() {
        return this.mItems.size();
    }

    @Override
    public int getItemViewType(int i) {
        return ((Item) this.mItems.get(i)).getViewType();
    }

    /**
     * New downloads go at the end of the downloads section, just before the uploads header, and
     * uploads are appended at the end of the list. Example: [DHeader, Text, UHeader, Text] finds
     * the uploads header at 2, drops the Text at 1 and inserts at 1, giving [DHeader, Task,
     * UHeader, Text]. The matching header then gets status 1 and the refresh runnable is posted.
     */
    public void addTask(TaskData taskData) {
        if (taskData.getMode() != 2) {
            for (int i = 1; i < this.mItems.size(); i++) {
                Item item = (Item) this.mItems.get(i);
                if ((item instanceof Header) && ((Header) item).mode == 2) {
                    if (this.mItems.get(i - 1) instanceof Text) {
                        this.mItems.remove(i - 1);
                        notifyItemRemoved(i - 1);
                        // Steps back so the insert lands where the placeholder was, still directly
                        // before the uploads header.
                        i--;
                    }
                    this.mItems.add(i, new DownloadTaskItem(taskData));
                    notifyItemInserted(i);
                    updateHeader(1, 1);
                    break;
                }
            }
        } else {
            this.mItems.add(new DownloadTaskItem(taskData));
            notifyItemInserted(this.mItems.size() - 1);
            updateHeader(2, 1);
        }
        this.fragment.postUpdateListViewRunnable();
    }

    /**
     * Redraws each item that asks for it. A section's header gets status 1 when any of its tasks
     * has status 0 or 1, else 3. Returns true while such a task exists, which keeps
     * DownloadsFragment$1 reposting itself every second.
     */
    public boolean scheduleUpdate() {
        int uploadStatus = 3;
        int downloadStatus = 3;
        boolean active = false;
        for (int i = 0; i < this.mItems.size(); i++) {
            Item item = (Item) this.mItems.get(i);
            if (item.shouldUpdate()) {
                notifyItemChanged(i);
            }
            if ((item instanceof DownloadTaskItem) && (((DownloadTaskItem) item).taskData.getStatus() == 0 || ((DownloadTaskItem) item).taskData.getStatus() == 1)) {
                // Any task row not in mode 1 counts toward the uploads header.
                if (((DownloadTaskItem) item).taskData.getMode() == 1) {
                    downloadStatus = 1;
                } else {
                    uploadStatus = 1;
                }
                active = true;
            }
        }
        updateHeader(1, downloadStatus);
        updateHeader(2, uploadStatus);
        return active;
    }

    /**
     * Inserts the placeholder for an emptied section and resets its header to status 3. Downloads
     * go at index 1, right after the header at 0; uploads go at the end because that section is
     * last. Other modes insert nothing, and updateHeader ignores them.
     */
    final void addEmptyItems(int i) {
        if (i == 1) {
            this.mItems.add(1, new Text(this.fragment.getText(R.string.downloadsFragment_no_active_downloads)));
            notifyItemInserted(1);
        } else if (i == 2) {
            this.mItems.add(new Text(this.fragment.getText(R.string.downloadsFragment_no_active_uploads)));
            notifyItemInserted(this.mItems.size() - 1);
        }
        updateHeader(i, 3);
    }

    /**
     * The downloads header is read from index 0 directly. The uploads header is found by scanning
     * from index 1; nothing changes if it is absent or the mode is neither 1 nor 2.
     */
    private void updateHeader(int mode, int status) {
        if (mode == 1) {
            ((Header) this.mItems.get(0)).status = status;
            notifyItemChanged(0);
        } else if (mode == 2) {
            int position = 1;
            while (true) {
                if (position >= this.mItems.size()) {
                    return;
                }
                Item item = (Item) this.mItems.get(position);
                if ((item instanceof Header) && ((Header) item).mode == 2) {
                    ((Header) item).status = status;
                    notifyItemChanged(position);
                    return;
                }
                position++;
            }
        }
    }

    private boolean hasDownload() {
        return hasItem(1);
    }

    private boolean hasUpload() {
        return hasItem(2);
    }

    /**
     * True when any task row has the given mode, found by a linear scan over all items.
     */
    private boolean hasItem(int i) {
        for (int i2 = 0; i2 < this.mItems.size(); i2++) {
            Item item = (Item) this.mItems.get(i2);
            if ((item instanceof DownloadTaskItem) && ((DownloadTaskItem) item).taskData.getMode() == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each selected task row and deletes its task from TaskManager; selected headers and
     * placeholders are skipped. The scan runs from the end and stops before index 0, so the
     * downloads header is never checked. Positions come out in descending order, so removing them
     * in that order keeps the remaining indices valid.
     */
    void removeSelectedItems() {
        List<Integer> positions = new ArrayList<>();
        for (int size = this.mItems.size() - 1; size > 0; size--) {
            if (this.fragment.mMultiSelector.isSelected(size, 0)) {
                Item item = (Item) this.mItems.get(size);
                if (item instanceof DownloadTaskItem) {
                    TaskManager.getInstance().remove(((DownloadTaskItem) item).taskData.getId());
                    notifyItemRemoved(size);
                    positions.add(Integer.valueOf(size));
                }
            }
        }
        boolean removed = !positions.isEmpty();
        boolean downloadRemoved = false;
        boolean uploadRemoved = false;
        for (Integer num : positions) {
            // The mode is read before the row is removed, because the index no longer holds it
            // afterwards.
            if (((DownloadTaskItem) this.mItems.get(num.intValue())).taskData.getMode() == 1) {
                downloadRemoved = true;
            } else {
                uploadRemoved = true;
            }
            this.mItems.remove(num.intValue());
        }
        // Sections left empty get their placeholder back. Once neither section has a task, the
        // action mode is finished, and DownloadsFragment$2 then clears the selection.
        if (removed) {
            if (downloadRemoved && !hasDownload()) {
                addEmptyItems(1);
            }
            if (uploadRemoved && !hasUpload()) {
                addEmptyItems(2);
            }
            if (!hasDownload() && !hasUpload()) {
                this.fragment.mActionMode.finish();
            }
        }
    }
}
