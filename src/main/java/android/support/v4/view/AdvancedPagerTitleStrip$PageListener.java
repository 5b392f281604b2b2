package android.support.v4.view;

import android.database.DataSetObserver;

class AdvancedPagerTitleStrip$PageListener extends DataSetObserver implements InversedGutterViewPager.OnAdapterChangeListener, InversedGutterViewPager.OnPageChangeListener {

    private int mScrollState;
    final AdvancedPagerTitleStrip strip;

    AdvancedPagerTitleStrip$PageListener(final AdvancedPagerTitleStrip strip) {
        super();
        this.strip = strip;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Past halfway the next page is treated as current, matching the offset shift in
        // updateTextPositions.
        final int currentPosition = positionOffset > 0.5 ? position + 1 : position;
        this.strip.updateTextPositions(currentPosition, positionOffset);
    }

    @Override
    public void onPageSelected(final int position) {
        // Only when idle; during a drag or settle, onPageScrolled already keeps the titles
        // current.
        if (this.mScrollState == 0) {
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
        // A change in page count can change how many slots fit, so slots are recomputed.
        this.strip.computeNumberOfItems();
    }

}
