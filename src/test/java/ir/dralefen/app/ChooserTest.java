/*
 * Drives the WebChromeClient of the activity's WebView as the page would, through file inputs and
 * media requests. Each file input passes hand-built chooser parameters, and the test checks the
 * chooser or camera intent the activity starts for a result. It then feeds back a result or a
 * permission answer, using the activity's request code 4002. Page camera and microphone requests
 * are checked by origin and resource, and the runtime permission still needed is asked for before
 * any grant.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

/** Job 8: the page's file inputs, camera capture, and its camera and microphone requests. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTest {
    private MainActivity act;
    private WebChromeClient chrome;
    /** What the page's file input last received; "none" until it is answered. */
    private Object answer;

    @Before public void setUp() {
        Harness.forgetFileProviderPaths();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client the activity installed on its WebView, which the file inputs and requests
        // below go through.
        chrome = Shadows.shadowOf(Harness.web(act)).getWebChromeClient();
        answer = "none";
    }

    /**
     * createIntent answers null, so the picker intent checked later is built by the activity from
     * the mode, accept types and capture flag.
     */
    private void input(boolean capture, int mode, String... accept) {
        ValueCallback<Uri[]> page = uris -> answer = uris;
        chrome.onShowFileChooser(Harness.web(act), page, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    private Intent picker() {
        // peek leaves the intent in place, so result can still take it and answer it.
        Intent chooser = Shadows.shadowOf(act).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private void result(int code, Intent data) {
        // The result is matched to the started intent, as a real activity result would be.
        Shadows.shadowOf(act).receiveResult(
                Shadows.shadowOf(act).getNextStartedActivityForResult().intent, code, data);
    }

    private void permissionAnswer(boolean granted, String... perms) {
        // Grants first, so the activity sees the permission held as well as the granted answer
        // delivered with code 4002.
        if (granted) Shadows.shadowOf(act.getApplication()).grantPermissions(perms);
        int[] grants = new int[perms.length];
        java.util.Arrays.fill(grants, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        act.onRequestPermissionsResult(4002, perms, grants);
    }

    @Test public void fileInputsGetWhatThePickerAndTheCameraReturn() throws Exception {
        input(false, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        Intent get = picker();
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        Uri picked = Uri.parse("content://other.app.files/a.png");
        result(Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answer);

        input(true, WebChromeClient.FileChooserParams.MODE_OPEN, "video/*");
        // A capture input asks for CAMERA before starting the camera.
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        permissionAnswer(true, Manifest.permission.CAMERA);
        Intent camera = Shadows.shadowOf(act).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("ir.dralefen.app.files", out.getAuthority());
        // Writes one byte to the cache file behind the output Uri, as the camera app would.
        // RESULT_OK with no data then hands that Uri to the page.
        Files.write(new File(act.getCacheDir(), "camera/" + out.getLastPathSegment()).toPath(), new byte[]{1});
        result(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, (Uri[]) answer);
    }

    @Test public void typesMultipleCancelDenialAndASecondInput() {
        input(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".png, video/mp4");
        Intent get = picker();
        assertEquals("*/*", get.getType());
        assertArrayEquals(new String[]{"image/png", "video/mp4"}, get.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A second input while the first waits answers the first with nothing.
        input(false, WebChromeClient.FileChooserParams.MODE_OPEN);
        assertNull(answer);
        answer = "none";
        // Cancelling the picker answers the page with null.
        result(Activity.RESULT_CANCELED, null);
        assertNull(answer);

        answer = "none";
        input(true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        // A denied CAMERA permission answers the capture input with null, without starting the
        // camera.
        permissionAnswer(false, Manifest.permission.CAMERA);
        assertNull(answer);
    }

    @Test public void thePagesCameraAndMicrophoneRequests() {
        String[] outcome = new String[1];
        class Request extends PermissionRequest {
            final String origin;
            final String[] resources;
            Request(String origin, String... resources) { this.origin = origin; this.resources = resources; }
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            /**
             * grant and deny record what the client decided, so each request's outcome can be read
             * from outcome[0].
             */
            @Override public void grant(String[] r) { outcome[0] = "grant " + String.join(",", r); }
            @Override public void deny() { outcome[0] = "deny"; }
        }
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE, audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // A request from any origin but the app's own is denied.
        chrome.onPermissionRequest(new Request("https://evil.example/", video));
        assertEquals("deny", outcome[0]);
        // A resource other than camera or microphone is denied even for the app's own origin.
        chrome.onPermissionRequest(new Request("https://app.reelmaker.example/", PermissionRequest.RESOURCE_MIDI_SYSEX));
        assertEquals("deny", outcome[0]);

        Shadows.shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onPermissionRequest(new Request("https://app.reelmaker.example/", video));
        // With CAMERA already held, video capture is granted at once.
        assertEquals("grant " + video, outcome[0]);

        outcome[0] = null;
        chrome.onPermissionRequest(new Request("https://app.reelmaker.example/", video, audio));
        // RECORD_AUDIO is missing, so the request waits unanswered and only that permission is
        // asked for. Granting it then grants both resources together.
        assertNull(outcome[0]);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                Shadows.shadowOf(act).getLastRequestedPermission().requestedPermissions);
        permissionAnswer(true, Manifest.permission.RECORD_AUDIO);
        assertEquals("grant " + video + "," + audio, outcome[0]);
    }
}
