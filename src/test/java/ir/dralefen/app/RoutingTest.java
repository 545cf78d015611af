/*
 * Launches MainActivity with various intents and checks the URL its WebView loads. The cases are
 * an "avinPath" extra, VIEW links, a new intent to a running activity, shared streams and shared
 * text. A shared file comes from Harness.Files under the other.app.files authority and is read
 * back through the WebViewClient's interception of __native/shared/<id> requests. Every rejected
 * input falls back to HOME.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Jobs 2–4: intents that open the app at a route, shared files and shared text. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private static final String HOME = "https://app.reelmaker.example/";

    private static String open(Intent intent) {
        // Each call builds a fresh activity through its full lifecycle and returns the URL it last
        // loaded.
        return Harness.loaded(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    @Test public void pathExtraAndLinksToTheHostOpenTheirRoute() {
        assertEquals(HOME + "ideas", open(new Intent().putExtra("avinPath", "/ideas")));
        assertEquals(HOME + "calendar?d=1",
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "calendar?d=1"))));
        // A notification tap into the running app arrives as a new intent.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // openPath builds the intent a notification carries, and newIntent delivers it to the
        // activity already running.
        c.newIntent(Ideas.openPath(c.get(), "/captions"));
        assertEquals(HOME + "captions", Harness.loaded(c.get()));
    }

    @Test public void foreignHostsPlainHttpAndDoubleSlashAreIgnored() {
        // Rejected in order are a protocol-relative path, a path without a leading slash, plain
        // http, another host and a subdomain of the app's host.
        assertEquals(HOME, open(new Intent().putExtra("avinPath", "//evil.example/x")));
        assertEquals(HOME, open(new Intent().putExtra("avinPath", "ideas")));
        assertEquals(HOME, open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.reelmaker.example/x"))));
        assertEquals(HOME, open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/x"))));
        assertEquals(HOME, open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.app.reelmaker.example/"))));
    }

    @Test public void sharedFileIsServedToItsPageUnderTheAppsHost() throws Exception {
        // The folder is set before the provider is registered, so openFile can find photo.png in
        // it.
        Harness.Files.dir = Files.createTempDirectory("other").toFile();
        Files.write(new File(Harness.Files.dir, "photo.png").toPath(), new byte[]{1, 2, 3});
        Robolectric.setupContentProvider(Harness.Files.class, "other.app.files");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/photo.png"));
        MainActivity act = Robolectric.buildActivity(MainActivity.class, send).setup().get();

        Uri page = Uri.parse(Harness.loaded(act));
        assertEquals("/shared", page.getPath());
        assertEquals("image/png", page.getQueryParameter("type"));
        android.webkit.WebViewClient client = Shadows.shadowOf(Harness.web(act)).getWebViewClient();
        // The id from the page URL keys the shared file, fetched as a subresource rather than a
        // page load.
        WebResourceResponse r = client.shouldInterceptRequest(Harness.web(act), Harness.request(
                HOME + "__native/shared/" + page.getQueryParameter("id"), false));
        assertEquals(200, r.getStatusCode());
        assertEquals("image/png", r.getMimeType());
        // The name comes from the provider's display-name query, which is the URI's last segment.
        assertEquals("photo.png", r.getResponseHeaders().get("X-Avin-Name"));
        assertArrayEquals(new byte[]{1, 2, 3}, MainActivity.readAll(r.getData()));

        // An unknown key on the app's host gets a 404 response rather than null.
        assertEquals(404, client.shouldInterceptRequest(Harness.web(act),
                Harness.request(HOME + "__native/shared/nokey", false)).getStatusCode());
        // The same path on another host returns null, which leaves the WebView to load it
        // normally.
        assertNull(client.shouldInterceptRequest(Harness.web(act),
                Harness.request("https://other.example/__native/shared/" + page.getQueryParameter("id"), false)));
    }

    @Test public void theAppsOwnFilesAreRefused() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".files/exports/a.mp4"));
        assertEquals(HOME, open(send));
        assertEquals("این فایل قابل دریافت نیست", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sharedTextOpensTheStoryEditorTrimmedTo400() {
        // The text is 2 spaces, 450 letters and 2 spaces. Trimming leaves 450 letters, and the
        // first 400 are kept.
        String text = "  " + "س".repeat(450) + "  ";
        Uri page = Uri.parse(open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)));
        assertEquals("/editor", page.getPath());
        assertEquals("story", page.getQueryParameter("preset"));
        assertEquals("س".repeat(400), page.getQueryParameter("text"));
    }
}
