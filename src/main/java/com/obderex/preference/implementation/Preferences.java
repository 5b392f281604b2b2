/*
 * Base class for the preference screens. It keeps the platform object passed to
 * setPreferencesPlatform and forwards findPreference and getContext to it. That setter must run
 * before either helper or any subclass hook that uses them, since the field starts out null.
 */
package com.obderex.preference.implementation;

import android.content.Context;
import android.preference.Preference;

import com.obderex.preference.IPreferences;
import com.obderex.preference.IPreferencesPlatform;

public abstract class Preferences implements IPreferences {
    protected IPreferencesPlatform mPlatformImplementation;

    public Preferences() {
    }

    @Override
    public void setPreferencesPlatform(IPreferencesPlatform platformImplementation) {
        this.mPlatformImplementation = platformImplementation;
    }

    public Preference findPreference(CharSequence key) {
        return this.mPlatformImplementation.findPreference(key);
    }

    public Context getContext() {
        return this.mPlatformImplementation.getContext();
    }

}
