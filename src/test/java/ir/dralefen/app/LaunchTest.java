/*
 * Starts MainActivity from a launcher intent and checks the first loaded URL, that the
 * "AvinNative" interface is a Bridge, and the splash text. The three values are printed before any
 * assertion runs, so they appear in the output even when a check fails.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 1: the launcher intent starts the app; also the README's start command, which prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherIntentLoadsHomeWithBridgeAndSplash() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and visible, so by the time the WebView is read it
        // already holds a loaded URL and its registered interface.
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = Harness.web(act);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("AvinNative");
        // Depth-first search returns the first TextView in the window, which the last assertion
        // expects to be the splash.
        TextView splash = Harness.find(act.getWindow().getDecorView(), TextView.class);
        System.out.println("page loaded: " + url);
        System.out.println("AvinNative: " + (bridge == null ? "none" : bridge.getClass().getSimpleName()));
        System.out.println("splash: " + splash.getText());
        assertEquals("https://app.reelmaker.example/", url);
        assertTrue(bridge instanceof Bridge);
        assertEquals("آوین استوری", splash.getText().toString());
    }
}
