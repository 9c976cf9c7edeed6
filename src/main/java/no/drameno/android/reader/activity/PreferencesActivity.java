package no.drameno.android.reader.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import no.drameno.android.reader.R;

public class PreferencesActivity extends PreferenceActivity {

    /**
     * Holds "0" (on), "1" (off) or "2" (silent) in the default shared preferences, as
     * UserPreferences.pushMode() reads it.
     */
    public static final String NOTIFICATION_SETTING_KEY = "notification_setting";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
