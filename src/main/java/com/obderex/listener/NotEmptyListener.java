package com.obderex.listener;

import android.preference.Preference;
import android.widget.Toast;

import com.obderex.R;
import com.google.common.base.Strings;

/**
 * Refuses an empty value for a preference; a short toast tells why the value was not kept.
 */
public class NotEmptyListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false keeps the old value. A value made only of spaces is not empty, so it is
        // kept.
        if (Strings.isNullOrEmpty(newValue.toString())) {
            Toast.makeText(preference.getContext(), R.string.cant_be_empty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
