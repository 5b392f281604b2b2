/*
 * A ListView that fills from the bottom, follows rows as they are appended and owns its
 * CustomAdapter. It turns taps, double taps and item long clicks into calls on a single
 * OnGestureListener. Touches reach a compat gesture detector through onTouchEvent and also through
 * feedGestureDetector, which row views call from their own touch listeners. While the view is
 * attached to a window it is registered on the default EventBus, and it passes padding and text
 * size events to the adapter, which restyles its rows.
 */
package com.obderex.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obderex.events.PaddingChangedEvent;
import com.obderex.events.TextSizeChangedEvent;
import com.obderex.widget.adapter.CustomAdapter;

import de.greenrobot.event.EventBus;

public class CustomListView extends ListView implements GestureDetector.OnDoubleTapListener, AdapterView.OnItemLongClickListener {

    GestureDetectorCompat mGestureDetector;
    OnGestureListener mGestureListener;

    public CustomListView(Context context) {
        this(context, null);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows fill upward from the bottom edge, and transcript mode normal scrolls to new rows
        // only when the last row is already visible.
        setStackFromBottom(true); // Start from bottom
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
        setLongClickable(true);
        setOnItemLongClickListener(this);
        // The adapter is not set in the layout editor preview, so getCustomAdapter returns null
        // there.
        if(!isInEditMode())
            setAdapter(new CustomAdapter(context));
        mGestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(this);
    }

    public CustomAdapter getCustomAdapter() {
        return (CustomAdapter) getAdapter();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener this returns false, so the long press is not consumed.
        return mGestureListener != null ? mGestureListener.onItemLongClick(parent, view, position, id) : false;
    }

    public void setOnGestureListener(OnGestureListener listener) {
        mGestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector reports the event as consumed, ListView never sees it, so scrolling
        // and item clicks skip that event.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void feedGestureDetector(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        if (mGestureListener != null)
            mGestureListener.onSingleTap();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        if (mGestureListener != null)
            mGestureListener.onDoubleTap();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    // Event bus stuff
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here is paired with unregistering on detach, so the bus keeps no reference
        // to a detached view.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The default bus delivers methods named onEventMainThread on the main thread, so the adapter
     * is only changed on the UI thread.
     */
    public void onEventMainThread(PaddingChangedEvent event) {
        getCustomAdapter().setItemsPadding(event.padding);
    }

    public void onEventMainThread(TextSizeChangedEvent event) {
        getCustomAdapter().setItemsTextSize(event.textSize);
    }

    /**
     * Only one listener is held at a time, and setting another replaces it.
     */
    public interface OnGestureListener {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);

        public void onDoubleTap();

        public void onSingleTap();
    }

}
