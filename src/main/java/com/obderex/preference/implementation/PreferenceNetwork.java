/*
 * Wires the proxy settings. Toggling "use_proxy" enables or disables the "proxy_host" and
 * "proxy_port" preferences, and "proxy_host" is also guarded by a NotEmptyListener. onCreate
 * applies the checkbox's stored state once at the end, so both fields start out matching it before
 * any change is made.
 */
package com.obderex.preference.implementation;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.obderex.listener.NotEmptyListener;

public final class PreferenceNetwork extends Preferences {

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
        CheckBoxPreference checkBox = (CheckBoxPreference) findPreference("use_proxy");
        checkBox
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                            Preference preference, Object obj) {
                        // The listener runs before the new value is saved, so it uses obj rather
                        // than checkBox.isChecked(). Returning true lets the change be stored.
                        enableViews((Boolean) obj);
                        return true;
                    }
                });
        NotEmptyListener listener = new NotEmptyListener();
        Preference proxyHost = findPreference("proxy_host");
        proxyHost.setOnPreferenceChangeListener(listener);
        enableViews(checkBox.isChecked());
    }

    /**
     * Looks both preferences up on every call instead of caching them, so the method can be called
     * whenever the platform can find them.
     */
    final void enableViews(boolean enableViews) {
        Preference mProxyHost = findPreference("proxy_host");
        Preference mProxyPort = findPreference("proxy_port");
        mProxyHost.setEnabled(enableViews);
        mProxyPort.setEnabled(enableViews);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(int id) {
        return false;
    }
}
