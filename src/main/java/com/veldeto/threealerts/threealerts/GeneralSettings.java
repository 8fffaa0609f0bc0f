package com.veldeto.threealerts.threealerts;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: ringtone, vibration and volume of each level, and the snooze time.
 */
public class GeneralSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification);
    }
}
