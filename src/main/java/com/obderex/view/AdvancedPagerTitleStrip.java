/*
 * Shows a horizontal row of ViewPager page titles, centred on the current page, that slides with
 * the pager's scroll offset. It also draws a footer line, an animated indicator under the selected
 * title, and fading gradients over both edges. The strip must be a direct child of a ViewPager. It
 * registers one PageListener for scrolling, adapter and data-set events. Layout decides how many
 * title slots fit (computeNumberOfItems) and builds that many TextViews. updateText fills their
 * titles and page tags, and updateTextPositions places them and sets the indicator fields that
 * draw reads. Both use -1 in mLastKnownCurrentPage/mLastKnownPositionOffset to force a full
 * refresh.
 */
package com.obderex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.obderex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An indicator of the current, next, and previous pages of a
 * {@link ViewPager}. Clicking a title selects its page.
 */
public class AdvancedPagerTitleStrip extends ViewGroup implements ViewPager.Decor, View.OnClickListener, View.OnLongClickListener {
    /**
     * Footer line height in dp, scaled by density in the constructor and replaceable by the second
     * PagerTitleStrip styleable attribute.
     */
    private static final int FOOTER_HEIGHT = 2;
    private static final int SELECTEDINCICATOR_HEIGHT = 4;
    private static final int TEXT_SPACING = 16; // dp
    
    //this is define in percent : 20% of the width is the left&right gradient
    private static final float GRADIENT_WIDTH_PERCENT = 0.2f;
    /**
     * Smallest slot width in dp; computeNumberOfItems shows fewer titles rather than letting a
     * slot get narrower than this once scaled.
     */
    private static final int MIN_ITEM_WIDTH = 50; // dp
    

    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow; several methods do nothing
     * while it is null.
     */
    ViewPager mPager;

    /**
     * -1 means "unknown". updateTextPositions compares against these two values, so resetting both
     * forces new texts and a new layout.
     */
    private int mLastKnownCurrentPage = -1;
    private float mLastKnownPositionOffset = -1;

    private final PageListener mPageListener = new PageListener();
    private OnLongClickListener mLongClickListener ;

    /**
     * True while updateText runs, so that the requestLayout calls made by setText and measure are
     * swallowed by the requestLayout override below.
     */
    private boolean mUpdatingText;
    /**
     * True while updateTextPositions lays out children, so the updateText it calls does not call
     * back into updateTextPositions.
     */
    private boolean mUpdatingPositions;
    /**
     * Three variants of the themed background: 0xBF alpha for the strip itself, and zero or full
     * alpha for the two ends of the edge gradients.
     */
    private int mBackgroundColor;
    private int mBackgroundColorFullyTransparent;
    private int mBackgroundColorFullyOpaque;
    private int mTextAppearance;
    private int mTextColor;
    private boolean mValidTextColor;
    private int mTextSize;
    /**
     * Null until computeNumberOfItems first succeeds; after that it holds mNumberOfItems views, an
     * odd count whose middle entry shows the current page.
     */
    private List<TextView> mTexts;
    
    private int mNumberOfItems;
    private int mItemWidth;
    
    private int mScaledTextSpacing;
    private int mScaledFooterHeight;
    private int mScaledSelectedIndicatorHeight;
    private int mScaledMinItemWidth;
    
    private int mFooterColor;
    private Paint mSolidPaint;
    
    private LinearGradient mLeftGradient;
    private LinearGradient mRightGradient;
    private Paint mLeftGradientPaint;
    private Paint mRightGradientPaint;
    private int mOldWidth;
    private int mOldHeight;
    
    /**
     * These scrollers animate the indicator from the left and width it had before a page change
     * (mLastSubfooter*) towards the new values (mSubfooter*).
     */
    private Scroller mPositionScroller;
    private Scroller mWidthScroller;
    private float mLastSubfooterLeft;
    private float mLastSubfooterWidth;
    private float mSubfooterLeft;
    private float mSubfooterWidth;
    
    //Width of the selected item's indicator relative to the width of its text.
    private static final float SUBFOOTER_WIDTH_PERCENT = 1.4f;
    
    /**
     * The constructor reads these attributes by index 0 to 3, so the order of this array must not
     * change.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.textAppearance,
            android.R.attr.textColor,
            android.R.attr.textSize,
            android.R.attr.colorBackground
    };

    public AdvancedPagerTitleStrip(Context context) {
        this(context, null);
    }

    public AdvancedPagerTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        final TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);
        mTextAppearance = ta.getResourceId(0, 0);
        if (ta.hasValue(1)) {
            mValidTextColor = true;
            mTextColor = ta.getColor(1, 0);
        }
        mTextSize = ta.getDimensionPixelSize(2, 0);

        int bg = 0;
        if (ta.hasValue(3)) {
            bg = ta.getColor(3, 0);
        }
        // partially transparent background (alpha 0xBF)
        mBackgroundColor = 0xBF000000 | (bg & 0x00FFFFFF);
        mBackgroundColorFullyTransparent = bg & 0x00FFFFFF ;
        mBackgroundColorFullyOpaque = bg | 0xFF000000;
        setBackgroundColor(mBackgroundColor);
        ta.recycle();

        final float density = context.getResources().getDisplayMetrics().density;
        // Density scaling truncates to int, e.g. 16 dp at density 1.5 gives 24 px.
        mScaledTextSpacing = (int) (TEXT_SPACING * density);
        mScaledFooterHeight = (int) (FOOTER_HEIGHT * density);
        mScaledSelectedIndicatorHeight = (int) (SELECTEDINCICATOR_HEIGHT * density);
        mScaledMinItemWidth = (int) (MIN_ITEM_WIDTH * density);
        
        //read the footer style
        final TypedArray footerStyle = context.obtainStyledAttributes(attrs, R.styleable.PagerTitleStrip);
        // The red default applies when the style sets no footer colour; the two dimensions keep
        // their dp-scaled defaults unless set.
        mFooterColor = footerStyle.getColor(0, 0xffdd4b39);
        mScaledFooterHeight = footerStyle.getDimensionPixelSize(1, mScaledFooterHeight);
        mScaledSelectedIndicatorHeight = footerStyle.getDimensionPixelSize(2, mScaledSelectedIndicatorHeight);
        footerStyle.recycle();
        
        //init the members used to draw the strip
        setWillNotDraw(false);
        mSolidPaint = new Paint();
        mSolidPaint.setColor(mFooterColor);
        mLeftGradient = null;
        mRightGradient = null;
        mLeftGradientPaint = new Paint();
        mLeftGradientPaint.setDither(true);
        mRightGradientPaint = new Paint();
        mRightGradientPaint.setDither(true);
        
        //scrollers animating the selected item's indicator
        mPositionScroller = new Scroller(context,new DecelerateInterpolator());
        mWidthScroller = new Scroller(context,new DecelerateInterpolator());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        if (!(parent instanceof ViewPager)) {
            throw new IllegalStateException(
                    "PagerTitleStrip must be a direct child of a ViewPager.");
        }
        final ViewPager pager = (ViewPager) parent;
        final PagerAdapter adapter = pager.getAdapter();
        
        // From here on, scroll, selection and adapter-swap events reach mPageListener.
        pager.setInternalPageChangeListener(mPageListener);
        pager.setOnAdapterChangeListener(mPageListener);
        mPager = pager;
        // mPager must already be set, because updateAdapter only refreshes the texts when mPager
        // is non-null.
        updateAdapter(null, adapter);  
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the data-set observer from the current adapter before mPager is cleared.
        updateAdapter(mPager.getAdapter(), null);
        mPager.setInternalPageChangeListener(null);
        mPager.setOnAdapterChangeListener(null);
        
        mPager = null;
    }

    /**
     * Update the text displayed and ensure that the layout for these text views is up to date.
     * 
     * @param invalidateAll reset the known page and offset and lay out the texts again,
     *                      otherwise only refresh the texts of the current page.
     */
    public void updateText(boolean invalidateAll) {
        if (mPager != null) {
            if(invalidateAll) {
                mLastKnownCurrentPage = -1;
                mLastKnownPositionOffset = -1;
                // Because the sentinels were just reset, updateTextPositions treats this as a page
                // change and calls updateText itself.
                updateTextPositions(mPager.getCurrentItem(),0);
            } else {
                updateText(mLastKnownCurrentPage,mPager.getAdapter());
            }
        }
    }

    /**
     * Fills the slots around the middle index with the titles of the pages before and after
     * currentPage. Each view's tag is its page index even when that page does not exist and its
     * text is null. Example: with 5 views, currentPage 0 and 3 pages, the tags are -2, -1, 0, 1, 2
     * and the first two views are blank. The views are then measured, currentPage is recorded and,
     * unless called from updateTextPositions, the views are positioned.
     */
    void updateText(int currentPage, PagerAdapter adapter) {
        final int itemCount = adapter != null ? adapter.getCount() : 0;
        int currentIndex = 0;
        if (mTexts != null) {
            currentIndex = mTexts.size()/2;
        }
        mUpdatingText = true;
        CharSequence text;
        // This loop and the one below dereference mTexts without a null check, so the method
        // needs the text views to exist whenever currentIndex is above 0.
        for (int i=currentIndex;i>0;i--) {
            text = currentPage - i >= 0 && adapter != null ? adapter.getPageTitle(currentPage - i) : null;
            mTexts.get(currentIndex-i).setTag(currentPage - i);
            mTexts.get(currentIndex-i).setText(text);
        }
        if (mTexts != null) {
            mTexts.get(currentIndex).setTag(currentPage);
            mTexts.get(currentIndex).setText(adapter != null ? adapter.getPageTitle(currentPage) : null);
        }
        // Walks from the farthest right slot inwards; titles past the last page (currentPage + i
        // >= itemCount) are cleared.
        for (int i=currentIndex;i>0;i--) {
            text = currentPage + i < itemCount && adapter != null ? adapter.getPageTitle(currentPage + i) : null;
            mTexts.get(currentIndex+i).setTag(currentPage + i);
            mTexts.get(currentIndex+i).setText(text);
        }

        // Children get the strip's content height exactly and at most one slot width, so long
        // titles are cut off with the END ellipsis set in createTextViews.
        final int childHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        final int childWidthSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        
        for (int i=0;i<mNumberOfItems;i++) {
            mTexts.get(i).measure(childWidthSpec, childHeightSpec);
        }

        // Recorded before positioning, so updateTextPositions sees no page change and does not
        // call back into updateText.
        mLastKnownCurrentPage = currentPage;

        if (!mUpdatingPositions) {
            updateTextPositions(currentPage, mLastKnownPositionOffset);
        }
        
        mUpdatingText = false;
    }

    /**
     * Layout requests are suppressed during text updates because updateText measures and places
     * the title views itself.
     */
    @Override
    public void requestLayout() {
        if (!mUpdatingText) {
            super.requestLayout();
        }
    }

    void updateAdapter(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(mPageListener);
        }
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(mPageListener);
        }
        if(mPager!=null) {
            mLastKnownCurrentPage = -1;
            mLastKnownPositionOffset = -1;
            updateText(mPager.getCurrentItem(), newAdapter);
            requestLayout();
        }
    }

    /**
     * Places the middle title at the content centre, shifted by the scroll offset, and places each
     * neighbour one slot (mItemWidth + mScaledTextSpacing) further out. A new page first refreshes
     * the texts and starts the indicator animation from its old left. With an unchanged page and
     * offset it returns at once.
     */
    void updateTextPositions(int position, float positionOffset) {
        boolean needScrolling = false;
        if(position != mLastKnownCurrentPage) {
            updateText(position,mPager.getAdapter());
            mLastSubfooterLeft = mSubfooterLeft;
            needScrolling = true;
        } else {
            if(positionOffset == mLastKnownPositionOffset) return;
        }

        if (mTexts != null) {
            mUpdatingPositions = true;
            final int currIndex = mTexts.size()/2;
            final TextView currText = mTexts.get(currIndex);
            final int currWidth = currText.getMeasuredWidth();
            final int width = getWidth();
            final int paddingLeft = getPaddingLeft();
            final int paddingRight = getPaddingRight();
            final int paddingTop = getPaddingTop();
            if (positionOffset > 0.5f) {
                // Offsets above half become negative, matching onPageScrolled, which has already
                // moved position to the next page. 0.7 on page 3 arrives as page 4 with 0.7 and
                // becomes -0.3.
                positionOffset -= 1.0f;
            }
            //the X position of the center text
            final int currCenter = (paddingLeft + (width - paddingLeft - paddingRight) / 2) - (int)((mItemWidth + mScaledTextSpacing)*positionOffset);
            final int currLeft = currCenter - currWidth/2;
            final int prevRight = currLeft + currWidth;
            final int currRight = (currCenter-currText.getMeasuredWidth()/2)+currText.getMeasuredWidth();
            
            // The indicator is 1.4 times the middle title's width and centred on it; a 100 px
            // title gives a 140 px indicator starting 70 px left of the centre.
            mSubfooterWidth = SUBFOOTER_WIDTH_PERCENT*currText.getMeasuredWidth();
            mSubfooterLeft = currCenter-mSubfooterWidth/2.0f;
            if (needScrolling) {
                this.mLastSubfooterWidth = mSubfooterWidth;
                // draw adds (currX - finalX) to the live mSubfooterLeft, so the indicator glides
                // from its old left while still following later scroll updates.
                mPositionScroller.startScroll((int)mLastSubfooterLeft, 0, (int)(mSubfooterLeft-mLastSubfooterLeft),0);
                mWidthScroller.startScroll((int)mLastSubfooterWidth, 0, (int)(mSubfooterWidth-mLastSubfooterWidth),0);
                this.invalidate();
            }
            
            currText.layout(currLeft,paddingTop,currRight,paddingTop+currText.getMeasuredHeight());
            int newCenter = currCenter;
            int newLeft,newRight;
            TextView newText;
            // The left neighbours move one slot further left per step, each centred on its slot;
            // the next loop mirrors this to the right.
            for (int i=1;i<=currIndex;i++) {
                newText = mTexts.get(currIndex-i);
                newCenter = (newCenter-(mScaledTextSpacing+mItemWidth));
                newLeft = newCenter-newText.getMeasuredWidth()/2;
                newRight =newCenter+newText.getMeasuredWidth()/2;
                newText.layout(newLeft, paddingTop,newRight, paddingTop + newText.getMeasuredHeight());
            }
            newCenter = currCenter;
            for (int i=1;i<=currIndex;i++) {
                newText = mTexts.get(currIndex+i);
                newCenter = (newCenter+(mScaledTextSpacing+mItemWidth));
                newLeft = newCenter-newText.getMeasuredWidth()/2;
                newRight =newCenter+newText.getMeasuredWidth()/2;
                newText.layout(newLeft, paddingTop,newRight, paddingTop + newText.getMeasuredHeight());
            }
            // Stores the adjusted offset in the -0.5..0.5 range, not the raw one.
            mLastKnownPositionOffset = positionOffset;
            mUpdatingPositions = false;
        }
    }

    /**
     * Width must be exact. Height is the exact size when given; otherwise it is the larger of the
     * background's intrinsic height and the middle title's height plus vertical padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int full_width = MeasureSpec.getSize(widthMeasureSpec);
        int full_height = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Must measure with an exact width");
        }

        int height=0;

        final Drawable bg = getBackground();
        if (bg != null) {
            height = bg.getIntrinsicHeight();
        }

        int childHeightSize = full_height - getPaddingTop() - getPaddingBottom();

        if (mTexts != null) {
            final int childWidthSpec = MeasureSpec.makeMeasureSpec(mItemWidth,MeasureSpec.AT_MOST);
            // Children receive the parent's height mode with the height reduced by the vertical
            // padding.
            final int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeightSize, heightMode);
            for (int i = 0; i < mTexts.size(); i++) {
                    mTexts.get(i).measure(childWidthSpec, childHeightSpec);
            }
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = full_height;
        } else {
            final int textHeight = mTexts != null ? mTexts.get(mNumberOfItems / 2).getMeasuredHeight() : 0;
            height = Math.max(height,textHeight + getPaddingTop() + getPaddingBottom());
        }
        
        setMeasuredDimension(full_width, height);
        // The left gradient runs from the opaque background at (0,0) to transparent at (20% of
        // width, height); the right one mirrors it. A width of 1000 gives 200 px bands.
        if(mLeftGradient==null || mRightGradient==null  ||  mOldWidth != full_width || mOldHeight!=height) {
            mLeftGradient = new LinearGradient(0,0,full_width*GRADIENT_WIDTH_PERCENT,height,mBackgroundColorFullyOpaque,mBackgroundColorFullyTransparent,Shader.TileMode.REPEAT);
            mRightGradient = new LinearGradient(full_width,0,full_width-full_width*GRADIENT_WIDTH_PERCENT,height,mBackgroundColorFullyOpaque,mBackgroundColorFullyTransparent,Shader.TileMode.REPEAT);
        }
        mLeftGradientPaint.setShader(mLeftGradient);
        mRightGradientPaint.setShader(mRightGradient);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are not placed here; recomputing the slot count rebuilds the title views, and
        // createTextViews positions them through updateTextPositions.
        if(mPager!=null) {
            computeNumberOfItems();
        }
    }
    
    /**
     * Splits the width evenly among all pages, but gives no slot less than mScaledMinItemWidth and
     * forces an odd count so one title is centred. Example: width 1080 and 4 pages give 270, and
     * the even count becomes 5 slots of 216 if 216 is at least the minimum. With 20 pages, width
     * 1000 and a minimum of 125, the count drops to 8, then to 7 slots of 142. A zero width or
     * zero page count leaves the existing views unchanged.
     */
    private void computeNumberOfItems() {
        final int width = getWidth();
        if(width>0 && mPager.getAdapter()!=null) {
                final int numberOfItems_local = mPager.getAdapter().getCount();
                if (numberOfItems_local != 0) {
                        int item_width = width/numberOfItems_local;
                        int numberOfItems = numberOfItems_local;
                        // item size must be at least mScaledMinItemWidth
                        if (item_width < mScaledMinItemWidth) {
                                item_width = mScaledMinItemWidth;
                                numberOfItems = width/item_width;
                        }
                        // and the middle item will be just at the center of the
                        // screen
                        // we must make sure the number of items is odd
                        if (numberOfItems % 2 == 0) {
                                if (width / (numberOfItems+1) >= mScaledMinItemWidth) {
                                        numberOfItems++;
                                } else {
                                        numberOfItems--;                                        
                                }
                                item_width = width/numberOfItems;
                        }

                        mNumberOfItems = numberOfItems;
                        mItemWidth = item_width;
                        createTextViews(mNumberOfItems);
                }
        }
    }
    
    /**
     * Replaces every child with numberOfItems new title views styled from the constructor's
     * attributes. Clicks and long clicks on them come back to this strip. The views are then
     * filled and positioned for the pager's current page; mPager must be non-null.
     */
    private void createTextViews(int numberOfItems) {
            mTexts = new ArrayList<TextView>(numberOfItems);
            this.removeAllViews();
            TextView v = null;

            for (int i = 0; i < numberOfItems; i++) {
                    v = new TextView(getContext());
                    if (mTextAppearance != 0) {
                        v.setTextAppearance(getContext(), mTextAppearance);
                    }
                    if (mValidTextColor) {
                        v.setTextColor(mTextColor);
                    }
                    if (mTextSize != 0) {
                        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                    }
                    v.setEllipsize(TextUtils.TruncateAt.END);
                    v.setSingleLine();
                    v.setOnClickListener(this);
                    v.setOnLongClickListener(this);
                    mTexts.add(v);
                    this.addView(v);
            }
            mLastKnownCurrentPage = -1;
            mLastKnownPositionOffset = -1;
            updateTextPositions(mPager.getCurrentItem(), 0.0f);
            requestLayout();
    }

    @Override
    public void onClick(View v) {
        // The tag is the page index that updateText stored on this title.
        final Integer position = (Integer) v.getTag();
        if(mPager!=null) {
            mPager.setCurrentItem(position);
        }
    }
    
    @Override
    public boolean onLongClick(View v) {
        // Returns false while detached or without a listener, so the long press is left
        // unconsumed.
        if(mPager==null || mLongClickListener==null) return false;
        return mLongClickListener.onLongClick(v); 
    }
    
    /**
     * Unlike the View version, the listener is only stored and later receives long clicks on the
     * title views, not on the strip itself.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        this.mLongClickListener = l; 
    }

    /**
     * One object serves as the pager's page-change listener, its adapter-change listener and the
     * adapter's data-set observer.
     */
    private class PageListener extends DataSetObserver implements
            ViewPager.OnAdapterChangeListener, ViewPager.OnPageChangeListener 
    {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) 
        {
            // Past the halfway point the next page counts as current; updateTextPositions turns
            // the offset into a negative one.
            if (positionOffset>0.5f) {
                position++;
            }

            updateTextPositions(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // During drags and settling, onPageScrolled keeps the titles current, so a selection
            // only refreshes them directly when the pager is idle.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                updateText(mPager.getCurrentItem(), mPager.getAdapter());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onAdapterChanged(PagerAdapter oldAdapter,
                PagerAdapter newAdapter) 
        {
            updateAdapter(oldAdapter, newAdapter);
        }

        @Override
        public void onChanged() {
            // A data-set change can alter the page count, so the slots and title views are
            // rebuilt.
            computeNumberOfItems();
        }
    }
    
    /**
     * Painted after the background and titles, in this order: the footer along the bottom, the
     * indicator just above it, then the two edge gradients over the titles. While either scroller
     * runs, invalidate requests another frame.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int height = getHeight();
        final int width = getWidth();
        float selectedItemFooterLeft = mSubfooterLeft;
        float selectedItemFooterWidth = mSubfooterWidth;
        //update subfooter's position
        if (!mPositionScroller.isFinished()) {
            if (mPositionScroller.computeScrollOffset()) {
                selectedItemFooterLeft = mPositionScroller.getCurrX()- mPositionScroller.getFinalX() + mSubfooterLeft;
                invalidate();
            }
        }
        //update subfooter's size
        if (!mWidthScroller.isFinished()) {
            if (mWidthScroller.computeScrollOffset()) {
                // The width scroller's current value is used directly as the indicator width.
                selectedItemFooterWidth = mWidthScroller.getCurrX();
                invalidate();
            }
        }
        
        canvas.drawRect(0, height-mScaledFooterHeight,width,height, mSolidPaint);
        canvas.drawRect(selectedItemFooterLeft, height-mScaledFooterHeight-mScaledSelectedIndicatorHeight, 
                selectedItemFooterLeft+selectedItemFooterWidth,height-mScaledFooterHeight, mSolidPaint);
        canvas.drawRect(0 , 0,width*GRADIENT_WIDTH_PERCENT,height,mLeftGradientPaint);
        canvas.drawRect(width-width*GRADIENT_WIDTH_PERCENT , 0,width,height,mRightGradientPaint);
        
    }

}
