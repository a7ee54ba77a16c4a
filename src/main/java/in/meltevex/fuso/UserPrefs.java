/*
 * Typed reads and writes on one private shared-preferences file: the instance address, user IDs
 * and the notifications switch. Writes use apply, so they return before the data reaches disk.
 * getCookieValue picks one named cookie out of the header string held by the shared CookieManager.
 */
package in.meltevex.fuso;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

public class UserPrefs {
    private static final String INSTANCE_KEY = "instance", USERNAME_KEY = "username",
            REGISTERED_USER_KEY = "registeredUserId", NOTIFICATIONS_KEY = "notifications";
    private final SharedPreferences prefs;

    public UserPrefs(Context context, String file) {
        prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public boolean hasInstance() {
        // False until a name is saved, because the stored default is empty.
        return !getInstanceName().isEmpty();
    }

    public String getInstanceName() {
        return prefs.getString(INSTANCE_KEY, "");
    }

    public void saveInstanceName(String instanceName) {
        prefs.edit().putString(INSTANCE_KEY, instanceName).apply();
    }

    public String getUsername() {
        return prefs.getString(USERNAME_KEY, null);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void saveUserId(String userId) {
        prefs.edit().putString(AppConstants.USER_ID_KEY, userId).apply();
    }

    // The push service is not part of this app: registering records the user it was done for
    public void registerUser(String userId) {
        prefs.edit().putString(REGISTERED_USER_KEY, userId).apply();
    }

    public boolean isRegisteredToGcm() {
        // Checks only that the key exists, whatever user ID it holds.
        return prefs.contains(REGISTERED_USER_KEY);
    }

    // The notifications switch of SettingsActivity2 (res/xml/settings.xml)
    public boolean isRegistrationEnabled() {
        return prefs.getBoolean(NOTIFICATIONS_KEY, true);
    }

    public String getCookieValue(String url, String name) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            // Limit 2 splits at the first "=" only, so a value holding "=" stays whole. For
            // example " user_id=42" trims to "user_id=42" and gives ["user_id", "42"], so "42" is
            // returned. Names match exactly and case-sensitively, and a piece without "=" is
            // skipped.
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    public static void log(String message) {
        Notifier.log(message);
    }
}
