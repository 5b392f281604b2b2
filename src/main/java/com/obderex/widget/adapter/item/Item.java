package com.obderex.widget.adapter.item;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obderex.widget.CustomListView;

/**
 * Base for list rows. By default a row has id 0, is disabled and does not consume long clicks.
 */
public abstract class Item {

    public long getId() {
        return 0;
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Called when the user long clicks on an item. Only purpose for this is
     * to make a custom action. Usually you'll make an action such as <code>Toast.makeText(...).show()</code>.
     *
     * @param adapterView The {@link android.widget.AdapterView} where the click happened.
     * @param view The view within the AdapterView that was clicked (this
     *            will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     * @return <code>true</code> if you consumed the action, <code>false</code> if not.
     */
    public boolean onLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return false;
    }

    protected abstract View createView(LayoutInflater inflater,
                                       View convertView, ViewGroup parent);

    public final View getView(LayoutInflater inflater, View convertView,
                              final ViewGroup parent) {
        // createView may return a recycled convertView, so the listeners are set again on every
        // bind.
        final View listView = createView(inflater, convertView, parent);
        listView.setLongClickable(true);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((CustomListView) parent).feedGestureDetector(motionEvent);
                // Returning false leaves the row's own click and long-click handling intact.
                return false;
            }
        });
        return listView;
    }

}
