/*
 * A plain text list row. Its holder requires the item view itself to be a TextView and sets the
 * item's text on it, and the row never asks to be refreshed.
 */
package com.obderex.view.dcc;

import android.view.View;
import android.widget.TextView;

import com.obderex.fragment.dcc.DownloadsFragment;

public class Text implements Item {

    public CharSequence text;

    public Text(CharSequence text) {
        this.text = text;
    }

    @Override
    public int getViewType() {
        return 2130903072;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }

    public static class TextViewHolder extends ViewHolder {

        @Override
        public void bindItem(Item item) {
            bindItem((Text) item);
        }

        public TextViewHolder(DownloadsFragment downloadsFragment, View v) {
            super(downloadsFragment, v);
            // Checked here because bindItem casts itemView to TextView, so a wrong layout fails at
            // construction rather than at bind time.
            if(!TextView.class.isInstance(v)) {
                throw new IllegalArgumentException("itemView must be a TextView");
            }
        }

        public void bindItem(Text text) {
            ((TextView)itemView).setText(text.text);
        }
    }
}
