/*
 * Wraps a TaskData as a list row and binds it into a download row. The holder looks up its child
 * views once in its constructor, then bindItem fills in the icon, user, filename, size, and a
 * progress bar and remaining-time text that depend on the task's status. shouldUpdate reports
 * TaskData.hasChanged, and every bind ends with setUpdated, so a row asks to be refreshed again
 * only after the task changes once more. Taps go through the fragment's multi-selector, and a tap
 * on the icon that the selector does not consume starts action mode.
 */
package com.obderex.view.dcc;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obderex.R;
import com.obderex.dcc.TaskData;
import com.obderex.dcc.Utilities;
import com.obderex.fragment.dcc.DownloadsFragment;

public class DownloadTaskItem implements Item {

    /**
     * Public and shared with the holder, which reads it during binding and clears its changed
     * flag.
     */
    public TaskData taskData;

    public DownloadTaskItem(TaskData taskData) {
        this.taskData = taskData;
    }

    @Override
    public int getViewType() {
        // Must equal the constant that ViewHolder.Factory.create maps to DownloadTaskViewHolder,
        // otherwise no matching holder is built for this row.
        return 2130903071;
    }

    @Override
    public boolean shouldUpdate() {
        return taskData.hasChanged();
    }

    public static class DownloadTaskViewHolder extends ViewHolder {

        private ImageView mIconView;
        private TextView mUsernameView;
        private TextView mFilenameView;
        private TextView mFilesizeView;
        private TextView mRemainingTimeView;
        private ProgressBar mProgressBar;

        @Override
        public void bindItem(Item item) {
            bindItem((DownloadTaskItem) item);
        }

        public DownloadTaskViewHolder(DownloadsFragment downloadsFragment, View itemView) {
            super(downloadsFragment, itemView);
            mIconView = (ImageView)itemView.findViewById(R.id.download_item_icon);
            mUsernameView = (TextView)itemView.findViewById(R.id.download_item_username);
            mFilenameView = (TextView)itemView.findViewById(R.id.download_item_filename);
            mFilesizeView = (TextView)itemView.findViewById(R.id.download_item_filesize);
            mRemainingTimeView = (TextView)itemView.findViewById(R.id.download_item_remaining_time);
            // A missing text view means the wrong layout was passed, so construction fails at once
            // rather than later at bind time.
            if(mUsernameView == null || mFilenameView == null || mFilesizeView == null ||
                    mRemainingTimeView == null) {
                throw new IllegalArgumentException("itemView must be inflated from DCC download item layout");
            }
            mProgressBar = (ProgressBar)itemView.findViewById(R.id.download_item_progress);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDownloadsFragment.getMultiSelector().tapSelection(DownloadTaskViewHolder.this);
                }
            });
            mIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the selector does not consume the tap, the icon opens action mode and
                    // marks this row selected, so the icon is the way into selection.
                    if(!mDownloadsFragment.getMultiSelector().tapSelection(DownloadTaskViewHolder.this)) {
                        mDownloadsFragment.startSupportActionMode();
                        mDownloadsFragment.getMultiSelector().setSelected(DownloadTaskViewHolder.this, true);
                    }
                }
            });
        }

        public void bindItem(DownloadTaskItem downloadTaskItem) {
            // Falls back to a bundled drawable when no icon is found for the task's file.
            Drawable d = Utilities.queryIcon(downloadTaskItem.taskData.getFile(), mIconView.getContext());
            if(d != null) {
                mIconView.setImageDrawable(d);
            } else {
                mIconView.setImageDrawable(mIconView.getContext().getResources().getDrawable(2130837625));
            }
            mUsernameView.setText(downloadTaskItem.taskData.getUsername());
            mFilenameView.setText(downloadTaskItem.taskData.getFilename());
            mFilesizeView.setText(downloadTaskItem.taskData.getFormattedFilesize());
            // Statuses outside 0 to 4 leave the progress bar and remaining-time text as they were
            // last set on this holder.
            switch(downloadTaskItem.taskData.getStatus()) {
                case 0:
                    mProgressBar.setIndeterminate(true);
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mRemainingTimeView.setText(2131165308);
                    break;
                case 1:
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // Progress is scaled by 100 as a fraction, and the int cast truncates it:
                    // 0.427 gives 42.
                    mProgressBar.setProgress((int)(downloadTaskItem.taskData.getProgress()*100.0f));
                    float speed = downloadTaskItem.taskData.getSpeed();
                    // A zero speed would make the division below infinite, so a fixed text is
                    // shown instead of a time.
                    if(speed == 0.0f) {
                        mRemainingTimeView.setText(2131165263);
                        break;
                    }
                    // Remaining amount divided by speed, truncated to a long: a size of 10,000,000
                    // with 4,000,000 completed and a speed of 200,000 gives 30, which
                    // formatTimeSpan renders.
                    long remaining = (long)((downloadTaskItem.taskData.getFilesize() - downloadTaskItem.taskData.getCompleted())/speed);
                    mRemainingTimeView.setText(Utilities.formatTimeSpan(remaining));
                    break;
                case 2:
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(100);
                    mRemainingTimeView.setText(2131165277);
                    break;
                case 3:
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(0);
                    // Statuses 3 and 4 both reset the bar and hide it completely, and they differ
                    // only in the text shown.
                    mProgressBar.setVisibility(View.GONE);
                    mRemainingTimeView.setText(2131165255);
                    break;
                case 4:
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.GONE);
                    mRemainingTimeView.setText(2131165288);
                    break;
            }
            // Clears the changed flag so that shouldUpdate returns false until the task changes
            // again.
            downloadTaskItem.taskData.setUpdated();
        }
    }
}
