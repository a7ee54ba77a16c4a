/*
 * Robolectric tests that drive MainActivity through its WebView's shadow. They fire its
 * WebViewClient, WebChromeClient and download callbacks by hand, then check what was loaded, which
 * headers went with it, what was started and what was saved. Each test begins with the instance
 * "acme.example" saved, so MainActivity opens it instead of asking for one. Cookies are placed in
 * CookieManager before the callback that should read them. Network state is faked through the
 * ConnectivityManager shadow plus a connectivity broadcast, and the main looper is idled so the
 * activity has reacted before the asserts run.
 */
package in.meltevex.fuso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same preferences file the app uses, so the test can read what MainActivity saves
     * there, such as the registered user.
     */
    private final UserPrefs prefs = new UserPrefs(app, AppConstants.APP_NAME);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * Runs before every test so MainActivity finds an instance; with none it finishes and starts
     * SelectInstance, as SelectInstanceTest shows.
     */
    @Before
    public void saveInstance() {
        prefs.saveInstanceName("acme.example");
    }

    /**
     * setup() runs create, start and resume; the controller is kept so tests can pause, resume and
     * recreate the same activity.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    /**
     * A null active network makes the device look offline. The broadcast reaches any registered
     * connectivity receiver, and idling the main looper delivers it before the caller asserts.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String snackbarText() {
        // snackbar_text is the message view inside a shown Snackbar, so this reads the latest one.
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void opensTheInstanceWithItsHeadersAndKeepsItsState() {
        // Set before start so the very first load already carries this cookie.
        CookieManager.getInstance().setCookie("https://acme.example", "session=abc");
        start(new Intent().putExtra("uri", "leave/apply"));
        // Expected URL: PROTOCOL "https", then "://", the saved instance "acme.example", "/" and
        // the "uri" extra "leave/apply".
        String url = "https://acme.example/leave/apply";
        assertEquals(url, web().getLastLoadedUrl());
        assertEquals(url, web().getLastAdditionalHttpHeaders().get("Referer"));
        // Both referrer headers carry the page's own URL, and the Cookie header copies what
        // CookieManager holds for it.
        assertEquals(url, web().getLastAdditionalHttpHeaders().get("MELTEVEX_ALT_REFERER"));
        assertEquals("session=abc", web().getLastAdditionalHttpHeaders().get("Cookie"));

        View progressBar = activity.findViewById(R.id.webPBar);
        client().onPageStarted(webView, url, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // Finishing on page2 also makes it the page the activity reloads later, as the second
        // resume below shows.
        client().onPageFinished(webView, "https://acme.example/page2");
        assertEquals(View.GONE, progressBar.getVisibility());

        // A pause followed at once by resume leaves about:blank in place, so no reload happened.
        // Moving lastPauseTime back by 6 makes the next resume late enough to reload page2, again
        // with its cookie.
        controller.pause();
        webView.loadUrl("about:blank");
        controller.resume();
        assertEquals("a quick resume keeps the page", "about:blank", web().getLastLoadedUrl());
        controller.pause();
        activity.lastPauseTime -= 6;
        controller.resume();
        assertEquals("https://acme.example/page2", web().getLastLoadedUrl());
        assertEquals("session=abc", web().getLastAdditionalHttpHeaders().get("Cookie"));

        // Two history entries must survive recreate, so the activity saves and restores its
        // WebView state.
        web().pushEntryToHistory(url);
        web().pushEntryToHistory("https://acme.example/page2");
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webView);
        assertEquals(2, restored.copyBackForwardList().getSize());
        assertTrue(restored.canGoBack());
    }

    @Test
    public void offlineStartShowsTheErrorScreenUntilTheNetworkIsBack() {
        // Offline before start: the error screen's retry button restarts MainActivity and finishes
        // this copy.
        setOnline(false);
        start(new Intent());
        View retry = activity.findViewById(R.id.fabErrorActivity);
        assertNotNull(retry);
        retry.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh start that is still offline must restart itself as soon as the network returns,
        // with no click.
        start(new Intent());
        setOnline(true);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityChangesShowASnackbarAndReload() {
        start(new Intent());
        // page2 becomes the current page. Loading about:blank afterwards means the last assert can
        // only pass if the reconnect reloaded page2.
        client().onPageFinished(webView, "https://acme.example/page2");
        setOnline(false);
        assertEquals("Data connection lost!", snackbarText());
        webView.loadUrl("about:blank");
        setOnline(true);
        assertEquals("Data connection available", snackbarText());
        assertEquals("https://acme.example/page2", web().getLastLoadedUrl());
    }

    @Test
    public void linksStayOnTheInstanceAndBackGoesBackThenExits() {
        start(new Intent());
        CookieManager.getInstance().setCookie("https://hr.acme.example", "session=abc");
        // A subdomain of the instance stays in the WebView: the client claims the URL and loads it
        // itself with the cookie header.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://hr.acme.example/leave"));
        assertEquals("https://hr.acme.example/leave", web().getLastLoadedUrl());
        assertEquals("session=abc", web().getLastAdditionalHttpHeaders().get("Cookie"));

        // "notacme.example" ends with the instance's text but is not a subdomain of it. It must
        // open in an outside app through ACTION_VIEW while the WebView keeps its page, and a tel:
        // link goes out the same way.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://notacme.example/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://notacme.example/", browser.getDataString());
        assertEquals("https://hr.acme.example/leave", web().getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:+15551234"));
        assertEquals("tel:+15551234", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://hr.acme.example/leave", web().getLastLoadedUrl());

        // The one-element array lets the anonymous handler record the call. The untrusted
        // certificate must be refused through cancel.
        final boolean[] cancelled = {false};
        client().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("acme.example", "Untrusted CA", "", ""), "https://acme.example"));
        assertTrue(cancelled[0]);

        // Back steps through WebView history while there is some. With none, the first press only
        // shows a toast and the second finishes the activity.
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        web().setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInRegistersTheUserOnceAndAgainForAnother() {
        start(new Intent());
        // This cookie's name only contains user_id, so an exact name match finds no user and
        // nothing is registered.
        CookieManager.getInstance().setCookie("https://acme.example", "old_" + AppConstants.USER_ID_COOKIE + "=7");
        client().onPageFinished(webView, "https://acme.example/home");
        assertFalse(prefs.isRegisteredToGcm());

        // A matching user_id cookie registers the user and saves 42; a different ID on a later
        // page finish replaces it with 43.
        CookieManager.getInstance().setCookie("https://acme.example", AppConstants.USER_ID_COOKIE + "=42");
        client().onPageFinished(webView, "https://acme.example/home");
        assertTrue(prefs.isRegisteredToGcm());
        assertEquals("42", prefs.getString(AppConstants.USER_ID_KEY));

        CookieManager.getInstance().setCookie("https://acme.example", AppConstants.USER_ID_COOKIE + "=43");
        client().onPageFinished(webView, "https://acme.example/home");
        assertEquals("43", prefs.getString(AppConstants.USER_ID_KEY));
    }

    @Test
    public void signInWithNotificationsOffDoesNotRegister() {
        // commit() writes synchronously, so the switch is already off when the activity starts and
        // reads it.
        app.getSharedPreferences(AppConstants.APP_NAME, Context.MODE_PRIVATE).edit().putBoolean("notifications", false).commit();
        start(new Intent());
        CookieManager.getInstance().setCookie("https://acme.example", AppConstants.USER_ID_COOKIE + "=42");
        client().onPageFinished(webView, "https://acme.example/home");
        assertFalse(prefs.isRegisteredToGcm());
    }

    @Test
    public void downloadsGoToDownloadManagerWithTheCookies() throws Exception {
        start(new Intent());
        String url = "https://acme.example/files/7";
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The content disposition supplies the file name that lands in the public Downloads
        // folder.
        web().getDownloadListener().onDownloadStart(url, "meltevex-app",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits up to 100 × 20 ms = 2 s for the request to appear instead of assuming it is queued
        // at once.
        for (int i = 0; i < 100 && shadowOf(dm).getRequestCount() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertTrue(request.getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        // The download request must carry the page's cookies so the server sees the same session.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));

        // With no content disposition the download fails and the error toast appears.
        web().getDownloadListener().onDownloadStart(url, "meltevex-app", null, "application/pdf", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download Error - "));
    }

    @Test
    public void fileInputOpensAChooserAndHandsThePickBack() {
        start(new Intent());
        // Lets the anonymous callback report what it received.
        final Uri[][] picked = {null};
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        };
        web().getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser that wraps a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // An OK result's data Uri comes back to the page as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), picked[0][0]);

        web().getWebChromeClient().onShowFileChooser(webView, callback, null);
        // A cancelled pick must still call the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }

    @Test
    public void appBarMenuAndPullToRefresh() throws Exception {
        start(new Intent());
        // Idling lets the options menu be inflated into the toolbar before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));

        client().onPageFinished(webView, "https://acme.example/page2");
        // Home loads the bare instance URL, with no path.
        shadowOf(activity).clickMenuItem(R.id.action_home);
        assertEquals("https://acme.example", web().getLastLoadedUrl());
        client().onPageFinished(webView, "https://acme.example/page2");
        webView.loadUrl("about:blank");
        // Refresh reloads the last finished page even though about:blank was loaded after it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals("https://acme.example/page2", web().getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        webView.loadUrl("about:blank");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        long time = SystemClock.uptimeMillis();
        // A down at y 100, a move to 150 and an up at 400 drag 300 pixels downward, enough to
        // start the refresh spinner.
        for (int y : new int[] {100, 150, 400}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, y == 100 ? MotionEvent.ACTION_DOWN
                    : y == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames: draw the spinner's animation to its end, which calls onRefresh
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        // Eleven draw calls at 0, 100, … 1000; after them the refresh must have reloaded page2
        // over about:blank.
        for (long drawingTime = 0; drawingTime <= 1000; drawingTime += 100) {
            drawChild.invoke(swipe, new Canvas(), swipe.getChildAt(1), drawingTime);
        }
        assertEquals("https://acme.example/page2", web().getLastLoadedUrl());
        // A finished page load stops the spinner.
        client().onPageFinished(webView, "https://acme.example/page2");
        assertFalse(swipe.isRefreshing());

        // Exit finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }
}
