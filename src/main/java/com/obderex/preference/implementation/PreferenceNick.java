/*
 * Validates the identity settings as they are edited. The nick and alternate nick go through
 * ValidNickListener, while ident and real name only have to be non-empty, via NotEmptyListener.
 * When a listener returns false the edit is rejected, so the stored value stays as it was.
 */
package com.obderex.preference.implementation;

import android.content.Context;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.obderex.R;
import com.obderex.irc.User;
import com.obderex.listener.NotEmptyListener;
import com.google.common.base.Strings;

public final class PreferenceNick extends Preferences {

    @Override
    public void update() {
    }

    @Override
    public void save() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onCreate() {
        final NotEmptyListener nel = new NotEmptyListener();
        // ValidNickListener holds no state, so a single instance serves both nick fields.
        final ValidNickListener vnl = new ValidNickListener();
        Preference nick = findPreference("preference_pseudo_pseudo");
        nick.setOnPreferenceChangeListener(vnl);
        Preference altNick = findPreference("preference_pseudo_altern");
        altNick.setOnPreferenceChangeListener(vnl);
        Preference ident = findPreference("preference_pseudo_identd");
        ident.setOnPreferenceChangeListener(nel);
        Preference realName = findPreference("preference_pseudo_realname");
        realName.setOnPreferenceChangeListener(nel);
    }

    /**
     * Rejects an edit in two steps. An empty value shows the cant_be_empty toast; otherwise, a
     * value that User.isValidUserName refuses shows invalid_nickname. Only a value that passes
     * both checks returns true and is saved.
     */
    private static class ValidNickListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // The check works on the text form of the value, whatever type the preference
            // delivers.
            String newValue = o.toString();
            if (Strings.isNullOrEmpty(newValue)) {
                Context context = preference.getContext();
                showToast(preference.getContext(), context.getString(R.string.cant_be_empty));
                return false;
            }
            if (!User.isValidUserName(newValue)) {
                Context context = preference.getContext();
                showToast(preference.getContext(), context.getString(R.string.invalid_nickname));
                return false;
            }
            return true;
        }

        private void showToast(Context context, String text) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        return false;
    }
}
