/*
 * Tests of the calls the page makes on the Bridge of a freshly built MainActivity. They cover the
 * theme colour and its light or dark bars, the counted keep-awake flag, toast length, network and
 * build facts, and CSS colour parsing. They also cover file transfers: begin returns an id, chunk
 * adds Base64 pieces, and finish names a destination (share sheet, story app, queue or gallery).
 * Name cleaning, refused broken transfers and the absence of store billing are checked too.
 * Intents started by the activity are posted to the main looper, so helpers idle it before reading
 * them.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 9, 10 and 17: the page's calls on AvinNative. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity act;
    private Bridge page;

    @Before public void setUp() {
        // Called before each activity is built, as in the other file tests.
        Harness.forgetFileProviderPaths();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Harness.bridge(act);
    }

    private int frameColor() {
        // setTheme paints a ColorDrawable on the content view's first child, which is what this
        // reads back.
        ViewGroup content = act.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    private boolean screenKeptOn() {
        return (act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** The page's begin/chunk/finish of a file holding text. */
    private String send(String name, String mime, String text, String dest) {
        // begin answers an id that chunk and finish must use; chunk takes Base64 without line
        // breaks; finish answers "ok", "noapp" or "error".
        String id = page.begin(name, mime);
        assertTrue(page.chunk(id, Base64.encodeToString(text.getBytes(), Base64.NO_WRAP)));
        return page.finish(id, dest);
    }

    /** The intent inside the share sheet the app opened last. */
    private Intent shared() {
        // The share sheet is started from a post to the main looper, so the looper runs first.
        ShadowLooper.idleMainLooper();
        Intent chooser = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private static File[] exports() {
        // The exports folder may not exist yet, and then an empty array stands for no files.
        File[] files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test public void themeKeepAwakeToastAndBuildFacts() {
        page.setTheme("#fe9");
        // The short form "#fe9" expands each digit to two, giving 0xffffee99. A light background
        // gives light-appearance (dark-icon) navigation bars.
        assertEquals(0xffffee99, frameColor());
        assertEquals(Color.TRANSPARENT, act.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, act.getWindow().getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(act.getWindow(), act.getWindow().getDecorView())
                .isAppearanceLightNavigationBars());
        page.setTheme("rgb(12, 34, 56)");
        assertEquals(Color.rgb(12, 34, 56), frameColor());
        // A dark colour such as rgb(12, 34, 56) turns light-appearance status bars off.
        assertFalse(WindowCompat.getInsetsController(act.getWindow(), act.getWindow().getDecorView())
                .isAppearanceLightStatusBars());
        assertEquals(Color.rgb(12, 34, 56), act.getSharedPreferences("avin", Context.MODE_PRIVATE)
                .getInt("bg.day", 0));
        // The colour stored under "bg.day" is applied to the next activity at start.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Color.rgb(12, 34, 56), frameColor());

        page = Harness.bridge(act);
        // keepAwake counts its calls. true, true makes 2; false makes 1 and the flag stays on;
        // another false makes 0 and the flag goes off. A third false stays at 0, which is why the
        // single true afterwards turns it on again.
        page.keepAwake(true);
        page.keepAwake(true);
        page.keepAwake(false);
        assertTrue(screenKeptOn());
        page.keepAwake(false);
        page.keepAwake(false);
        assertFalse(screenKeptOn());
        page.keepAwake(true);
        assertTrue(screenKeptOn());

        // A 250-character toast is cut to its first 200 characters.
        page.toast("پ".repeat(250));
        ShadowLooper.idleMainLooper();
        assertEquals("پ".repeat(200), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = act.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Online needs an active network that has the internet capability; removing the active
        // network below makes isOnline false.
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(page.isOnline());
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(page.isOnline());
        // Build facts of this test build: the "direct" store, version code 3 and version name
        // "1.2.0".
        assertEquals("direct", page.store());
        assertEquals(3, page.versionCode());
        assertEquals("1.2.0", page.versionName());
    }

    @Test public void cssColoursThePageReports() {
        // Spaces are trimmed and "#ABC" expands to 0xffaabbcc. The eight-digit form keeps its last
        // six digits as the colour and comes back opaque.
        assertEquals(Integer.valueOf(0xffaabbcc), MainActivity.parseCssColor(" #ABC "));
        assertEquals(Integer.valueOf(0xffff0000), MainActivity.parseCssColor("#80ff0000"));
        // Channels are rounded and clamped to 0–255 (300→255, -4→0, 56.6→57), and alpha is
        // dropped. The space-and-slash form is read the same way.
        assertEquals(Integer.valueOf(Color.rgb(255, 0, 57)), MainActivity.parseCssColor("rgba(300, -4, 56.6, 0.5)"));
        assertEquals(Integer.valueOf(Color.rgb(1, 2, 3)), MainActivity.parseCssColor("rgb(1 2 3 / 50%)"));
        // Other colour functions and fewer than three channels give null.
        assertNull(MainActivity.parseCssColor("hsl(0, 0%, 0%)"));
        assertNull(MainActivity.parseCssColor("rgb(1, 2)"));
        int before = frameColor();
        // "transparent" does not parse, so setTheme leaves the frame as it was.
        page.setTheme("transparent");
        assertEquals(before, frameColor());
    }

    @Test public void filesGoToTheShareSheetInstagramAQueueOrTheGallery() throws Exception {
        assertEquals("ok", send("clip.mp4", "video/mp4", "abc", "share"));
        Intent one = shared();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("video/mp4", one.getType());
        Uri stream = one.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("ir.dralefen.app.files", stream.getAuthority());
        // The shared file is served through the app's FileProvider authority, and its name gains a
        // prefix ending in "-" before the page's name.
        assertTrue(stream.getPath().endsWith("-clip.mp4"));

        int before = exports().length;
        // With the story app not installed, finish answers "noapp" and leaves no file in exports.
        assertEquals("noapp", send("story.mp4", "video/mp4", "abc", "ig-story"));
        assertEquals(before, exports().length);
        PackageInfo ig = new PackageInfo();
        ig.packageName = Bridge.INSTAGRAM;
        Shadows.shadowOf(act.getPackageManager()).installPackage(ig);
        // Once the package named by Bridge.INSTAGRAM is installed, the same call starts its
        // add-to-story intent, aimed at that package.
        assertEquals("ok", send("story.mp4", "video/mp4", "abc", "ig-story"));
        ShadowLooper.idleMainLooper();
        Intent story = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals("com.instagram.share.ADD_TO_STORY", story.getAction());
        assertEquals(Bridge.INSTAGRAM, story.getPackage());

        send("a.png", "image/png", "1", "queue");
        send("b.mp4", "video/mp4", "2", "queue");
        assertNull(Shadows.shadowOf(act).getNextStartedActivity());
        page.shareQueue();
        Intent many = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals("*/*", many.getType());
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        // The first shareQueue empties the queue, so a second one starts nothing.
        page.shareQueue();
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(act).getNextStartedActivity());

        Harness.Files.dir = Files.createTempDirectory("gallery").toFile();
        // Harness.Files answers the "media" authority and writes into the temporary folder, so the
        // bytes saved for the gallery can be read back.
        Robolectric.setupContentProvider(Harness.Files.class, "media");
        // The mime type is empty, yet the file is saved and the toast reports a video.
        assertEquals("ok", send("clip.mp4", "", "video bytes", "gallery"));
        ShadowLooper.idleMainLooper();
        assertEquals("ویدیو در گالری ذخیره شد ✓", ShadowToast.getTextOfLatestToast());
        assertEquals("video bytes", new String(Files.readAllBytes(new File(Harness.Files.dir, "clip.mp4").toPath())));

        // The text is trimmed and joined to the link by a newline; the title does not appear in
        // EXTRA_TEXT.
        page.shareText("عنوان", "  متن", "https://app.reelmaker.example/s/1");
        Intent text = shared();
        assertEquals("text/plain", text.getType());
        assertEquals("متن\nhttps://app.reelmaker.example/s/1", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void namesAreCleanedAndBrokenTransfersRefused() {
        send("../a/b:c\n.mp4", "video/mp4", "x", "share");
        String name = shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getLastPathSegment();
        // Each "/", ":" and newline becomes "_" while dots stay, so "../a/b:c\n.mp4" ends as
        // ".._a_b_c_.mp4".
        assertTrue(name, name.endsWith("-.._a_b_c_.mp4"));
        send("ق".repeat(200) + ".mp4", "video/mp4", "x", "share");
        name = shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getLastPathSegment();
        // The 200-character name is cut to 120 characters, still ending in ".mp4", after the
        // 9-character prefix.
        assertEquals(9 + 120, name.length());
        assertTrue(name.endsWith(".mp4"));

        String id = page.begin("a.mp4", "video/mp4");
        // A malformed Base64 piece and an unknown id are both refused, and the failed chunk makes
        // finish answer "error" on each try.
        assertFalse(page.chunk(id, "Y"));
        assertFalse(page.chunk("unknown", "YQ=="));
        assertEquals("error", page.finish(id, "share"));
        assertEquals("error", page.finish(id, "share"));

        // A blank name and a null mime type are still accepted, and abort ends the transfer so
        // later chunks are refused. The loop checks that no export whose name ends in "-avin" is
        // left behind.
        id = page.begin(" ", null);
        assertTrue(page.chunk(id, "YQ=="));
        page.abort(id);
        assertFalse(page.chunk(id, "YQ=="));
        for (File f : exports()) assertFalse(f.getName(), f.getName().endsWith("-avin"));
    }

    @Test public void thisBuildHasNoStoreBilling() {
        // This build has no billing: purchase answers "unsupported" through __avinPurchaseResult,
        // and pendingPurchases answers an empty list through __avinPending.
        assertFalse(page.billingReady());
        page.purchase("coins100", "p");
        assertEquals("window.__avinPurchaseResult&&window.__avinPurchaseResult(\"{\\\"ok\\\":false,\\\"error\\\":\\\"unsupported\\\"}\")",
                Harness.pageCall(act, "__avinPurchaseResult"));
        page.consume("token");
        page.pendingPurchases();
        assertEquals("window.__avinPending&&window.__avinPending(\"[]\")",
                Harness.pageCall(act, "__avinPending"));
    }
}
