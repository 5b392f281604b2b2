/*
 * Shows a row of page titles centred on the current page of the parent pager, with a footer line
 * and an animated underline below the centred title. Attaching hooks PageListener up to the pager
 * and to the adapter's data changes. Layout calls computeNumberOfItems, which picks how many title
 * views fit (an odd count when it can) and their width, and creates them if needed. Scroll and
 * selection callbacks then go through updateTextPositions and updateText, which fill and place the
 * titles. draw paints the footer and moves the underline with two Scrollers. The last known page
 * and offset are shared; setting both to -1 forces the next update to run in full.
 */
package android.support.v4.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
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
 * Clickable strip showing the titles around the current page of an
 * {@link InversedGutterViewPager}, with an animated indicator under the selected title.
 */
public class AdvancedPagerTitleStrip extends ViewGroup implements InversedGutterViewPager.Decor, View.OnClickListener, View.OnLongClickListener {
    /**
     * Read by index in the constructor: 0 for text appearance, 1 for text colour, 2 for text size.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.textAppearance,
            android.R.attr.textColor,
            android.R.attr.textSize,
            android.R.attr.colorBackground};

    /**
     * Set only while attached to a pager and null otherwise, which is why most methods check it
     * first.
     */
    InversedGutterViewPager mPager;
    /**
     * Title views ordered left to right; the one at index size()/2 shows the current page.
     */
    private List mTexts;
    private int mTextAppearance;
    private int mTextSize;
    private int mTextColor;
    private OnLongClickListener mLongClickListener;
    /**
     * True only when a text colour attribute was given, so that new views otherwise keep their
     * default colour.
     */
    private boolean mValidTextColor;
    private int mScaledTextSpacing;
    private int mScaledFooterHeight;
    private int mFooterColor;
    private int mScaledSelectedIndicatorHeight;
    private int mScaledMinItemWidth;
    /**
     * Target left edge and width of the underline. The mLast* fields hold where the underline was,
     * as the start of its animation.
     */
    private float mSubfooterLeft;
    private float mSubfooterWidth;
    private Paint mSolidPaint;
    private Scroller mPositionScroller;
    private Scroller mWidthScroller;
    private float mLastSubfooterWidth;
    private float mLastSubfooterLeft;
    private int mNumberOfItems;
    private int mItemWidth;
    /**
     * While true, requestLayout is ignored, so setText and measure calls during a text update do
     * not start a new layout pass.
     */
    private boolean mUpdatingText;
    /**
     * Set while updateTextPositions runs, so that updateText does not call back into it.
     */
    private boolean mUpdatingPositions;

    /**
     * Posted after the title views are created, so that the layout request runs after the current
     * layout pass.
     */
    private Runnable mTriggerLayout = new Runnable() {
        public void run() {
            requestLayout();
        }
    };

    /**
     * A value of -1 means unknown, so the next updateTextPositions call cannot match it and
     * refreshes.
     */
    private int mLastKnownCurrentPage = -1;
    private float mLastKnownPositionOffset = -1;

    private final PageListener mPageListener = new PageListener(this);

    public AdvancedPagerTitleStrip(final Context context) {
        this(context, null);
    }

    public AdvancedPagerTitleStrip(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Custom attributes from the style are applied to every title view when it is created.
        final TypedArray ta = context.obtainStyledAttributes(attrs, ATTRS);
        mTextAppearance = ta.getResourceId(0, 0);

        if (ta.hasValue(1)) {
            mValidTextColor = true;
            mTextColor = ta.getColor(1, 0);
        }

        mTextSize = ta.getDimensionPixelSize(2, 0);

        ta.recycle();

        final float density = context.getResources().getDisplayMetrics().density;
        // Sizes given in dp are turned into pixels. For example, at density 2 they come out as
        // spacing 32, footer 4, indicator 8 and minimum item width 100.
        mScaledTextSpacing = (int) (16 * density);
        mScaledFooterHeight = (int) (2 * density);
        mScaledSelectedIndicatorHeight = (int) (4 * density);
        mScaledMinItemWidth = (int) (50 * density);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerTitleStrip);

        // Colour and heights from the strip's own styleable override the dp defaults above.
        mFooterColor = a.getColor(0, 0xFFDD4B39);
        mScaledFooterHeight = a.getDimensionPixelSize(1, mScaledFooterHeight);
        mScaledSelectedIndicatorHeight = a.getDimensionPixelSize(2, mScaledSelectedIndicatorHeight);

        a.recycle();

        // A ViewGroup skips drawing by default, and the footer and underline are painted in
        // draw().
        setWillNotDraw(false);
        mSolidPaint = new Paint();
        mSolidPaint.setColor(mFooterColor);

        // The Scrollers only interpolate the underline's left edge and width; nothing is scrolled.
        mPositionScroller = new Scroller(context, new DecelerateInterpolator());
        mWidthScroller = new Scroller(context, new DecelerateInterpolator());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        // Listeners and layout depend on the parent being the pager itself.
        if (!(parent instanceof InversedGutterViewPager)) {
            throw new IllegalStateException(
                    "PagerTitleStrip must be a direct child of a InversedGutterViewPager.");
        }
        final InversedGutterViewPager pager = (InversedGutterViewPager) parent;
        final PagerAdapter adapter = pager.getAdapter();
        pager.setInternalPageChangeListener(mPageListener);
        pager.setOnAdapterChangeListener(mPageListener);
        mPager = pager;
        // The old adapter is null, so this only registers the observer and fills the titles for
        // the current page.
        updateAdapter(null, adapter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The observer is removed while mPager is still set. Because the new adapter is null, the
        // titles are also cleared.
        updateAdapter(mPager.getAdapter(), null);
        mPager.setInternalPageChangeListener(null);
        mPager.setOnAdapterChangeListener(null);
        mPager = null;
    }

    /**
     * Update the position and progress information in the indicator.
     * Call this method when the adapter used for the ViewPager is changed
     * and the underlying title strings have changed, but not the number of states.
     */
    public void updateText(final boolean recalculatePositions) {
        // Passing true discards the cached page and offset and repositions from offset 0. Passing
        // false refills titles for the last known page only.
        if (mPager != null) {
            if (recalculatePositions) {
                mLastKnownCurrentPage = -1;
                mLastKnownPositionOffset = -1;
                updateTextPositions(mPager.getCurrentItem(), 0);
            } else {
                updateText(mLastKnownCurrentPage, mPager.getAdapter());
            }
        }
    }

    /**
     * Fills the side views with the titles for currentPage minus i and plus i, and tags each view
     * with that page number for onClick. Pages out of range get null text. For example, with 5
     * views on page 0, views 0 and 1 are tagged -2 and -1 and show no text, and view 2 shows page
     * 0.
     */
    void updateText(final int currentPage, final PagerAdapter adapter) {
        final int numItems = adapter != null ? adapter.getCount() : 0;
        final int pagesOnEachSide = mTexts != null ? mTexts.size() / 2 : 0;

        // Keeps the setText calls below from each requesting a layout.
        mUpdatingText = true;
        for (int i = pagesOnEachSide; i > 0; i--) {
            final CharSequence text = currentPage - i >= 0 && adapter != null ? adapter.getPageTitle(currentPage - i): null;
            ((TextView) mTexts.get(pagesOnEachSide - i)).setTag((currentPage - i));
            ((TextView) mTexts.get(pagesOnEachSide - i)).setText(text);
        }

        if (mTexts != null) {
            ((TextView) mTexts.get(pagesOnEachSide)).setTag(currentPage);
            ((TextView) mTexts.get(pagesOnEachSide)).setText(adapter != null ? adapter.getPageTitle(currentPage) : null);
        }

        for (int i = pagesOnEachSide; i > 0; i--) {
            final CharSequence text = currentPage + i < numItems && adapter != null ? adapter.getPageTitle(currentPage + i): null;
            ((TextView) mTexts.get(pagesOnEachSide + i)).setTag((currentPage + i));
            ((TextView) mTexts.get(pagesOnEachSide + i)).setText(text);
        }


        // Update the child sizes
        final int childHeight = getHeight() - getPaddingTop() - getPaddingBottom() - mScaledFooterHeight - mScaledSelectedIndicatorHeight;
        // AT_MOST lets a title be narrower than mItemWidth; longer titles are cut with an
        // ellipsis.
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < mNumberOfItems; i++) {
            ((TextView) mTexts.get(i)).measure(childWidthSpec, childHeightSpec);
        }

        mLastKnownCurrentPage = currentPage;

        // When called from updateTextPositions, placement is left to that caller. Otherwise titles
        // are repositioned at the last offset.
        if (!mUpdatingPositions) {
            updateTextPositions(currentPage, mLastKnownPositionOffset);
        }

        mUpdatingText = false;
    }

    @Override
    public void requestLayout() {
        // Layout requests made during a text update are dropped here.
        if (!mUpdatingText) {
            super.requestLayout();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        // Width must be exact because the title width is derived from the full width.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("Must measure with an exact width");
        }

        final Drawable bg = getBackground();
        // The minimum height covers the background's intrinsic height and the padding plus footer
        // plus indicator.
        int minHeight = bg != null ? Math.max(bg.getIntrinsicHeight(), 0) : 0;
        final int decorHeight = getPaddingTop() + getPaddingBottom() + mScaledFooterHeight + mScaledSelectedIndicatorHeight;
        minHeight = Math.max(minHeight, decorHeight);

        // Measure the text margins from MeasureSpec logic
        final int textHeight = heightSize - decorHeight;
        if (mTexts != null) {
            final int childWidthSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
            // Titles are measured with the parent's height mode.
            final int childHeightSpec = MeasureSpec.makeMeasureSpec(textHeight, heightMode);
            for (int i = 0; i < mTexts.size(); i++) {
                ((TextView) mTexts.get(i)).measure(childWidthSpec,
                        childHeightSpec);
            }
        }

        // With a non-exact height, the centre title's height plus the decoration is used, but
        // never less than minHeight.
        setMeasuredDimension(widthSize, heightMode == MeasureSpec.EXACTLY ? heightSize
                : Math.max(minHeight, (mTexts != null? ((TextView) mTexts.get(mNumberOfItems / 2)).getMeasuredHeight() : 0) + decorHeight));
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Children are not placed here directly; computeNumberOfItems places them through
        // updateTextPositions.
        if (mPager != null) {
            computeNumberOfItems();
        }
    }

    /**
     * Worked example at density 2 (minimum width 100) and width 1080. With 20 pages, 1080/20 is
     * 54, which is below 100, so the width becomes 100 and 10 titles fit. 10 is even, and 1080/11
     * is 98, below 100, so the count drops to 9 at width 120. With 4 pages, 1080/5 is 216, so the
     * count rises to 5 at width 216, and the spare slot shows no title.
     */
    final void computeNumberOfItems() {
        final int width = getWidth();
        if (width > 0 && mPager.getAdapter() != null) {
            int numberOfSpotsThatFit = mPager.getAdapter().getCount();
            // An adapter with no pages leaves the current views as they are.
            if (numberOfSpotsThatFit == 0) {
                return;
            }

            int currentItemWidth = width / numberOfSpotsThatFit;
            if (currentItemWidth < mScaledMinItemWidth) {
                currentItemWidth = mScaledMinItemWidth;
                numberOfSpotsThatFit = width / currentItemWidth;
            }

            if (numberOfSpotsThatFit % 2 == 0) {
                // Sanity check to keep current item in the center
                if ((width / (numberOfSpotsThatFit + 1)) >= mScaledMinItemWidth) {
                    numberOfSpotsThatFit++;
                } else {
                    numberOfSpotsThatFit--;
                }
                currentItemWidth = width / numberOfSpotsThatFit;
            }

            mNumberOfItems = numberOfSpotsThatFit;
            mItemWidth = currentItemWidth;

            // With an unchanged view count only the positions are refreshed. Otherwise the views
            // are rebuilt.
            if (mTexts != null && mTexts.size() == numberOfSpotsThatFit) {
                mLastKnownCurrentPage = -1;
                mLastKnownPositionOffset = -1;
                updateTextPositions(mPager.getCurrentItem(), 0);
            } else {
                createTextViews(mNumberOfItems);
            }
        }
    }

    /**
     * Rebuilds all title views, unless their count already matches.
     */
    private void createTextViews(final int numberOfItems) {
        if (mTexts != null) {
            if (mTexts.size() == numberOfItems) {
                // Already set
                return;
            }
        }

        mTexts = new ArrayList(numberOfItems);

        // Old title views are dropped from the group before the new ones are added.
        removeAllViews();

        for (int i = 0; i < numberOfItems; i++) {
            final TextView text = new TextView(getContext());
            if (mTextAppearance != 0) {
                text.setTextAppearance(getContext(), mTextAppearance);
            }
            if (mValidTextColor) {
                text.setTextColor(mTextColor);
            }
            if (mTextSize != 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            }
            // Each title is one line, cut with an ellipsis at the end, and reports its clicks back
            // to this strip.
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setSingleLine();
            text.setOnClickListener(this);
            text.setOnLongClickListener(this);

            mTexts.add(text);
            addView(text);
        }

        // Forces updateTextPositions to refill and place the new views.
        mLastKnownCurrentPage = -1;
        mLastKnownPositionOffset = -1;

        updateTextPositions(mPager.getCurrentItem(), 0);

        // The layout request is deferred to the next message loop pass.
        post(mTriggerLayout);
    }

    /**
     * Moves the data observer from the old adapter to the new one. While attached, it also refills
     * the titles and lays out again.
     */
    void updateAdapter(final PagerAdapter oldAdapter, final PagerAdapter newAdapter) {
        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(mPageListener);
        }
        if (newAdapter != null) {
            newAdapter.registerDataSetObserver(mPageListener);
        }
        if (mPager != null) {
            mLastKnownCurrentPage = -1;
            mLastKnownPositionOffset = -1;
            updateText(mPager.getCurrentItem(), newAdapter);
            requestLayout();
        }
    }

    /**
     * Places the titles for a page and scroll offset. A position past the last page is clamped to
     * the last page.
     */
    void updateTextPositions(int position, final float positionOffset) {
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }

        final int numItems = mPager.getAdapter().getCount();

        if (position >= numItems) {
            position = numItems - 1;
        }

        boolean animateUpdate;

        // Don't broadcast the same information twice.
        if (position != mLastKnownCurrentPage) {
            updateText(position, mPager.getAdapter());
            mLastSubfooterLeft = mSubfooterLeft;
            mLastSubfooterWidth = mSubfooterWidth;
            animateUpdate = true;
        } else if (positionOffset == mLastKnownPositionOffset) {
            return;
        } else {
            animateUpdate = false;
        }

        if (mTexts != null) {
            mUpdatingPositions = true;

            final int viewCenterIndex = mTexts.size() / 2;
            final TextView currentText = (TextView) mTexts.get(viewCenterIndex);
            final int currentTextWidth = currentText.getMeasuredWidth();

            final int width = getWidth();
            final int paddingLeft = getPaddingLeft();
            final int paddingRight = getPaddingRight();
            final int y = getPaddingTop();
            // Offsets above 0.5 become negative because the listener has already rounded position
            // up. For example, page 2 at offset 0.7 arrives as page 3, and the offset becomes
            // -0.3, so page 3's title sits 0.3 of a step right of centre.
            final float offset = positionOffset > 0.5 ? positionOffset - 1 : positionOffset;
            // One step is mItemWidth plus spacing, so the centre title moves opposite to the swipe
            // by that step times the offset.
            int currentTextCenterX = paddingLeft + (width - paddingLeft - paddingRight) / 2 - (int) (((float) mItemWidth + mScaledTextSpacing) * offset);
            final int currentTextStart = currentTextCenterX - currentTextWidth / 2;
            int currentTextEnd = currentTextCenterX - currentText.getMeasuredWidth() / 2;
            currentTextEnd += currentText.getMeasuredWidth();

            // The underline is 1.4 times the title width and centred on it. For example, a 100 px
            // title gets a 140 px underline starting 70 px left of the title centre.
            mSubfooterWidth = currentText.getMeasuredWidth() * 1.4f;
            mSubfooterLeft = currentTextCenterX - (mSubfooterWidth / 2f);

            // Only a page change animates. While dragging on the same page, the underline just
            // follows the new target.
            if (animateUpdate) {
                mPositionScroller.startScroll((int) mLastSubfooterLeft, 0, (int) (mSubfooterLeft - mLastSubfooterLeft), 0);
                mWidthScroller.startScroll((int) mLastSubfooterWidth, 0, (int) (mSubfooterWidth - mLastSubfooterWidth), 0);
                invalidate();
            }

            currentText.layout(currentTextStart, y, currentTextEnd, y + currentText.getMeasuredHeight());

            int nextCenter = currentTextCenterX;
            // Neighbour titles are centred one step further out on each side.
            for (int j = 1; j <= viewCenterIndex; j++) {
                final TextView prev = (TextView) mTexts.get(viewCenterIndex - j);
                final int textWidth = prev.getMeasuredWidth();
                nextCenter -= mScaledTextSpacing + mItemWidth;
                prev.layout(nextCenter - textWidth / 2, y, nextCenter + textWidth / 2, y + prev.getMeasuredHeight());
            }

            nextCenter = currentTextCenterX;
            for (int j = 1; j <= viewCenterIndex; j++) {
                final TextView next = (TextView) mTexts.get(viewCenterIndex + j);
                final int textWidth = next.getMeasuredWidth();
                nextCenter += mScaledTextSpacing + mItemWidth;
                next.layout(nextCenter - textWidth / 2, y, nextCenter + textWidth / 2, y + next.getMeasuredHeight());
            }

            // The mapped offset is stored, not the raw one.
            mLastKnownPositionOffset = offset;
            mUpdatingPositions = false;
        }
    }

    @Override
    public void onClick(final View v) {
        // The tag holds the page number that updateText gave this title.
        final Integer position = (Integer) v.getTag();
        if (mPager != null) {
            mPager.setCurrentItem(position.intValue());
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // Returns false when detached or when no listener is set.
        return mPager != null && mLongClickListener != null ? mLongClickListener.onLongClick(v) : false;
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        mLongClickListener = listener;
    }

    @Override
    public void draw(final Canvas canvas) {
        // The footer spans the full width at the bottom, and the underline sits just above it.
        super.draw(canvas);

        final int height = getHeight();
        final int width = getWidth();

        canvas.drawRect(0, height - mScaledFooterHeight, width, height, mSolidPaint);

        float subfooterLeft = mSubfooterLeft;
        float subfooterWidth = mSubfooterWidth;

        // Uses the distance still left to the scroller's target, added to the current target. For
        // example, moving from 100 to 300 and currently at 200 gives 200 - 300 + 300 = 200, and a
        // target that moves during a drag is still followed. invalidate keeps drawing until the
        // scroller finishes.
        if (!mPositionScroller.isFinished() && mPositionScroller.computeScrollOffset()) {
            subfooterLeft = mPositionScroller.getCurrX() - mPositionScroller.getFinalX() + mSubfooterLeft;
            invalidate();
        }

        if (!mWidthScroller.isFinished() && mWidthScroller.computeScrollOffset()) {
            // The width scroller gives the absolute width directly.
            subfooterWidth = mWidthScroller.getCurrX();
            invalidate();
        }

        canvas.drawRect(subfooterLeft, height - mScaledFooterHeight - mScaledSelectedIndicatorHeight, subfooterLeft + subfooterWidth, height - mScaledFooterHeight, mSolidPaint);
    }

    /**
     * Passes pager scroll, selection, adapter swap and data-change callbacks on to the strip.
     */
    static class PageListener extends DataSetObserver implements InversedGutterViewPager.OnAdapterChangeListener, InversedGutterViewPager.OnPageChangeListener {

        private int mScrollState;
        final AdvancedPagerTitleStrip strip;

        PageListener(final AdvancedPagerTitleStrip strip) {
            super();
            this.strip = strip;
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // Past halfway the next page counts as current, matching the offset mapping in
            // updateTextPositions.
            final int currentPosition = positionOffset > 0.5 ? position + 1 : position;
            this.strip.updateTextPositions(currentPosition, positionOffset);
        }

        @Override
        public void onPageSelected(final int position) {
            // Titles are refilled only when idle; during a scroll onPageScrolled drives the
            // updates.
            if (this.mScrollState == InversedGutterViewPager.SCROLL_STATE_IDLE) {
                this.strip.updateText(this.strip.mPager.getCurrentItem(), this.strip.mPager.getAdapter());
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            this.mScrollState = state;
        }

        @Override
        public void onAdapterChanged(final PagerAdapter oldAdapter, final PagerAdapter newAdapter) {
            this.strip.updateAdapter(oldAdapter, newAdapter);
        }

        @Override
        public void onChanged() {
            // A data change can alter the page count, so the number and width of views are worked
            // out again.
            this.strip.computeNumberOfItems();
        }

    }
}
