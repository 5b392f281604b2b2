package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drawer layout of a channel page (R.id.drawer_layout), holding the user list on its right
 * edge.
 */
public class HorizontalScrollableDrawerLayout extends DrawerLayout {
    /**
     * The only constructor takes attributes, so the layout is inflated from XML.
     */
    public HorizontalScrollableDrawerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
