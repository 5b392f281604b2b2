/*
 * Estimates how far a list scrolled between two calls by recording the top edge of each visible
 * position and comparing it with the previous record.
 */
package com.obderex.widget;

import android.util.SparseArray;
import android.widget.AbsListView;

public class ListViewScrollTracker {

    private AbsListView mListView;
    private SparseArray mPositions;

    public ListViewScrollTracker(AbsListView listView) {
        mListView = listView;
    }

    public int calculateIncrementalOffset(int firstVisible, int visibleCount) {
        int result = 0;
        SparseArray oldPositions = mPositions;
        mPositions = new SparseArray();
        for(int i = 0; i < visibleCount; i++) {
            mPositions.put(firstVisible + i, mListView.getChildAt(i).getTop());
        }
        // The first call has no earlier record and returns 0. After that, the first old position
        // in key order that is still visible gives the offset: a top of 120 before and 80 now
        // yields -40.
        if(oldPositions != null) {
            for(int i = 0; i < oldPositions.size(); i++) {
                int pos = oldPositions.keyAt(i);
                int oldTop = (Integer)oldPositions.get(pos);
                Integer newTop = (Integer)mPositions.get(pos);
                if(newTop != null) {
                    result = newTop-oldTop;
                    break;
                }
            }
        }
        return result;
    }
}
