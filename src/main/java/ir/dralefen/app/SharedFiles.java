/*
 * Registers content URIs under random keys and serves their bytes back to the WebView when it
 * fetches a path under the shared prefix on the app's own host. add resolves a display name, stores an
 * Entry in a static concurrent map and returns the key. intercept later looks that key up and
 * streams the content through the content resolver. The map is shared by both methods, so add must
 * run before the page requests the key.
 */
package ir.dralefen.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * فایل‌های content-uri را با یک کلید تصادفی نگه می‌دارد و درخواست‌های
 * /__native/shared/&lt;کلید&gt; وب‌ویو را با بایت‌های همان فایل پاسخ می‌دهد.
 */
final class SharedFiles {
    private static final String PREFIX = "/__native/shared/";
    /**
     * ConcurrentHashMap lets add and intercept touch the map from different threads.
     */
    private static final Map<String, Entry> files = new ConcurrentHashMap<>();

    private SharedFiles() { }

    /** یک فایل مشترک ثبت کن و کلید آن را برگردان. */
    static String add(Context ctx, Uri uri, String mime) {
        // The UUID with hyphens removed gives 32 hex characters, which fit as a single path
        // segment.
        String key = UUID.randomUUID().toString().replace("-", "");
        String name = "shared";
        // نام واقعی فایل از سیستم؛ در صورت خطا همان "shared" می‌ماند.
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (Exception ignore) { }
        // Once the map holds more than eight entries, every earlier key is dropped, and intercept
        // then answers those keys with 404.
        if (files.size() > 8) files.clear(); // فهرست را کوچک نگه می‌دارد
        files.put(key, new Entry(uri, mime == null ? "application/octet-stream" : mime, name));
        return key;
    }

    /** برای fetchهای /__native/shared/... فایل را از content-uri می‌خواند؛ در غیر این صورت null. */
    static WebResourceResponse intercept(Context ctx, Uri u) {
        // Returning null lets the WebView load the request normally.
        if (u == null || !MainActivity.HOST.equals(u.getHost())) return null;
        String path = u.getPath();
        if (path == null || !path.startsWith(PREFIX)) return null;
        String key = path.substring(PREFIX.length());
        Entry e = files.get(key);
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        if (e == null) return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers, null);
        try {
            // The stream is handed to the response unclosed, so the WebView reads it and owns it
            // from here.
            InputStream in = ctx.getContentResolver().openInputStream(e.uri);
            if (in == null) return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", headers, null);
            // نام واقعی فایل در هدر؛ Uri.encode برای امنیتِ هدر و حفظِ فارسی.
            headers.put("X-Avin-Name", Uri.encode(e.name));
            // هدر نام برای اسکریپت صفحه خواندنی باشد.
            headers.put("Access-Control-Expose-Headers", "X-Avin-Name");
            return new WebResourceResponse(e.mime, null, 200, "OK", headers, in);
        } catch (Exception ex) {
            Log.w("AvinShared", "cannot open shared file: " + ex);
            // Failure to open, such as lost access to the URI, answers 410, which keeps it apart
            // from the 404 for an unknown key.
            return new WebResourceResponse("text/plain", "utf-8", 410, "Gone", headers, null);
        }
    }

    private static final class Entry {
        final Uri uri; final String mime; final String name;
        Entry(Uri u, String m, String n) { uri = u; mime = m; name = n; }
    }
}
