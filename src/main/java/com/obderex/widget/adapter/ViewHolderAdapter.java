/*
 * Shows lines of text in a list whose first row is always a blank Padding row. Items live in
 * mItems with a Padding item at index 0. addItem appends Text items built from the current size
 * and padding settings, and removeAllItems resets the list to the Padding row alone. getView
 * inflates each row from its item's layout, makes a holder through ViewHolder.Factory and caches
 * it in the view's tag. Changes to the list lock on mItems, and the two setters update both the
 * stored setting and every existing Text item before notifying.
 */
package com.obderex.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obderex.utils.Utilities;
import com.obderex.widget.adapter.item.Item;
import com.obderex.widget.adapter.item.Padding;
import com.obderex.widget.adapter.item.Text;
import com.obderex.widget.adapter.item.ViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class ViewHolderAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    /**
     * Pixel value of the "list_padding" preference, which is read in dips, and passed to each new
     * Text, which splits it between top and bottom.
     */
    private int mItemTopBottomPadding;
    private int mItemDefaultPadding;
    /**
     * Starts from the "pref_fontsize" preference, defaulting to 13, and is given to every Text
     * created later.
     */
    private float mItemTextSize;
    /**
     * Holds Item objects; index 0 is reserved for the Padding item.
     */
    private LinkedList mItems;

    /**
     * Not assigned in this class, so it stays false and the list asks isEnabled for each row.
     */
    private boolean mAllItemsEnabled;

    public ViewHolderAdapter(Context context) {
        super();
    
        mInflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = new LinkedList();
        mItems.add(new Padding()); // Padding item always stays first in the list
        mItemTextSize = Utilities.getPreferences().getFloat("pref_fontsize", 13);
        // With the default of 6, this is 6 dips converted to pixels for the device's screen
        // density.
        mItemTopBottomPadding = Utilities
        .dipToPixels(
            context,
            Utilities.getPreferences().getInt(
                "list_padding", 6));
        mItemDefaultPadding = context.getResources().getDimensionPixelSize(2131230798);
    }

    public int getCount() {
        return mItems.size();
    }
    
    public Object getItem(int position) {
        return mItems.get(position);
    }
    
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id shifts when removeFirstItem drops an earlier
        // item.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A recycled convertView always comes from a row of the same view type, so its cached
        // holder matches the item's layout.
        if (convertView == null) {
            int layout = getItemLayout(position);
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            holder = ViewHolder.Factory.create(layout, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.bindItem((Item)getItem(position));
        return convertView;
    }
    
    @Override
    public int getItemViewType (int position) 
    {
        // Text returns 0 and Padding returns 1, and both must stay below getViewTypeCount.
        return ((Item)mItems.get(position)).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemLayout(int position) {
        return ((Item)mItems.get(position)).getLayout();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAllItemsEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returns false for a position past the end instead of letting get throw.
        if (position >= mItems.size())
            return false; 

        return ((Item)mItems.get(position)).isEnabled();
    }

    public void addItem(CharSequence buffer, boolean commit) {
        synchronized(mItems)
        {
            Item item = new Text(buffer, mItemTextSize, mItemTopBottomPadding, mItemDefaultPadding);
            mItems.add(item);
        }
        // Passing false lets addItems add many lines and notify only once.
        if (commit) {
            notifyDataSetChanged();
        }
    }

    public void addItems(ArrayList lines)
    {
        removeAllItems();
        // Copies lines before iterating, so the loop works on a fixed snapshot of the caller's
        // list.
        for (Object buffer : new ArrayList(lines)) {
            addItem((CharSequence)buffer, false);
        }
        notifyDataSetChanged();
    }

    public void removeFirstItem() {
        synchronized(mItems)
        {
            // Index 0 holds the padding item, so the first text item is at index 1
            if (mItems.size() > 1) {
                // For example, [Padding, A, B] becomes [Padding, B]; with only the Padding item
                // present, nothing changes.
                mItems.remove(1);
                notifyDataSetChanged();
            }
        }
    }

    public void removeAllItems()
    {
        synchronized(mItems)
        {
            mItems.clear();
            mItems.add(new Padding()); // Padding item always stays first in the list
        }
        notifyDataSetChanged();
    }

    public void setItemsTextSize(float size)
    {
        // Stored so that items added later get the new size as well.
        mItemTextSize = size;
        synchronized(mItems)
        {
            Iterator it = mItems.iterator();
            while(it.hasNext())
            {
                Item item = (Item)it.next();
                if (item instanceof Text) {
                    ((Text) item).setTextSize(size);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setItemsPadding(int padding)
    {
        // Each Text halves this value with floor, so 9 gives 4 pixels per side.
        mItemTopBottomPadding = padding;
        synchronized(mItems)
        {
            Iterator it = mItems.iterator();
            while(it.hasNext())
            {
                Item item = (Item)it.next();
                if (item instanceof Text) {
                    ((Text) item).setPadding(padding);
                }
            }
        }
        notifyDataSetChanged();
    }
}
