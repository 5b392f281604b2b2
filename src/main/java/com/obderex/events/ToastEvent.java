package com.obderex.events;

import android.content.Context;
import android.widget.Toast;

/**
 * Launches a toast in the obdeRex application.
 * Toasts should be created with the resource id of the string to show. If created with a 0 value,
 * the text attribute will be used to show the desired output.
 */

public class ToastEvent {
    /**
     * Only read when mResId is 0; neither constructor sets it.
     */
    private CharSequence mText;
    private int mResId, mDuration;

    public ToastEvent(final int textResId, final int duration) {
        mResId = textResId;
        mDuration = duration;
    }

    public ToastEvent(final int textResId) {
        mResId = textResId;
        // Defaults to a short toast.
        mDuration = Toast.LENGTH_SHORT;
    }

    public void showToast(Context context) {
        // A nonzero resource id always overrides mText.
        if(mResId != 0)
            mText = context.getText(mResId);

        Toast.makeText(context, mText, mDuration).show();
    }

}
