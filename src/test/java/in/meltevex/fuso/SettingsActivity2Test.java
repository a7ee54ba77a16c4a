/*
 * Checks that the settings screen writes to the same preferences UserPrefs reads, by flipping the
 * notifications switch.
 */
package in.meltevex.fuso;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivity2Test {
    @Test
    public void notificationsSwitchIsWhatUserPrefsReads() {
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        UserPrefs prefs = new UserPrefs(settings, AppConstants.APP_NAME);
        assertTrue(prefs.isRegistrationEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the list fill. Row 0 is the notifications switch, and one click turns
        // its default of true into false.
        settings.getListView().performItemClick(null, 0, 0);
        assertFalse(prefs.isRegistrationEnabled());
    }
}
