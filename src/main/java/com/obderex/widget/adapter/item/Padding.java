/*
 * Marks the blank row at the head of the adapter, with view type 1, its own layout and a holder
 * whose bindItem does nothing.
 */
package com.obderex.widget.adapter.item;

import android.view.View;

public class Padding extends Item {

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public int getLayout() {
        return 2130903081;
    }

    public static class PaddingViewHolder extends ViewHolder {

        public PaddingViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindItem(Item item)  {}
    }
}
