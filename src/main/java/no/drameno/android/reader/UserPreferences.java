/*
 * Wraps the app's default SharedPreferences, obtained only through from, and reads the push
 * notification mode from them.
 */
package no.drameno.android.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import no.drameno.android.reader.activity.PreferencesActivity;

public class UserPreferences {
    private static final String PREFERENCES_NAME = "userPreferences";

    public static final int PUSH_SETTING_ON = 0;
    public static final int PUSH_SETTING_OFF = 1;
    public static final int PUSH_SETTING_SILENT = 2;

    private final SharedPreferences preferences;

    private UserPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static UserPreferences from(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return new UserPreferences(sharedPreferences);
    }

    public int pushMode() {
        // The setting is stored as a string and parsed to an int to compare with the PUSH_SETTING
        // constants; when absent it defaults to "0", which is PUSH_SETTING_ON, and a non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(preferences.getString(PreferencesActivity.NOTIFICATION_SETTING_KEY, String.valueOf(PUSH_SETTING_ON)));
    }
}
