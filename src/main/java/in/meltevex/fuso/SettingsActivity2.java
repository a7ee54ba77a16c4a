/*
 * Preference screen built from res/xml/settings.xml and stored in the app's own preferences file,
 * so its switches change what UserPrefs returns.
 */
package in.meltevex.fuso;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity2 extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same file that UserPrefs reads
        getPreferenceManager().setSharedPreferencesName(AppConstants.APP_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}
