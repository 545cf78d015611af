/*
 * Tests of video export as the page reports it through the Bridge. exportBegin starts
 * ExportService in the foreground with notification 7500, titled with the given name.
 * exportProgress rewrites that note's text in Persian digits, throttled in time and clamped to
 * 100. exportEnd stops the service and removes 7500; when the activity is out of view, it posts
 * the done note 7501. While an export runs, stopping the activity leaves the WebView unpaused, and
 * a page start ends the export.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Job 11: video export in the background with its progress and done notifications. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private Application app;
    private ShadowNotificationManager notes;
    private ActivityController<MainActivity> screen;
    private Bridge page;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Notifications need POST_NOTIFICATIONS, so it is granted up front; the last test takes it
        // back.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notes = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        page = Harness.bridge(screen.get());
        // The device has been up for a while, as a real one has.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    private String text(int id) {
        Notification n = notes.getNotification(id);
        // Null when no notification with that id is showing.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void exportRunsInTheForegroundAndSaysWhenDoneOutOfView() {
        page.exportBegin("ریلز تابستان");
        Intent start = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ExportService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the start, so the service is built and started from the
        // recorded intent.
        ExportService service = Robolectric.buildService(ExportService.class, start).create().startCommand(0, 1).get();
        assertEquals(7500, Shadows.shadowOf(service).getLastForegroundNotificationId());
        assertEquals("ریلز تابستان", Shadows.shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        screen.pause().stop();
        // While exporting, stopping the activity does not pause the WebView, so the page keeps
        // running the export.
        assertFalse(Shadows.shadowOf(Harness.web(screen.get())).wasOnPauseCalled());
        page.exportProgress(40);
        assertEquals("در حال ساخت ویدیو… ۴۰٪", text(7500));

        page.exportEnd(true, "");
        assertEquals(ExportService.class.getName(),
                Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(notes.getNotification(7500));
        // The activity is stopped, so the end posts the done note 7501, and only then is the
        // WebView paused.
        assertEquals("ویدیو آماده شد ✓ — در گالری ذخیره شد", text(7501));
        assertTrue(Shadows.shadowOf(Harness.web(screen.get())).wasOnPauseCalled());
    }

    @Test public void progressIsThrottledButTheEndAlwaysShows() {
        page.exportBegin(null);
        page.exportProgress(10);
        // Progress 20 arrives within the throttle window after 10 and is dropped; after 600 ms, 30
        // shows.
        page.exportProgress(20);
        assertEquals("در حال ساخت ویدیو… ۱۰٪", text(7500));
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        page.exportProgress(30);
        assertEquals("در حال ساخت ویدیو… ۳۰٪", text(7500));
        // 130 is clamped to 100 and shows at once, even though no time passed since 30.
        page.exportProgress(130);
        assertEquals("در حال ساخت ویدیو… ۱۰۰٪", text(7500));
        page.exportEnd(false, null);
    }

    @Test public void inViewNoDoneNoteAndANewPageEndsTheExport() {
        page.exportBegin("a");
        // In view, ending posts no done note, and progress after the end posts nothing.
        page.exportEnd(true, null);
        assertNull(notes.getNotification(7501));
        page.exportProgress(50);
        assertNull(notes.getNotification(7500));

        page.exportBegin("b");
        // A page start while exporting ends the export, clearing MainActivity.exporting.
        Shadows.shadowOf(Harness.web(screen.get())).getWebViewClient()
                .onPageStarted(Harness.web(screen.get()), "https://app.reelmaker.example/ideas", null);
        assertFalse(MainActivity.exporting);

        // Without the notification permission, no note is posted at any step, even with the
        // activity out of view.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.exportBegin("c");
        page.exportProgress(100);
        screen.pause().stop();
        page.exportEnd(true, null);
        assertEquals(0, notes.size());
    }
}
