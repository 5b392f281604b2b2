/*
 * Wraps a single OptimizedListViewInternal child, full width and wrap-content height, in a
 * ScrollView and keeps that child's auto-scroll flag in step with the scroll position. Scrolling
 * to within 20 pixels of the bottom, or scrolling after forceAutoScroll, turns auto-scroll on, and
 * scrolling elsewhere turns it off. After a real size change, the child is laid out again and, if
 * auto-scrolling, the view jumps to the bottom.
 */
package com.obderex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class OptimizedListView extends ScrollView {
	/**
	 * One-shot flag, reset by the next vertical scroll change.
	 */
	private boolean mAutoScrollForced;
	private View mChildView;

	public OptimizedListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		mChildView = new OptimizedListViewInternal(context, attrs);
		
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(mChildView, lp);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	
		// Skips the first sizing (old size 0) and same-size calls; the work is posted so it runs
		// after the current layout pass.
		if (oldh != 0 && oldw != 0 && (oldw != w || oldh != h)) {
			if (getChildCount() > 0) {
				post(new Runnable() {
					
					@Override
					public void run() {
						getChildAt(0).requestLayout();
						if (((OptimizedListViewInternal)getChildAt(0)).isAutoScrolling()) {
							fullScroll(View.FOCUS_DOWN);
						}
					}
				});
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// A scroll that starts from the very top is ignored. With a 1000-pixel child, a 300-pixel
		// view and t 690, currentScroll is 990, and the gap of 10 is below 20, so auto-scroll
		// turns on.
		if (oldt != 0 && t != oldt) {
			final int currentScroll = t + getHeight();
			final boolean autoScroll = (mAutoScrollForced || mChildView.getHeight() - currentScroll < 20);
			
			((OptimizedListViewInternal)mChildView).setAutoScroll(autoScroll);
			
			mAutoScrollForced = false;
		}
	}
	
	public OptimizedListViewInternal getInternalListView() {
		return (getChildCount() > 0 ? (OptimizedListViewInternal) getChildAt(0) : null);
	}
	
	public void forceAutoScroll() {
		mAutoScrollForced = true;		
	}
}
