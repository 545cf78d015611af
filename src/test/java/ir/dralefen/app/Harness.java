/*
 * Test helpers shared by the Robolectric tests. A depth-first view search reaches the activity's
 * WebView, and small accessors read from the shadow WebView its last loaded URL, its last
 * evaluated script and the object registered as "AvinNative". A polling loop drives the main
 * looper until a condition holds, and pageCall uses it to wait for a given page function to be
 * called. There is also a fixed GET WebResourceRequest, and a ContentProvider whose reads, writes
 * and deletes resolve each URI's last path segment against the static Files.dir, which a test sets
 * before registering it.
 */
package ir.dralefen.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays the device's parts around the app: finding its views, the page's requests, other apps' files. */
final class Harness {
    private Harness() { }

    /**
     * Pre-order search: the view itself wins if it matches, then each child subtree is searched in
     * index order, and the first hit is returned. The result is null only when nothing in the
     * whole tree matches, so a window holding a TextView before a WebView yields that TextView
     * when asked for TextView.class.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** FileProvider keeps the folders of the first app it served; each test's app has its own. */
    static void forgetFileProviderPaths() {
        try {
            // The static map is reached by reflection and cleared, so the next lookup reads the
            // current app's paths again. A missing field or a denied access turns into an
            // AssertionError, failing the test at once.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static WebView web(MainActivity act) {
        return find(act.getWindow().getDecorView(), WebView.class);
    }

    static Bridge bridge(MainActivity act) {
        // Yields null when nothing is registered under that name, and throws ClassCastException
        // when something other than a Bridge is.
        return (Bridge) Shadows.shadowOf(web(act)).getJavascriptInterface("AvinNative");
    }

    static String loaded(MainActivity act) {
        return Shadows.shadowOf(web(act)).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds, for work that other threads hand back. */
    static void until(BooleanSupplier done) {
        // The ten-second deadline is wall-clock time, not looper time. Each pass runs the main
        // looper's pending tasks and then sleeps 20 ms so other threads can progress, which gives
        // roughly 500 passes before the timeout.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            // An interrupt is rethrown unchecked, because BooleanSupplier-driven callers declare
            // no checked exceptions.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** What the page was last sent through callPage, once a call to fn arrives. */
    static String pageCall(MainActivity act, String fn) {
        // Only the most recent script is inspected. pageCall(act, "__avinAsr") therefore returns
        // once the last script starts with "window.__avinAsr", and an older call is matched too if
        // nothing has been evaluated since it.
        until(() -> {
            String js = Shadows.shadowOf(web(act)).getLastEvaluatedJavascript();
            return js != null && js.startsWith("window." + fn);
        });
        return Shadows.shadowOf(web(act)).getLastEvaluatedJavascript();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        Uri u = Uri.parse(url);
        // Only the URL and the main-frame flag vary; every request is a GET with a gesture, no
        // redirect and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return u; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Another app's files (and the media store): rows are files in a folder, named as inserted. */
    public static class Files extends ContentProvider {
        static File dir;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        /**
         * Every URI reports this type, whatever its file holds.
         */
        @Override public String getType(Uri uri) { return "image/png"; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Nothing is written here; the returned URI only gains the display name as its last
            // segment, and the file appears when openFile later opens it with a creating mode such
            // as "w".
            return uri.buildUpon().appendPath(values.getAsString("_display_name")).build();
        }

        @Override public int delete(Uri uri, String sel, String[] args) {
            // Reports one row when the file in dir was removed and zero otherwise, including when
            // it never existed.
            return new File(dir, uri.getLastPathSegment()).delete() ? 1 : 0;
        }

        /**
         * Claims one changed row without changing anything.
         */
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 1; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // parseMode turns "r", "w", "rw" and similar strings into open flags. Opening a
            // missing file for reading throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
