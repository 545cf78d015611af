/*
 * Drives MainActivity under Robolectric and checks how its WebView behaves: which URLs stay in the
 * WebView and which go to other apps, when failures switch to the bundled offline page and how it
 * comes back, the order in which back is resolved, rebuilding after a renderer crash, full-screen
 * video, the outdated-WebView warning and cache cleanup at launch. Each test opens its own
 * activity with open, then calls the installed WebViewClient, WebChromeClient or download listener
 * directly and reads the outcome through shadows and Harness.loaded. Toasts, started intents and
 * alert dialogs come from Robolectric's static shadow state, so each assertion relies on the
 * latest entry being the one its own step produced.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Jobs 5–7 and 19: navigation rules, the offline page, back, and the WebView's care. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Base of every app URL below; the tests expect pages under it, and blob: URLs built on it, to
     * stay in the WebView.
     */
    private static final String HOME = "https://app.reelmaker.example/";
    private static final String OFFLINE = "file:///android_asset/offline.html";
    /**
     * Host-lookup error passed to onReceivedError; on a request built with true it is expected to
     * load OFFLINE.
     */
    private static final WebResourceError NO_NETWORK = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "offline"; }
    };

    /**
     * A null path gives a plain intent, as on a launch with no route; otherwise the path goes in
     * the avinPath extra.
     */
    private static MainActivity open(String path) {
        Intent i = path == null ? new Intent() : new Intent().putExtra("avinPath", path);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /**
     * Read afresh on each call, so after a renderer rebuild it returns the client of the new
     * WebView.
     */
    private static WebViewClient client(MainActivity act) {
        return Shadows.shadowOf(Harness.web(act)).getWebViewClient();
    }

    /**
     * True means the activity took the URL over, whether it sent it elsewhere or dropped it; false
     * means the WebView loads it itself.
     */
    private static boolean override(MainActivity act, String url) {
        return client(act).shouldOverrideUrlLoading(Harness.web(act), Harness.request(url, true));
    }

    /**
     * Goes through the dispatcher, so the callback MainActivity registered there decides what back
     * does.
     */
    private static void back(MainActivity act) {
        act.getOnBackPressedDispatcher().onBackPressed();
    }

    /** The page's answer to the back script that onBack evaluates. */
    private static void pageAnswers(MainActivity act, String result) {
        // Answers the most recent evaluateJavascript call, so it must follow the back press whose
        // script is still waiting.
        Shadows.shadowOf(Harness.web(act)).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    @Test public void appPagesStayInsideAndOtherLinksGoToOtherApps() {
        MainActivity act = open(null);
        assertFalse(override(act, HOME + "ideas"));
        assertFalse(override(act, "blob:" + HOME + "x"));
        assertFalse(override(act, OFFLINE));
        // A file URL outside the assets is taken over yet starts nothing, which the null check
        // confirms for all four URLs so far.
        assertTrue(override(act, "file:///data/data/ir.dralefen.app/shared_prefs/avin.xml"));
        assertNull(Shadows.shadowOf(act).getNextStartedActivity());

        assertTrue(override(act, "https://instagram.example/p/1"));
        Intent ext = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals("https://instagram.example/p/1", ext.getDataString());
        assertTrue((ext.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The intent: URL names the app's own component; the started intent must carry
        // CATEGORY_BROWSABLE and have its component dropped.
        assertTrue(override(act, "intent://scan/#Intent;scheme=zxing;component=ir.dralefen.app/.MainActivity;end"));
        Intent target = Shadows.shadowOf(act).getNextStartedActivity();
        assertTrue(target.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(target.getComponent());

        // A real download URL opens a viewer intent for it, while a blob: URL from the app starts
        // nothing.
        Shadows.shadowOf(Harness.web(act)).getDownloadListener()
                .onDownloadStart("https://cdn.example/a.mp4", "", "", "video/mp4", 10);
        assertEquals("https://cdn.example/a.mp4", Shadows.shadowOf(act).getNextStartedActivity().getDataString());
        Shadows.shadowOf(Harness.web(act)).getDownloadListener()
                .onDownloadStart("blob:" + HOME + "x", "", "", "video/mp4", 10);
        assertNull(Shadows.shadowOf(act).getNextStartedActivity());

        // With checkActivities on, an intent no app handles fails to start, so tel: takes the
        // no-app path and shows the toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(override(act, "tel:123"));
        assertEquals("برنامه‌ای برای باز کردن این لینک پیدا نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failuresShowTheOfflinePageAndRetryOrNetworkReloadsTheLastPage() throws Exception {
        MainActivity act = open("/calendar");
        WebView web = Harness.web(act);
        // A failure on a request built with false, and a 500 on the page itself, both leave the
        // calendar route loaded.
        client(act).onReceivedError(web, Harness.request(HOME + "a.png", false), NO_NETWORK);
        client(act).onReceivedHttpError(web, Harness.request(HOME + "calendar", true),
                new WebResourceResponse(null, null, 500, "Error", null, null));
        assertEquals(HOME + "calendar", Harness.loaded(act));

        // A 503 on the same request switches to the offline page, marked with server=1 in its
        // query.
        client(act).onReceivedHttpError(web, Harness.request(HOME + "calendar", true),
                new WebResourceResponse(null, null, 503, "Unavailable", null, null));
        assertEquals(OFFLINE + "?server=1", Harness.loaded(act));
        assertTrue(MainActivity.readAll(act.getAssets().open("offline.html")).length > 0);

        // The main looper is idled before the check, because the reload only lands once queued
        // main-thread work runs.
        Harness.bridge(act).reload();
        ShadowLooper.idleMainLooper();
        assertEquals(HOME + "calendar", Harness.loaded(act));
        // Reports the calendar load as begun, so the next failure applies to that page.
        client(act).onPageStarted(web, HOME + "calendar", null);

        client(act).onReceivedError(web, Harness.request(HOME + "calendar", true), NO_NETWORK);
        assertEquals(OFFLINE, Harness.loaded(act));
        ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
        // Every registered network callback hears that a network is available; the reload is
        // expected within the 800 ms idled next.
        for (ConnectivityManager.NetworkCallback cb : Shadows.shadowOf(cm).getNetworkCallbacks())
            cb.onAvailable(null);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals(HOME + "calendar", Harness.loaded(act));
    }

    @Test public void backFromTheOfflinePageAsksOnceThenLeaves() {
        MainActivity act = open(null);
        // With OFFLINE showing, the first back only shows a toast and keeps the task; the second
        // moves the task to back.
        client(act).onReceivedError(Harness.web(act), Harness.request(HOME, true), NO_NETWORK);
        back(act);
        assertEquals("برای خروج، دوباره «بازگشت» را بزنید", ShadowToast.getTextOfLatestToast());
        assertFalse(Shadows.shadowOf(act).isTaskMovedToBack());
        back(act);
        assertTrue(Shadows.shadowOf(act).isTaskMovedToBack());
    }

    @Test public void aRouteOpenedFromTheOfflinePageLeavesItOutOfHistory() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Harness.web(c.get());
        client(c.get()).onReceivedError(web, Harness.request(HOME, true), NO_NETWORK);
        // The route arrives through onNewIntent on a running activity; once that page finishes,
        // history must have been cleared so back cannot return to OFFLINE.
        c.newIntent(new Intent().putExtra("avinPath", "/ideas"));
        assertEquals(HOME + "ideas", Harness.loaded(c.get()));
        client(c.get()).onPageStarted(web, HOME + "ideas", null);
        client(c.get()).onPageFinished(web, HOME + "ideas");
        assertTrue(Shadows.shadowOf(web).wasClearHistoryCalled());
    }

    @Test public void backAsksThePageThenHistoryThenHomeThenLeaves() {
        MainActivity act = open("/calendar");
        ShadowWebView web = Shadows.shadowOf(Harness.web(act));
        // A "true" answer means the page handled back itself, so nothing new is loaded.
        back(act);
        pageAnswers(act, "true");
        assertEquals(HOME + "calendar", Harness.loaded(act));

        // With history, a "false" answer goes back exactly once.
        web.setCanGoBack(true);
        back(act);
        pageAnswers(act, "false");
        assertEquals(1, web.getGoBackInvocations());

        // Without history on a route other than home, "false" loads HOME.
        web.setCanGoBack(false);
        back(act);
        pageAnswers(act, "false");
        assertEquals(HOME, Harness.loaded(act));

        // At home the first press keeps the task; the second, answered "null", is treated like
        // "false" and moves the task to back.
        back(act);
        pageAnswers(act, "false");
        assertFalse(Shadows.shadowOf(act).isTaskMovedToBack());
        back(act);
        pageAnswers(act, "null");
        assertTrue(Shadows.shadowOf(act).isTaskMovedToBack());
    }

    @Test public void rendererCrashRebuildsTheWebViewAtTheLastPage() {
        MainActivity act = open(null);
        WebView old = Harness.web(act);
        // A finished page is remembered as the last one and gets a script that calls setTheme.
        client(act).onPageFinished(old, HOME + "ideas");
        assertTrue(Shadows.shadowOf(old).getLastEvaluatedJavascript().contains("setTheme"));

        // Returning true keeps the app alive; the old WebView is destroyed and a new one loads the
        // last finished URL with a fresh Bridge.
        assertTrue(client(act).onRenderProcessGone(old, null));
        WebView web = Harness.web(act);
        assertNotSame(old, web);
        assertTrue(Shadows.shadowOf(old).wasDestroyCalled());
        assertEquals(HOME + "ideas", Harness.loaded(act));
        assertTrue(Harness.bridge(act) instanceof Bridge);
        assertEquals("صفحه دوباره بارگذاری شد", ShadowToast.getTextOfLatestToast());
        // A late report from the replaced WebView changes nothing.
        assertTrue(client(act).onRenderProcessGone(old, null));
        assertSame(web, Harness.web(act));
    }

    @Test public void fullScreenVideoCoversThePageAndBackLeavesIt() {
        MainActivity act = open(null);
        View video = new View(act);
        // A one-element array lets the lambda set the flag.
        boolean[] hidden = {false};
        WebChromeClient chrome = Shadows.shadowOf(Harness.web(act)).getWebChromeClient();
        // The video view is attached to the window; back must detach it and run the callback
        // passed here.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isAttachedToWindow());
        back(act);
        assertFalse(video.isAttachedToWindow());
        assertTrue(hidden[0]);
    }

    @Test public void oldWebViewIsWarnedAboutOncePerVersion() {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.android.webview";
        wv.versionName = "95.0.4638.74";
        // Makes version 95 the current WebView provider; the warning dialog is expected after 2.5
        // s of main-looper time.
        ShadowWebView.setCurrentWebViewPackage(wv);
        open(null);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("به‌روزرسانی لازم است",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Clears the latest dialog, so the null check after the second launch sees only what that
        // launch showed.
        ShadowAlertDialog.reset();
        open(null);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void dayOldExportAndCameraFilesAreRemovedAtLaunch() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File old = new File(cache, "camera/photo-1.jpg");
        File fresh = new File(cache, "exports/ab-new.mp4");
        old.getParentFile().mkdirs();
        fresh.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && fresh.createNewFile());
        // 25 hours old, past the one-day limit, while the export written now must survive the
        // cleanup.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        fresh.setLastModified(System.currentTimeMillis());
        open(null);
        Harness.until(() -> !old.exists());
        assertTrue(fresh.exists());
    }
}
