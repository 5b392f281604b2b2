/*
 * STAND-IN, not the real library: the AdMob SDK can't be had here. This class only has what
 * HomeFragment calls; the keywords are kept and go nowhere.
 */
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    final List<String> mKeywords = new ArrayList<String>();

    public void addKeyword(String keyword) {
        mKeywords.add(keyword);
    }
}
