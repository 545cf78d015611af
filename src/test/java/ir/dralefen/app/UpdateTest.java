/*
 * Tests the update check that a launch schedules, against Origin serving app-version.json.
 * launch() builds the activity and clears recorded dialogs. It then advances the looper by 6 s so
 * the delayed check fires, and polls for up to 3 s of real time because the fetch runs on another
 * thread. The "avin" preferences carry upd.latest, upd.skipped and upd.checked from one launch to
 * the next within a test.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Job 18: the update check that the launch schedules, against the origin's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        Origin.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("avin", Context.MODE_PRIVATE);
    }

    /** Launches, lets the scheduled check run, and waits for its fetch to finish. */
    private AlertDialog launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared after setup, so a dialog from an earlier launch cannot be returned.
        ShadowAlertDialog.reset();
        // Advances the looper's clock by 6000 ms so the check the launch scheduled comes due.
        ShadowLooper.idleMainLooper(6000, java.util.concurrent.TimeUnit.MILLISECONDS);
        long end = System.currentTimeMillis() + 3000;
        // A null after 3 s means no dialog appeared.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean hasLater(AlertDialog d) {
        View b = d.getButton(DialogInterface.BUTTON_NEGATIVE);
        // A Later button counts only when it exists and is visible.
        return b != null && b.getVisibility() == View.VISIBLE;
    }

    @Test public void offerIsShownAndLaterSkipsThatVersion() {
        AlertDialog d = launch();
        assertEquals("نسخه‌ی جدید آوین استوری (1.3.0)", Shadows.shadowOf(d).getTitle().toString());
        assertEquals("نسخه‌ی تازه با قالب‌های بیشتر", Shadows.shadowOf(d).getMessage().toString());
        // With no override, versionJson leaves the file on disk to supply latest 4.
        assertEquals(4, prefs.getInt("upd.latest", 0));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, prefs.getInt("upd.skipped", 0));

        // Clearing the check time lets the next launch fetch again, and the skipped version 4 then
        // shows no dialog.
        prefs.edit().putLong("upd.checked", 0).commit();
        assertNull(launch());
    }

    @Test public void forcedUpdateFromServerAndFromStoredValuesOffline() {
        // A min of 5 is expected to force the update, so the dialog cannot be cancelled and has no
        // Later button.
        Origin.versionJson = "{\"latest\":6,\"min\":5,\"name\":\"2.0\",\"notes\":\"\"}";
        AlertDialog d = launch();
        assertFalse(Shadows.shadowOf(d).isCancelable());
        assertFalse(hasLater(d));

        // With the fetch failing, the dialog is built from the previous reply's stored name and
        // minimum, and it is still forced.
        Origin.down = true;
        d = launch();
        assertEquals("نسخه‌ی جدید آوین استوری (2.0)", Shadows.shadowOf(d).getTitle().toString());
        assertFalse(Shadows.shadowOf(d).isCancelable());
    }

    @Test public void aReplyOtherThan200ChangesNothingAndChecksWaitTwentyHours() {
        Origin.status = 500;
        assertNull(launch());
        // A 500 leaves the check time unset, so the next launch fetches and shows the offer. It
        // records the time, which makes the third launch skip the check.
        assertEquals(0, prefs.getLong("upd.checked", 0));
        Origin.status = 200;
        assertTrue(launch() != null);
        assertNull(launch());
    }
}
