/*
 * Robolectric tests of the app lock as the page uses it through the Bridge returned by Harness.
 * Turning the lock on goes through the biometric prompt, and the outcome reaches the page's
 * window.__avinAppLock callback. Without biometrics the request is refused and nothing is stored.
 * A locked start shows a cover button, and so does a return after more than a minute in the
 * background. All tests share the "avin" preferences, and the "lock.on" key is written there
 * before an activity is built or resumed.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Job 12: the app lock's answer to the page, its cover at start and after a minute away, and back. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private SharedPreferences prefs;

    @Before public void setUp() {
        // The same preferences file the activity reads "lock.on" from, so writing it here decides
        // whether a cover appears.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("avin", Context.MODE_PRIVATE);
    }

    /**
     * The cover is the first Button under the decor view; a null answer means no cover is up.
     */
    private static Button cover(MainActivity act) {
        return Harness.find(act.getWindow().getDecorView(), Button.class);
    }

    @Test public void turningItOnGoesThroughThePromptAndThePageHearsTheResult() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge page = Harness.bridge(act);
        assertTrue(page.appLockAvailable());
        page.setAppLock(true);
        // The prompt is posted to the main looper by setAppLock, so the looper must run before the
        // shadow has a session to authenticate.
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The JSON is escaped twice: once as a JavaScript string literal inside the evaluated
        // script, and again for the Java literal.
        assertEquals("window.__avinAppLock&&window.__avinAppLock(\"{\\\"ok\\\":true,\\\"on\\\":true}\")",
                Harness.pageCall(act, "__avinAppLock"));
        assertTrue(page.appLockEnabled());
    }

    @Test public void withoutBiometricsThePageIsToldUnavailable() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge page = Harness.bridge(act);
        ShadowBiometricManager biometrics = Shadow.extract(act.getSystemService(BiometricManager.class));
        // With authentication reported impossible, appLockAvailable turns false and setAppLock
        // answers at once, without any prompt.
        biometrics.setCanAuthenticate(false);
        assertFalse(page.appLockAvailable());
        assertFalse(page.appLockEnabled());
        page.setAppLock(true);
        assertEquals("window.__avinAppLock&&window.__avinAppLock(\"{\\\"ok\\\":false,\\\"on\\\":false,\\\"error\\\":\\\"unavailable\\\"}\")",
                Harness.pageCall(act, "__avinAppLock"));
        assertFalse(prefs.getBoolean("lock.on", false));
    }

    @Test public void coverAtStartAndAfterAMinuteAwayAndBackWhileLocked() {
        // commit writes synchronously, so the key is in place before the activity below reads it.
        prefs.edit().putBoolean("lock.on", true).commit();
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("باز کردن قفل", cover(act).getText().toString());
        // Marks the page's last script, so the check after back can show that the page received
        // nothing new.
        Harness.web(act).evaluateJavascript("page", null);
        act.getOnBackPressedDispatcher().onBackPressed();
        // While the cover is up, back moves the task behind other apps instead of reaching the
        // page.
        assertTrue(Shadows.shadowOf(act).isTaskMovedToBack());
        assertEquals("page", Shadows.shadowOf(Harness.web(act)).getLastEvaluatedJavascript());
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Lets work delayed by up to a second run before the test checks that the cover is gone.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(cover(act));

        prefs.edit().putBoolean("lock.on", false).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(cover(c.get()));
        // The lock is turned on after this activity started, so only the return after time away
        // can raise the cover.
        prefs.edit().putBoolean("lock.on", true).commit();
        c.pause().stop();
        // Fifty seconds is under the minute, so the resume below shows no cover.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        c.restart().start().resume();
        assertNull(cover(c.get()));
        c.pause().stop();
        // Sixty-one seconds passes the minute, so the next resume raises the cover once the looper
        // runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        c.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(cover(c.get()));
    }
}
