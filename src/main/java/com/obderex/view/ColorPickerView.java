/*
 * Draws a 16-cell colour palette as a grid of equal rectangles and reports the index of a touched
 * cell to a listener. init works out the grid shape and a preferred size from the display density.
 * onMeasure then fits that size to the parent's spec, and when the size differs it recomputes the
 * cell width or height so the grid fills the space it was given. onDraw and onTouchEvent use the
 * same pitch (cell size plus separator), so a touch maps to the cell drawn at that spot. Cell
 * colours come from the current theme by index, or one grey when the view is disabled.
 */
package com.obderex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obderex.theme.Theme;

public class ColorPickerView extends View {
	
	/**
	 * Read only in onTouchEvent; while it is null, touches are not consumed.
	 */
	private OnColorSelectedListener mListener = null;
	private Paint mPainter = null;
	/**
	 * Reused for every cell in onDraw rather than allocating a rectangle per cell.
	 */
	private RectF mClipRect;
	
	private int mRows = 0;
	private int mCols = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private float mScaledItemWidth = 0f;
	private float mScaledItemHeight = 0f;
	private int mScaledSeparatorSize = 0;
	private float mScale = 0f;

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ColorPickerView(Context context) {
		super(context);
		init();
	}
	
	public ColorPickerView(Context context, OnColorSelectedListener listener) {
		super(context);
		mListener = listener;
		init();
	}
	
	private void init() {
		mPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPainter.setColor(0xffff00ff);
		
		// Sizes are given in dp and multiplied by density, e.g. 32 dp at density 2.0 gives
		// 64-pixel cells and 8-pixel separators.
		mScale = getResources().getDisplayMetrics().density;
		mScaledItemWidth = scaleNumber(32, mScale);
		mScaledItemHeight = scaleNumber(32, mScale);
		mScaledSeparatorSize = (int) scaleNumber(4, mScale);
    	
    	// 16 colors laid out in rows of at most 8
    	mCols = Math.min(8, 16);
    	// 16 colours over 8 columns gives 2 rows.
    	mRows = 16 / mCols;
        // Preferred width is the cells plus the gaps between them plus padding, rounded to
        // nearest: 8 cells of 64 px and 7 gaps of 8 px give 568 px before padding.
        mWidth = (int)(mScaledItemWidth * mCols +
                (mCols - 1) * mScaledSeparatorSize + getPaddingLeft() + 
                getPaddingRight() + 0.5f);
	    mHeight = (int)(mScaledItemHeight * mRows +
	            (mRows - 1) * mScaledSeparatorSize + getPaddingTop() + 
	            getPaddingBottom() + 0.5f);
	    
        mClipRect = new RectF();
	}
	
	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false when there is no listener or the view is disabled lets the event go on
		// to the parents.
		boolean ret = true;
		
		if (mListener != null && isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Cells start at the padding, as onDraw lays them out. The int cast truncates
					// toward zero, so a small negative offset still maps to column or row 0.
					final int xpos = (int) ((event.getX() - getPaddingLeft()) /
							(mScaledItemWidth + mScaledSeparatorSize));
					final int ypos = (int) ((event.getY() - getPaddingTop()) /
							(mScaledItemHeight + mScaledSeparatorSize));
					// Rejects touches past the last column or row, such as in the right or bottom
					// padding, which would otherwise give an index outside 0..15.
					if (xpos >= 0 && ypos >= 0 && xpos < mCols && ypos < mRows) {
						final int index = xpos + (ypos * mCols);
						mListener.colorSelected(index);
					}
					break;
			}
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int index = 0;
		
		// Shifting the canvas by the padding lets cell origins be plain multiples of the pitch,
		// matching the padding subtracted in onTouchEvent.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		for (int y = 0; y < mRows; y++) {
			for (int x = 0; x < mCols; x++) {
					index = x + (y * mCols);
					
					final float left = x * (mScaledItemWidth + mScaledSeparatorSize);
					final float top = y * (mScaledItemHeight + mScaledSeparatorSize);
					
					if (isEnabled()) {
						mPainter.setColor(Theme.get().getColor(index));
					} else {
						mPainter.setColor(0xaa999999);
					}
					mClipRect.set(left, top, left + mScaledItemWidth,
							top + mScaledItemHeight);
					canvas.drawRect(mClipRect, mPainter);
			}
		}
	}
	

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getWidth(widthMeasureSpec),
            getHeight(heightMeasureSpec));
    }
	
	private float scaleNumber(float intendedValue, float scale) {
		return intendedValue * scale;
	}
	
    private int getWidth(int widthSpec) {
        final int mode = MeasureSpec.getMode(widthSpec);
        int width = MeasureSpec.getSize(widthSpec);
        if (mode != MeasureSpec.EXACTLY) {
            if (MeasureSpec.AT_MOST == mode) {
                width = Math.min(mWidth, width);
            } else {
                width = mWidth;
            }
        }
        
        // When the given width differs from the preferred one, the cell width is solved from it:
        // for 400 px with no padding and 8 px gaps, (400 - 56) / 8 = 43 px per cell. mWidth then
        // becomes the rebuilt, truncated total, so later measure passes compare against it.
        if (width != mWidth) {
        	mScaledItemWidth = (float) (width - getPaddingLeft() - getPaddingRight()  -
        			(mCols - 1) * mScaledSeparatorSize) / mCols;
        	
 		    mWidth = (int)(mScaledItemWidth * mCols +
		            (mCols - 1) * mScaledSeparatorSize + getPaddingLeft() + 
		            getPaddingRight());
        	width = mWidth;
        }
        return width;
    }

    private int getHeight(int heightSpec) {
        final int mode = MeasureSpec.getMode(heightSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (mode != MeasureSpec.EXACTLY) {
            if (MeasureSpec.AT_MOST == mode) {
                height = Math.min(mHeight, height);
            } else {
                height = mHeight;
            }
        }
        // Same fitting as getWidth, applied to the height with mRows.
        if (height != mHeight) {
        	mScaledItemHeight = (float) (height - getPaddingTop() - getPaddingBottom() -
        			(mRows - 1) * mScaledSeparatorSize) / mRows;
        	
 		    mHeight = (int)(mScaledItemHeight * mRows +
	            (mRows - 1) * mScaledSeparatorSize + getPaddingTop() + 
	            getPaddingBottom());
        	height = mHeight;
        }
        return height;
    }

	public interface OnColorSelectedListener {
	    /**
	     * Called when a color is selected.
	     * 
	     * @param colorIndex The index (starting from 0) of the selected color.
	     */
	    void colorSelected(int colorIndex);
	}
}
