/*
 * Text input for a channel that lets up/down keys (or the volume keys) walk the channel's
 * sent-message history, and lets Tab or Search cycle name completions for the word at the cursor.
 * History walking keeps a cursor, mCurrentHistoryIndex, where -1 means editing a fresh line;
 * moving away saves the current text into the entry being left, through the channel fragment.
 * Completion caches the suggestion list, the start of the word being completed and the current
 * pick. Any text, selection or focus change drops that cache unless replaceWordBy made the change,
 * since it raises mDontCancelSuggestion while it edits. setChannelView must be called before keys,
 * clicks or focus reach the view, because most of those paths use the fragment without a null
 * check.
 */
package com.obderex.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.obderex.fragment.ChannelFragment;
import com.obderex.utils.Utilities;

import java.util.ArrayList;
import java.util.Locale;

public final class HistoryEditText extends EditText
{
    private static final String TAG = "ObdeRex";

    /**
     * Index in the text where the word being completed starts; meaningful only while mSuggestions
     * is non-null.
     */
    private int mStart = -1;
    private ArrayList mSuggestions = null;
    private int mCurrentIndex = -1;
    /**
     * Raised only around replaceWordBy's own edits, so the text and selection callbacks they
     * trigger don't discard the suggestion list being cycled.
     */
    private boolean mDontCancelSuggestion = false;
    /**
     * -1 while editing a new line; otherwise the position in the channel's history currently
     * shown.
     */
    private int mCurrentHistoryIndex = -1;
    private ChannelFragment mChannelView;

    public HistoryEditText(final Context context)
    {
        this(context, null);
    }

    public HistoryEditText(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public HistoryEditText(
            final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setChannelView(ChannelFragment channelView)
    {
        mChannelView = channelView;

        // Plain short message text.
        int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
        // Auto-correct.
        if (Utilities.getPreferences().getBoolean("auto_correct_text", false))
            flags |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        // Auto-capitalize.
        if (Utilities.getPreferences().getBoolean("auto_capitalize_text", true))
            flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        setRawInputType(flags);
    }

    public boolean handleHistoryUp()
    {
        // The first step up from a fresh line starts at the fragment's first history index, and
        // adds any non-empty unsent text to history before it is replaced.
        if (mCurrentHistoryIndex == -1)
        {
            mCurrentHistoryIndex = mChannelView.getFirstHistoryEntryIndex();
            if (mCurrentHistoryIndex > -1 && getText().length() > 0)
            {
                mChannelView.addHistoryEntry(getText().toString());
            }
        }
        else if (mCurrentHistoryIndex != 0)
        {
            mCurrentHistoryIndex--;
        }
        else
        {
            return true;
        }

        // Saves edits to the entry just left, one above the new index, unless the cursor still
        // sits on the first entry.
        if (getText().length() > 0 &&
            mChannelView.getFirstHistoryEntryIndex() != mCurrentHistoryIndex)
        {
            mChannelView.replaceHistoryEntry(mCurrentHistoryIndex + 1,
                getText().toString());
        }

        setText(mChannelView.getHistoryEntry(mCurrentHistoryIndex));
        setSelection(getText().length());

        return true;
    }

    public boolean handleHistoryDown()
    {
        boolean handled = true;
        // At a fresh line or at the first entry there is nothing further down: edited text is
        // written back, the field is cleared and the cursor returns to -1.
        if (mCurrentHistoryIndex == -1 ||
            mCurrentHistoryIndex == mChannelView.getFirstHistoryEntryIndex())
        {
            if (mCurrentHistoryIndex > -1 && getText().length() > 0)
            {
                mChannelView.replaceHistoryEntry(mCurrentHistoryIndex,
                    getText().toString());
                setText("");
            }
            resetHistoryIndex();
        }
        else
        {
            if (getText().length() > 0)
            {
                mChannelView.replaceHistoryEntry(mCurrentHistoryIndex,
                    getText().toString());
            }
            mCurrentHistoryIndex++;
            final String entry = mChannelView.getHistoryEntry(
                    mCurrentHistoryIndex);
            // Stepping past the stored entries returns to a fresh line and reports the key as
            // unhandled, so the caller's default handling runs.
            if (entry == null)
            {
                resetHistoryIndex();
                handled = false;
            }
            else
            {
                setText(entry);
                setSelection(entry.length());
            }
        }
        return handled;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction,
        final Rect previouslyFocusedRect)
    {
        if (focused)
        {
            mChannelView.closeUserList();
            if (!mDontCancelSuggestion)
            {
                mSuggestions = null;
            }
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event)
    {
        boolean handled = false;

        // Only key-down events drive history and completion; all other actions go to the default
        // handler unchanged.
        if  (event.getAction() != KeyEvent.ACTION_DOWN) {
            handled = super.dispatchKeyEvent(event);
            return handled;
        }

        final boolean checkHistory =
            Utilities.getPreferences().getBoolean("history", true);
        final int keyCode = event.getKeyCode();

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (checkHistory)
                {
                    handled = handleHistoryUp();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (checkHistory)
                {
                    handled = handleHistoryDown();
                }
                break;
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_SEARCH:
                performSuggestions();
                handled = true;
                break;
            default:
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                    event.getFlags() == KeyEvent.FLAG_SOFT_KEYBOARD)
                {
                    performSuggestions();
                    handled = true;
                    break;
                }
                // Keys not listed above get the normal EditText handling.
                handled = super.dispatchKeyEvent(event);
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                final String content = getText().toString();
                // The history cursor resets only when the fragment reports the text as sent, while
                // the suggestion cache is dropped either way.
                if (!TextUtils.isEmpty(content) &&
                    mChannelView.sendText(content))
                {
                    resetHistoryIndex();
                }
                mSuggestions = null;
                handled = true;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                append("/");
                handled = true;
                break;
        }

        return handled;
    }

    public void performSuggestions()
    {
        // With a cached list, each call moves to the next suggestion and wraps: with three names
        // the picks go 0, 1, 2, 0.
        if (mSuggestions != null)
        {
            if (mCurrentIndex + 1 >= mSuggestions.size())
            {
                mCurrentIndex = 0;
            }
            else
            {
                mCurrentIndex++;
            }
            replaceWordBy((String)mSuggestions.get(mCurrentIndex), mStart);
        }
        else
        {
            // The word at the cursor is found in lowercased text by cutting at the first space at
            // or after the cursor, then taking what follows the last space before that cut. For
            // "hi bo there" with the cursor after "bo", the cut gives "hi bo" and the prefix is
            // "bo".
            String text = getText().toString().toLowerCase(Locale.getDefault());
            final int selEnd = text.indexOf(' ', getSelectionStart());
            String prefix = "";
            if (selEnd != -1)
            {
                prefix = text.substring(0, selEnd);
                text = prefix;
            }
            final int start = text.lastIndexOf(' ');
            if (start != -1)
            {
                prefix = text.substring(start + 1);
            }
            else
            {
                prefix = text.substring(0);
            }
            Log.i(TAG, "Performing suggestion for: \'" + prefix + "\'");
            final ArrayList suggestions = mChannelView.getSuggestions(prefix);
            if (suggestions == null)
            {
                Log.i(TAG, "No suggestion");
            }
            else
            {
                Log.i(TAG, "Suggestions: ");
                for (final Object o : suggestions)
                {
                    Log.i(TAG, "\t" + (String)o);
                }
                if (suggestions.size() > 0)
                {
                    mCurrentIndex = 0;
                    mSuggestions = suggestions;
                    // The index after the last space, or 0 for the first word, is kept so that
                    // later cycles replace the same word.
                    mStart = (start != -1) ? start + 1 : 0;
                    replaceWordBy((String)suggestions.get(
                        mCurrentIndex), mStart);
                }
            }
        }
    }

    @Override
    public boolean performClick()
    {
        mChannelView.closeUserList();
        if (!mDontCancelSuggestion)
        {
            mSuggestions = null;
        }
        return super.performClick();
    }

    /**
     * Replaces the text from start up to the next space (or the end) with name and puts the cursor
     * right after it; e.g. "hi bo there" with start 3 and "bob" gives "hi bob there", with the
     * cursor at 6.
     */
    private void replaceWordBy(final String name, final int start)
    {
        final String baseMessage = getText().toString();
        final int end = baseMessage.indexOf(' ', start);
        final StringBuilder sb = new StringBuilder();
        sb.append(baseMessage.substring(0, start));
        sb.append(name);
        final int newPos = sb.length();
        sb.append(baseMessage.substring(end != -1 ? end : baseMessage.length()));
        mDontCancelSuggestion = true;
        setText(sb);
        setSelection(newPos);
        mDontCancelSuggestion = false;
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd)
    {
        if (!mDontCancelSuggestion)
        {
            mSuggestions = null;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    protected void onTextChanged(final CharSequence text,
                                 final int start,
                                 final int lengthBefore,
                                 final int lengthAfter)
    {
        if (!mDontCancelSuggestion)
        {
            mSuggestions = null;
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // The send button follows whether the field is non-empty, but only while the channel is
        // linked.
        if (mChannelView != null && mChannelView.isLinked())
        {
            mChannelView.enableSendButton(text.length() > 0, false);
        }
    }

    public void resetHistoryIndex()
    {
        mCurrentHistoryIndex = -1;
    }

    public int getCurrentHistoryIndex()
    {
        return mCurrentHistoryIndex;
    }
}
