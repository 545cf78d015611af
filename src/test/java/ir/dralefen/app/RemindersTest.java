/*
 * Checks that idea and reminder plans schedule alarms, that fired alarms post notifications which
 * open their routes, and what TodayWidget shows and opens. Plan dates are built from today plus an
 * offset through Ideas.dayKey, so past and future items behave the same on any run date.
 * Notifications are found by the ids the tests expect, 7301 for ideas and 7701 for reminders.
 * Routes are read from the "avinPath" extra of each notification's content intent.
 */
package ir.dralefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/** Jobs 13–15: daily ideas, post reminders and the home-screen widget that shows both. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private Application app;
    private MainActivity act;
    private ShadowAlarmManager alarms;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built so scheduling proceeds without a request. The
        // permission test denies it again.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static String day(int offset) {
        // Offsets roll across month and year ends, so January 31 plus 1 gives February 1.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return Ideas.dayKey(c);
    }

    private static String item(int offset, String title, String kind, String url) {
        // Values go into the JSON unescaped, so test titles and routes avoid quotes. item(1,
        // "Hook", "", "/ideas/1") gives
        // {"date":"<tomorrow>","title":"Hook","kind":"","url":"/ideas/1"}, and a null url leaves
        // the field out.
        return "{\"date\":\"" + day(offset) + "\",\"title\":\"" + title + "\",\"kind\":\"" + kind + "\""
                + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}";
    }

    private static String plan(String... items) {
        // Every plan is enabled and set to 9:30.
        return "{\"enabled\":true,\"hour\":9,\"minute\":30,\"items\":[" + String.join(",", items) + "]}";
    }

    /** Fires the alarm as the system would and returns the notification it posted. */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id) {
        alarms.fireAlarm(alarm);
        // Idling lets work posted by the alarm's receiver run before the notification is looked
        // up.
        ShadowLooper.idleMainLooper();
        return posted(id);
    }

    private Notification posted(int id) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications())
            if (n.getId() == id) return n.getNotification();
        throw new AssertionError("no notification " + id);
    }

    private String routeOf(Notification n) {
        return Shadows.shadowOf(n.contentIntent).getSavedIntent().getStringExtra("avinPath");
    }

    @Test public void dailyIdeasScheduleFutureAlarmsThatNotifyAndOpenTheirRoute() {
        // Of the three items, yesterday's is dropped and two alarms remain. The test takes the
        // first scheduled alarm to be tomorrow's "Hook", whose url becomes its route.
        Harness.bridge(act).setDailyIdeas(plan(item(-1, "old", "", null), item(1, "Hook", "", "/ideas/1"),
                item(2, "Two", "", null)));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        Notification n = fire(set.get(0), 7301);
        assertEquals("💡 Hook", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/ideas/1", routeOf(n));
    }

    @Test public void notificationPermissionIsAskedOnce() {
        // With the permission denied, saving a plan is expected to request it from the activity.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Harness.bridge(act).setDailyIdeas(plan(item(1, "a", "", null)));
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                Shadows.shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        // A second activity asked to save reminders with the permission still denied must record
        // no request, so the earlier ask also covers later plans and the other kind.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.bridge(again).setReminders(plan(item(1, "a", "post", null)));
        ShadowLooper.idleMainLooper();
        assertEquals(null, Shadows.shadowOf(again).getLastRequestedPermission());
    }

    @Test public void remindersScheduleFutureAlarmsAndTheWidgetShowsTheNearestPlan() {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        // The items are out of date order: the item from two days ago is dropped, and the widget
        // shows tomorrow's "Launch" even though it is listed last.
        Harness.bridge(act).setReminders(plan(item(-2, "past", "post", null), item(3, "Later", "reel", null),
                item(1, "Launch", "post", null)));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());

        View w = widgets.getViewFor(id);
        assertEquals("📅 فردا: پست — Launch", ((TextView) w.findViewById(R.id.w_plan)).getText().toString());
        Notification n = fire(set.get(0), 7701);
        // A reminder without a url opens /calendar.
        assertEquals("/calendar", routeOf(n));
    }

    @Test public void anIdeaAndAReminderFiredTogetherLeaveTwoNotificationsWithTheirOwnRoutes() {
        Harness.bridge(act).setDailyIdeas(plan(item(1, "Hook", "", "/ideas/1")));
        Harness.bridge(act).setReminders(plan(item(1, "Launch", "post", null)));
        // The loop runs over a copy, so changes to the scheduled list while alarms fire cannot
        // disturb it.
        for (ShadowAlarmManager.ScheduledAlarm a : new java.util.ArrayList<>(alarms.getScheduledAlarms()))
            alarms.fireAlarm(a);
        ShadowLooper.idleMainLooper();
        // The separate ids let both notifications stay posted, each with its own route.
        assertEquals("/ideas/1", routeOf(posted(7301)));
        assertEquals("/calendar", routeOf(posted(7701)));
    }

    @Test public void widgetShowsTodaysIdeaRelativeDaysAndOpensEachArea() {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        // Saving straight through Ideas and Reminders, with no bridge or activity, is expected to
        // refresh the widget, since its views are read right after.
        Ideas.save(app, plan(item(0, "Today's hook", "", null)));
        // An empty title leaves the plan line without the " — title" part that the later save
        // shows.
        Reminders.save(app, plan(item(0, "", "story", null)));
        View w = widgets.getViewFor(id);
        assertEquals("💡 Today's hook", ((TextView) w.findViewById(R.id.w_idea)).getText().toString());
        assertEquals("📅 امروز: استوری", ((TextView) w.findViewById(R.id.w_plan)).getText().toString());
        // A new save replaces the plan, and five days ahead is shown as a relative day count.
        Reminders.save(app, plan(item(5, "x", "reel", null)));
        assertEquals("📅 ۵ روز دیگر: ریلز — x",
                ((TextView) widgets.getViewFor(id).findViewById(R.id.w_plan)).getText().toString());

        widgets.getViewFor(id).findViewById(R.id.w_story).performClick();
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("/editor?preset=story", opened.getStringExtra("avinPath"));
    }

    @Test public void emptyOrMalformedPlansScheduleNothingAndTheWidgetSaysSo() {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TodayWidget.class, R.layout.widget_today);
        // A valid plan is saved first, so each save below must also clear what it scheduled.
        Reminders.save(app, plan(item(1, "x", "post", null)));
        // The inputs are null, truncated JSON, a disabled plan with a valid future item, and an
        // enabled plan whose dates cannot be parsed. Each must schedule zero alarms.
        for (String json : new String[]{null, "{", "{\"enabled\":false,\"items\":[" + item(1, "x", "post", null) + "]}",
                plan("{\"date\":\"soon\"}", "{\"date\":\"2099-xx-01\"}")}) {
            assertEquals(0, Reminders.save(app, json));
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
        // After the last save the widget falls back to its no-plan text, and to the no-idea text
        // because no idea plan was saved in this test.
        TextView line = widgets.getViewFor(id).findViewById(R.id.w_plan);
        assertEquals(app.getString(R.string.widget_no_plan), line.getText().toString());
        assertEquals(app.getString(R.string.widget_no_idea),
                ((TextView) widgets.getViewFor(id).findViewById(R.id.w_idea)).getText().toString());
    }
}
