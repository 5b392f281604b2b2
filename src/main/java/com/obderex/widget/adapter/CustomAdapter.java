/*
 * Backs the list with a linked list of Item rows, appends text rows styled with the current text
 * size and padding, and lets each item build its own row view. Text size starts from the
 * pref_fontsize preference, and top and bottom padding starts from list_padding in dp converted to
 * pixels. The setters restyle existing rows and also apply to new ones. Changes to the list take
 * its lock, and callers use the commit flag to choose whether to notify the list now or after a
 * batch, as addItems does.
 */
package com.obderex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obderex.R;
import com.obderex.utils.Utilities;
import com.obderex.widget.adapter.item.Item;
import com.obderex.widget.adapter.item.TextItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class CustomAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private LinkedList mItems;

    /**
     * This starts false and is only ever combined with AND, so areAllItemsEnabled reports false
     * and the list checks isEnabled for each position.
     */
    private boolean mAllItemsEnabled;

    // Customization
    private float mItemTextSize;
    private int mItemTopBottomPadding;
    private int mItemDefaultPadding;

    public CustomAdapter(Context context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = new LinkedList();

        // Customization
        mItemTextSize = Utilities.getPreferences().getFloat("pref_fontsize", 13f);
        mItemTopBottomPadding = Utilities.dipToPixels(context, Utilities.getPreferences().getInt("list_padding", 6));
        mItemDefaultPadding = context.getResources().getDimensionPixelSize(R.dimen.list_default_padding);
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // The row id comes from the item, and Item.getId returns 0 and TextItem keeps that, so all
        // text rows share id 0.
        return ((Item) mItems.get(position)).getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return ((Item) mItems.get(position)).getView(mInflater, convertView,
                parent);
    }

    public boolean areAllItemsEnabled() {
        return mAllItemsEnabled;
    }

    public boolean isEnabled(int position) {
        // Positions past the end give false instead of throwing, but a negative position still
        // reaches get and throws.
        return (position < mItems.size()) ? ((Item) mItems.get(position))
                .isEnabled() : false;
    }

    public void addItem(CharSequence content, boolean commit) {
        synchronized (mItems) {
            // New rows take the current style fields, so rows added after a setter call match the
            // rows that setter restyled.
            Item item = new TextItem(content, mItemTextSize, mItemTopBottomPadding, mItemDefaultPadding);
            mAllItemsEnabled &= item.isEnabled();
            mItems.add(item);
        }
        // Passing false lets a caller add many rows and notify only once.
        if (commit)
            notifyDataSetChanged();
    }

    public void addItems(ArrayList lines) {
        // This clears without notifying, and the single notify at the end covers both the clearing
        // and the adds.
        removeAllItems();

        // The loop runs over a copy, so changes to the caller's list do not affect it; an element
        // that is not a CharSequence throws ClassCastException when it.next() is assigned.
        ArrayList<CharSequence> clonedLines = new ArrayList<CharSequence>(lines);
        Iterator<CharSequence> it = clonedLines.iterator();
        while(it.hasNext()) {
            CharSequence line = it.next();
            addItem(line, false);
        }

        notifyDataSetChanged();
    }

    public void removeFirstItem(boolean commit) {
        synchronized (mItems) {
            // Removing from an empty list does nothing instead of throwing NoSuchElementException.
            if(mItems.size() > 0)
                mItems.removeFirst();
        }
        if(commit)
            notifyDataSetChanged();
    }

    public void removeAllItems() {
        synchronized (mItems) {
            // This does not notify, so the caller must call notifyDataSetChanged, as addItems
            // does.
            mItems.clear();
        }
    }

    public void setItemsTextSize(float textSize) {
        // The size is stored first so that rows added later also get it.
        mItemTextSize = textSize;
        synchronized (mItems) {
            Iterator<Item> it = mItems.iterator();
            while(it.hasNext()) {
                Item item = it.next();
                if(item instanceof TextItem) {
                    ((TextItem) item).setTextSize(textSize);
                }
            }
        }
        // Items only store the size, and notifying makes the list rebind visible rows so that
        // createView applies it.
        notifyDataSetChanged();
    }

    public void setItemsPadding(int padding) {
        // TextItem halves this value for each side, so 12 gives 6 above and 6 below.
        mItemTopBottomPadding = padding;
        synchronized (mItems) {
            Iterator<Item> it = mItems.iterator();
            while(it.hasNext()) {
                Item item = it.next();
                if(item instanceof TextItem) {
                    ((TextItem) item).setPadding(padding);
                }
            }
        }
        notifyDataSetChanged();
    }

}
