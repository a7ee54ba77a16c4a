/*
 * Small helpers that other classes call for their side effects. Logging and toasts are static and
 * need no instance. An instance keeps a Context only for the network check, which it hands on to
 * MainActivity. Cookies are read and written through the process-wide CookieManager.
 */
package in.meltevex.fuso;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

public class Notifier {
    private final Context context;

    public Notifier(Context context, String appName) {
        this.context = context;
    }

    public static void log(String message) {
        log(AppConstants.APP_NAME, message);
    }

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log.d is always given a
        // string.
        Log.d(tag, String.valueOf(message));
    }

    public static void showToast(String message, Activity activity) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isNetworkAvailable() {
        return MainActivity.isNetworkAvailable(context);
    }

    public void savePreference(Context context, String file, String key, boolean value, int mode) {
        context.getSharedPreferences(file, mode).edit().putBoolean(key, value).apply();
    }

    public String getCookies(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    // The instance's pages read the device's location from this cookie, as "lat|lng"
    public void setLocation(String url, String location) {
        CookieManager.getInstance().setCookie(url, "location=" + location);
    }
}
