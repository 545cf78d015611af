/*
 * Hosts one full-screen WebView that loads the web app at a fixed HTTPS origin and wraps it with
 * native behaviour: a splash cover, a thin progress strip, system bars that follow the page's
 * background colour, back handling, an offline fallback page, file and camera pickers, runtime
 * permissions, an export mode and an update check. The inner Client and Chrome classes write the
 * shared flags showingOffline, clearHistoryOnLoad, pageLoadedOnce, awake and lastUrl, and the
 * lifecycle methods, the back handler and the network callback read them. Most package-private
 * methods post their work with runOnUiThread, so they can be called from any thread. While the
 * static exporting flag is set, onPause leaves the WebView running, and exportEnd later does the
 * pause that was put off.
 */
package ir.dralefen.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Compared for exact equality with URI hosts, so a subdomain or an http URL counts as foreign.
     * It decides which navigations stay in the WebView, which deep links are accepted and which
     * page media requests are considered.
     */
    static final String HOST = "app.reelmaker.example";
    static final String ORIGIN = "https://" + HOST;
    static final String HOME = ORIGIN + "/";
    /**
     * Static and volatile, so exportProgress can read it from any thread and onDestroy sees it.
     * exportBegin sets it; exportEnd and onDestroy clear it.
     */
    static volatile boolean exporting = false;
    /**
     * routeIntent appends this extra to ORIGIN only when it starts with exactly one slash. For
     * example "/editor" becomes ORIGIN + "/editor", while "editor" and "//x" are ignored.
     */
    static final String EXTRA_PATH = "avinPath";
    /**
     * checkWebView compares this with the number before the first dot of the WebView package's
     * versionName.
     */
    private static final int MIN_WEBVIEW_MAJOR = 96;
    /**
     * The document picker and the camera share one request code. onActivityResult tells them apart
     * by whether cameraOutput holds a non-empty file.
     */
    private static final int REQ_FILE = 4001;
    private static final int REQ_PERMS = 4002;
    private static final int REQ_NOTIF = 4003;

    private Billing billing;

    /**
     * Runs the delayed splash, WebView and update checks and the network-return reload on the UI
     * thread. onDestroy drops every pending callback so none of them runs against a destroyed
     * activity.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * root holds content plus overlays added later (splash, full-screen custom view, covers from
     * addCover). content holds the WebView and the progress strip and takes the window-inset
     * padding.
     */
    private FrameLayout root, content;
    private WebView web;
    private ProgressBar progress;
    private View splash;
    /**
     * Non-null while a page element is shown full screen; hideCustomView resets both this field
     * and its callback.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private Bridge bridge;
    /**
     * File-chooser callback waiting for a result. It is answered with null when replaced,
     * cancelled, denied or failed, and cleared after each answer so it is never answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Content URI the camera app writes into. It is kept until onActivityResult, which takes the
     * picture from this file when the file has bytes.
     */
    private Uri cameraOutput;
    /**
     * At most one page media request waits on the system permission dialog. A newer request denies
     * the older one before replacing it.
     */
    private PermissionRequest pendingWebPermission;
    private ConnectivityManager.NetworkCallback netCallback;
    private AppLock appLock;

    /**
     * Set once by hideSplash. It also keeps the progress strip hidden until the splash has started
     * fading.
     */
    private boolean pageLoadedOnce = false;
    /**
     * True while the bundled offline page is shown. It blocks a second showOffline, routes back
     * presses to the exit prompt and lets a returning network trigger reloadHome.
     */
    private boolean showingOffline = false;
    /**
     * Set when an origin page starts loading right after the offline page; onPageFinished then
     * wipes history so back cannot return to the offline page.
     */
    private boolean clearHistoryOnLoad = false;
    private SharedPreferences prefs;
    /**
     * Cached text of shim.js, filled on the first successful readAsset("shim.js").
     */
    private String shimJs;
    private static final int REQ_STORAGE = 4004;
    /**
     * Actions waiting on the REQ_PERMS and REQ_STORAGE dialogs. Each is cleared before it runs.
     */
    private Runnable afterPermission;
    private Runnable afterStorage;
    /**
     * Current frame and bar colour. It is seeded from preferences per night mode and updated by
     * applyPageTheme.
     */
    private int themeColor;
    /**
     * Last origin page known to be loaded. reloadHome, rebuildWebView and saved state use it, and
     * it falls back to HOME when it is missing or foreign.
     */
    private String lastUrl = HOME;
    /**
     * Time of the first back press in the double-press exit window.
     */
    private long lastBackAt = 0;
    /**
     * Count of outstanding keepAwake(true) requests. The keep-screen-on flag is held while the
     * count is above zero.
     */
    private int awake = 0;
    /**
     * Mirror the resumed and started lifecycle states for exportEnd, which runs later and must
     * know whether to pause the WebView.
     */
    private boolean resumed = false, started = false;
    /**
     * Build number compared with the server's "latest" and "min" integers in checkUpdate.
     */
    private int myVersion = BuildConfig.VERSION_CODE;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // One private preferences file holds the per-mode background colours, the
        // notification-asked flag, the WebView warning flags and all update state.
        prefs = getSharedPreferences("avin", MODE_PRIVATE);
        // The window draws edge to edge; the insets listener below pads content instead, so the
        // page never sits under the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Takes the colour saved for the current day or night mode, falling back to built-in
        // defaults, so the first frame matches the last page background seen in that mode.
        boolean night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        themeColor = prefs.getInt(night ? "bg.night" : "bg.day",
                night ? 0xff0e0f16 : 0xfff8f8fc);

        root = new FrameLayout(this);
        root.setBackgroundColor(themeColor);

        content = new FrameLayout(this);
        root.addView(content, match());

        // Must exist before createWebView, which registers it as the "AvinNative" JavaScript
        // interface.
        bridge = new Bridge(this);
        web = createWebView();
        content.addView(web, match());

        // A 3 dp horizontal bar pinned to the top of content. It starts hidden and only
        // onProgressChanged shows it, after the splash is gone.
        progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setIndeterminate(false);
        progress.setProgressTintList(ColorStateList.valueOf(0xff8b5cf6));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x00000000));
        progress.setVisibility(View.GONE);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(3));
        pp.gravity = Gravity.TOP;
        content.addView(progress, pp);

        // Added to root after content, so it draws over the WebView until hideSplash removes it.
        splash = buildSplash();
        root.addView(splash, match());
        setContentView(root);
        applyBars(themeColor);

        appLock = new AppLock(this, prefs);
        appLock.onCreate();

        // The mask joins system bars, keyboard and cutout, so each side is padded by the largest
        // of them. For example, an 800 px keyboard over a 48 px navigation bar gives 800 px of
        // bottom padding. Returning CONSUMED stops the insets from reaching the WebView a second
        // time.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets sb = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.ime()
                            | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Always enabled, so every back gesture goes through onBack instead of finishing the
        // activity.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { onBack(); }
                });

        billing = StoreBilling.create(this);
        watchNetwork();
        cleanCache();

        // A recreated activity resumes its saved page and never routes the intent again, so a
        // shared file is not imported twice.
        String startUrl = (saved != null) ? saved.getString("lastUrl") : null;

        // اگر از فهرست برنامه‌های اخیر باز شده، اینتنت قدیمی دوباره مسیریابی نمی‌شود
        Intent first = getIntent();
        boolean fromHistory = first != null
                && (first.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        // A launch from the recent-apps list carries the old intent as well, so it is only routed
        // on a fresh start that did not come from history.
        if (saved == null && !fromHistory) {
            String routed = routeIntent(first);
            if (routed != null) startUrl = routed;
        }
        web.loadUrl(startUrl != null ? startUrl : HOME);

        // Fallback in case no page ever commits. hideSplash does nothing after its first call, so
        // the later page-load calls are harmless.
        main.postDelayed(this::hideSplash, 8000);
        // Delayed checks keep the first page load free of dialogs and network work; isFinishing
        // guards them if the user has already left.
        main.postDelayed(this::checkWebView, 2500);
        main.postDelayed(this::checkUpdate, 6000);
    }

    /**
     * setIntent keeps getIntent in step with the newest intent. showingOffline is reset so that
     * showOffline can act again if the routed page fails; leaving the offline page this way marks
     * history for clearing, as reloadHome does.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String path = routeIntent(intent);
        if (path != null) { if (showingOffline) clearHistoryOnLoad = true; showingOffline = false; web.loadUrl(path); }
    }

    /**
     * Only an origin URL is saved; onCreate passes the restored value straight to loadUrl.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (lastUrl != null && lastUrl.startsWith(ORIGIN)) out.putString("lastUrl", lastUrl);
    }

    /**
     * The app lock is told about each start and stop, and started is later read by exportEnd.
     */
    @Override protected void onStart() {
        super.onStart(); started = true; appLock.onStart();
    }
    @Override protected void onStop() { started = false; appLock.onStop(); super.onStop(); }

    /**
     * flush writes cookies to disk on resume and pause, so a process killed in the background
     * keeps the session.
     */
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        web.onResume(); CookieManager.getInstance().flush();
        appLock.onResume();
    }

    /**
     * While an export runs, the WebView is not paused, so its timers and rendering keep going in
     * the background; exportEnd does the pause later.
     */
    @Override protected void onPause() {
        resumed = false;
        // هنگام اکسپورت وب‌ویو متوقف نمی‌شود
        if (!exporting) web.onPause();
        CookieManager.getInstance().flush(); super.onPause();
    }

    /**
     * Callbacks are removed first so no delayed task touches the WebView after it is destroyed.
     */
    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (netCallback != null) {
            try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(netCallback); } catch (Exception ignored) {}
        }
        if (billing != null) billing.close();
        // An export cut short by destroy is reported to ExportService as failed with an
        // explanatory message; the last argument is false because the activity is no longer
        // started.
        if (exporting) {
            exporting = false;
            ExportService.end(this, false,
                    "ساخت ویدیو نیمه‌کاره ماند؛ برنامه بسته شد", false);
        }
        // The interface is removed before destroy, so the bridge is no longer reachable from the
        // page.
        if (web != null) {
            web.removeJavascriptInterface("AvinNative");
            web.stopLoading(); web.destroy();
        }
        super.onDestroy();
    }

    /**
     * Builds and configures a WebView; onCreate and rebuildWebView both call it, and it reads
     * bridge and themeColor.
     */
    private WebView createWebView() {
        WebView wv = new AvinWebView(this);
        wv.setBackgroundColor(themeColor);

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);

        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);

        // The page may not mix in plain-http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pre-rastering off-screen content trades memory for smoother first frames after the
        // WebView is hidden or scrolled.
        s.setOffscreenPreRaster(true);
        // Appends a fixed token to the default user agent so the server can tell requests from
        // this app apart.
        s.setUserAgentString(s.getUserAgentString() + " AvinApp/1.2.0 (direct; 3)");

        // Algorithmic darkening is turned off so the WebView never recolours the page in night
        // mode; the page keeps its own colours.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(s, false);
        }

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies are accepted for the app's pages, while third-party cookies are refused for this
        // WebView.
        cm.setAcceptThirdPartyCookies(wv, false);

        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);

        // rebuildWebView and onDestroy remove this name before destroying the WebView.
        wv.addJavascriptInterface(bridge, "AvinNative");
        wv.setWebViewClient(new Client());
        wv.setWebChromeClient(new Chrome());

        // Only http and https downloads are handed to another app through openExternal. Other
        // schemes, such as blob or data, are dropped without notice.
        wv.setDownloadListener((url, userAgent, contentDisposition, mime, length) -> {
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
            openExternal(Uri.parse(url));
        });

        // The shim runs before any page script, but only on documents from ORIGIN. Where this
        // feature is missing, or the call throws, onPageFinished still injects the shim after each
        // load.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(wv, readAsset("shim.js"),
                        Collections.singleton(ORIGIN));
            } catch (Exception ignored) { }
        }

        // درخواست‌های سرویس ورکر هم فایل‌های اشتراکی را می‌بینند
        try {
            // The service-worker client is one instance for the whole process and is replaced each
            // time a WebView is built. It holds the application context so it does not keep this
            // activity alive.
            final Context app = getApplicationContext();
            ServiceWorkerController.getInstance().setServiceWorkerClient(
                    new ServiceWorkerClient() {
                        @Override public WebResourceResponse
                                shouldInterceptRequest(WebResourceRequest request) {
                            return SharedFiles.intercept(app, request.getUrl());
                        }
                    });
        } catch (Exception ignored) { }

        return wv;
    }

    /**
     * Called when the renderer dies. It throws away the dead WebView, builds a new one in its
     * place and reloads the last origin page.
     */
    private void rebuildWebView() {
        WebView old = web;
        awake = 0;
        // رندرر از کار افتاده؛ اکسپورت جاری پایان می‌یابد و وب‌ویو از نو ساخته می‌شود
        if (exporting) exportEnd(false, "ساخت ویدیو متوقف شد؛ دوباره امتحان کنید");
        // Keep-awake requests belonged to the dead page, so the counter is reset and the flag
        // cleared with it.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        content.removeView(old);
        old.removeJavascriptInterface("AvinNative");
        old.destroy();

        web = createWebView();
        // Index 0 keeps the new WebView below the progress strip, which stays as the later child
        // of content.
        content.addView(web, 0, match());
        web.loadUrl(lastUrl != null && lastUrl.startsWith(ORIGIN) ? lastUrl : HOME);
        android.widget.Toast.makeText(this,
                "صفحه دوباره بارگذاری شد", android.widget.Toast.LENGTH_SHORT).show();
    }

    /** صفحهٔ محلی قطعی سرور یا شبکه. */
    private void showOffline(WebView view, boolean fromStatus) {
        // The guard stops a second failure while the offline page is loading from starting another
        // offline load.
        if (showingOffline) return;
        // The failing origin URL is remembered so that reloadHome returns to it rather than to the
        // home page.
        String current = view.getUrl();
        if (current != null && current.startsWith(ORIGIN)) lastUrl = current;
        showingOffline = true;
        // The "?server=1" query tells the offline page that the server answered with a gateway
        // error, not that the network failed.
        view.loadUrl("file:///android_asset/offline.html" + (fromStatus ? "?server=1" : ""));
        hideSplash();
    }

    /**
     * Checks in a fixed order: app lock, full-screen video, offline page, the page's own handler,
     * WebView history, return to home, then the exit prompt.
     */
    private void onBack() {
        if (appLock.consumeBack()) return;
        if (customView != null) { hideCustomView(); return; }
        if (showingOffline) { leaveOrConfirm(); return; }

        // اول صفحه فرصت دارد خودش برگشت را مصرف کند
        web.evaluateJavascript(
                "(function(){try{return !!(window.__avinBack&&window.__avinBack())}catch(e){return false}})()",
                result -> {
                    // The result is the JSON form of the script's value, so only the exact text
                    // "true" means the page handled the back press.
                    if ("true".equals(result)) return;
                    if (web.canGoBack()) { web.goBack(); return; }
                    String u = web.getUrl();
                    // A page on the origin with no history goes to HOME first, so back from a
                    // deep-linked page lands on home before the exit prompt.
                    if (u != null && u.startsWith(ORIGIN) && !isHome(u)) {
                        web.loadUrl(HOME); return;
                    }
                    leaveOrConfirm();
                });
    }

    /**
     * A second press within 2000 ms sends the task to the background. For example, presses at
     * 10000 and 11500 ms are 1500 ms apart, so the second one leaves; a press at 12500 ms would
     * instead show the toast again and restart the window.
     */
    private void leaveOrConfirm() {
        long now = System.currentTimeMillis();
        if (now - lastBackAt < 2000) moveTaskToBack(true); // خانه، نه kill
        else {
            lastBackAt = now;
            android.widget.Toast.makeText(this,
                    "برای خروج، دوباره «بازگشت» را بزنید",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isHome(String url) {
        String p = Uri.parse(url).getPath();
        return p == null || p.isEmpty() || "/".equals(p);
    }

    /**
     * Turns an incoming intent into a URL to load, or null to keep the current page. The deep-link
     * extra wins first, then ACTION_SEND, then a VIEW link whose data matches the exact scheme and
     * host.
     */
    private String routeIntent(Intent intent) {
        if (intent == null) return null;

        String deep = intent.getStringExtra(EXTRA_PATH);
        // Only a single leading slash is accepted; the result is always ORIGIN followed by the
        // given path.
        if (deep != null && deep.startsWith("/") && !deep.startsWith("//")) {
            return ORIGIN + deep;
        }

        // اشتراک فایل یا متن از برنامه‌های دیگر
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // The stream is read from EXTRA_STREAM, falling back to the first ClipData item. Any
            // failure while reading leaves it null.
            Uri stream = null;
            try {
                Object s = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                stream = s instanceof Uri ? (Uri) s : null;
                if (stream == null && intent.getClipData() != null
                        && intent.getClipData().getItemCount() > 0) {
                    stream = intent.getClipData().getItemAt(0).getUri();
                }
            } catch (Exception ignored) { }
            // Only content URIs from other providers are imported. A file URI, or one from the
            // app's own ".files" provider (the authority launchCamera uses), is refused with a
            // toast.
            if (stream != null) {
                // فایلی که خود برنامه ساخته دوباره وارد نمی‌شود
                if ("content".equals(stream.getScheme())
                        && !(getPackageName() + ".files")
                        .equals(stream.getAuthority())) {
                    String mime = null;
                    try { mime = getContentResolver().getType(stream); }
                    catch (Exception ignored) { }
                    // When the provider cannot report a MIME type, the type declared on the intent
                    // is used; it may still be null, and then an empty type is sent.
                    if (mime == null) mime = intent.getType();
                    try {
                        // SharedFiles.add returns the id placed in the "shared" page URL. If it
                        // throws, the share is dropped with no toast.
                        String id = SharedFiles.add(this, stream, mime);
                        return HOME + "shared?id=" + id
                                + "&type=" + Uri.encode(mime == null ? "" : mime);
                    } catch (Exception ignored) { return null; }
                }
                android.widget.Toast.makeText(this,
                        "این فایل قابل دریافت نیست",
                        android.widget.Toast.LENGTH_SHORT).show();
                return null;
            }
            // Shared text opens the editor preset. For example, a 450-character trimmed text keeps
            // its first 400 characters before being URL-encoded.
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText != null && !sharedText.trim().isEmpty()) {
                // متن بلند به ۴۰۰ نویسه کوتاه می‌شود
                String text = sharedText.trim();
                if (text.length() > 400) text = text.substring(0, 400);
                return HOME + "editor?preset=story&text=" + Uri.encode(text);
            }
            return null;
        }

        // Only https links to the exact host are loaded; http, other hosts and subdomains give
        // null.
        Uri data = intent.getData();
        if (data != null
                && "https".equals(data.getScheme())
                && HOST.equals(data.getHost())) {
            return data.toString();
        }
        return null;
    }

    /**
     * Removes the full-screen view and shows the system bars again. onCustomViewHidden is called
     * after removal so the page leaves full-screen mode.
     */
    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), root);
        c.show(WindowInsetsCompat.Type.systemBars());
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    /**
     * Runs the action at once if the permission is held. Otherwise it is stored in
     * afterPermission, replacing any earlier one, and run from onRequestPermissionsResult when
     * granted.
     */
    private void withPermission(String permission, Runnable then) {
        if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED) {
            then.run();
        } else {
            afterPermission = then;
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQ_PERMS);
        }
    }

    private void launchCamera(boolean video) {
        try {
            // Captures go to cache/camera, which cleanCache empties of files older than a day.
            File dir = new File(getCacheDir(), "camera");
            dir.mkdirs();
            File file = new File(dir, (video ? "video-" : "photo-")
                    + System.currentTimeMillis() + (video ? ".mp4" : ".jpg"));
            // The authority is the one routeIntent refuses on share, so the app's own captures
            // cannot be imported back as shared files.
            cameraOutput = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
            Intent i = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE
                    : MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
            // The grant flags let the camera app write to the URI it is given.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, REQ_FILE);
        } catch (Exception e) {
            // A failure must answer the page's chooser, or the page would wait on it forever.
            cameraOutput = null;
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            android.widget.Toast.makeText(this,
                    "دوربین باز نشد", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private class Client extends WebViewClient {
        /**
         * Returning false keeps the load in this WebView. Origin pages, about, blob, data and
         * javascript URLs stay inside, while anything else is blocked or opened elsewhere.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                          WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme() == null
                    ? "" : uri.getScheme().toLowerCase();

            if ("https".equals(scheme) && HOST.equals(uri.getHost())) return false;
            if ("about".equals(scheme) || "blob".equals(scheme)
                    || "data".equals(scheme) || "javascript".equals(scheme)) return false;
            // Only bundled asset pages may load; any other file URL is blocked and not opened
            // anywhere.
            if ("file".equals(scheme)) {
                return !uri.toString().startsWith("file:///android_asset/");
            }

            if ("intent".equals(scheme)) {
                // فقط به مقصدهای browsable می‌رود
                try {
                    // An intent: URL is parsed and limited to browsable activities. Its explicit
                    // component and selector are cleared so only normal resolution picks the
                    // target; parse or launch failures are ignored.
                    Intent i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    startActivity(i);
                } catch (Exception ignored) {}
                return true;
            }

            // Other hosts and schemes, such as http, mailto or tel, go to an external app.
            openExternal(uri);
            return true;
        }

        /**
         * Every request is offered to SharedFiles. Returning null lets the WebView load it
         * normally.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                    WebResourceRequest request) {
            return SharedFiles.intercept(MainActivity.this, request.getUrl());
        }

        /**
         * Only origin loads reset state. The asset offline page loads through here too, but does
         * not clear the flags set by showOffline.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // بارگذاری صفحهٔ جدید اکسپورت جاری را پایان می‌دهد
            if (url != null && url.startsWith(ORIGIN)) {
                if (exporting) exportEnd(false, null);
                // شروع صفحهٔ جدید هر درخواست «روشن ماندن» قبلی را هم منتفی می‌کند
                if (awake > 0) {
                    awake = 0;
                    getWindow().clearFlags(
                            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                // پس از صفحهٔ آفلاین، تاریخچه در پایان بارگذاری پاک می‌شود
                if (showingOffline) clearHistoryOnLoad = true;
                showingOffline = false;
            }
        }

        /**
         * A short delay after the first visible frame hides the splash before load fully finishes.
         */
        @Override public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            main.postDelayed(MainActivity.this::hideSplash, 120);
        }
        /**
         * The progress strip and the splash are cleared on every finish, including the offline
         * page.
         */
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progress.setVisibility(View.GONE);
            hideSplash();
            // Bundled asset pages neither update lastUrl nor get the shim, so the offline page
            // cannot become the restore target.
            if (url != null && !url.startsWith("file:///android_asset/")) {
                if (url.startsWith(ORIGIN)) lastUrl = url;
                // صفحهٔ آفلاین از تاریخچهٔ برگشت حذف می‌شود
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    view.clearHistory();
                }
                // The shim is evaluated again after each non-asset load, which covers WebViews
                // without document-start script support.
                view.evaluateJavascript(readAsset("shim.js"), null);
            }
        }

        /**
         * Only a main-frame failure swaps in the offline page; failed images or scripts leave the
         * page as it is.
         */
        @Override public void onReceivedError(WebView view, WebResourceRequest request,
                                              WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) showOffline(view, false);
        }

        /**
         * Only gateway errors 502, 503 and 504 count as an outage. A 404 or 500 still shows the
         * server's own page.
         */
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                  WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);
            int code = response.getStatusCode();
            if (request.isForMainFrame() && code >= 502 && code <= 504)
                showOffline(view, true);
        }

        /**
         * Returning true tells the WebView the app dealt with the crash, so the app process is not
         * killed with it.
         */
        @Override public boolean onRenderProcessGone(WebView view,
                                                     RenderProcessGoneDetail detail) {
            // A crash reported for an old, replaced WebView is ignored.
            if (view != web) return true;
            rebuildWebView();
            return true;
        }
    }

    private class Chrome extends WebChromeClient {
        /**
         * Nothing shows before the splash is gone or while the offline page is shown; 100 hides
         * the strip.
         */
        @Override public void onProgressChanged(WebView view, int newProgress) {
            if (!pageLoadedOnce || showingOffline) return;
            progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            progress.setProgress(newProgress);
        }

        /**
         * Media requests are honoured only from the app's host. Video and audio capture are mapped
         * to the CAMERA and RECORD_AUDIO permissions, and any other resource is left out of the
         * grant.
         */
        @Override public void onPermissionRequest(PermissionRequest request) {
            runOnUiThread(() -> {
                if (request.getOrigin() == null
                        || !HOST.equals(request.getOrigin().getHost())) {
                    request.deny();
                    return;
                }
                List<String> need = new ArrayList<>();
                List<String> grant = new ArrayList<>();
                for (String res : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
                        need.add(Manifest.permission.CAMERA); grant.add(res);
                    } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
                        need.add(Manifest.permission.RECORD_AUDIO); grant.add(res);
                    }
                }
                // A request with no camera or microphone resource is denied outright.
                if (grant.isEmpty()) { request.deny(); return; }

                List<String> missing = new ArrayList<>();
                for (String p : need)
                    if (ContextCompat.checkSelfPermission(MainActivity.this, p)
                            != PackageManager.PERMISSION_GRANTED) missing.add(p);

                // For example, a request for video and audio with only the camera allowed adds
                // RECORD_AUDIO to missing and opens the system dialog. A later grant then allows
                // both resources.
                if (missing.isEmpty()) {
                    request.grant(grant.toArray(new String[0]));
                } else {
                    // فقط یک درخواست معوق
                    if (pendingWebPermission != null) pendingWebPermission.deny();
                    // The result arrives in onRequestPermissionsResult under REQ_PERMS, the same
                    // code withPermission uses, so both waiting actions get the same outcome.
                    pendingWebPermission = request;
                    ActivityCompat.requestPermissions(MainActivity.this,
                            missing.toArray(new String[0]), REQ_PERMS);
                }
            });
        }

        /**
         * Any earlier chooser is answered with null first, because only one callback can wait at a
         * time.
         */
        @Override public boolean onShowFileChooser(WebView view,
                                                   ValueCallback<Uri[]> callback,
                                                   FileChooserParams params) {
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = callback;

            boolean capture = params.isCaptureEnabled();
            LinkedHashSet<String> accepted = new LinkedHashSet<>();
            String[] types = params.getAcceptTypes();
            if (types != null) {
                for (String value : types) {
                    if (value == null) continue;
                    for (String raw : value.split(",")) {
                        String type = raw.trim().toLowerCase();
                        if (type.isEmpty()) continue;
                        if (type.startsWith(".")) {
                            String guessed = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(type.substring(1));
                            if (guessed != null) accepted.add(guessed);
                        } else {
                            accepted.add(type);
                        }
                    }
                }
            }
            boolean wantsVideo = false;
            boolean wantsImage = false;
            for (String value : accepted) {
                wantsVideo = wantsVideo || value.startsWith("video/");
                wantsImage = wantsImage || value.startsWith("image/");
            }
            // Capture opens the camera only when the accept list names image or video types. A
            // capture with no accept types falls through to the document picker.
            if (capture && (wantsVideo || wantsImage)) {
                boolean videoOnly = wantsVideo && !wantsImage;
                withPermission(Manifest.permission.CAMERA,
                        () -> launchCamera(videoOnly));
                return true;
            }

            Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            if (accepted.isEmpty() || accepted.contains("*/*")) {
                picker.setType("*/*");
            } else if (accepted.size() == 1) {
                picker.setType(accepted.iterator().next());
            } else {
                picker.setType("*/*");
                picker.putExtra(Intent.EXTRA_MIME_TYPES,
                        accepted.toArray(new String[0]));
            }
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // When no activity can handle the picker, the callback is answered with null at once.
            try {
                startActivityForResult(
                        Intent.createChooser(picker, "انتخاب فایل"), REQ_FILE);
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                callback.onReceiveValue(null);
            }
            return true;
        }

        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second full-screen request while one is shown is refused by reporting it hidden at
            // once.
            if (customView != null) { callback.onCustomViewHidden(); return; }
            customView = view; customViewCallback = callback;
            view.setBackgroundColor(Color.BLACK);
            root.addView(view, match());

            WindowInsetsControllerCompat c =
                    WindowCompat.getInsetsController(getWindow(), root);
            // Bars are hidden for full screen, and a swipe shows them briefly without leaving that
            // mode.
            c.hide(WindowInsetsCompat.Type.systemBars());
            c.setSystemBarsBehavior(
                    WindowInsetsControllerCompat
                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        @Override public void onHideCustomView() { hideCustomView(); }
    }

    /**
     * Only REQ_FILE results with a waiting callback are handled. The callback is always answered,
     * with null on cancel or when nothing usable came back.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_FILE || filePathCallback == null) return;

        Uri[] out = null;
        if (res == RESULT_OK) {
            // Result sources are tried in order: multiple ClipData items, the camera file when it
            // has bytes, then a single data URI. If the camera left an empty file, the returned
            // data URI is used instead.
            if (data != null && data.getClipData() != null
                    && data.getClipData().getItemCount() > 0) {
                int count = data.getClipData().getItemCount();
                out = new Uri[count];
                for (int i = 0; i < count; i++)
                    out[i] = data.getClipData().getItemAt(i).getUri();
            } else if (cameraOutput != null && fileHasData(cameraOutput)) {
                out = new Uri[]{cameraOutput};
            } else if (data != null && data.getData() != null) {
                out = new Uri[]{data.getData()};
            }
        }
        filePathCallback.onReceiveValue(out);
        filePathCallback = null;
        cameraOutput = null;
    }

    /**
     * A length of zero, an unknown length (reported as -1), or any failure to open counts as no
     * data.
     */
    private boolean fileHasData(Uri uri) {
        try (AssetFileDescriptor descriptor =
                     getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return descriptor != null && descriptor.getLength() > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * REQ_NOTIF results need no action, REQ_STORAGE runs afterStorage, and REQ_PERMS serves both
     * the page media request and the withPermission action.
     */
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);

        // نتیجهٔ اجازهٔ اعلان کاری لازم ندارد
        if (req == REQ_NOTIF) return;

        // Only the first grant is checked, because requestStorage asks for one permission.
        if (req == REQ_STORAGE) {
            Runnable task = afterStorage; afterStorage = null;
            boolean ok = grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED;
            if (ok) { if (task != null) task.run(); }
            else android.widget.Toast.makeText(this,
                    "بدون اجازه‌ی حافظه، ذخیره در گالری ممکن نیست",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        if (req != REQ_PERMS) return;
        // Granted only when every returned result is granted; an empty array from a dismissed
        // dialog counts as denied.
        boolean granted = grants.length > 0;
        for (int g : grants)
            if (g != PackageManager.PERMISSION_GRANTED) granted = false;

        if (!granted) explainDenied(perms);

        if (pendingWebPermission != null) {
            if (granted) {
                List<String> out = new ArrayList<>();
                // Every video and audio resource of the stored request is granted, since those
                // permissions are now all held.
                for (String r : pendingWebPermission.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)
                            || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r))
                        out.add(r);
                }
                pendingWebPermission.grant(out.toArray(new String[0]));
            } else pendingWebPermission.deny();
            pendingWebPermission = null;
        }

        // On denial, a chooser waiting on the camera action is answered with null so the page is
        // not left waiting.
        if (afterPermission != null) {
            Runnable r = afterPermission;
            afterPermission = null;
            if (granted) r.run();
            else if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    /** علت کار نکردن بخش را می‌گوید؛ اگر اجازه دیگر پرسیده نمی‌شود، راه تنظیمات را نشان می‌دهد. */
    private void explainDenied(String[] perms) {
        // A false rationale answer after a denial is taken to mean the system will not ask again,
        // so the user is sent to settings. Permissions granted in the same request are skipped.
        // If any denied permission is RECORD_AUDIO, the message names the microphone.
        boolean permanently = false, mic = false;
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED)
                continue;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p))
                permanently = true;
            if (Manifest.permission.RECORD_AUDIO.equals(p)) mic = true;
        }
        String what = mic ? "میکروفون" : "دوربین";
        if (!permanently) {
            android.widget.Toast.makeText(this,
                    "بدون اجازه‌ی " + what + " این بخش کار نمی‌کند",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle("اجازه‌ی " + what)
                .setMessage("اجازه‌ی " + what + " قبلاً رد شده است. برای استفاده از این بخش،"
                        + " از تنظیمات گوشی آن را روشن کنید.")
                .setPositiveButton("تنظیمات", (d, w) -> {
                    try {
                        startActivity(new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ignored) { }
                })
                .setNegativeButton("بعداً", null).show();
    }

    /** اجازهٔ نوشتن در حافظه برای ذخیره در گالری. */
    void requestStorage(Runnable run) {
        // Runs the action at once if the permission is held; otherwise it replaces any earlier
        // waiting action and asks.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) { run.run(); return; }
        afterStorage = run;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
    }

    /** پوشهٔ عمومی تصاویر برنامه. */
    @SuppressWarnings("deprecation")
    static File legacyPicturesDir() {
        // Folder named "DraleFen" inside the shared Pictures directory.
        return new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "DraleFen");
    }

    /** اجازهٔ اعلان روی Android 13 به بالا، فقط یک‌بار پرسیده می‌شود. */
    void askNotificationPermission() {
        // Runtime notification permission exists only from Android 13, so older versions return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;

        // The flag is written before asking, so whatever the user answers, the dialog is shown at
        // most once.
        if (prefs.getBoolean("notif.asked", false)) return;
        prefs.edit().putBoolean("notif.asked", true).apply();
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
    }

    private View buildSplash() {
        LinearLayout cover = new LinearLayout(this);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(0xff08050f);
        // Being clickable lets the cover catch touches, so taps do not reach the page while it
        // loads.
        cover.setClickable(true);               // لمس به UI زیر نرسد

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_launcher_foreground);
        int sizePx = dp(150);
        cover.addView(mark, new LinearLayout.LayoutParams(sizePx, sizePx));

        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextColor(0xfff6f3ff);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setGravity(Gravity.CENTER);
        cover.addView(name, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xffec4899));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(28), dp(28));
        sp.topMargin = dp(28);
        cover.addView(spinner, sp);

        // The logo fades in from 86 % scale over 420 ms.
        mark.setScaleX(0.86f);
        mark.setScaleY(0.86f);
        mark.setAlpha(0f);
        mark.animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(420).start();
        return cover;
    }

    private void hideSplash() {
        // pageLoadedOnce makes this run once; the cover fades out over 260 ms and is then removed
        // from root.
        if (pageLoadedOnce || splash == null) return;
        pageLoadedOnce = true;
        splash.animate().alpha(0f).setDuration(260)
                .withEndAction(() -> {
                    splash.setVisibility(View.GONE);
                    root.removeView(splash); })
                .start();
    }

    /** رنگ پس‌زمینهٔ صفحه را روی قاب و نوارهای سیستم اعمال و ذخیره می‌کند. */
    void applyPageTheme(String cssColor) {
        // Parsing runs on the caller's thread; an unparsable colour changes nothing.
        Integer parsed = parseCssColor(cssColor);
        if (parsed == null) return;
        runOnUiThread(() -> {
            int color = parsed;
            // An unchanged colour returns early, so repeated reports cause no preference writes or
            // redraws.
            if (color == themeColor) return;
            themeColor = color;
            boolean night = (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            // The colour is stored under the current day or night key, so each mode starts with
            // its own last colour in onCreate.
            prefs.edit().putInt(night ? "bg.night" : "bg.day", color).apply();
            root.setBackgroundColor(color);
            web.setBackgroundColor(color);
            applyBars(color);
        });
    }

    /**
     * Picks light or dark bar icons from the colour's luminance and, below Android 15, also tints
     * the bars themselves.
     */
    @SuppressWarnings("deprecation")
    private void applyBars(int color) {
        // Above 0.5 counts as light, so the bar icons turn dark. For example 0xfff8f8fc gives
        // (0.2126·248 + 0.7152·248 + 0.0722·252) / 255 ≈ 0.97.
        boolean light = luminance(color) > 0.5;
        // From Android 15 these colour calls are skipped, and the bars show root's background,
        // since content is drawn edge to edge.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(color);
            getWindow().setNavigationBarColor(color);
        }
        // پوشش تضاد خودکار نوارهای سیستم خاموش می‌شود تا هم‌رنگ صفحه بمانند
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }
        // Appearance is set through the decor view's controller, so it applies to both bars.
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.setAppearanceLightStatusBars(light);
        c.setAppearanceLightNavigationBars(light);
    }

    /**
     * Weighted sum of the 0–255 channels divided by 255, giving 0 for black and 1 for white.
     */
    private static double luminance(int color) {
        return (0.2126 * Color.red(color)
                + 0.7152 * Color.green(color)
                + 0.0722 * Color.blue(color)) / 255;
    }

    /**
     * Accepts "#rgb", "#rrggbb", "#aarrggbb" and rgb()/rgba() forms; anything else, such as colour
     * names or hsl(), returns null.
     */
    static Integer parseCssColor(String value) {
        if (value == null) return null;
        String c = value.trim().toLowerCase();
        try {
            if (c.startsWith("#")) {
                // Short hex is doubled per digit, so "#abc" becomes "#aabbcc".
                if (c.length() == 4) c = "#" + c.charAt(1) + c.charAt(1)
                        + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
                // Alpha is forced to opaque, so "#80ff0000" yields the same colour as "#ff0000".
                return Color.parseColor(c) | 0xff000000;
            }
            if (c.startsWith("rgb")) {
                // The text between the parentheses is split on commas, spaces and slashes.
                // "rgba(12, 34, 56, 0.5)" gives ["12","34","56","0.5"], and the alpha part is
                // ignored.
                String[] p = c.substring(c.indexOf('(') + 1, c.indexOf(')'))
                        .split("[,\\s/]+");
                int r = Math.round(Float.parseFloat(p[0]));
                int g = Math.round(Float.parseFloat(p[1]));
                int b = Math.round(Float.parseFloat(p[2]));
                // Each channel is rounded, then clamped into 0–255, so 300 becomes 255 and -4
                // becomes 0.
                return Color.rgb(Math.max(0, Math.min(255, r)),
                        Math.max(0, Math.min(255, g)),
                        Math.max(0, Math.min(255, b)));
            }
        } catch (Exception ignored) { }
        // Also reached when parsing throws, for example when a parenthesis or one of the three
        // channels is missing.
        return null;
    }

    /**
     * Leaving the offline page this way marks history for clearing, so the offline page is not
     * reachable by back.
     */
    void reloadHome() {
        runOnUiThread(() -> {
            if (showingOffline) clearHistoryOnLoad = true;
            showingOffline = false;
            web.loadUrl(lastUrl != null && lastUrl.startsWith(ORIGIN) ? lastUrl : HOME);
        });
    }

    /** روشن نگه‌داشتن صفحه با شمارش درخواست‌ها. */
    void keepAwake(boolean on) {
        // For example on, on, off leaves the count at 1 and the screen on; an extra off never
        // takes it below zero.
        runOnUiThread(() -> {
            awake = Math.max(0, awake + (on ? 1 : -1));
            if (awake > 0)
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    /** شروع اکسپورت و سرویس اعلان پیشرفت آن. */
    void exportBegin(String title) {
        runOnUiThread(() -> {
            // While set, onPause leaves the WebView running, and the renderer is kept important
            // even when the WebView is not visible.
            exporting = true;
            // رندرر حتی وقتی صفحه دیده نمی‌شود مهم می‌ماند
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && web != null)
                web.setRendererPriorityPolicy(
                        WebView.RENDERER_PRIORITY_IMPORTANT, false);
            ExportService.begin(this, title);
        });
    }

    /**
     * Not posted to the UI thread; it reads the volatile flag directly and passes the application
     * context.
     */
    void exportProgress(int percent) {
        if (exporting) ExportService.progress(getApplicationContext(), percent);
    }

    void exportEnd(boolean ok, String message) {
        runOnUiThread(() -> {
            // Calling it again once the export has ended does nothing, so onPageStarted and
            // rebuildWebView can call it freely.
            if (!exporting) return;
            exporting = false;
            // اولویت رندرر وقتی صفحه دیده نمی‌شود دوباره رها می‌شود
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && web != null)
                web.setRendererPriorityPolicy(
                        WebView.RENDERER_PRIORITY_IMPORTANT, true);
            // The started flag is passed along so ExportService knows whether the activity is in
            // the foreground.
            ExportService.end(this, ok, message, started);
            // اگر برنامه در پیش‌زمینه نیست، توقفی که هنگام اکسپورت عقب افتاده بود انجام می‌شود
            if (!resumed && web != null) web.onPause();
            // The extra step on AvinWebView runs only when the activity is stopped.
            if (!started && web instanceof AvinWebView)
                ((AvinWebView) web).syncHidden();
        });
    }

    /**
     * These checks return false while the app lock is not yet built.
     */
    boolean appLockAvailable() { return appLock != null && appLock.available(); }
    boolean appLockEnabled() { return appLock != null && appLock.enabled(); }
    void setAppLock(boolean on) { runOnUiThread(() -> appLock.set(on)); }
    /**
     * Covers are added to root, above content and the splash.
     */
    void addCover(View view) { root.addView(view, AppLock.full()); }

    /** تابع سراسری صفحه را، اگر باشد، با یک آرگومان رشته‌ای صدا می‌زند. */
    void callPage(String fn, String jsonArg) {
        // fn is put into the script as written, so it must be a plain global name.
        // JSONObject.quote turns the argument into a JavaScript string literal, so the page
        // receives text, not an object.
        runOnUiThread(() -> {
            if (web == null) return;
            web.evaluateJavascript("window." + fn + "&&window." + fn + "("
                            + JSONObject.quote(jsonArg) + ")",
                    null);
        });
    }

    Billing billing() { return billing; }

    /** شبکهٔ فعال با قابلیت اینترنت. */
    boolean online() {
        // Reports true only when the active network has the internet capability; it does not check
        // whether the server answers.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** با برگشت شبکه، صفحهٔ آفلاین دوباره بارگذاری می‌شود. */
    private void watchNetwork() {
        // Registered once in onCreate and unregistered in onDestroy. If registration throws, the
        // field is cleared so onDestroy skips it.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return;
        netCallback = new ConnectivityManager.NetworkCallback() {
            // onAvailable runs on a ConnectivityManager thread; posting to main moves the check to
            // the UI thread, with an 800 ms pause before reloading.
            @Override public void onAvailable(Network network) {
                main.postDelayed(() -> {
                    if (showingOffline) reloadHome();
                }, 800);
            }
        };
        try {
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Exception e) { netCallback = null; }
    }

    void openExternal(Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK starts the target in its own task. Only ActivityNotFoundException is caught
            // and shown as a toast.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            android.widget.Toast.makeText(this,
                    "برنامه‌ای برای باز کردن این لینک پیدا نشد",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /** فایل‌های موقت قدیمی‌تر از یک روز پاک می‌شوند. */
    private void cleanCache() {
        // Runs on a new single-thread executor, so the file scan stays off the UI thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            // Only files directly inside cache/exports and cache/camera are checked; a file last
            // changed more than 24 hours before now is deleted.
            long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
            String[] dirs = {"exports", "camera"};
            for (String d : dirs) {
                File[] files = new File(getCacheDir(), d).listFiles();
                if (files == null) continue;
                for (File f : files)
                    if (f.lastModified() < cutoff) f.delete();
            }
        });
    }

    /** اگر WebView سیستم قدیمی‌تر از نسخهٔ لازم باشد، هشدار می‌دهد. */
    private void checkWebView() {
        if (isFinishing()) return;
        // For example versionName "95.0.4638.74" gives major 95, which is below 96, so a warning
        // is due; names that do not parse skip the check.
        PackageInfo info = WebViewCompat.getCurrentWebViewPackage(this);
        if (info == null || info.versionName == null) return;

        int major;
        try { major = Integer.parseInt(info.versionName.split("\\.")[0]); }
        catch (Exception e) { return; }
        if (major >= MIN_WEBVIEW_MAJOR) return;

        // برای هر نسخهٔ قدیمیِ نصب‌شده فقط یک‌بار
        String key = "wv.warned." + info.versionName;
        // The flag key includes the full versionName, so each outdated version warns once and a
        // later outdated version warns again.
        if (prefs.getBoolean(key, false)) return;
        prefs.edit().putBoolean(key, true).apply();

        final String pkg = info.packageName;
        new android.app.AlertDialog.Builder(this)
                .setTitle("به‌روزرسانی لازم است")
                .setMessage("نسخه‌ی «Android System WebView» گوشی شما قدیمی است و بعضی بخش‌ها"
                        + " (مثل ساخت ویدیو) درست کار نمی‌کنند. لطفاً آن را از فروشگاه"
                        + " به‌روز کنید.")
                .setPositiveButton("به‌روزرسانی", (d, w) ->
                        openExternal(Uri.parse("market://details?id=" + pkg)))
                .setNegativeButton("بعداً", null)
                .show();
    }

    /**
     * بررسی نسخهٔ جدید، حداکثر هر ۲۰ ساعت یک‌بار، در ترد پس‌زمینه.
     * اگر نسخهٔ فعلی زیر حداقل ذخیره‌شده باشد، به‌روزرسانی اجباری نشان داده می‌شود.
     */
    private void checkUpdate() {
        // Before any network call, a stored minimum above myVersion shows the forced dialog from
        // saved values, so it works offline.
        long now = System.currentTimeMillis();

        if (myVersion < prefs.getInt("upd.min", 0)) {
            showUpdate(prefs.getInt("upd.latest", 0), prefs.getString("upd.name", ""),
                    prefs.getString("upd.notes", ""),
                    prefs.getString("upd.url", "https://reelmaker.example/"), true);
            return;
        }
        // Checks at most once per 20 hours (72,000,000 ms) after the last successful fetch.
        if (now - prefs.getLong("upd.checked", 0) < 20L * 60 * 60 * 1000) return;

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                URL url = new URL(ORIGIN + "/app-version.json");
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setRequestProperty("Cache-Control", "no-cache");
                // Any non-200 reply closes the connection and ends the check quietly, and the
                // last-check time is not updated, so the next launch tries again.
                if (c.getResponseCode() != 200) { c.disconnect(); return; }

                String body;
                try (InputStream in = c.getInputStream()) {
                    body = new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
                }
                JSONObject json = new JSONObject(body);
                int latest = json.optInt("latest", 0);
                int min = json.optInt("min", 0);

                // Everything is saved before the version comparisons, so a new minimum is enforced
                // on the next launch even if this dialog never shows.
                prefs.edit().putLong("upd.checked", now).putInt("upd.min", min)
                        .putInt("upd.latest", latest)
                        .putString("upd.name", json.optString("name", ""))
                        .putString("upd.notes", json.optString("notes", ""))
                        .putString("upd.url", json.optString("url", "https://reelmaker.example/"))
                        .apply();

                // Nothing is offered when the server's latest is not above this build.
                if (latest <= myVersion) return;
                boolean forced = myVersion < min;

                // نسخه‌ای که کاربر رد کرده دوباره پیشنهاد نمی‌شود، مگر اجباری باشد
                if (!forced && prefs.getInt("upd.skipped", 0) >= latest) return;

                // The lambda shows the dialog on the UI thread.
                final String name = json.optString("name", "");
                final String notes = json.optString("notes", "");
                final String link = json.optString("url", "https://reelmaker.example/");
                main.post(() -> showUpdate(latest, name, notes, link, forced));
            } catch (Exception ignored) {
                // نبود شبکه یا JSON ناقص؛ برنامه بی‌صدا ادامه می‌دهد
            }
        });
    }

    private void showUpdate(int latest, String name, String notes,
                            String url, boolean forced) {
        // A dialog for an activity that is already finishing is skipped.
        if (isFinishing()) return;

        // A forced dialog cannot be cancelled, has no "later" button, and finishes the activity
        // after the link is opened.
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this)
                .setTitle("نسخه‌ی جدید آوین استوری" + (name.isEmpty() ? "" : " (" + name + ")"))
                .setMessage(notes.isEmpty() ? "نسخه‌ی تازه‌ای آماده است." : notes)
                .setCancelable(!forced)
                .setPositiveButton("به‌روزرسانی", (d, w) -> {
                    // در نسخهٔ بازار، صفحهٔ برنامه در خود بازار باز می‌شود
                    if ("bazaar".equals(BuildConfig.STORE)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("bazaar://details?id=" + getPackageName()));
                        intent.setPackage("com.farsitel.bazaar");
                        try {
                            startActivity(intent);
                            if (forced) finish();
                            return;
                        } catch (Exception ignored) { }
                    }
                    openExternal(Uri.parse(url));
                    if (forced) finish();
                });

        // "Later" stores this latest number, so checkUpdate stays silent until a higher build
        // appears, unless an update becomes forced.
        if (!forced) {
            b.setNegativeButton("بعداً", (d, w) ->
                    prefs.edit().putInt("upd.skipped", latest).apply());
        }
        // Shown from the UI thread; checkUpdate posts through main and the cached forced path
        // already runs there.
        b.show();
    }

    /** فایل دارایی اپ (مثلاً shim.js) — برای تزریق پس از بارگذاری صفحه */
    String readAsset(String name) {
        // Only shim.js is cached, and only after a successful read. Other assets are read again on
        // each call, and any failure returns "".
        if ("shim.js".equals(name) && shimJs != null) return shimJs;
        try (InputStream in = getAssets().open(name)) {
            String s = new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
            if ("shim.js".equals(name)) shimJs = s;
            return s;
        } catch (Exception e) { return ""; }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns zero or less; the caller closes the
     * stream.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] tmp = new byte[8 * 1024];
        int n;
        while ((n = in.read(tmp)) > 0) out.write(tmp, 0, n);
        return out.toByteArray();
    }

    /**
     * Truncates toward zero; for example 3 dp at density 2.75 gives 8.25 and so 8 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * A new instance per call, since each child view keeps its own layout params.
     */
    private static FrameLayout.LayoutParams match() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }
}
