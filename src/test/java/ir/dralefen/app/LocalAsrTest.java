/*
 * Drives the Bridge's on-device speech calls as the page would: status, download, run, cancel and
 * delete. Audio reaches the bridge through begin and chunk, which yield an id that localAsrRun
 * takes. Results come back as a JavaScript call to window.__avinAsr, which Harness.pageCall waits
 * for and arg unwraps. Origin serves the model from stubs/origin/asr, and tearDown deletes it so
 * that each test starts with nothing installed.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

/** Job 16: on-device speech recognition as the page drives it, with the origin's stand-in serving the model. */
@RunWith(RobolectricTestRunner.class)
public class LocalAsrTest {
    private MainActivity act;
    private Bridge page;

    @Before public void setUp() throws Exception {
        // Resets Origin's flags for this test; the server itself is started only once per JVM.
        Origin.start();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Harness.bridge(act);
    }

    @After public void tearDown() { page.localAsrDelete(); }

    private JSONObject status() throws Exception { return new JSONObject(page.localAsrStatus()); }

    private void download() {
        page.localAsrDownload();
        // The download runs off the main thread, so this polls the status text. The substring
        // match expects compact JSON with no space after the colon.
        Harness.until(() -> page.localAsrStatus().contains("\"downloading\":false"));
    }

    /** One second of 16 kHz mono 16-bit PCM. */
    private static byte[] wav() {
        // 16000 samples of 2 bytes each gives 32000 data bytes, after a 44-byte header.
        int data = 16000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + 32000 = 32036, the file length minus 8. The fmt chunk is 16 bytes:
        // format 1 (PCM), 1 channel, 16000 Hz, byte rate 32000 = 16000 × 1 × 2, block align 2, and
        // 16 bits. The samples stay zero because ByteBuffer.allocate starts zero-filled.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    private String send(byte[] audio) {
        String id = page.begin("rec.wav", "audio/wav");
        // The whole file goes in one chunk, and NO_WRAP keeps the Base64 free of line breaks.
        assertTrue(page.chunk(id, Base64.encodeToString(audio, Base64.NO_WRAP)));
        return id;
    }

    private static String arg(String js) throws Exception {
        // The start index keeps the opening quote and the end drops the closing parenthesis, which
        // leaves a JSON string literal. nextValue then unescapes it, so
        // window.__avinAsr("{\"ok\":true}") yields {"ok":true}.
        return new org.json.JSONTokener(js.substring(js.indexOf("(\"") + 1, js.length() - 1)).nextValue().toString();
    }

    @Test public void downloadThenTranscribeThenDelete() throws Exception {
        assertFalse(status().getBoolean("installed"));
        download();
        JSONObject s = status();
        assertTrue(s.getBoolean("installed"));
        // The reported size must equal the byte length of the served file, read relative to the
        // working directory.
        assertEquals(new File("stubs/origin/asr/model.bin").length(), s.getLong("size"));

        page.localAsrRun(send(wav()), "fa", "small", 0);
        JSONObject result = new JSONObject(arg(Harness.pageCall(act, "__avinAsr")));
        assertTrue(result.getBoolean("ok"));
        assertEquals(1.0, result.getDouble("duration"), 1e-9);
        assertEquals("", result.getString("text"));
        // The run is expected to leave the exports folder in the cache present but empty.
        assertFalse(new File(act.getCacheDir(), "exports").list().length > 0);

        page.localAsrDelete();
        assertFalse(status().getBoolean("installed"));
    }

    @Test public void errorsWithoutModelUnknownIdBadAudioAndFailedDownload() throws Exception {
        page.localAsrRun(send(wav()), "fa", "small", 0);
        assertEquals("{\"error\":\"model\"}", arg(Harness.pageCall(act, "__avinAsr")));
        // A new activity brings a new WebView with no evaluated script. Without it, pageCall would
        // at once accept the previous step's window.__avinAsr result.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Harness.bridge(act);
        page.localAsrRun("no-such-id", "fa", "small", 0);
        assertEquals("{\"error\":\"file\"}", arg(Harness.pageCall(act, "__avinAsr")));

        download();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = Harness.bridge(act);
        page.localAsrRun(send("not a wav file".getBytes()), "fa", "small", 0);
        assertEquals("{\"error\":\"engine\"}", arg(Harness.pageCall(act, "__avinAsr")));

        page.localAsrDelete();
        // The earlier delete removes the installed model, and 503 then answers every found file,
        // so the fresh download fails and status reports error "download" with nothing installed.
        Origin.status = 503;
        download();
        assertEquals("download", status().getString("error"));
        assertFalse(status().getBoolean("installed"));
    }

    @Test public void cancelDuringDownloadLeavesNothingInstalled() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // With the latch set, Origin sends the first half of the model and blocks until countDown.
        Origin.hold = hold;
        page.localAsrDownload();
        // Waits until a non-zero byte count is reported, so the cancel lands mid-transfer rather
        // than before the download starts.
        Harness.until(() -> page.localAsrStatus().contains("\"downloaded\":") && !page.localAsrStatus().contains("\"downloaded\":0"));
        page.localAsrCancel();
        // Releasing the latch lets the blocked server thread finish its response. The assertions
        // then expect a cancel to leave no error, no install and no files under asr.
        hold.countDown();
        Harness.until(() -> page.localAsrStatus().contains("\"downloading\":false"));
        assertFalse(status().getBoolean("installed"));
        assertFalse(status().has("error"));
        assertEquals(0, new File(act.getFilesDir(), "asr").list().length);
    }
}
