/*
 * Shared constants; APP_NAME is both the preferences file name and the default log tag, and the
 * user-ID pair names a cookie and a preference key.
 */
package in.meltevex.fuso;

public class AppConstants {
    public static final String APP_NAME = "fuso";
    public static final String APP_FOLDER = "fuso";
    public static final String PROTOCOL = "https";
    public static final String PREF_KEY = "pageLoaded";
    public static final boolean PREF_VALUE = true;
    public static final String USER_ID_COOKIE = "user_id";
    public static final String USER_ID_KEY = "userId";
}
