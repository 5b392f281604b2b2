/*
 * Describes a section header row with a text, a click listener and a status, and binds it into a
 * holder whose cancel button fades in or out. The holder starts the button fully transparent.
 * bindItem attaches the item's listener and then, by status, either makes the button visible and
 * animates it to full alpha, or fades it to zero and sets it to GONE once the fade ends.
 * shouldUpdate is always false, so a status change shows only when the row is bound again.
 */
package com.obderex.view.dcc;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obderex.R;
import com.obderex.fragment.dcc.DownloadsFragment;

public class Header implements Item {

    /**
     * Starts at 3, the value that fades the button out. Binding handles only 1 and 3, and any
     * other value leaves the button as it is.
     */
    public int status = 3;

    public CharSequence header;
    public View.OnClickListener listener;
    public int mode;

    public Header(CharSequence header, View.OnClickListener listener, int mode) {
        this.header = header;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public int getViewType() {
        return 2130903070;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }

    public static class HeaderViewHolder extends ViewHolder {

        private TextView mHeaderView;
        Button mCancelButton;

        @Override
        public void bindItem(Item item) {
            bindItem((Header) item);
        }

        public HeaderViewHolder(DownloadsFragment downloadsFragment, View v) {
            super(downloadsFragment, v);
            mHeaderView = (TextView)v.findViewById(R.id.dcc_download_header_text);
            mCancelButton = (Button)v.findViewById(R.id.dcc_download_header_close_button);
            // The button starts invisible, so the first status-1 bind fades it in from zero.
            ViewCompat.setAlpha(mCancelButton, 0.0f);
            if(mHeaderView == null || mCancelButton == null) {
                throw new IllegalArgumentException("Header must use dcc_download_header layout");
            }
        }

        public void bindItem(Header header) {
            mHeaderView.setText(header.header);
            mCancelButton.setOnClickListener(header.listener);
            switch(header.status) {
                case 1:
                    mCancelButton.setVisibility(View.VISIBLE);
                    ViewCompat.animate(mCancelButton).alpha(1.0f).setDuration(100).start();
                    break;
                case 3:
                    ViewCompat.animate(mCancelButton).alpha(0.0f).setDuration(100)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mCancelButton.setVisibility(View.GONE);
                                }
                            }).start();
                    break;
            }
        }
    }
}
