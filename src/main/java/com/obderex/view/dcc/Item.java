/*
 * Contract for list rows: a view type that selects the holder, plus a flag asking for a refresh.
 */
package com.obderex.view.dcc;

public interface Item {

    public int getViewType();
    public boolean shouldUpdate();
}
