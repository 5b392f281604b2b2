/*
 * A ChannelView whose setup hides the user list and whose display name is the inherited one,
 * copied through a span builder.
 */
package com.obderex.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.obderex.irc.Channel;

public class PVView extends ChannelView {

    public PVView(Context context, Channel controller) {
        super(context, controller);
    }

    @Override
    public void setupWidgets() {
        super.setupWidgets();
        // Runs after the inherited setup, so this user-list setting is the one applied last.
        getChannelLayout().setUserListEnabled(false);
    }

    @Override
    public CharSequence getDisplayName() {
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        builder.append(super.getDisplayName());
        // Returns a plain String when the name carries no spans, otherwise an immutable
        // SpannedString copy.
        return TextUtils.stringOrSpannedString(builder);
    }
}
