/*
 * Hosts a web app inside a WebView and wraps it with native handling for sessions, downloads,
 * uploads, location and connectivity. onCreate first reads restart or restore extras and checks
 * the network. With no network it shows an error layout. Otherwise it requires a stored instance,
 * builds the start URL and loads it with Referer and Cookie headers. The WebView client keeps
 * same-host links in the WebView, hands other links to device apps and registers the user ID
 * cookie after page loads. Downloads go to DownloadManager, and the file chooser answers through
 * onActivityResult under request code 2888. A connectivity receiver registered in onResume and
 * removed in onPause drives the snackbar, reloads and recovery from the error layout.
 */
package in.meltevex.fuso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own swipe-refresh, click and Play services connection listener, so those callbacks
 * arrive as the methods below rather than as separate objects.
 */
public class MainActivity extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private WebView webView;
    private ProgressBar progressBar;
    private ValueCallback<Uri> filePathCallback;
    /**
     * Holds the pending file-chooser callback between onShowFileChooser and onActivityResult; it
     * is cleared once answered.
     */
    private ValueCallback<Uri[]> filePathCallbackLollipop;
    private Uri cameraUri;
    private UserPrefs sessionPrefs;
    private Snackbar snackbar;
    private CoordinatorLayout coordinatorLayout;
    private FusedLocationProviderClient locationClient;
    private Location lastLocation;
    private GoogleApiClient apiClient;
    private FirebaseAnalytics analytics;
    DownloadManager downloadManager;
    String username;
    FloatingActionButton fab;
    private Toolbar toolbar;
    private Notifier appHelper;
    private int errorCount = 0;
    /**
     * errorMode is true only while the error layout is shown; showErrorLayout sets it and
     * retryAfterError clears it. The connectivity receiver uses it to decide whether to restart.
     */
    private boolean isConnected, webViewError = false, backPressedOnce = false, errorMode;
    /**
     * baseUrl is the home page and currentUrl the last finished page; uriParam is appended as a
     * path by buildUrl.
     */
    private String uriParam = "", errorDescription="", cameraPath = "", instance = "",
            extraText = "", baseUrl = "", currentUrl = "";
    private final Activity activity = this;
    private static boolean initialized = false;
    /**
     * Evaluated once, when the class loads, from the external storage root.
     */
    protected static String appDirectory = Environment.getExternalStorageDirectory()
            + File.separator + AppConstants.APP_FOLDER;
    protected static String downloadsDirectory = appDirectory + File.separator + "downloads"
            + File.separator;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private TextView dropText = null;
    /**
     * Set by onRefresh so that onPageStarted leaves the progress bar hidden while the swipe
     * spinner is showing.
     */
    private boolean pageLoading = false;
    /**
     * Both stay "NA" until the fused provider returns a location, so getLocationString yields
     * "NA|NA" before a fix.
     */
    String latitude = "NA";
    String longitude = "NA";
    /**
     * Records whether the last connectivity bar shown was the connected one, so repeated
     * broadcasts with an unchanged state show no new bar.
     */
    private boolean snackbarShown = true;
    /**
     * Created with the activity on the main thread; it posts the delayed reset of backPressedOnce.
     */
    final Handler handler = new Handler();
    /**
     * Set by markRecentResume or onActivityResult so that the next onResume skips its reload.
     */
    private boolean resumedFromBackground = false;
    /**
     * Seconds since the epoch at the last onPause; 0 until the first pause.
     */
    long lastPauseTime = 0;

    /**
     * Values returned by getNetworkType.
     */
    public static int NETWORK_WIFI=1, NETWORK_MOBILE = 2, NETWORK_NONE = 0;

    /**
     * Runs in three stages, and each stage can end the method early. It reads extras, checks the
     * network or a prior WebView error, and requires a stored instance. Only after that does it
     * configure the WebView and attach its clients.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper = new Notifier(getActivityContext(), AppConstants.APP_NAME);
        analytics = FirebaseAnalytics.getInstance(this);
        // Reset on every creation; showErrorLayout below sets it again if needed.
        errorMode = false;

        try {
            // Extras are read only on a fresh launch; a recreated activity reads the same keys
            // from the saved bundle instead.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if(extras != null) {
                    // Set when this activity restarted itself after a WebView set-up failure, so
                    // the new instance goes straight to the error layout.
                    if (extras.containsKey("webViewError")) {
                        webViewError = extras.getBoolean("webViewError");
                    }
                    if (extras.containsKey("desc")) {
                        errorDescription = extras.getString("desc");
                    }
                    if (extras.containsKey("currentURL")) {
                        currentUrl = extras.getString("currentURL");
                    }
                    if (extras.containsKey("username")) {
                        username = extras.getString("username");
                    }
                    Notifier.log(AppConstants.APP_NAME, "desc=" + errorDescription);
                }
            } else {
                if (savedInstanceState.containsKey("uri")) {
                    uriParam = savedInstanceState.getString("uri");
                }
                if (savedInstanceState.containsKey("currentURL")) {
                    currentUrl = savedInstanceState.getString("currentURL");
                }
                if (savedInstanceState.containsKey("username")) {
                    username = savedInstanceState.getString("username");
                }
                Notifier.log(AppConstants.APP_NAME, "savedInstanceState desc=" + errorDescription);
            }
        } catch (Exception e) {
            // Any failure while reading extras closes the activity with a toast before anything
            // else is built.
            Notifier.log(AppConstants.APP_NAME, e.getMessage());
            finish();
            Notifier.showToast("Network problem", activity);
            return;
        }
        // Built before the network checks so that onStart, which connects it, finds it set even
        // when only the error layout is shown.
        buildApiClient();
        updateLocation();
        // Both branches that show the error layout return before the WebView is set up. webView
        // then stays null, and the methods that use it check for null first.
        if (!webViewError) {
            if (appHelper.isNetworkAvailable()) {
                isConnected = true;
            } else {
                showErrorLayout();
                isConnected = false;
                return;
            }
        } else {
            showErrorLayout();
            return;
        }

        setContentView(R.layout.activity_main);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        fab = findViewById(R.id.fab);
        toolbar = findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        dropText = findViewById(R.id.droptext);
        ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setOnRefreshListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_actionicon);
        // Called by hand so a "uri" extra in the launch intent sets uriParam; at this point
        // instance is still empty and webView null, so nothing is loaded here.
        onNewIntent(getIntent());
        sessionPrefs = new UserPrefs(getActivityContext(), AppConstants.APP_NAME);
        // Continues only with a stored instance or with the one fixed address checked here.
        // Otherwise it hands over to SelectInstance and ends, so the code below reads instance and
        // username from the stored preferences.
        if (sessionPrefs.hasInstance() || currentUrl.equals("https://app.example/api/createinstance?package=hrms")) {
            instance = sessionPrefs.getInstanceName();
            username = sessionPrefs.getUsername();
        } else {
            Intent intent = new Intent(getActivityContext(), SelectInstance.class);
            startActivity(intent);
            finish();
            return;
        }
        try {
            webView = new WebView(getActivityContext());
                webView = findViewById(R.id.webView);
                WebView.setWebContentsDebuggingEnabled(true);
                progressBar = findViewById(R.id.webPBar);
                WebSettings settings = webView.getSettings();
                settings.setLoadsImagesAutomatically(true);
                settings.setAllowFileAccess(true);
                settings.setDomStorageEnabled(true);
                settings.setUserAgentString("meltevex-app");
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                webView.setSoundEffectsEnabled(true);
                class ContextHolder {
                    ContextHolder(Context context) {
                        this.context = context;
                    }

                    Context context;
                }

                webView.addJavascriptInterface(new ContextHolder(this), "AndroidFunction");
                Map<String, String> extraHeaders = new HashMap<>();
                // With no carried-in URL the home page is built from the instance: instance "demo"
                // and empty uriParam give PROTOCOL + "://demo". A URL passed by a restart becomes
                // the home page as it is.
                if (currentUrl == null || currentUrl.isEmpty()) {
                    baseUrl = buildUrl(instance, uriParam);
                    currentUrl = baseUrl;
                } else {
                    baseUrl = currentUrl;
                }
                // The first load carries the same Referer and Cookie headers that every later
                // in-app navigation adds.
                extraHeaders.put("Accept", "text/html, application/xhtml+xml, application/xml;q=0.9, image/webp, */*;q=0.8");
                extraHeaders.put("MELTEVEX_ALT_REFERER", baseUrl);
                extraHeaders.put("Referer", baseUrl);
                extraHeaders.put("Cookie", appHelper.getCookies(baseUrl));
                Notifier.log(baseUrl);
                // A recreated activity skips this load; onRestoreInstanceState restores the
                // WebView history instead.
                if (savedInstanceState == null) {
                    webView.loadUrl(baseUrl, extraHeaders);
                }
        } catch (Exception e) {
            // Restarts this activity with webViewError set and the current URL, so the new
            // instance shows the error layout and can retry that URL later.
            UserPrefs.log("currentURL="+currentUrl);
            Intent intent = new Intent(getActivityContext(), MainActivity.class);
            intent.putExtra("webViewError",true).putExtra("currentURL",currentUrl);
            startActivity(intent);
            finish();
            return;
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Kept so that refresh and reloadPage(false) reload the last finished page rather
                // than the home page.
                currentUrl = url;

                appHelper.savePreference(getActivityContext(), AppConstants.APP_NAME, AppConstants.PREF_KEY,
                        AppConstants.PREF_VALUE, Context.MODE_PRIVATE);
                UserPrefs.log("onPageFinished url=" + url);
                // Ends both the progress bar and the swipe spinner, and clears pageLoading for the
                // next onPageStarted.
                progressBar.setVisibility(View.GONE);
                ((SwipeRefreshLayout) findViewById(R.id.swipeRefresh)).setRefreshing(false);
                pageLoading = false;

                // The first registration needs registration to be enabled and a user ID cookie on
                // the page; the ID is then saved, registered and logged as a "login" event with
                // the instance.
                if ( !sessionPrefs.isRegisteredToGcm() ) {
                    UserPrefs.log("Not Registered to GCM");
                    if ( !sessionPrefs.isRegistrationEnabled() ) {
                        return;
                    }
                    String strUserID = sessionPrefs.getCookieValue(url, AppConstants.USER_ID_COOKIE);
                    if ( strUserID == null || strUserID.isEmpty() ) {
                        return;
                    }
                    sessionPrefs.saveUserId(strUserID);
                    UserPrefs.log("UserID found = " + strUserID);
                    sessionPrefs.registerUser(strUserID);
                    Bundle params = new Bundle();
                    params.putString("Instance", instance);
                    analytics.logEvent("login", params);
                } else {
                    Notifier.log("Already registered to GCM...");
                    // Once registered, it registers again only when the cookie's user ID differs
                    // from the saved one. With saved "17" and cookie "17" it stops; with cookie
                    // "23" it saves and registers "23".
                    String prevUserID = sessionPrefs.getString(AppConstants.USER_ID_KEY);
                    String currUserID = sessionPrefs.getCookieValue(url, AppConstants.USER_ID_COOKIE);
                    if ( currUserID != null && !currUserID.isEmpty() ) {
                        if (prevUserID.equals(currUserID)) {
                            return;
                        }
                        else {
                            sessionPrefs.saveUserId(currUserID);
                            sessionPrefs.registerUser(currUserID);
                            Bundle params = new Bundle();
                            params.putString("Instance", instance);
                            analytics.logEvent("login", params);
                        }
                    }
                    else {
                        return;
                    }
                }
            }

            // Runs for each link the page follows and refreshes the location each time. Same-host
            // links are loaded here with headers, and other hosts go to a device app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String baseURLHost;
                updateLocation();
                try {
                    URL checkThisURL = new URL(url);
                    URL baseURL = new URL(baseUrl);
                    Notifier.log(AppConstants.APP_NAME, url);
                    assert checkThisURL != null;
                    assert baseURL != null;
                    baseURLHost = baseURL.getHost();
                    Notifier.log("shouldOverride checkThisURL.getHost() baseURLHost = " +checkThisURL.getHost() + " "+ baseURLHost);
                    // Host check examples with base host demo.test: files.demo.test stays in the
                    // WebView, while xdemo.test and other.org open in a device app.
                    if (!isSameOrSubdomain(checkThisURL.getHost(), baseURLHost)) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                } catch (NullPointerException ex) {
                    // These two handlers only toast and log, then fall through to load the URL in
                    // the WebView. This also covers a missing app for the external link, since
                    // that exception is a runtime exception.
                    Notifier.showToast("URL Error- "+ex.getMessage(), activity);
                    Notifier.log("URL Error- ", ex.getMessage());
                } catch (RuntimeException ex) {
                    Notifier.showToast("URL Error- "+ex.getMessage(), activity);
                    Notifier.log("URL Error- ", ex.getMessage());
                } catch (MalformedURLException ex) {
                    // Links such as tel: and mailto: are no web addresses: an app of the device opens them
                    Notifier.log("URL Error- ", ex.getMessage());
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Notifier.showToast("URL Error- " + e.getMessage(), activity);
                    }
                    return true;
                } catch (Exception ex) {
                    Notifier.log("URL Error- ", ex.getMessage());
                }
                // buildUrl(url, "") returns url unchanged when it carries an http or https scheme,
                // so headers are built from the link itself.
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("MELTEVEX_ALT_REFERER", buildUrl(url, ""));
                extraHeaders.put("Referer", buildUrl(url, ""));
                extraHeaders.put("Cookie", appHelper.getCookies(url));
                // Only header names are logged so the session cookie stays out of the log
                Notifier.log("Extra Headers = " + extraHeaders.keySet());
                // The load is done here and true returned so the WebView does not also load the
                // link without these headers.
                view.loadUrl(buildUrl(url, ""), extraHeaders);
                return true;
            }

            // Only logs each request; the default handling loads it.
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                UserPrefs.log(String.valueOf(request));
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                UserPrefs.log("ERRORSSL" + error.toString());
                // A request with a certificate error is cancelled after logging, so that page does
                // not load.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                UserPrefs.log("onPageStarted url=" + url);
                // Skipped during a swipe refresh, where the spinner already shows progress.
                if (!pageLoading) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Hands each download to the system DownloadManager with the session's cookie and referer
        // headers attached.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, String contentDisposition, final String mimeType, long contentLength) {
                Notifier.log("download", url + "-" + userAgent + "-" + contentDisposition + "-" + android.R.attr.mimeType);

                // Calls enqueue on a separate thread, reading the shared downloadManager field
                // that is set just before the thread starts.
                class DownloadThread extends Thread {
                    final DownloadManager.Request request;

                    DownloadThread(DownloadManager.Request request) {
                        super("Browser download");
                        this.request = request;
                    }

                    @Override
                    public void run() {
                        downloadManager.enqueue(request);
                    }
                }

                try {

                    downloadManager = (DownloadManager) getActivityContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri fileUri = Uri.parse(url);
                    // Strips the disposition to a bare file name: attachment;
                    // filename="report.pdf" becomes report.pdf. That name then sets the
                    // destination and the MIME type. A null disposition throws here and lands in
                    // the catch, which shows a toast.
                    contentDisposition = contentDisposition.replace("inline; filename=", "");
                    contentDisposition = contentDisposition.replace("attachment; filename=", "");
                    contentDisposition = contentDisposition.replaceAll("\"", "");
                    String userCookieString = appHelper.getCookies(url);
                    Notifier.log(AppConstants.APP_NAME, "FileName = " + contentDisposition);
                    DownloadManager.Request request = new DownloadManager.Request(fileUri);
                    request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(contentDisposition)));
                    // Saves under that file name in the public Downloads folder and keeps the
                    // notification after completion.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, contentDisposition);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The cookie and referer headers let the server see the same session that the
                    // WebView page uses.
                    request.addRequestHeader("Cookie", userCookieString);
                    request.addRequestHeader("Referer", url);
                    request.addRequestHeader("MELTEVEX_ALT_REFERER",url);
                    request.addRequestHeader("__meltevex_mobile_app","1");


                    new DownloadThread(request).start();

                } catch (Exception e) {
                    Notifier.log(AppConstants.APP_NAME, "Download Error - " + e.getMessage());
                    Notifier.showToast("Download Error - " + e.getMessage(), activity);
                }
            }
        });

        // Only the Lollipop-style chooser callback is handled here; its result returns through
        // onActivityResult.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePath,
                                             FileChooserParams fileChooserparams) {

                // A chooser still pending is answered with null before the new callback is kept,
                // so at most one is held.
                if (filePathCallbackLollipop != null) {
                    filePathCallbackLollipop.onReceiveValue(null);
                }
                filePathCallbackLollipop = filePath;
                // The camera is offered only when an app can take the picture and a file for it
                // can be created; otherwise only content picking remains.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPath);
                    } catch (IOException ex) {
                        Notifier.log(AppConstants.APP_NAME, "Unable to create Image File" + ex);
                    }
                    if (photoFile != null) {
                        // Kept with a file: prefix so onActivityResult can hand it back as a Uri
                        // when the camera returns no data.
                        cameraPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
                // Any file type can be picked; the camera intent, when present, appears as an
                // extra choice in the chooser.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // The same request code is checked in onActivityResult.
                startActivityForResult(chooserIntent, 2888);
                return true;
            }
        }
        );
    }

    /**
     * Times are in whole seconds: with a pause at 100 and a resume at 103 the gap of 3 is under 5,
     * so the resume skips its reload. With lastPauseTime still 0 the gap is large and nothing is
     * set.
     */
    private void markRecentResume() {
        if (System.currentTimeMillis()/1000 - lastPauseTime < 5) {
            resumedFromBackground = true;
        }
    }

    private void recordPauseTime() {
        lastPauseTime = System.currentTimeMillis()/1000;
    }

    /**
     * Maps the active network to the constants above; no active network, or any type other than
     * Wi-Fi and mobile, gives NETWORK_NONE.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            // connected to wifi
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_MOBILE;
            }
        }
        return NETWORK_NONE;
    }

    /**
     * goHome true loads baseUrl, otherwise currentUrl; nothing happens while offline, before the
     * WebView exists or when the chosen URL is empty.
     */
    private void reloadPage(boolean goHome) {
        UserPrefs.log("2. Reload Called :"+goHome);
        updateLocation();
        if (!isConnected) {
            return;
        }
        if (webView != null) {
            // Stops any load in progress before starting the new one.
            webView.stopLoading();
            Map<String, String> extraHeaders;
            if ( goHome ) {
                if (baseUrl == null || baseUrl.isEmpty()) {
                    return;
                }
                currentUrl = baseUrl;
                extraHeaders = new HashMap<>();
                extraHeaders.put("MELTEVEX_ALT_REFERER", baseUrl);
                extraHeaders.put("Referer", baseUrl);
                extraHeaders.put("Cookie", appHelper.getCookies(baseUrl));
                webView.loadUrl(baseUrl, extraHeaders);
            }
            else {
                if (currentUrl == null || currentUrl == "") {
                    return;
                }
                extraHeaders = new HashMap<>();
                extraHeaders.put("MELTEVEX_ALT_REFERER", currentUrl);
                extraHeaders.put("Referer", baseUrl);
                extraHeaders.put("Cookie", appHelper.getCookies(currentUrl));
                webView.loadUrl(currentUrl, extraHeaders);
            }
        }
    }

    /**
     * The text and colour come from the parameter, but whether a bar is shown depends on the
     * isConnected field and snackbarShown. A bar appears only when the state changes: lost is
     * shown once, then available once.
     */
    private void updateSnackbar(boolean isConnected, boolean onReceiver) {
        String snackbarText;
        int snackbarcolor, duration;

        if (isConnected) {
            snackbarText = "Data connection available";
            snackbarcolor = getResources().getColor(R.color.green);
            duration = Snackbar.LENGTH_SHORT;
        } else {
            snackbarText = "Data connection lost!";
            snackbarcolor = Color.RED;
            duration = Snackbar.LENGTH_INDEFINITE;
        }
        // Anchored to fab, which in the error layout is the retry button.
        snackbar = Snackbar.make(fab, snackbarText, duration);
        View snackbarView = snackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbarView.setBackgroundColor(snackbarcolor);
        if (!this.isConnected) {
            if (snackbarShown) {
                snackbar.show();
                snackbarShown = false;
            }
        } else {
            if (!snackbarShown) {
                snackbarShown = true;
                snackbar.show();
            }
        }
    }

    /**
     * True only for Wi-Fi and mobile networks.
     */
    public static boolean isNetworkAvailable(Context context) {
        int connStatus = getNetworkType(context);
        if (connStatus == NETWORK_WIFI) {
            return true;
        } else if (connStatus == NETWORK_MOBILE) {
            return true;
        } else if (connStatus == NETWORK_NONE) {
            return false;
        }
        return false;
    }

    /**
     * createTempFile adds digits between prefix and suffix, which gives a name like
     * JPEG_<stamp>_<digits>.jpg in the public Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Answers a pending chooser and marks the next resume to skip its reload, so returning from
     * the chooser does not reload the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        resumedFromBackground = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Other request codes, or no pending callback, go to the default handling.
            if (requestCode != 2888 || filePathCallbackLollipop == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }
            Uri[] results = null;
            // A cancelled chooser leaves results null, and the page is still answered with that
            // null.
            if (resultCode == Activity.RESULT_OK) {
                // With no returned data the picture is assumed to come from the camera and is
                // given by the saved cameraPath; otherwise the picked item's data string is used.
                if (intent == null) {
                    if (cameraPath != null) {
                        results = new Uri[]{Uri.parse(cameraPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is answered once and cleared so a later chooser can start fresh.
            filePathCallbackLollipop.onReceiveValue(results);
            filePathCallbackLollipop = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Older versions use the single-Uri callback, with cameraUri as the camera fallback.
            if (requestCode == 2888 && filePathCallback != null) {
                if (requestCode != 2888 || filePathCallback == null) {
                    return;
                }
                Uri result = null;
                try {
                    if (resultCode == RESULT_OK) {
                        result = intent == null ? cameraUri : intent.getData();
                    }
                } catch (Exception e) {
                    Notifier.showToast("activity :" + e, activity);
                }
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
                return;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    /**
     * Reconnects at once whenever the Play services connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    /**
     * Connection failures are only reported; location still comes from the fused provider client
     * in updateLocation.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Notifier.showToast("Error Connection:" + connectionResult.getErrorMessage(), activity);
        Notifier.log("Error Connection:" + connectionResult.getErrorMessage());
    }

    @Override
    public void onRefresh() {
        // Set before the reload so onPageStarted keeps the progress bar hidden.
        pageLoading = true;
        reloadPage( false );
    }


    @Override
    public void onBackPressed() {
        // WebView history is used first; only with no page to go back to does the double press to
        // exit apply.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // A second press within 2000 ms finishes the activity; the posted runnable clears the
            // flag after that time.
            if (!backPressedOnce) {
                backPressedOnce = true;
                Notifier.showToast("Press again to exit!", activity);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabErrorActivity:
                UserPrefs.log("onErrorFabClick");
                Intent intent = new Intent(this, MainActivity.class);
                // In an error-layout instance baseUrl is still empty, so the restarted activity
                // rebuilds its start URL from the stored instance.
                startActivity(intent.putExtra("currentURL",baseUrl));
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Also called by onCreate, where it only records uriParam. A later intent with extras loads
     * the instance URL plus that path: instance "demo" and uri "a/b" give PROTOCOL +
     * "://demo/a/b".
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("uri")) {
                uriParam = extras.getString("uri");
            }
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("MELTEVEX_ALT_REFERER", baseUrl);
            extraHeaders.put("Referer", baseUrl);
            extraHeaders.put("Cookie", appHelper.getCookies(baseUrl));
            if (instance != "" && webView != null) {
                webView.loadUrl(buildUrl(instance, uriParam), extraHeaders);
            }
        }
    }

    /**
     * Home loads baseUrl and refresh reloads currentUrl, both through reloadPage.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case  R.id.action_home:
                reloadPage( true );
                return true;

            case R.id.refresh:
                // Refresh option clicked
                    reloadPage( false );
                // Return true to consume this click, false to pass it down to handlers
                return true;

            case  R.id.action_settings:
                startActivity(new Intent(getActivityContext(),SettingsActivity2.class));
                return true;

            case  R.id.action_exit:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Android throws IllegalArgumentException when the receiver is not registered, which
        // happens after a resume that skipped registration; that is caught here.
        try {
           unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Read by markRecentResume on the next resume.
        recordPauseTime();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Notifier.log("Event-onRestoreInstanceState");
        // Restores WebView history into the view; onCreate skipped the first load for this case.
        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        markRecentResume();
        // A normal resume registers the receiver and reloads the current page; a quick return or a
        // return from the chooser only clears the flag.
        if ( !resumedFromBackground ) {
            registerConnectivityReceiver();
            reloadPage(false);
        }
        else {
            resumedFromBackground = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Notifier.log("Event-onSaveInstanceState");
        // Stores the WebView history in the same bundle that onCreate and onRestoreInstanceState
        // read.
        if (webView != null) {
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the disconnect in onStop; apiClient is built in onCreate before this runs.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    private void registerConnectivityReceiver() {
        IntentFilter connectIntent = new IntentFilter();
        connectIntent.addAction("android.net.wifi.STATE_CHANGE");
        connectIntent.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Listens for both Wi-Fi state and connectivity changes, so one change can arrive more
        // than once.
        registerReceiver(connectivityReceiver, connectIntent);
    }

    /**
     * Keeps isConnected current and drives the snackbar. In the error layout, a returning
     * connection restarts the activity.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isConnected = isNetworkAvailable(context);
            UserPrefs.log("1. Received Connectivity Broadcast :" + isConnected);
            updateSnackbar(isConnected, false);
            if (isConnected && errorMode) {
                retryAfterError();
            }
            // Runs even after a restart is requested; with no WebView or no connection reloadPage
            // returns early.
            reloadPage(false);

        }
    };

    /**
     * Shows the retry layout and makes its button the fab used by onClick and updateSnackbar.
     */
    private void showErrorLayout() {
        setContentView(R.layout.activity_error);
        errorMode = true;
        fab = findViewById(R.id.fabErrorActivity);
        fab.setOnClickListener(this);
    }

    private void retryAfterError(){
        UserPrefs.log("onErrorFabClick");
        errorMode = false;
            Intent intent = new Intent(this, MainActivity.class);
            // Restarts with the URL carried in, so the new instance retries the page that failed.
            startActivity(intent.putExtra("currentURL", currentUrl));
            finish();
    }

    private Context getActivityContext() {
        return this;
    }

    @SuppressLint("MissingPermission")
    private void updateLocation() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Fetches the last known location asynchronously; a null result, meaning no fix yet,
        // leaves the previous values in place.
        locationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            lastLocation = location;
                            latitude = String.valueOf(lastLocation.getLatitude());
                            longitude = String.valueOf(lastLocation.getLongitude());
                            // Passes the location as "lat|lon" for the home page, for example
                            // "12.9|77.6".
                            appHelper.setLocation(baseUrl, getLocationString());
                        }
                    }
                });
    }

    /**
     * Adds the location API and routes connection callbacks to this activity.
     */
    protected synchronized void buildApiClient() {
        // Create an instance of GoogleAPIClient.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .addApi(LocationServices.API)
                .build();
    }

    protected String getLocationString() {
        return this.latitude + "|" + this.longitude ;
    }

    /**
     * Case-insensitive host match: equal hosts or a dot-separated suffix. Thus Files.Demo.test
     * matches demo.test while xdemo.test does not. Null or empty hosts never match, so such links
     * open in a device app.
     */
    private static boolean isSameOrSubdomain(String host, String baseHost) {
        if (host == null || baseHost == null || host.isEmpty() || baseHost.isEmpty()) {
            return false;
        }
        String h = host.toLowerCase(java.util.Locale.ROOT);
        String b = baseHost.toLowerCase(java.util.Locale.ROOT);
        return h.equals(b) || h.endsWith("." + b);
    }

    public String buildUrl(String baseUrl, String uri) {
        if ( ( baseUrl.contains("http://") || baseUrl.contains("https://")) ) {
            return baseUrl + ((uri == "")? "" :"/"+ uri);
        }
        else {
            return AppConstants.PROTOCOL + "://" + baseUrl + ((uri == "")? "" :"/"+ uri);
        }
    }
}
