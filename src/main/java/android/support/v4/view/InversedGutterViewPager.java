package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the main screen (R.id.awesome_pager). It lives in this package so that
 * AdvancedPagerTitleStrip can reach the package-private listener setters and the nested
 * Decor, OnPageChangeListener and OnAdapterChangeListener it inherits from ViewPager.
 */
public class InversedGutterViewPager extends ViewPager {
    /**
     * The only constructor takes attributes, so this pager is inflated from a layout.
     */
    public InversedGutterViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
