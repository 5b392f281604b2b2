/*
 * One text row keeps its text and style values and applies them each time it binds a row view. On
 * a long click it copies the text to the clipboard, vibrates briefly and shows a toast.
 */
package com.obderex.widget.adapter.item;

import android.content.Context;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.obderex.R;
import com.obderex.utils.Clipboard;

public class TextItem extends Item {

    protected CharSequence mText;

    // Customization
    protected float mTextSize;
    protected int mTopBottomPadding;
    protected int mDefaultPadding;

    public TextItem(CharSequence text, float textSize, float topBottomPadding, int defaultPadding) {
        mText = text;

        // Customization
        mTextSize = textSize;
        // The given padding is the total for top and bottom, split in half and rounded: 13 gives
        // 6.5 + 0.5, truncated to 7 per side, while setPadding floors 13 to 6.
        mTopBottomPadding = (int) ((topBottomPadding / 2f) + 0.5f);
        mDefaultPadding = defaultPadding;
    }

    @Override
    protected View createView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // A recycled view is reused, otherwise the row layout is inflated, and the cast below
        // needs that layout's root to be a TextView.
        View listView = convertView != null ? convertView : inflater.inflate(R.layout.list_item_text, null);
        TextView text = (TextView) listView;
        text.setText(mText);
        // The single-argument setTextSize reads the value as scaled pixels.
        text.setTextSize(mTextSize);
        text.setPadding(mDefaultPadding, mTopBottomPadding, mDefaultPadding, mTopBottomPadding);
        return listView;
    }

    public void setTextSize(float textSize) {
        // Only the field changes here, and the row shows the new size the next time createView
        // runs.
        mTextSize = textSize;
    }

    public void setPadding(float padding) {
        mTopBottomPadding = (int) Math.floor(padding / 2f);
    }

    @Override
    public boolean onLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        Clipboard.copy(view.getContext(), mText);
        Vibrator vibrator = ((Vibrator)view.getContext().getSystemService(Context.VIBRATOR_SERVICE));
        try {
            // Without vibrate permission the SecurityException is swallowed, so the copy and the
            // toast still happen.
            vibrator.vibrate(50);
        } catch(SecurityException e) {
            // Permission denied
        }
        Toast.makeText(view.getContext(), R.string.clipboard_copied, Toast.LENGTH_SHORT).show();
        return true;
    }

}
