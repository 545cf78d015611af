/*
 * On-device speech recognition for the page. `download` fetches the recognition model from the
 * app's origin into the files folder through a temporary file, renamed only when complete, so a cut
 * download never counts as installed. `status` reports the model and the download to the page as
 * JSON. `transcribe` hands an audio file to the speech engine on a background thread and answers
 * its result, as JSON, through the callback; the audio file is deleted afterwards.
 */
package ir.dralefen.app;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import speech.Recognizer;

/**
 * تشخیص گفتار روی گوشی: دانلود مدل از سرور برنامه، وضعیت، حذف و تبدیل فایل صوتی به متن.
 */
final class LocalAsr {
    interface Result { void done(String json); }

    static final String MODEL_URL = MainActivity.ORIGIN + "/asr/model.bin";

    /** Set while a download runs; only one download at a time. */
    private static Thread downloader;
    private static volatile boolean cancelled = false;
    private static volatile long done = 0, total = -1;
    /** The last download's failure, reported until the next try. */
    private static volatile String error;
    private static volatile Recognizer running;

    private LocalAsr() { }

    private static File model(Context ctx) {
        return new File(new File(ctx.getFilesDir(), "asr"), "model.bin");
    }

    static String status(Context ctx) {
        File m = model(ctx);
        try {
            JSONObject o = new JSONObject();
            o.put("installed", m.isFile());
            o.put("size", m.isFile() ? m.length() : 0);
            boolean busy = downloading();
            o.put("downloading", busy);
            if (busy) {
                o.put("downloaded", done);
                o.put("total", total);
                o.put("progress", total > 0 ? (int) (done * 100 / total) : 0);
            }
            if (error != null) o.put("error", error);
            return o.toString();
        } catch (Exception e) { return "{\"installed\":false}"; }
    }

    private static synchronized boolean downloading() {
        return downloader != null;
    }

    static synchronized void download(Context ctx) {
        if (downloader != null) return;
        cancelled = false;
        error = null;
        done = 0;
        total = -1;
        File m = model(ctx);
        downloader = new Thread(() -> {
            File part = new File(m.getPath() + ".part");
            try {
                //noinspection ResultOfMethodCallIgnored
                m.getParentFile().mkdirs();
                HttpURLConnection c = (HttpURLConnection) new URL(MODEL_URL).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                if (code != 200) {
                    c.disconnect();
                    throw new java.io.IOException("http " + code);
                }
                total = c.getContentLengthLong();
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (cancelled) break;
                        out.write(buf, 0, n);
                        done += n;
                    }
                }
                if (cancelled || !part.renameTo(m)) {
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                    if (!cancelled) error = "save";
                }
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                error = cancelled ? null : "download";
            } finally {
                synchronized (LocalAsr.class) { downloader = null; }
            }
        });
        downloader.start();
    }

    static void delete(Context ctx) {
        //noinspection ResultOfMethodCallIgnored
        model(ctx).delete();
    }

    /** یک دانلود یا تبدیلِ در جریان را متوقف می‌کند. */
    static void cancel() {
        cancelled = true;
        Recognizer r = running;
        if (r != null) r.cancel();
    }

    static void transcribe(Context ctx, File audio, String language, String model, int model2,
                           Result result) {
        File m = model(ctx);
        new Thread(() -> {
            String answer;
            try {
                if (!m.isFile()) {
                    answer = "{\"error\":\"model\"}";
                } else {
                    Recognizer r = new Recognizer(m);
                    running = r;
                    Recognizer.Result heard = r.transcribe(audio, language, model, model2);
                    answer = new JSONObject().put("ok", true).put("text", heard.text)
                            .put("duration", heard.seconds)
                            .put("language", language == null ? "" : language).toString();
                }
            } catch (java.io.InterruptedIOException e) {
                answer = "{\"error\":\"cancelled\"}";
            } catch (Exception e) {
                answer = "{\"error\":\"engine\"}";
            } finally {
                running = null;
                //noinspection ResultOfMethodCallIgnored
                audio.delete();
            }
            result.done(answer);
        }).start();
    }
}
