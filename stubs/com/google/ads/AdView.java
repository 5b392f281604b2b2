/*
 * STAND-IN, not the real library: the AdMob SDK can't be had here. This view only has what
 * HomeFragment calls, loads no ad and shows a placeholder text instead.
 */
package com.google.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest request) {
        setText("Ad placeholder (" + request.mKeywords + ")");
    }

    public void destroy() {
    }
}
