package com.obderex.fragment;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.HorizontalScrollableDrawerLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.dialog.ColorPickerDialog;
import com.obderex.dialog.InputTextDialog;
import com.obderex.dialog.InputTextDialog.OnInputTextStateChanged;
import com.obderex.dialog.UserActionDialog;
import com.obderex.dialog.UserActionDialog.OnActionItemSelectedListener;
import com.obderex.dialog.YesNoDontAskMeDialog;
import com.obderex.dialog.YesNoDontAskMeDialog.OnYesButtonClickListener;
import com.obderex.events.ToastEvent;
import com.obderex.fish.Key;
import com.obderex.irc.Channel;
import com.obderex.irc.Channel.Data;
import com.obderex.irc.ProtectedName;
import com.obderex.irc.Server;
import com.obderex.irc.Service;
import com.obderex.irc.User;
import com.obderex.location.LocationManager;
import com.obderex.parser.MessageFormatter;
import com.obderex.parser.MessageParser;
import com.obderex.theme.Theme;
import com.obderex.utils.Utilities;
import com.obderex.view.HistoryEditText;
import com.obderex.widget.CustomListView;
import com.obderex.widget.CustomListView.OnGestureListener;
import com.obderex.widget.adapter.item.Item;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;

public class ChannelFragment extends BaseChannelFragment implements ColorPickerDialog.OnItemSelectedListener, OnInputTextStateChanged, OnActionItemSelectedListener,
        OnYesButtonClickListener, UserListFragment.OnUserSelectedListener, OnGestureListener {
    private boolean mHasFixedUserlist;

    private boolean mKeepOnFling = false;

    ImageButton mSendButton;

    HistoryEditText mText;

    private CustomListView mList;

    HorizontalScrollableDrawerLayout mDrawerLayout;

    private UserListFragment mUserListFragment;

    public static ChannelFragment newInstance(final int serverId, final String name) {
        return (ChannelFragment) setFragmentArguments(serverId, name, new ChannelFragment());
    }

    /**
     * Adds a new message to the list of messages for this controller.
     *
     * @param message
     *            The new message to add to the list of messages
     */
    public void addMessageUI(final CharSequence message) {
        if (mList != null) {
            mList.getCustomAdapter().addItem(message, true);
        }
    }

    /**
     * Append a nick to the current text in the EditText.
     *
     * @param nick
     *            the nick name to append
     */
    public void appendNick(final String nick) {
        if (mText != null) {
            CharSequence editText = mText.getText();
            int selectionStart = mText.getSelectionStart();

            String toAppend;
            if (editText.length() == 0 || selectionStart == 0) {
                toAppend = nick + ", ";
            } else {
                toAppend = nick + " ";
            }

            SpannableStringBuilder content = new SpannableStringBuilder(editText);
            content.replace(selectionStart, mText.getSelectionEnd(), toAppend);

            selectionStart += toAppend.length();
            mText.setText(content);
            mText.setSelection(selectionStart);
        }
    }

    /**
     * Clear the list of messages in the UI and clear the Userlist in the
     * ChannelActivity.
     */
    public void resetView() {
        clearMessages();
        if (mUserListFragment != null && mUserListFragment.getCustomAdapter() != null) {
            mUserListFragment.getCustomAdapter().removeAllUsers();
        }
    }

    /**
     * Clear the list of messages in the UI.
     */
    public void clearMessages() {
        if (mList != null) {
            mList.getCustomAdapter().removeAllItems();
        }
    }

    @Override
    public boolean arePagesEqual(PageFragment pageFragment) {
        if (this == pageFragment) {
            return super.arePagesEqual(pageFragment);
        }

        if (!super.arePagesEqual(pageFragment)) {
            return false;
        }

        if (!(pageFragment instanceof ChannelFragment)) {
            return false;
        }

        ChannelFragment channelFragment = (ChannelFragment) pageFragment;

        if (getServer() == null) {
            if (channelFragment.getServer() != null)  {
                return false;
            }
        } else if (!getServer().equals(channelFragment.getServer())) {
            return false;
        }

        return super.arePagesEqual(pageFragment);
    }

    public MessageParser getParser() {
        return mController.getParser();
    }

    @Override
    public CharSequence getTitle() {
        CharSequence title = null;

        if (getController() != null) {
            title = stateToColoredText(getController().getState(), getName());
            if (!getController().isLinked() && !getController().getServer().isConnecting()) {
                final SpannableStringBuilder sb = new SpannableStringBuilder(title);
                StrikethroughSpan span = new StrikethroughSpan();
                sb.setSpan(span, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title = new SpannedString(sb);
            }
        }

        return title;
    }

    @Override
    public String getSubtitle() {
        if (Utilities.getPreferences().getBoolean("enable_ping", true) &&
                getServer().getPingTime() > 0) {
            return getServer().getPingTime() + " ms";
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mHasFixedUserlist = Utilities.hasFixedUserlist(getActivity());
        mDrawerLayout = (HorizontalScrollableDrawerLayout) view.findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            final int[] ATTRS = new int[] { R.attr.drawerShadow };

            // Obtain the drawer shadow drawable from the attrs
            TypedArray ta = getActivity().obtainStyledAttributes(ATTRS);
            Drawable d = ta.getDrawable(0);
            ta.recycle();
            mDrawerLayout.setDrawerShadow(d, Gravity.END);
            mDrawerLayout.setSaveEnabled(false);
            mDrawerLayout.closeDrawers();
        }
        // Create the fragment for the user's list.
        mUserListFragment = new UserListFragment();
        mUserListFragment.setOnUserSelectedListener(this);
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.userlist_frame, mUserListFragment);
        t.commit();

        // Get the list for the messages
        mList = (CustomListView) view.findViewById(R.id.list);
        mList.setSaveEnabled(false);
        mList.setOnGestureListener(this);

        mText = (HistoryEditText) view.findViewById(R.id.text);
        mText.setChannelView(this);

        mSendButton = (ImageButton) view.findViewById(R.id.send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // reset the history position
                mText.resetHistoryIndex();
                mText.requestFocus();
                sendText(mText.getText().toString());
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawers();
                }
            }
        });
        mSendButton.setEnabled(false);

        final View possibleSearch = view.findViewById(R.id.search);
        if (!Utilities.isHoneycombOrAbove() && !Utilities.getPreferences().getBoolean("force_search_icon", false)) {
            possibleSearch.setVisibility(View.GONE);
            // adjust symbol padding because the padding of the search button is removed
            mText.setPadding(getResources().getDimensionPixelSize(R.dimen.autocomplete_padding_no_search), mText.getPaddingTop(),
                    mText.getPaddingRight(), mText.getPaddingBottom());
        }
        possibleSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                performSuggestions();
            }
        });

        final View possibleColor = view.findViewById(R.id.color);
        possibleColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showColorPickerDialog(mText);
            }
        });

        setFocusToTextView();

        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("obderex:list")) {
                mList.onRestoreInstanceState(savedInstanceState.getParcelable("obderex:list"));
            }
            if (savedInstanceState.containsKey("obderex:menu_opened")
                    && savedInstanceState.getBoolean("obderex:menu_opened")
                    && mDrawerLayout != null) {
                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.openDrawer(Gravity.RIGHT);
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts the search for suggestions based on the current text being written.
     */
    public void performSuggestions() {
        if (mText != null) {
            mText.performSuggestions();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.channel_page;
    }

    /**
     * Parses the text and checks to see if it is a command or regular text.
     *
     * @param text
     *            The text to be parsed.
     * @return True if the text was successfully parsed. False if it was not.
     */
    public boolean sendText(final String text) {
        if (!Utilities.stringIsNotEmpty(text)) {
            EventBus.getDefault().post(new ToastEvent(R.string.empty_text, Toast.LENGTH_SHORT));
            return false;
        }

        boolean saveHistory = Utilities.getPreferences().getBoolean("history", true);

        // Check if the text is a command and parse it if it is.
        if (getParser().parse(text) == true) {
            if (saveHistory) {
                getController().addHistoryEntry(text, false);
            }

            if (mText != null) {
                mText.setText("");
            }

            return true;
        } else if (!getController().isLinked() && !getServer().isConnecting()) {
            // make a toast of it
            EventBus.getDefault().post(new ToastEvent(R.string.wasnt_in_the_channel, Toast.LENGTH_SHORT));

            return false;
        } else if (!getServer().isConnected()) {
            EventBus.getDefault().post(new ToastEvent(R.string.wasnt_connected_to_the_server, Toast.LENGTH_SHORT));

            return false;
        } else {
            if (mText != null) {
                mText.setText("");
            }

            // Send each non-empty line separately
            Iterable<String> splittedLines = Splitter.on('\n').omitEmptyStrings().trimResults().split(text);
            for (String line : splittedLines) {
                if (saveHistory) {
                    getController().addHistoryEntry(line, false);
                }
                getParser().parseAndSend(line);
            }

            return true;
        }
    }

    public static CharSequence stateToColoredText(final int state, final CharSequence text) {
        int color;
        if ((state & 1) == 1) {
            color = Theme.get().getColor("state_hl");
        } else if ((state & 2) == 2) {
            color = Theme.get().getColor("state_newmessage");
        } else if ((state & 4) == 4) {
            color = Theme.get().getColor("state_systemmessage");
        } else {
            return text;
        }
        return MessageFormatter.colorText(text, color);
    }

    /**
     * Sets the new text size to the list of messages in the UI.
     *
     * @param newSize
     *            The new size to use.
     */
    public void setTextSize(final float newSize) {
        if (mList != null) {
            mList.getCustomAdapter().setItemsTextSize(newSize);
        }
    }

    /**
     * Checks if there is a users userlist.
     *
     * @return true if the channel fragment has a UserListView
     */
    public boolean hasUserList() {
        return mUserListFragment != null;
    }

    /**
     * Disable the user list to make the channel activity occupies all the
     * available ChannelActivity.
     */
    public void disableUserList() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (mUserListFragment != null) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.remove(mUserListFragment);
            t.commit();
            mUserListFragment = null;
        }

        final View page = getView().findViewById(R.id.userlist_frame);
        if (page != null) {
            page.setVisibility(View.GONE);
        }
    }

    /**
     * Toggle the user list.
     */
    public void toggleUserList() {
        if (getController().isLinked() && mDrawerLayout != null &&
                mDrawerLayout.getDrawerLockMode(Gravity.RIGHT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (mDrawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
    }

    /**
     * Check if the user list is opened.
     *
     * @return true if opened, false if closed or if there is no drawer.
     */
    public boolean isUserListOpened() {
        if (mDrawerLayout != null && mDrawerLayout.getDrawerLockMode(Gravity.RIGHT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            return mDrawerLayout.isDrawerVisible(Gravity.RIGHT);
        }
        return false;
    }

    public void closeUserList() {
        if (mDrawerLayout != null && mDrawerLayout.getDrawerLockMode(Gravity.RIGHT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Gets a history entry based on its ID.
     *
     * @param id
     *            The ID of the entry.
     * @return The history entry.
     */
    public String getHistoryEntry(final int id) {
        return getController().getHistoryEntry(id);
    }

    /**
     * Adds a new history entry.
     *
     * @param entry
     *            The new entry to add to the list of history.
     */
    public void addHistoryEntry(final String entry) {
        getController().addHistoryEntry(entry, true);
    }

    /**
     * Gets the first history entry ID.
     *
     * @return The first history entry ID.
     */
    public int getFirstHistoryEntryIndex() {
        return getController().getFirstHistoryEntryIndex();
    }

    /**
     * Adds a user to the userlist.
     *
     * @param user
     *            The user to add.
     */
    public void addUserNoSort(final User user) {
        if ( mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().addUser(user, true);
        }
    }

    /**
     * Removes a user from the userlist.
     *
     * @param user
     *            The user to remove.
     */
    public void removeUser(final User user) {
        if ( mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().removeUser(user);
        }
    }

    /**
     * Removes all the users in the list.
     */
    public void removeAllUsers() {
        if (mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().removeAllUsers();
        }
    }

    /**
     * Notifies the adapter that the dataset has changed so it can update the
     * list.
     */
    public void updateListView() {
        if (mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Tell the user list we have finished receiving all the users.
     */
    public void usersListReceived() {
        if ( mUserListFragment != null) {
            mUserListFragment.usersListReceived();
        }
    }

    public ArrayList getSuggestions(final String word) {
        if (!(this instanceof ServerFragment)) {
            if (word.length() == 1 && (0 == word.charAt(0) - getName().charAt(0))) {
                // First check for the first char of the channel, but only if
                // it's a one-char word.
                ArrayList returnList = new ArrayList(1);
                returnList.add(getName());
                return returnList;
            }
        }
        if (word.length() > 0 && getServer().getChanStartsWith().contains(word.charAt(0))) {
            // Check for channels if the word starts with a channel prefix
            return getServer().getChannelsNameList(word);
        } else if (!hasUserList()) {
            return null;
        } else {
            // Then check for a user.
            return mUserListFragment.getCustomAdapter().getSuggestions(word);
        }
    }

    public void setMessages(final ArrayList messages) {
        if (mList != null) {
            mList.getCustomAdapter().addItems(messages);
        }
    }

    /**
     * Changes the history entry.
     *
     * @param id
     *            The ID of the history to change.
     * @param newText
     *            The new text to put.
     */
    public synchronized void replaceHistoryEntry(final int id, final String newText) {
        getController().replaceHistoryEntry(id, newText);
    }

    /**
     * Sets the padding of the list view.
     *
     * @param newPadding
     *            The new padding to set.
     */
    public void setPadding(final int newPadding) {
        if (mList != null) {
            mList.getCustomAdapter().setItemsPadding(newPadding);
        }
    }

    /**
     * Adds a rank to the user in the list.
     *
     * @param user
     *            The user to add the rank to.
     * @param rank
     *            The rank to add to the user.
     */

    public void addUserRank(final String user, final String rank) {
        if (mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().editRankToUser(user, rank, false);
        }
    }

    /**
     * Removes a rank from the user in the list.
     *
     * @param user
     *            The user to remove the rank from.
     * @param rank
     *            The rank which will be removed from the user.
     */
    public void removeUserRank(final String user, final String rank) {
        if (mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().editRankToUser(user, rank, true);
        }
    }

    public void addUsers(final Collection users) {
        if (mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().addUsers(users);
        }
    }

    /**
     * Renames the nick of the user in the list.
     *
     * @param oldNick
     *            The older nick of the user.
     * @param newNick
     *            The new nick of the user.
     */
    public void renameUser(final String oldNick, final String newNick) {
        if (mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().renameUser(oldNick, newNick);
        }
    }

    /**
     * Adds a user to the list at the specific index.
     *
     * @param index
     *            The index to put the user.
     * @param user
     *            The user to add.
     */
    public void addUser(final int index, final User user) {
        if (mUserListFragment != null) {
            mUserListFragment.getCustomAdapter().addUser(index, user);
        }
    }

    /**
     * Sets the focus on the EditText.
     */
    public void setFocusToTextView() {
        if (mText != null) {
            mText.requestFocus();
        }
    }

    /**
     * Enables or disables the SendButton.
     *
     * @param activateButton
     *            If true (and checkForTextLength=true) then the button will be
     *            enabled if the length of the text is superior to 0. If false,
     *            then the button will always be disabled. If checkForTextLength
     *            is false, then only this value will be used.
     * @param checkForTextLength
     *            If true, then the 'activateButton' parameter will only be
     *            taken in count when the length of the text is 0 (then it will
     *            be disabled). If false, then depending on the value of
     *            'activateButton', the send button will be enabled/disabled.
     */
    public void enableSendButton(final boolean activateButton, final boolean checkForTextLength) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mSendButton != null) {
                    if (!checkForTextLength) {
                        mSendButton.setEnabled(activateButton);
                    } else if (activateButton) {
                        mSendButton.setEnabled(mText.getText().length() > 0);
                    } else {
                        mSendButton.setEnabled(false);
                    }
                }
            }
        });
    }

    @Override
    public void updatePadding(final int newPadding) {
        super.updatePadding(newPadding);
        if (mUserListFragment != null) {
            mUserListFragment.setTopPadding(newPadding);
        }
    }

    @Override
    public void close() {
        // If we are still linked to the channel, part it, otherwise remove
        // it from the server
        if (getController().isLinked()) {
            getServer().partChan(new ProtectedName(getName()), Utilities.getPreferences().getString("preference_irc_depart", getString(R.string.default_part)));
        } else {
            getServer().removeChannel(new ProtectedName(getName()));
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("obderex:list", mList.onSaveInstanceState());
        outState.putBoolean("obderex:menu_opened", mDrawerLayout == null ? false : mDrawerLayout.isDrawerVisible(Gravity.RIGHT));
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mHasFixedUserlist || !hasUserList() || !getServer().isConnected()) {
            menu.removeItem(R.id.toggle_userlist);
        }
    }

    @Override
    protected boolean buildActionsMenu(final SubMenu subMenu) {
        if (getServer().isLinked()) {
            subMenu.add(0, R.id.join, 0, R.string.menu_join_channel);
            if (canBeClosed()) {
                subMenu.add(0, R.id.close_channel, 0, R.string.channel_close);
            }

            subMenu.add(0, R.id.change_nick, 0, R.string.menu_change_nick);
            subMenu.add(0, R.id.new_pv, 0, R.string.menu_new_pv);
            subMenu.add(0, R.id.location, 0, R.string.channel_location);
            if (getServer().isRegistered() && !getController().isRegistered()) {
                subMenu.add(0, R.id.add_to_favorites, 0, R.string.menu_add_to_favorites);
            }

            if (getServer().getBlowfish().isModeSupported(Key.MODE_ECB)) {
                // FiSH might be supported. If it is, we have to check for the current key.
                if (getServer().getKey(new ProtectedName(getName())) == null) {
                    subMenu.add(0, R.id.set_fish_key, 0, R.string.fish_set_key);
                } else {
                    subMenu.add(0, R.id.delete_fish_key, 0, R.string.fish_delete_key);
                }
            }
        }

        if (getServer().isConnected()) {
            subMenu.add(0, R.id.disconnect, 0, R.string.menu_disconnect);
        }

        return subMenu.size() != 0;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (onActionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
        case R.id.toggle_userlist:
            toggleUserList();
            return true;
        }

        return false;
    }

    /**
     * Check if the channel is closeable, meaning it must be able to add a close button.
     *
     * @return True if closeable, false if it can't.
     */
    public boolean canBeClosed() {
        return true;
    }

    @Override
    protected boolean onActionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.change_nick:
            showChangeNickDialog(false);
            return true;
        case R.id.disconnect:
            getServer().disconnect(true);
            return true;
        case R.id.join:
            showJoinDialog();
            return true;
        case R.id.close_channel:
            close();
            return true;
        case R.id.new_pv:
            showNewPVDialog();
            return true;
        case R.id.add_to_favorites:
            addToFavorite();
            return true;
        case R.id.location:
            LocationManager.startRetreivingCurrentLocation(this);
            return true;
        case R.id.set_fish_key:
            showAddFiSHKeyDialog();
            return true;
        case R.id.delete_fish_key:
            getServer().deleteFiSHKey(new ProtectedName(getName()));
            return true;
        }

        return false;
    }

    @Override
    public void onDoubleTap() {
        ObdeRex activity = (ObdeRex) getActivity();
        if (activity != null) {
            activity.showWindowsDialog(this);
        }
    }

    @Override
    public void onSingleTap() {
        // Nothing to do here
    }

    @Override
    public boolean onItemLongClick(final AdapterView parent, final View v, final int position, final long id) {
        final Object item = parent.getAdapter().getItem(position);
        if (item instanceof Item) {
            return ((Item) item).onLongClick(parent, v, position, id);
        }

        return false;
    }

    private final int KICK_DIALOG_REQUEST = 0;
    private final int KICKBAN_DIALOG_REQUEST = 1;

    /**
     * Displays the dialog to join a channel.
     */
    private void showJoinDialog() {
        InputTextDialog dialog = InputTextDialog.newInstance(
                this, 0, R.string.menu_join_channel, R.string.join_channel, EditorInfo.TYPE_CLASS_TEXT);
        dialog.show(getFragmentManager(), "obderex:dialog:join");
    }

    /**
     * Shows the change nick dialog.
     *
     * @param isConnecting
     *            Determine if we are in the process of connecting to the
     *            server (if we are, it was triggered by the server so a cancel
     *            should disconnect to not wait to timeout).
     */
    public void showChangeNickDialog(final boolean isConnecting) {
        Bundle args = new Bundle();
        args.putBoolean("disconnectOnCancel", isConnecting);
        DialogFragment dialog = InputTextDialog.newInstance(this, 3, R.string.menu_change_nick, R.string.change_nick, EditorInfo.TYPE_CLASS_TEXT, args);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("obderex:dialog:changenick");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        dialog.show(ft, "obderex:dialog:changenick");
    }

    /**
     * Shows the dialog for creating a new private message.
     */
    private void showNewPVDialog() {
        InputTextDialog dialog = InputTextDialog.newInstance(
                this,1, R.string.menu_new_pv, R.string.newpv_explanation, EditorInfo.TYPE_CLASS_TEXT);
        dialog.show(getFragmentManager(), "obderex:dialog:newpv");
    }

    /**
     * Shows the dialog for choosing a color
     */
    public void showColorPickerDialog(final TextView view) {
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(this, view.getId());
        dialog.shouldEnableBackgroundColor(view.getText().toString());
        dialog.show(getFragmentManager(), "obderex:dialog:colorpicker");
    }

    /**
     * Adds the current server + channel to the database
     */
    private void addToFavorite() {
        Database db = new Database(getActivity());
        Channel.Data channelInfos = getController().buildChannelInfos();
        if (db.insertOrUpdateChannel(channelInfos)) {
            if (getServer().getServerInfos().getChannels() == null) {
                getServer().getServerInfos().setChannels(new ArrayList<Data>(1));
            }
            getServer().getServerInfos().getChannels().add(channelInfos);
            getController().checkForRegistration();
            invalidateOptionsMenu();
            EventBus.getDefault().post(new ToastEvent(R.string.menu_add_to_favorites_succeded, Toast.LENGTH_SHORT));
        }
    }

    /**
     * Shows the dialog for entering a FiSH key.
     */
    private void showAddFiSHKeyDialog() {
        final InputTextDialog dialog = InputTextDialog.newInstance(
                this, 2, R.string.fish_set_key, R.string.fish_enterkey,
                EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);

        dialog.show(getFragmentManager(), "obderex:dialog:fish:addkey");
    }

    private void showKickDialog(final ProtectedName name, final boolean haveToBan) {
        String dialogSuffix = haveToBan ? "kick_ban_dialog" : "kick_dialog";
        String tag = "obderex:dialog:" + (haveToBan ? "kick_ban" : "kick");
        int requestCode = haveToBan ? KICKBAN_DIALOG_REQUEST : KICK_DIALOG_REQUEST;
        int title = haveToBan ? R.string.kickban : R.string.kick;
        int message = haveToBan ? R.string.kickban_message : R.string.kick_message;

        String kickMessage = getActivity().getString(message, name.getName(true));

        Bundle args = new Bundle();
        args.putCharSequence("nick", name.getName(false));

        YesNoDontAskMeDialog.newInstance(
                this, requestCode, dialogSuffix, title, kickMessage, args).show(getActivity(), getFragmentManager(), tag);
    }

    /**
     * Handles the user selection in the user's list.
     *
     * @param user
     *            The selected user.
     */
    @Override
    public void onUserSelected(final User user) {
        ArrayList<UserActionDialog.Item> items = new ArrayList<>();
        if (!getServer().getMe().equals(user)) {
            items.add(new UserActionDialog.Item(R.id.user_action_whois, getActivity().getText(R.string.menu_whois)));
            items.add(new UserActionDialog.Item(R.id.user_action_kick, getActivity().getText(R.string.kick)));
            items.add(new UserActionDialog.Item(R.id.user_action_kickban, getActivity().getText(R.string.kickban)));
            items.add(new UserActionDialog.Item(R.id.user_action_ping, "Ping"));
            items.add(new UserActionDialog.Item(R.id.user_action_query, getActivity().getText(R.string.channel_new_pv)));
        }
        items.add(new UserActionDialog.Item(R.id.user_action_op, getActivity().getText(R.string.user_op)));
        if (getServer().hasHalfop()) {
            items.add(new UserActionDialog.Item(R.id.user_action_halfop, getActivity().getText(R.string.user_halfop)));
        }
        items.add(new UserActionDialog.Item(R.id.user_action_voice, getActivity().getText(R.string.user_voice)));
        items.add(new UserActionDialog.Item(R.id.user_action_deop, getActivity().getText(R.string.user_deop)));
        if (getServer().hasHalfop()) {
            items.add(new UserActionDialog.Item(R.id.user_action_dehalfop, getActivity().getText(R.string.user_dehalfop)));
        }
        items.add(new UserActionDialog.Item(R.id.user_action_devoice, getActivity().getText(R.string.user_devoice)));

        UserActionDialog.newInstance(this, user, items).show(getFragmentManager(), "obderex:dialog:user:actions");
    }

    @Override
    public boolean onUserSelectedLongPress(final User user) {
        appendNick(user.getNick());
        return false;
    }

    /**
     * Removes the first line in the list.
     */
    public void removeFirstLine() {
        if (mList != null) {
            mList.getCustomAdapter().removeFirstItem(false);
        }
    }

    @Override
    public void onDestroyView() {
        mSendButton = null;
        mList = null;
        mText.setChannelView(null);
        mText = null;
        if (mUserListFragment != null) {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.remove(mUserListFragment);
            t.commitAllowingStateLoss();
        }
        mUserListFragment = null;
        mDrawerLayout = null;

        super.onDestroyView();
    }

    @Override
    protected Channel retrieveControllerFromService(final Service service, final int serverId, final String name) {
        Server server = service.getServer(serverId);
        if (server == null) {
            return null;
        }
        return server.getChannel(new ProtectedName(name), true);
    }

    @Override
    public boolean onValidate(final int identifier, final Bundle parameters, final CharSequence text, final StringBuilder error) {
        switch (identifier) {
        case 0:
            Iterable<String> names = Splitter.on(CharMatcher.anyOf(" ,")).trimResults().split(text);
            ProtectedName channelName = new ProtectedName(Iterables.get(names, 0));
            String password = "";
            if (Iterables.size(names) > 1) {
                password = Iterables.get(names, 1);
            }

            channelName = getServer().formatChannelName(channelName);
            if (!getServer().isValidChannelName(channelName)) {
                error.append(getText(R.string.badchannelname));
                return false;
            }
            getServer().join(channelName, password);

            break;
        case 1:
            String trimmedText = CharMatcher.WHITESPACE.trimFrom(text);
            if (User.isValidUserName(trimmedText)) {
                getServer().createPV(new ProtectedName(trimmedText), true);
            } else {
                error.append(getText(R.string.badnickname));
                return false;
            }
            break;
        case 2:
            getServer().addFiSHKey(new ProtectedName(getName()), text.toString());
            break;
        case 3:
            trimmedText = CharMatcher.WHITESPACE.trimFrom(text);
            if (User.isValidUserName(trimmedText)) {
                getServer().changeNick(trimmedText);
            } else {
                error.append(getActivity().getText(R.string.badnickname));
                return false;
            }
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    public void onCancel(final int identifier, final Bundle parameters) {
        switch (identifier) {
        case 3:
            if (parameters != null && parameters.getBoolean("disconnectOnCancel")) {
                getServer().disconnect(true);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onYesButtonClick(final int identifier, final Bundle parameters) {
        if (parameters != null) {
            CharSequence name = parameters.getCharSequence("nick");
            switch (identifier) {
            case KICK_DIALOG_REQUEST:
                getParser().parseAndSend("/k " + name);
                break;
            case KICKBAN_DIALOG_REQUEST:
                getParser().parseAndSend("/kb " + name);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onActionItemSelected(final long identifier, final String nick) {
        ProtectedName name = new ProtectedName(nick);
        switch ((int) identifier) {
        case R.id.user_action_whois:
            getServer().send("WHOIS " + name.getName());
            break;
        case R.id.user_action_ping:
            getServer().sendCTCPPing(name);
            break;
        case R.id.user_action_query:
            getServer().createPV(name, true);
            break;
        case R.id.user_action_kick:
            showKickDialog(name, false);
            break;
        case R.id.user_action_kickban:
            showKickDialog(name, true);
            break;
        case R.id.user_action_op:
            getServer().send("MODE " + getName() + " +o " + name.getName());
            break;
        case R.id.user_action_halfop:
            getServer().send("MODE " + getName() + " +h " + name.getName());
            break;
        case R.id.user_action_voice:
            getServer().send("MODE " + getName() + " +v " + name.getName());
            break;
        case R.id.user_action_deop:
            getServer().send("MODE " + getName() + " -o " + name.getName());
            break;
        case R.id.user_action_dehalfop:
            getServer().send("MODE " + getName() + " -h " + name.getName());
            break;
        case R.id.user_action_devoice:
            getServer().send("MODE " + getName() + " -v " + name.getName());
            break;
        default:
            break;
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public void backgroundColorSelected(final int color, final int viewId) {
        View view = getView().findViewById(viewId);
        if (view != null && view instanceof TextView) {
            ((TextView) view).append("," + String.valueOf(color));
        }
    }

    @Override
    public void colorSelected(final int color, final int viewId) {
        View view = getView().findViewById(viewId);
        if (view != null && view instanceof TextView) {
            // IRC color control character
            ((TextView) view).append(Character.toString('\u0003') + String.valueOf(color));
        }
    }

    @Override
    public void formatterSelected(final int formatter, final int viewId) {
        View view = getView().findViewById(viewId);
        if (view != null && view instanceof TextView) {
            String textToAppend;
            switch (formatter) {
            case 0:
                // bold
                textToAppend = Character.toString('\u0002');
                break;
            case 1:
                // underline
                textToAppend = Character.toString('\u001f');
                break;
            case 2:
                // italic
                textToAppend = Character.toString('\u001d');
                break;
            case 3:
                // reset formatting
                textToAppend = Character.toString('\u000f');
                break;
            default:
                return;
            }
            ((TextView) view).append(textToAppend);
        }
    }
}
