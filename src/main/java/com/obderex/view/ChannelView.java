/*
 * Shows one IRC channel: a message list, a text field with a send button, and an optional user
 * list inside a sliding ChannelLayout. setupWidgets looks up these widgets, links the user list to
 * this view and its layout, and creates the message parser. Typed text goes through sendText,
 * which either hands a command to the server parser or checks the link and connection state and
 * then sends it through this channel's parser. The user list methods pass straight through to
 * UserListView, and those without a null check assume the layout has one. History, state and
 * server lookups go to the Channel controller.
 */
package com.obderex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Toast;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.User;
import com.obderex.mirc.mIRC;
import com.obderex.parser.MessageParser;
import com.obderex.utils.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Set;

public class ChannelView extends BaseChannelView
{
	private OptimizedListViewInternal mList;

	private Button mBtnSend;
	private IRCTextView mText;

	private UserListView mUserListView;
	private ChannelLayout mChannelLayout;
	protected MessageParser mParser;

	/**
	 * Stored and read back only through setKeepOnFling and keepOnFling.
	 */
	private boolean mKeepOnFling = false;

	

	public ChannelView(Context context, Channel controller)
	{
		super(context, controller);
	}

	public void setKeepOnFling(boolean value)
	{
		mKeepOnFling = value;
	}

	public boolean keepOnFling()
	{
		return mKeepOnFling;
	}

	public void addMessageUI(final CharSequence msg)
	{
		if (mList == null)
			return;

		CharSequence toPrint;
		// With the preference on, the line gets a local-time prefix such as "[14:05] " while
		// keeping the message's spans.
		if (Utilities.getPreferences().getBoolean("preference_programme_heure", false))
		{
			Calendar c = Calendar.getInstance();
			// print hours and minutes :
			String strHeure = String.format("[%1$tH:%1$tM] ", c);
			SpannableStringBuilder s = new SpannableStringBuilder(strHeure);
			s.append(msg);
			toPrint = s;
		}
		else
			toPrint = msg;

		mList.addChild(toPrint, 0);
	}

	public void addMessageUI(String msg)
	{
		// Plain strings are converted from mIRC formatting codes into styled text first.
		addMessageUI(mIRC.toSpannable(msg, false));
	}

	public void appendNick(String nick)
    {
		if (mText == null)
			return;

		
		CharSequence text = mText.getText();
		int cursorPosition = mText.getSelectionStart();

		String s;

		// A nick at the very start becomes an address ("bob, "); elsewhere it is followed by a
		// single space. E.g. empty text and nick "bob" inserts "bob, " and puts the cursor at 5.
		if (text.length() == 0 || cursorPosition == 0)
			s = new StringBuilder(String.valueOf(nick)).append(", ").toString();
		else
			s = new StringBuilder(String.valueOf(nick)).append(" ").toString();
		
		SpannableStringBuilder builder = new SpannableStringBuilder(text);

		// Replaces any selected text; with no selection it inserts at the cursor.
		builder.replace(cursorPosition, mText.getSelectionEnd(), s);

		cursorPosition += s.length();
		
		mText.setText(builder);
		mText.setSelection(cursorPosition);
	}

	public CharSequence getText()
	{
		return mText != null ? mText.getText() : null;
	}

	public void clear()
	{
		if (mList != null)
			mList.removeAllChildren();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return super.equals(obj);

		// Two channel views are equal only if the base class treats them as equal and they are on
		// the same server, or both have none; hashCode mixes in the same server.
		if (super.equals(obj) && obj instanceof ChannelView)
		{
			ChannelView b = (ChannelView) obj;

			if (getServer() == null)
				return b.getServer() == null;
			else
				return getServer().equals(b.getServer()) && super.equals(obj);
		}

		return false;
	}

	public CharSequence getDisplayName() {
        final String name = getName();

        return stateToColoredText(name);
    }

    public MessageParser getParser() { return mParser; }

    public CharSequence getTitle()
    {
    	CharSequence sequence = stateToColoredText(getName());
    	
    	// The name is struck through while the channel is not linked and the server is not
    	// connecting.
    	if (!getController().isLinked() && !getController().getServer().isConnecting())
    	{
    		SpannableStringBuilder strikedText = new SpannableStringBuilder(sequence);
            strikedText.setSpan(new StrikethroughSpan(), 0, strikedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sequence = new SpannedString(strikedText);
    	}
    	
    	return sequence;
    }

	@Override
    public String getSubtitle()
    {
    	// Ping is shown as e.g. "42 ms" only when the preference allows it and a time above zero
    	// has been measured; otherwise there is no subtitle.
    	return (Utilities.getPreferences().getBoolean("enable_ping", true) && getServer().getPingTime() > 0) ? getServer().getPingTime() + " ms" : null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((getServer() == null) ? 0 : getServer().hashCode());
        return result;
    }

    @Override
    public void setupWidgets()
    {
        mList = ((OptimizedListView)findViewById(R.id.channel_list)).getInternalListView();
        mText = (IRCTextView) findViewById(R.id.channel_textview);
        mBtnSend = (Button)findViewById(R.id.channel_btn_send);
        mUserListView = (UserListView) findViewById(R.id.user_list);
    	mChannelLayout = (ChannelLayout) findViewById(R.id.channel_group);

    	if(mUserListView != null)
    	{
    		mUserListView.setChannel(this);
    		mUserListView.setLayout(mChannelLayout);

    		// Registers the user list for the activity's long-press context menu.
    		ObdeRex.getInstance().registerForContextMenu(mUserListView);
    	}

		mText.setChannelView(this);

    	mText.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
			}
		});

    	mBtnSend.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				sendText(mText.getText().toString());
				mText.resetHistoryIndex();
				mText.requestFocus();
				// After a send attempt, the user list slides away so the text field is visible.
				mChannelLayout.hideUserList();
			}
		});

    	// The send button starts disabled; enableSendButton switches it on.
    	mBtnSend.setEnabled(false);
    	createParser();
		setFocusToTextView();
    }

    protected void createParser()
    {
    	mParser = new com.obderex.parser.irc.MessageParser(mController);
    }

    public void performSuggestions()
    {
    	if (mText != null)
    		mText.performSuggestions();
    }

    @Override
	protected int getLayout()
    {
        return R.layout.channel;
    }

    boolean sendText(String res)
    {
    	// Each rejection returns false and leaves the input text as it is; a send, or a command
    	// for the server parser, clears it.
    	if (!Utilities.stringIsNotEmpty(res))
    	{
    		post(new Runnable()
			{
				public void run()
				{
			    	Toast t = Toast.makeText(getContext(), getContext().getString(R.string.need_a_msg), Toast.LENGTH_SHORT);
			    	t.show();
				}
			});

    		return false;
    	}
    	else if (MessageParser.getServerParser().isConditionValidated(res))
    	{
    		MessageParser.getServerParser().parse(getServer(), mController, res);
    		mText.setText("");
    		return true;
    	}
    	else if (!getController().isLinked() && !getServer().isConnecting())
    	{
    		post(new Runnable()
			{
				public void run()
				{
			    	Toast t = Toast.makeText(getContext(), getContext().getString(R.string.action_impossible), Toast.LENGTH_SHORT);
			    	t.show();
				}
			});

    		return false;
    	}
    	else if (!getServer().isConnected())
    	{
    		post(new Runnable()
			{
				public void run()
				{
			    	Toast t = Toast.makeText(getContext(), getContext().getString(R.string.need_to_be_connect), Toast.LENGTH_SHORT);
			    	t.show();
				}
			});

    		return false;
    	}

    	// History gets the line before sending, unless the preference turns this off.
    	if (Utilities.getPreferences().getBoolean("history", true))
    		getController().addHistoryEntry(res, false);
    	getParser().parseAndSend(res);
    	mText.setText("");

		return true;
    }

    protected CharSequence stateToColoredText(String name)
    {
    	int state = getController().getState();
    	char c = (char) 3;// mIRC colour control character

        int color = 1;

        if ((state & 1) == 1) {
            color = 3; //Green
        } else if ((state & 2) == 2) {
            color = 4; //Light red
        } else if ((state & 4) == 4) {
            color = 6; //Purple
        }

        if (color != 1)
            return mIRC.toSpannable(c + "" + color + name, true);
        else
            return mIRC.toSpannable(name, true);
    }

    public void setTextSize(float size)
    {
    	if (mList != null)
    		mList.setTextSize(size);
    }

    public boolean hasUserList() { return mUserListView != null; }

    public boolean isUserListEnabled() { return mUserListView.isEnabled(); }

    public ChannelLayout getChannelLayout() { return mChannelLayout; }

    public void toggleUserList() { if (mChannelLayout != null) mChannelLayout.toggleUserList(); }

    public String getHistoryEntry(int i)
    {
    	return getController().getHistoryEntry(i);
    }

    public void addHistoryEntry(String text)
    {
    	getController().addHistoryEntry(text, true);
    }

    public int getFirstHistoryEntryIndex()
    {
    	return getController().getFirstHistoryEntryIndex();
    }

    public void addUserNoSort(User user) { mUserListView.addUserNoSort(user); }

    public void removeUser(User user, boolean rebuildAdapter)
    {
    	mUserListView.removeUser(user, rebuildAdapter);
	}

    public void removeAllUsers() { mUserListView.removeAllUsers(); }

	public void updateListView()
	{
		mUserListView.updateListView();
	}

	public ArrayList<String> getSuggestions(String prefix)
	{
    	ArrayList<String> res;
    	// A single character matching this channel's first character completes to this channel's
    	// name; server views skip this case.
    	if (!(this instanceof ServerView) && prefix.length() == 1 && prefix.charAt(0) == this.getName().charAt(0))
    	{
    		res = new ArrayList<String>(1);
    		res.add(this.getName());
    	}
    	else if (prefix.length() > 0 && getServer().getChanStartsWith().contains(prefix.charAt(0)))
    	{
    		return getServer().getChannelsNameList(prefix);
    	}
    	else if (!hasUserList())
    	{
    		res = null;
    	}
    	else
    	{
    		res = mUserListView.getSuggestions(prefix);
    	}

    	return res;
	}

	public void setUsers(ArrayList<User> lstnicks)
	{
		if (mUserListView != null)
			mUserListView.addUsers(lstnicks);
	}

	public void setMessages(ArrayList<CharSequence> lstmsgs)
	{
		mList.addChildren(lstmsgs);
	}

	public synchronized void replaceHistoryEntry(int i, String string)
	{
		getController().replaceHistoryEntry(i, string);
	}

	public void setPadding(float padding)
	{
		if (mList != null)
		{
			mList.setChildrenPadding(Math.round(padding));
		}
	}

	public void addUserRank(String nick, String rank) { mUserListView.addUserRank(nick, rank); }

	public void addUsers(Collection<User> lstNick) { mUserListView.addUsers(lstNick); }

	public void removeUserRank(String nick, String rank) { mUserListView.removeUserRank(nick, rank); }

	public void renameUser(final String from, final String to) { mUserListView.renameUser(from, to); }

	public void addUser(int position, User user) { mUserListView.addUser(position, user); }

	public void setFocusToTextView()
	{
		if (mText != null)
		{
			mText.requestFocus();
		}
	}

	public void enableSendButton(boolean b)
	{
		if (mBtnSend != null)
			mBtnSend.setEnabled(b);
	}
	
	@Override
	public boolean post(final Runnable r)
	{
		// Uses the activity's UI thread when it exists, so toasts and UI updates run even before
		// this view is attached.
		ObdeRex instance = ObdeRex.getInstance();
		if (instance == null)
			return super.post(r);
		else
		{
			instance.runOnUiThread(r);
			return true;
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		updateUserListViewPadding();
	}
	
	public void updateUserListViewPadding()
	{
		if (mUserListView != null)
		{
			ViewParent parent = getParent();
			if (!(parent instanceof ViewPager))
			{
				throw new IllegalStateException("ChannelView must be a direct child of a ViewPager.");
			}

			final ViewPager vp = (ViewPager) parent;
			View titleStrip = vp.findViewById(R.id.title_strip);
			// Top padding matches the pager's title strip height so the strip does not cover the
			// first users. This needs the view to sit directly in a ViewPager and throws
			// otherwise.
			mUserListView.setPadding(mUserListView.getPaddingLeft(), titleStrip.getHeight(), mUserListView.getPaddingRight(), mUserListView.getPaddingBottom());
		}
	}

    @Override
    public void close() {
        // Only a plain channel view parts a linked channel with the configured quit message;
        // subclasses and unlinked channels are just removed from the server.
        if (getClass() == ChannelView.class) {
            if (getController().isLinked()) {
                getServer().partChan(new ProtectedName(getName()),
                        Utilities.getPreferences().getString("preference_irc_depart",
                                getContext().getString(R.string.quit_message)));
            } else {
                getServer().removeChannel(new ProtectedName(getName()));
            }
        } else {
            getServer().removeChannel(new ProtectedName(getName()));
        }
    }

}
