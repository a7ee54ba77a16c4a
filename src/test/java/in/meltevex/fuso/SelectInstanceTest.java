/*
 * Tests the way into and out of SelectInstance. With nothing saved, MainActivity hands off to it;
 * a valid address is saved and opened and an empty one is refused. The create button opens a fixed
 * page without saving an instance.
 */
package in.meltevex.fuso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectInstanceTest {
    /**
     * Starts MainActivity with the given intent and returns the URL its WebView loaded during
     * setup.
     */
    private String loadedBy(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private Intent nextStarted(Class<?> expected) {
        // Takes the next activity start recorded app-wide, so each call consumes one intent, in
        // order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstRunAsksForTheInstanceAndOpensIt() {
        // No instance is saved here, so MainActivity must finish at once and start SelectInstance.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        SelectInstance select = Robolectric.buildActivity(SelectInstance.class, nextStarted(SelectInstance.class))
                .setup().get();
        EditText address = select.findViewById(R.id.instanceName);

        select.findViewById(R.id.go).performClick();
        assertNotNull(address.getError());
        assertFalse(select.isFinishing());

        // The address keeps its own http scheme: MainActivity loads it exactly as typed, without
        // adding https.
        address.setText("http://intranet.example");
        select.findViewById(R.id.go).performClick();
        assertTrue(select.isFinishing());
        assertEquals("http://intranet.example", loadedBy(nextStarted(MainActivity.class)));
    }

    @Test
    public void newInstanceOpensTheCreatePageWithNoInstanceSaved() {
        SelectInstance select = Robolectric.buildActivity(SelectInstance.class).setup().get();
        select.findViewById(R.id.createInstance).performClick();
        assertEquals("https://app.example/api/createinstance?package=hrms", loadedBy(nextStarted(MainActivity.class)));
        assertFalse(new UserPrefs(select, AppConstants.APP_NAME).hasInstance());
    }
}
