/*
 * Turns an EditText into a chat input line with word completion, history browsing and two tappable
 * compound icons. Key presses reach onKeyPreIme first, where Tab, Search and a soft-keyboard down
 * key run completion and Enter sends, then onKeyDown, where up and down walk the history when the
 * "history" preference is on. The completion state (mSuggestions, mCurrentIndex, mStart) is
 * cleared by any text, selection, focus or click change, except while replaceWordBy sets
 * mDontCancelSuggestion around its own edit. setChannelView must be called before keys, focus or
 * touches arrive, because those paths use mChannelView without a null check.
 */
package com.obderex.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.utils.Utilities;

import java.util.ArrayList;

public final class IRCTextView extends EditText {
	/**
	 * Offset in the text where the word being completed begins; performSuggestions sets it and
	 * reuses it while cycling through candidates.
	 */
	private int mStart = -1;
	private ChannelView mChannelView;
	/**
	 * Current completion candidates; null means the next completion request reads the word at the
	 * cursor afresh.
	 */
	private ArrayList<String> mSuggestions = null;
	private int mCurrentIndex = -1;
	/**
	 * True only while replaceWordBy rewrites the text, so the change callbacks it triggers keep
	 * the candidate list.
	 */
	private boolean mDontCancelSuggestion = false;
	private Drawable mDrawableLeft;
	private Drawable mDrawableRight;
	/**
	 * Set when an icon consumed a DOWN event, so that the matching UP is turned into a cancel.
	 */
	private boolean mCancelNextActionUpEvent;
	/**
	 * Position in the channel's history list; -1 means the user is typing new text, not browsing.
	 */
	private int mCurrentHistoryIndex = -1; 

	public IRCTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public IRCTextView(final Context context) {
		this(context, null);
	}
	
	public IRCTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	/**
	 * On Honeycomb and later, or with the "force_search_icon" preference, puts the search icon on
	 * the left and, for anything but a ServerView, a color wheel on the right. The drawables are
	 * cached for hit testing in onTouchEvent and stay null when no icon was set.
	 */
	public void setChannelView(final ChannelView channelView) {
		mChannelView = channelView;
		
		if (Utilities.isHoneycombOrAbove() || Utilities.getPreferences().getBoolean("force_search_icon", false)) {
			int rightIconResId = 0;
			
			if (!(mChannelView instanceof ServerView))
				rightIconResId = R.drawable.color_wheel;
			
			setCompoundDrawablesWithIntrinsicBounds(R.drawable.search, 0, rightIconResId, 0);
		}
		
		mDrawableLeft = getCompoundDrawables()[0];
		mDrawableRight = getCompoundDrawables()[2];
	}
	
	public boolean handleHistoryUp() {
		// The first press starts at the channel's first history entry index and, if history exists
		// and there is a draft, saves the draft as a new entry; later presses step toward index 0
		// and stop there.
		if (mCurrentHistoryIndex == -1) {
			mCurrentHistoryIndex = mChannelView.getFirstHistoryEntryIndex();
			if (mCurrentHistoryIndex > -1 && getText().length() > 0)
				mChannelView.addHistoryEntry(getText().toString());
		}
		else {
			if (mCurrentHistoryIndex == 0) return true;
			mCurrentHistoryIndex--;
		}
		// Writes the shown text back into the entry just left, one slot above the new index, so
		// edits to it are kept.
		if (getText().length() > 0 && mChannelView.getFirstHistoryEntryIndex() != mCurrentHistoryIndex) {
			mChannelView.replaceHistoryEntry(mCurrentHistoryIndex + 1, getText().toString());
		}
		setText(mChannelView.getHistoryEntry(mCurrentHistoryIndex));
		// Always consumes the key.
		return true;
	}
	
	public boolean handleHistoryDown() {
		boolean result = true;
		// When not browsing, or at the first entry index, the shown text is stored in that entry,
		// the field is cleared and browsing ends.
		if (mCurrentHistoryIndex == -1 || mCurrentHistoryIndex == mChannelView.getFirstHistoryEntryIndex()) {
			if (mCurrentHistoryIndex > -1 && getText().length() > 0) {
				mChannelView.replaceHistoryEntry(mCurrentHistoryIndex, getText().toString());
				setText("");
			}
			resetHistoryIndex();
		}
		else {
			if (getText().length() > 0)
				mChannelView.replaceHistoryEntry(mCurrentHistoryIndex, getText().toString());
			mCurrentHistoryIndex++;
			String text = mChannelView.getHistoryEntry(mCurrentHistoryIndex);
			// A null entry means the end of the list; browsing ends and false lets the key fall
			// through unconsumed.
			if (text == null) {
				resetHistoryIndex();
				result = false;
			}
			else {
				setText(text);
			}
		}
		return result;
	}
	
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Focusing hides the user list and drops stale candidates, unless the focus change came
		// from replaceWordBy.
		if (focused) {
			mChannelView.getChannelLayout().hideUserList();
			if (!mDontCancelSuggestion) {
				mSuggestions = null;
			}
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
		boolean handled = true;
		
		// Only ACTION_DOWN events are handled here; all others take the default pre-IME path.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			handled = super.onKeyPreIme(keyCode, event);
		}
		else {
			switch (keyCode) {
			
			case KeyEvent.KEYCODE_TAB:
			case KeyEvent.KEYCODE_SEARCH:
				performSuggestions();
				break;
				
			case KeyEvent.KEYCODE_CAMERA:
				append("/");
				break;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// History is reset only when sendText reports success, so a failed send keeps the
				// browsing position.
				if (mChannelView.sendText(getText().toString())) {
					resetHistoryIndex();
				}
				mSuggestions = null;
				break;
				
			default:
				// A "down" key coming from the soft keyboard also triggers completion
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0) {
					performSuggestions();
				}
				else handled = super.onKeyPreIme(keyCode, event);
				break;
			}
		}
		
		return handled;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = true;
		
		
		// With the "history" preference off, every key takes default handling, so up and down just
		// move the cursor.
		if (!Utilities.getPreferences().getBoolean("history", true)) {
			handled = super.onKeyDown(keyCode, event);
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				handled = handleHistoryUp();
				break;
				
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = handleHistoryDown();
				break;
				
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (mChannelView.sendText(getText().toString())) {
					resetHistoryIndex();
				}
				mSuggestions = null;
				break;
				
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		}
		
		return handled;
	}

	/**
	 * The first call cuts the lowercased text at the first space at or after the cursor and takes
	 * what follows the last space left as the prefix. For "hi bo there" with the cursor at 5, this
	 * gives "hi bo", then start 3 and prefix "bo". A non-empty result from getSuggestions is
	 * stored, and its first entry replaces the word. Later calls, while mSuggestions survives,
	 * step through the candidates instead.
	 */
	public void performSuggestions() {
		if (mSuggestions != null) {
			
			// Wraps around: with 3 candidates, index 2 goes back to 0.
			if (mCurrentIndex + 1 >= mSuggestions.size()) {
				mCurrentIndex = 0;
			}
			else {
				mCurrentIndex++;
			}
			
			replaceWordBy(mSuggestions.get(mCurrentIndex), mStart);
		}
		else {
			String text = getText().toString().toLowerCase();
			
			int cursorPosition = getSelectionStart();
			int start = 0;
			
			int spacePosition = text.indexOf(' ', cursorPosition); 
			
			if (spacePosition != -1) {
				text = text.substring(0, spacePosition);
			}
			
			spacePosition = text.lastIndexOf(' ');
			
			if (spacePosition != -1) {
				start = spacePosition + 1;
			}
			
			text = text.substring(start);
			
			Log.i("ObdeRex", "Performing suggestion for: '" + text + "'");
			
			ArrayList<String> suggestions = mChannelView.getSuggestions(text);
			
			if (suggestions != null) {
				Log.i("ObdeRex", "Suggestions: ");
				for (String suggestion: suggestions)
					Log.i("ObdeRex", "\t" + suggestion);
				
				if (suggestions.size() > 0) {
					mCurrentIndex = 0;
					mSuggestions = suggestions;
					mStart = start;
					replaceWordBy(suggestions.get(mCurrentIndex), mStart);
				}
				
			} else {
				Log.i("ObdeRex", "No suggestion");
			}
		}
	}
	
	@Override
	public boolean performClick() {
		mChannelView.getChannelLayout().hideUserList();
		if (!mDontCancelSuggestion) {
			mSuggestions = null;
		}
		
		return super.performClick();
	}

	/**
	 * Replaces the text from start up to the next space, or to the end, and puts the cursor just
	 * after the new word. For "hi bo there" with start 3 and "bob", end is 5, the result is "hi
	 * bob there" and the cursor lands at 6.
	 */
	private void replaceWordBy(final String by, final int start) {
		String text = getText().toString();
		int spacePosition = text.indexOf(' ', start);
		
		final int end = (spacePosition != -1 ? spacePosition : text.length()); 
		
		final StringBuffer buffer = new StringBuffer();
		buffer.append(text.substring(0, start));
		buffer.append(by);
		final int cursorPos = buffer.length();
		buffer.append(text.substring(end));
		
		// The flag covers both setText and setSelection, since each fires a change callback that
		// would otherwise clear mSuggestions and stop the cycling.
		mDontCancelSuggestion = true;
		setText(buffer);
		setSelection(cursorPos);
		mDontCancelSuggestion = false;		
	}
	
	@Override
	protected void onSelectionChanged(final int selStart, final int selEnd) {
		if (!mDontCancelSuggestion) {
			mSuggestions = null;
		}
		
		super.onSelectionChanged(selStart, selEnd);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, final int before, final int after) {
		if (!mDontCancelSuggestion) {
			mSuggestions = null;
		}
		
		super.onTextChanged(text, start, before, after);
		
		// mChannelView is null until setChannelView runs, so the send-button update is skipped
		// until then; the button is enabled only while there is text.
		if (mChannelView != null) {
			mChannelView.enableSendButton(text.length() > 0);
		}
	}
	
	/**
	 * Ends history browsing; the next up press starts again from the first entry index.
	 */
	public void resetHistoryIndex() {
		mCurrentHistoryIndex = -1;
	}
	
	public int getCurrentHistoryIndex() {
		return mCurrentHistoryIndex;
	}

	/**
	 * A DOWN inside the right icon opens the color picker, and a DOWN inside the left icon runs
	 * completion. Both pass the DOWN on as CANCEL, and the flag turns the next UP into CANCEL too,
	 * so no click follows; performClick would otherwise clear the candidates just set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean onTouchEvent;
		
		if (event.getAction() == MotionEvent.ACTION_UP && mCancelNextActionUpEvent) {
			mCancelNextActionUpEvent = false;
			event.setAction(MotionEvent.ACTION_CANCEL);
			onTouchEvent = super.onTouchEvent(event);
		}
		else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				
				if (mDrawableRight != null) {
					final Rect rBounds = mDrawableRight.getBounds();
		
					// The right icon's hit area ends at the right padding. With width 400, right
					// padding 10 and a 32-pixel icon, x runs from 358 to 390, and y must lie
					// between the top and bottom padding.
					if (x >= (getWidth() - rBounds.width() - getPaddingRight()) &&
							x <= (getWidth() - getPaddingRight()) &&
							y >= getPaddingTop() &&
							y <= (getHeight() - getPaddingBottom())) {
							
						ObdeRex.getInstance().showColorPickerDialog(this);
						event.setAction(MotionEvent.ACTION_CANCEL);
						mCancelNextActionUpEvent = true;
						
						return super.onTouchEvent(event);
					}
				}
				
				if (mDrawableLeft != null) {
					final Rect rBounds = mDrawableLeft.getBounds();
		
					if (x >= (getPaddingLeft()) &&
							x <= (getPaddingLeft() + rBounds.width()) &&
							y >= getPaddingTop() &&
							y <= (getHeight() - getPaddingBottom())) {
							
						performSuggestions();
						event.setAction(MotionEvent.ACTION_CANCEL);
						mCancelNextActionUpEvent = true;
						
						return super.onTouchEvent(event);
					}
				}
			}
			
			onTouchEvent = super.onTouchEvent(event);
		}
		
		return onTouchEvent;
	}
	@Override
	protected void finalize() throws Throwable {
		// Drops the cached icon references before the superclass finalizer runs.
		mDrawableLeft = null;
		mDrawableRight = null;
		
		super.finalize();
	}		
}
