/*
 * Slides a user list in and out of view by animating this layout's horizontal scroll between 0
 * (hidden) and the list's width (shown). showUserList, hideUserList and toggleUserList abort any
 * running animation and call snapToUserList, which starts the Scroller with an overshooting curve
 * and records the new shown state. computeScroll then moves the scroll position one frame at a
 * time from the Scroller until it finishes. When the dynamic user list preference is off, init
 * marks the list as shown and snapToUserList does nothing.
 */
package com.obderex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.obderex.R;
import com.obderex.utils.Utilities;

public final class ChannelLayout extends LinearLayout
{
	private static final float BASELINE_FLING_VELOCITY      = 2500.0f;
    private static final float FLING_VELOCITY_INFLUENCE    = 0.4f;

	private static final float NANOTIME_DIV = 1000000000.0f;
	private static final float SMOOTHING_SPEED = 0.75f;
	/**
	 * ln(0.75) is negative, so this constant is about -0.0556; in computeScroll, 16 ms between
	 * frames gives exp(0.016 / -0.0556) = 0.75.
	 */
	private static final float SMOOTHING_CONSTANT = (float) (0.016 / Math.log(SMOOTHING_SPEED));

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private OvershootInterpolator mScrollerInterpolator;

	private Scroller mScroller;
	private float mSmoothingTime;
	private int mTouchX;
	private int mTouchState = TOUCH_STATE_REST;

	private boolean mUserListShown;
	/**
	 * Cached list width in pixels; -1 until getUserListWidth reads a positive width.
	 */
	private int mUserListWidth;

	private UserListView mUserListView;

	private boolean mUserListEnabled;

	public ChannelLayout(Context context) {
		super(context);
		mScroller = null;
		mUserListShown = false;
		mUserListWidth = -1;
		mUserListEnabled = true;
		mUserListView = null;

		init();
	}

	public ChannelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = null;
		mUserListShown = false;
		mUserListWidth = -1;
		mUserListEnabled = true;
		mUserListView = null;

		init();
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, its current x also becomes the smoothing target, so a later
		// smoothed pass starts where the animation left off.
		boolean scrollerStillMoving = mScroller.computeScrollOffset();
		if (scrollerStillMoving) {
			mTouchX = mScroller.getCurrX();
			mSmoothingTime = (float) System.nanoTime() / NANOTIME_DIV;

			scrollTo(mTouchX, mScroller.getCurrY());
			postInvalidate();

		} else if (mTouchState == TOUCH_STATE_SCROLLING) {
			final float now = System.nanoTime() / NANOTIME_DIV;
			// Frame factor: the longer since the last frame, the smaller it gets, e.g. 16 ms gives
			// 0.75 and 32 ms gives about 0.56.
			final float e = (float) Math.exp((now - mSmoothingTime) / SMOOTHING_CONSTANT);

			final float dx = mTouchX - getScrollX();

			scrollBy((int)(dx * e), 0);

			mSmoothingTime = now;

			// Redraws continue until the remaining gap is within one pixel.
			if (dx > 1 || dx < -1) {
				postInvalidate();
			}
		}

		// Runs on every scroll computation, so a hidden list has its groups collapsed again
		// whenever it redraws.
		if (mUserListEnabled && !mUserListShown && this.getUserListView() != null) {
			this.getUserListView().collapseAll();
		}
	}

	public UserListView getUserListView() {
		if (mUserListView == null) {
			mUserListView =  (UserListView) findViewById(R.id.user_list);
		}

		return mUserListView;
	}

	/**
	 * The width is read and cached once the list has been laid out; before that it is 0.
	 */
	private int getUserListWidth() {
		if (mUserListWidth <= 0)
			mUserListWidth = getUserListView().getWidth();

		return mUserListWidth;
	}

	public void hideUserList() {
		// Also runs during a touch scroll, so the list snaps closed even when the flag already
		// says hidden.
		if (mUserListShown || mTouchState != TOUCH_STATE_REST) {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}

			snapToUserList(false, 0);
		}
	}

	private void init() {
		mScrollerInterpolator = new OvershootInterpolator();
		mScroller = new Scroller(getContext(), mScrollerInterpolator);
		// A static list counts as always shown, so toggleUserList never tries to open it.
		mUserListShown = !Utilities.useDynamicUserList();
	}

	private void snapToUserList(final boolean shouldOpen, final int velocity) {
		// Returning here leaves mUserListShown unchanged, so a disabled list keeps its current
		// state.
		if (getUserListView() == null || !getUserListView().isEnabled() || !Utilities.useDynamicUserList() ) {
			return;
		}

		int dx;
		if (shouldOpen) {
			dx = getUserListWidth() - getScrollX();
		} else {
			dx = 0 - getScrollX();
		}

		int duration;
		// Duration scales with the share of the width still to travel. With width 300 and scrollX
		// 0, opening gives dx 300 and 500 ms.
		duration = (int) (Math.abs((double) dx / getUserListWidth()) * 500);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}

		final int absVelocity = Math.abs(velocity);
		if (absVelocity > 0) {
			// The int-by-float division shortens the fling for fast throws: 500 ms at 5000 px/s
			// gives 500 / 2 * 0.4 = 100, so 600 ms; a zero velocity adds a flat 100 ms.
			duration += (duration / (absVelocity / BASELINE_FLING_VELOCITY))
					* FLING_VELOCITY_INFLUENCE;
		} else {
			duration += 100;
		}

		final int startX = getScrollX();
		mScroller.startScroll(startX, 0, dx, 0, duration);
		// Set when the animation starts, so isUserListShown reports the target before the slide
		// ends.
		mUserListShown = shouldOpen;
		postInvalidate();
	}

	public void showUserList() {
		if (!mUserListShown || mTouchState != TOUCH_STATE_REST) {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			snapToUserList(true, 0);
		}
	}

	private static class OvershootInterpolator implements Interpolator {
		private final float mTension;

		public OvershootInterpolator() {
			mTension = 1.3f;
		}

		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * ((mTension + 1) * t + mTension) + 1.0f;
		}
	}

	public void toggleUserList() {
		if (mUserListShown) {
			hideUserList();
		} else {
			showUserList();
		}
	}

	public void setUserListEnabled(boolean status) {
		mUserListEnabled = status;
		if (getUserListView() != null) {
			getUserListView().enable(status);
		}
	}

	public boolean isUserListEnabled() {
		return mUserListEnabled;
	}
	
	public boolean isUserListShown() {
		return mUserListShown;
	}
}
