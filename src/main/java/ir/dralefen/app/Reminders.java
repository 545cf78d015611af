/*
 * Post reminders for the plans the page keeps in its calendar. `save` writes the page's JSON to its
 * own preferences, schedules one alarm per future planned item and refreshes the widget. The alarms
 * go to `Ideas.Fire`, which posts the notification and opens the item's route. `next` gives the
 * nearest plan to the widget.
 */
package ir.dralefen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * یادآور پست‌های برنامه‌ریزی‌شده — برای هر برنامهٔ آینده یک آلارم
 * (حداکثر MAX عدد، با شناسهٔ درخواست از ۷۶۰۰ به بعد).
 */
final class Reminders {
    static final String PREFS = "avin.reminders";
    /** Prefix of each alarm's action; Ideas.Fire reads it to tell a reminder from an idea. */
    static final String ACTION = "ir.dralefen.app.REMINDER.";
    private static final int MAX = 30; // حداکثر تعداد آلارم‌های زمان‌بندی‌شده

    private Reminders() {}

    /**
     * A null json is stored as an empty object. The return value is the number of alarms set.
     */
    static int save(Context ctx, String json) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("json", json == null ? "{}" : json).apply();
        int count = schedule(ctx);
        TodayWidget.refresh(ctx);
        return count;
    }

    private static org.json.JSONObject stored(Context ctx) {
        try {
            return new org.json.JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("json", "{}"));
        } catch (Exception e) { return new org.json.JSONObject(); }
    }

    /** نزدیک‌ترین برنامه از امروز به بعد: {عنوان، نوع، کلید روز}، یا null. */
    static String[] next(Context ctx) {
        org.json.JSONArray items = stored(ctx).optJSONArray("items");
        if (items == null) return null;
        String today = Ideas.dayKey(Calendar.getInstance());
        String[] best = null;
        // Day keys in the yyyy-MM-dd form sort as strings in date order.
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String date = it.optString("date", "");
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || date.compareTo(today) < 0) continue;
            if (best == null || date.compareTo(best[2]) < 0)
                best = new String[]{it.optString("title", ""), it.optString("kind", "story"), date};
        }
        return best;
    }

    private static int schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        for (int i = 0; i < MAX; i++) am.cancel(pending(ctx, i, null, null, null));
        int count = 0;
        org.json.JSONObject o = stored(ctx);
        if (!o.optBoolean("enabled", false)) return 0;
        int H = Math.max(0, Math.min(23, o.optInt("hour", 9)));
        int M = Math.max(0, Math.min(59, o.optInt("minute", 0)));
        org.json.JSONArray items = o.optJSONArray("items");
        long now = System.currentTimeMillis();
        for (int i = 0; items != null && i < items.length() && count < MAX; i++) {
            try {
                org.json.JSONObject it = items.getJSONObject(i);
                String[] d = it.optString("date", "").split("-");
                if (d.length != 3) continue;
                Calendar trig = Calendar.getInstance();
                trig.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]), H, M, 0);
                trig.set(Calendar.MILLISECOND, 0);
                if (trig.getTimeInMillis() <= now) continue; // گذشته
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig.getTimeInMillis(),
                    pending(ctx, count, it.optString("title", ""), it.optString("body", ""), it.optString("url", "/calendar")));
                count++;
            } catch (Exception ignore) {}
        }
        return count;
    }

    private static PendingIntent pending(Context ctx, int slot, String title, String body, String url) {
        Intent i = new Intent(ctx, Ideas.Fire.class)
            .setAction(ACTION + slot);
        if (title != null) i.putExtra("title", title);
        if (body != null) i.putExtra("body", body);
        if (url != null) i.putExtra("url", url);
        return PendingIntent.getBroadcast(ctx, 7600 + slot, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
