/*
 * Exposes methods to JavaScript in a WebView, mostly passing calls through to MainActivity,
 * LocalAsr, Ideas, Reminders and Billing, and carries large files from the page to the device in
 * pieces. A transfer starts with begin, which makes a file under the cache's exports folder and
 * records the file, its MIME type and its cleaned name under a random id. chunk then appends
 * decoded base64 pieces, and finish, abort or localAsrRun end the transfer by removing the id from
 * all three maps. finish hands the file to a share sheet, the INSTAGRAM package, a queue for a
 * later batch share, or the gallery. Intents, toasts and billing calls are posted to the main
 * thread through ui, because WebView calls these methods off it.
 */
package ir.dralefen.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Bridge {

    private final MainActivity act;
    /**
     * Main-thread handler that moves intents, toasts and purchase calls off the JavaScript calling
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Transfers in progress, keyed by the id from begin; open, mimes and names gain and lose a key
     * together, and concurrent maps let calls on different threads read and remove entries.
     */
    private final Map<String, File> open = new ConcurrentHashMap<>();
    private final Map<String, String> mimes = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    /**
     * Content URIs collected by finish with dest "queue", with shareMimes holding their types at
     * matching indexes; shareQueue() drains both while holding the shareQueue lock.
     */
    private final List<Uri> shareQueue = Collections.synchronizedList(new ArrayList<Uri>());
    private final List<String> shareMimes = Collections.synchronizedList(new ArrayList<String>());

    static final String INSTAGRAM = "com.instagram.android";

    Bridge(MainActivity activity) { this.act = activity; }

    @JavascriptInterface public String store() { return BuildConfig.STORE; }
    @JavascriptInterface public int versionCode() { return BuildConfig.VERSION_CODE; }
    @JavascriptInterface public String versionName() { return BuildConfig.VERSION_NAME; }

    @JavascriptInterface
    public String begin(String filename, String mime) {
        // The UUID is the page's handle for chunk and finish; its first 8 characters also prefix
        // the file name, so two exports with the same name do not collide in the cache folder.
        String id = UUID.randomUUID().toString();
        File dir = new File(act.getCacheDir(), "exports");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Blank or null names become "avin". Path separators, reserved characters and control
        // characters become underscores, so "a/b:c.mp4" is stored as "a_b_c.mp4" and cannot leave
        // the exports folder.
        String safe = (filename == null || filename.trim().isEmpty()) ? "avin" : filename.trim();
        safe = safe.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Keeps the last 120 characters rather than the first, so the extension survives
        // truncation.
        if (safe.length() > 120) safe = safe.substring(safe.length() - 120);
        File f = new File(dir, id.substring(0, 8) + "-" + safe);
        open.put(id, f);
        // An empty or null MIME falls back to guessMime on the cleaned name, e.g. "clip.MP4" is
        // looked up as "mp4".
        mimes.put(id, mime == null || mime.isEmpty() ? guessMime(safe) : mime);
        names.put(id, safe);
        return id;
    }

    @JavascriptInterface
    public boolean chunk(String id, String base64) {
        // Returns false for an id that was never begun or was already finished or aborted.
        File f = open.get(id);
        if (f == null) return false;
        // Opens in append mode, so chunks must arrive in order. Bad base64 or a write error
        // returns false and leaves earlier chunks in place.
        try (OutputStream os = new FileOutputStream(f, true)) {
            os.write(Base64.decode(base64, Base64.DEFAULT));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void abort(String id) {
        // Removes all state for the id and deletes the partial file; an unknown id does nothing.
        File f = open.remove(id);
        mimes.remove(id);
        names.remove(id);
        if (f != null) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    @JavascriptInterface
    public boolean instagramInstalled() {
        // getPackageInfo throws when the package is absent, so the exception is the not-installed
        // answer.
        try { act.getPackageManager().getPackageInfo(INSTAGRAM, 0); return true; }
        catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public String finish(String id, String dest) {
        // The entries are removed first, so a second finish for the same id returns "error".
        File f = open.remove(id);
        String mime = mimes.remove(id);
        String name = names.remove(id);
        // A missing or empty file, e.g. when no chunk ever succeeded, is rejected with "error".
        if (f == null || !f.exists() || f.length() == 0) return "error";
        try {
            if (mime == null) mime = "application/octet-stream";
            // For both destinations a missing INSTAGRAM package deletes the export and returns
            // "noapp", a result the page can tell apart from "error".
            if ("ig-story".equals(dest) || "ig-reel".equals(dest)) {
                if (!instagramInstalled()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                    return "noapp";
                }
                // The URI comes from the FileProvider authority packageName + ".files"; if the
                // file is not covered by that provider, getUriForFile throws and the catch returns
                // "error".
                Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".files", f);
                boolean story = "ig-story".equals(dest);
                String m = mime;
                // The intent starts later on the main thread, so "ok" means the handoff was
                // scheduled, not that the app opened.
                ui.post(() -> openInstagram(uri, m, story));
                return "ok";
            }
            if ("share".equals(dest)) {
                Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".files", f);
                String m = mime;
                ui.post(() -> shareUris(Collections.singletonList(uri),
                        Collections.singletonList(m)));
                return "ok";
            }
            // Queued files are not shared now; they wait for shareQueue(), which sends everything
            // gathered so far in one intent.
            if ("queue".equals(dest)) {
                Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".files", f);
                shareQueue.add(uri);
                shareMimes.add(mime);
                return "ok";
            }
            // gallery: API 29+ writes through MediaStore without a permission;
            // older versions need the storage write permission
            if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(act,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Saving runs on the calling JavaScript thread and only the toast is posted. On
                // failure this returns "error"; on success saveToGallery deletes the cache copy.
                boolean ok = saveToGallery(f, name, mime);
                toast(ok ? savedText(mime) : "ذخیره نشد");
                return ok ? "ok" : "error";
            }
            // no permission yet: ask for it, then save on a background thread
            String m = mime;
            // Returns "ok" at once. The save and its toast run only if requestStorage invokes the
            // callback, then on a new thread so copying stays off the main thread; exceptions
            // there become the failure toast.
            ui.post(() -> act.requestStorage(() -> new Thread(() -> {
                boolean ok = false;
                try { ok = saveToGallery(f, name, m); } catch (Exception ignored) {}
                toast(ok ? savedText(m) : "ذخیره نشد");
            }).start()));
            return "ok";
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Chooses the success message by MIME prefix, matching the folder saveToGallery picks: video,
     * image, or Download for everything else.
     */
    private static String savedText(String mime) {
        if (mime.startsWith("video/")) return "ویدیو در گالری ذخیره شد ✓";
        if (mime.startsWith("image/")) return "عکس در گالری ذخیره شد ✓";
        return "در پوشه\u200cی Download ذخیره شد ✓";
    }

    @JavascriptInterface
    public void shareQueue() {
        List<Uri> uris;
        List<String> mimes;
        // Copying and clearing both lists under one lock keeps URIs and types paired; the share
        // itself runs after the lock is released.
        synchronized (shareQueue) {
            uris = new ArrayList<>(shareQueue);
            mimes = new ArrayList<>(shareMimes);
            shareQueue.clear();
            shareMimes.clear();
        }
        // An empty queue opens nothing.
        if (uris.isEmpty()) return;
        ui.post(() -> shareUris(uris, mimes));
    }

    @JavascriptInterface
    public void shareText(String title, String text, String url) {
        // The URL goes on its own line after the text, and trim drops the leading newline when the
        // text is missing, so text null and url "u" gives just "u".
        String body = ((text == null ? "" : text)
                + (url == null || url.isEmpty() ? "" : "\n" + url)).trim();
        if (body.isEmpty()) return;
        ui.post(() -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            if (title != null && !title.isEmpty())
                send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, body);
            startChooser(send);
        });
    }

    /**
     * Opens the system share sheet; shows a toast when no app can handle it.
     */
    private void startChooser(Intent send) {
        Intent chooser = Intent.createChooser(send, "اشتراک\u200cگذاری");
        try {
            act.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(act,
                    "برنامه\u200cای برای اشتراک\u200cگذاری پیدا نشد",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one share intent: ACTION_SEND with the file's own type for a single URI,
     * ACTION_SEND_MULTIPLE otherwise. Expects uris and mimes of equal, nonzero length.
     */
    private void shareUris(List<Uri> uris, List<String> mimes) {
        Intent send;
        if (uris.size() == 1) {
            send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            send.setType(mimes.get(0));
            // ClipData carries the URI too, so the read-permission flag added below applies to it
            // for the receiving app.
            send.setClipData(ClipData.newRawUri("", uris.get(0)));
        } else {
            send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
            // mixed types fall back to a wildcard
            boolean same = true;
            for (String m : mimes) if (!m.equals(mimes.get(0))) { same = false; break; }
            send.setType(same ? mimes.get(0) : "*/*");
            ClipData clip = ClipData.newRawUri("", uris.get(0));
            // Every URI goes into the clip so the read grant covers all of them, not just the
            // first.
            for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
            send.setClipData(clip);
        }
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(send);
    }

    private void openInstagram(Uri file, String mime, boolean story) {
        // Explicit grant to the package, on top of the intent flags, so it can read the content
        // URI.
        act.grantUriPermission(INSTAGRAM, file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (story) {
            Intent s = new Intent("com.instagram.share.ADD_TO_STORY");
            s.setDataAndType(file, mime);
            s.setPackage(INSTAGRAM);
            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The story intent is tried first; if starting it throws, control falls through to a
            // plain ACTION_SEND aimed at the same package, which is also the only path for reels.
            try { act.startActivity(s); return; } catch (Exception ignored) {}
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, file);
        send.setClipData(ClipData.newRawUri("", file));
        send.setPackage(INSTAGRAM);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { act.startActivity(send); }
        catch (Exception e) {
            Toast.makeText(act, "اینستاگرام باز نشد", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void reload() { act.reloadHome(); }

    @JavascriptInterface
    public boolean isOnline() { return act.online(); }

    @JavascriptInterface
    public void setTheme(String color) { act.applyPageTheme(color); }

    @JavascriptInterface
    public void keepAwake(boolean on) { act.keepAwake(on); }

    @JavascriptInterface
    public void toast(String message) {
        if (message == null || message.isEmpty()) return;
        // Messages over 200 characters are cut to their first 200.
        if (message.length() > 200) message = message.substring(0, 200);
        final String msg = message;
        ui.post(() -> Toast.makeText(act, msg, Toast.LENGTH_SHORT).show());
    }

    @JavascriptInterface
    public void exportBegin(String title) { act.exportBegin(title); }

    @JavascriptInterface
    public void exportProgress(int percent) { act.exportProgress(percent); }

    @JavascriptInterface
    public void exportEnd(boolean ok, String message) { act.exportEnd(ok, message); }

    @JavascriptInterface
    public boolean appLockAvailable() { return act.appLockAvailable(); }

    @JavascriptInterface
    public boolean appLockEnabled() { return act.appLockEnabled(); }

    @JavascriptInterface
    public void setAppLock(boolean on) { act.setAppLock(on); }

    /* ---- on-device speech recognition ---- */

    @JavascriptInterface
    public String localAsrStatus() { return LocalAsr.status(act); }

    @JavascriptInterface
    public void localAsrDownload() { LocalAsr.download(act.getApplicationContext()); }

    @JavascriptInterface
    public void localAsrDelete() { LocalAsr.delete(act); }

    @JavascriptInterface
    public void localAsrCancel() { LocalAsr.cancel(); }

    @JavascriptInterface
    public void localAsrRun(String id, String language, String model, int model2) {
        // Ends the transfer the same way finish does: the file leaves the maps and goes to
        // LocalAsr, whose result string is passed to the page function __avinAsr. A missing id or
        // file sends an error JSON there instead.
        File f = open.remove(id);
        mimes.remove(id);
        names.remove(id);
        if (f == null || !f.exists()) {
            act.callPage("__avinAsr", "{\"error\":\"file\"}");
            return;
        }
        LocalAsr.transcribe(act.getApplicationContext(), f, language, model, model2,
                result -> act.callPage("__avinAsr", result));
    }

    @JavascriptInterface
    public void setDailyIdeas(String json) {
        // Ideas.save returns a count; only a positive one asks for notification permission, while
        // the widget refreshes either way.
        int n = Ideas.save(act, json);
        TodayWidget.refresh(act);
        if (n > 0) ui.post(act::askNotificationPermission);
    }

    @JavascriptInterface
    public void setReminders(String json) {
        int n = Reminders.save(act, json);
        if (n > 0) ui.post(act::askNotificationPermission);
    }

    /* ---- in-app billing ---- */

    @JavascriptInterface
    public boolean billingReady() {
        Billing b = act.billing();
        // No billing object reads as not ready.
        return b != null && b.ready();
    }

    @JavascriptInterface
    public void purchase(String productId, String payload) {
        Billing b = act.billing();
        // Without billing or a product id the page still gets an unsupported error on the same
        // __avinPurchaseResult callback a real purchase uses.
        if (b == null || productId == null || productId.isEmpty()) {
            act.callPage("__avinPurchaseResult",
                    "{\"ok\":false,\"error\":\"unsupported\"}");
            return;
        }
        // A null payload is sent as an empty string.
        String data = payload == null ? "" : payload;
        ui.post(() -> b.purchase(productId, data,
                result -> act.callPage("__avinPurchaseResult", result)));
    }

    @JavascriptInterface
    public void consume(String token) {
        Billing b = act.billing();
        if (b == null || token == null || token.isEmpty()) return;
        ui.post(() -> b.consume(token));
    }

    @JavascriptInterface
    public void pendingPurchases() {
        Billing b = act.billing();
        if (b == null) {
            // Without billing the page receives an empty JSON array, so it still gets an answer.
            act.callPage("__avinPending", "[]");
            return;
        }
        ui.post(() -> b.pending(json -> act.callPage("__avinPending", json)));
    }

    private static String guessMime(String name) {
        // Takes the text after the last dot, lower-cased. A name with no dot gives an empty
        // extension, and an unknown extension gives application/octet-stream.
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "application/octet-stream";
    }

    private boolean saveToGallery(File src, String name, String mime) throws Exception {
        boolean video = mime.startsWith("video/");
        boolean image = mime.startsWith("image/");

        // On API 29 and up the file is inserted through MediaStore into Movies, Pictures or
        // Download, each under a DraleFen subfolder, chosen by MIME prefix.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (video ? "Movies/" : image ? "Pictures/" : "Download/") + "DraleFen");
            // IS_PENDING 1 hides the row from other apps while bytes are copied; it is set back to
            // 0 below only after the copy succeeds.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri row = act.getContentResolver().insert(collection, v);
            if (row == null) return false;
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = act.getContentResolver().openOutputStream(row)) {
                if (out == null) throw new IOException("no stream");
                copy(in, out);
            } catch (Exception e) {
                // On a failed copy the half-written row is deleted before rethrowing, so no empty
                // entry remains in the collection.
                act.getContentResolver().delete(row, null, null);
                throw e;
            }
            v.clear();
            v.put(MediaStore.MediaColumns.IS_PENDING, 0);
            act.getContentResolver().update(row, v, null, null);
            //noinspection ResultOfMethodCallIgnored
            src.delete();
            return true;
        }

        // Before API 29 the file is written directly: images and videos go to
        // MainActivity.legacyPicturesDir(), other files to Download/DraleFen.
        File dir = (video || image)
                ? MainActivity.legacyPicturesDir()
                : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DraleFen");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File out = new File(dir, name);
        // An existing name gets a millisecond timestamp before the extension, e.g. "clip.mp4"
        // becomes "clip-<millis>.mp4". A name whose only dot is first, like ".cfg", is treated as
        // having no extension.
        if (out.exists()) {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            out = new File(dir, base + "-" + System.currentTimeMillis() + ext);
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream os = new FileOutputStream(out)) {
            copy(in, os);
        }
        // Scanning registers the new file with the media index so it shows up in gallery apps.
        MediaScannerConnection.scanFile(act, new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
        //noinspection ResultOfMethodCallIgnored
        src.delete();
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies in 64 KiB blocks until read reports no more bytes.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
