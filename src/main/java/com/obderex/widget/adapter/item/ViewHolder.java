/*
 * Base holder with an abstract bindItem, plus a factory that chooses the holder subclass from the
 * inflated layout id. Unknown ids throw IllegalArgumentException.
 */
package com.obderex.widget.adapter.item;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class ViewHolder extends RecyclerView.ViewHolder {

    public abstract void bindItem(Item item);

    public ViewHolder(View view) {
        super(view);
    }

    public static class Factory {

        // The type is the item's layout resource id
        public static ViewHolder create(int type, View view) {
            // These cases must equal the getLayout values of Text and Padding.
            switch (type)
            {
                case 2130903080:
                    return new Text.TextViewHolder(view);
                case 2130903081:
                    return new Padding.PaddingViewHolder(view);
            }
            throw new IllegalArgumentException ("No ViewHolder found for type " + type);
        }
    }

}
