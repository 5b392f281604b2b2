/*
 * Holds one line of text with its font size and paddings, plus a holder that applies them to a
 * TextView row. The adapter creates Text items and later changes them through setTextSize and
 * setPadding. TextViewHolder reads the fields each time it binds, and a long click copies the
 * text, vibrates briefly and shows a short toast.
 */
package com.obderex.widget.adapter.item;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obderex.utils.Clipboard;

public class Text extends Item {
    protected CharSequence mText;
    protected float mTextSize;
    protected int mTopBottomPadding;
    protected int mDefaultPadding;

    public Text(CharSequence text, float size, float padding, int defaultPadding) {
        this.mText = text;
        this.mTextSize = size;
        // Takes half of the total padding for each side, rounded to nearest: 9 gives 4.5 + 0.5, so
        // 5.
        this.mTopBottomPadding = (int)(padding / 2.0f + 0.5f);
        this.mDefaultPadding = defaultPadding;
    }
 
    @Override
    public int getViewType() {
        return 0;
    }

    public int getLayout() {
        return 2130903080;
    }

    public void setTextSize(float size)
    {
        this.mTextSize = size;
    }

    public void setPadding(float padding) {
        // Unlike the constructor, this floors the half, so 9 gives 4.
        this.mTopBottomPadding = (int)Math.floor(padding / 2.0f);
    }

    public boolean onLongClick(View view)
    {
        Clipboard.copy(view.getContext(), mText);
        Vibrator vibrator = (Vibrator)view.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate can throw SecurityException when vibrate permission is missing; catching it lets
        // the toast still show.
        try {
            vibrator.vibrate(50);
        } catch (SecurityException e) { }
        Toast.makeText(view.getContext(), 2131165406, Toast.LENGTH_SHORT).show();
        // Returning true consumes the long click.
        return true;

    }

    public static class TextViewHolder  extends ViewHolder {

        @Override
        public void bindItem(Item item) {
            bindItem((Text)item);
        }

        public TextViewHolder(View view) {
            super(view);

            // bindItem casts itemView to TextView, so any other view is rejected here.
            if (!TextView.class.isInstance(view)) {
                throw new IllegalArgumentException("itemView must be a TextView");
            }

        }

        public void bindItem(final Text text) {
            final TextView view = (TextView)itemView;
            view.setText(text.mText);
            view.setTextSize(text.mTextSize);
            view.setPadding(text.mDefaultPadding, text.mTopBottomPadding, text.mDefaultPadding, text.mTopBottomPadding);
            // A new listener is set on each bind, so a recycled view copies the text of the item
            // it currently shows.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return text.onLongClick(v);
                }
            });
        }
    }
}
