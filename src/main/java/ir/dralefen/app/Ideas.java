/*
 * Schedules one local reminder alarm per upcoming idea held in a stored JSON document, and posts
 * the notification when an alarm fires. `save` writes the JSON to shared preferences and calls
 * `schedule`. `schedule` cancels every slot, then assigns future dated items to slots in list
 * order using the stored hour and minute. Each slot's PendingIntent carries the title, body and
 * path as extras. The `Fire` receiver reads these extras, refreshes the widget and, when
 * permission allows, posts a notification whose tap opens that path in `MainActivity`.
 */
package ir.dralefen.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Locale;

/**
 * یادآور ایدهٔ روزانه — اعلان محلی با AlarmManager.
 * برای هر ایدهٔ آینده در فهرست ذخیره‌شده یک آلارم جدا زمان‌بندی می‌شود
 * (حداکثر MAX عدد، با شناسهٔ درخواست از ۷۲۰۰ به بعد). باز کردن نوتیف
 * مسیر داده‌شده را در برنامه باز می‌کند.
 */
final class Ideas {
    static final String PREFS = "avin.ideas";
    private static final int MAX = 21; // حداکثر تعداد آلارم‌های زمان‌بندی‌شده
    private static final String CHANNEL = "ideas";

    private Ideas() {}

    /**
     * A null json is stored as an empty object. The return value is the number of alarms
     * `schedule` set.
     */
    static int save(Context ctx, String json) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("json", json == null ? "{}" : json).apply();
        return schedule(ctx);
    }

    /**
     * A missing or unparsable stored string yields an empty object, so callers never receive null.
     */
    static org.json.JSONObject stored(Context ctx) {
        try {
            return new org.json.JSONObject(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("json", "{}"));
        } catch (Exception e) { return new org.json.JSONObject(); }
    }

    /** عنوان ایدهٔ امروز، یا null اگر نباشد. */
    static String today(Context ctx) {
        org.json.JSONArray items = stored(ctx).optJSONArray("items");
        if (items == null) return null;
        String key = dayKey(Calendar.getInstance());
        // The first item whose `date` matches today wins, and an empty title on that item gives
        // null.
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject it = items.optJSONObject(i);
            if (it != null && key.equals(it.optString("date"))) {
                String t = it.optString("title", "");
                return t.isEmpty() ? null : t;
            }
        }
        return null;
    }

    /** کلید روز به شکل yyyy-MM-dd — همان قالب فیلد date. */
    static String dayKey(Calendar cal) {
        // Locale.US keeps the digits ASCII. The month is incremented because Calendar months start
        // at 0, so January becomes "01".
        return String.format(Locale.US, "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    static int schedule(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        // Every slot is cancelled first, so slots left over from a longer earlier list are
        // cleared. The null extras do not stop the match, because PendingIntent matching ignores
        // extras and compares the action and the request code.
        for (int i = 0; i < MAX; i++) am.cancel(pending(ctx, i, null, null, null));
        int count = 0;
        org.json.JSONObject o = stored(ctx);
        if (o.optBoolean("enabled", false)) {
            // Hour and minute are clamped, so 25 becomes 23 and -3 becomes 0. The defaults are 9
            // and 0.
            int H = Math.max(0, Math.min(23, o.optInt("hour", 9)));
            int M = Math.max(0, Math.min(59, o.optInt("minute", 0)));
            org.json.JSONArray items = o.optJSONArray("items");
            long now = System.currentTimeMillis();
            // Slots are numbered by `count` rather than by item index, so skipped items use no
            // slot. If item 0 is past and item 1 is future, item 1 gets slot 0.
            for (int i = 0; items != null && i < items.length() && count < MAX; i++) {
                try {
                    org.json.JSONObject it = items.getJSONObject(i);
                    // A date that does not split into three parts is skipped. Non-numeric parts
                    // throw in `parseInt`, and the catch below skips that item.
                    String[] d = it.optString("date", "").split("-");
                    if (d.length != 3) continue;
                    Calendar trig = Calendar.getInstance();
                    trig.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]), H, M, 0);
                    trig.set(Calendar.MILLISECOND, 0);
                    // An item whose trigger time at the chosen hour today has already passed is
                    // skipped as well.
                    if (trig.getTimeInMillis() <= now) continue; // گذشته
                    // An RTC_WAKEUP alarm set with `setAndAllowWhileIdle` is allowed to fire while
                    // the device is idle.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig.getTimeInMillis(),
                        pending(ctx, count, it.optString("title", ""), it.optString("body", ""), it.optString("url", "/ideas")));
                    count++;
                } catch (Exception ignore) {}
            }
        }
        p.edit().putInt("count", count).apply();
        return count;
    }

    private static PendingIntent pending(Context ctx, int slot, String title, String body, String url) {
        Intent i = new Intent(ctx, Fire.class)
            .setAction("ir.dralefen.app.IDEA." + slot);
        // Null arguments add no extra, which is how `schedule` builds the intents used only for
        // cancelling.
        if (title != null) i.putExtra("title", title);
        if (body != null) i.putExtra("body", body);
        if (url != null) i.putExtra("url", url);
        return PendingIntent.getBroadcast(ctx, 7200 + slot, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created only once; later calls return early.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel c = new NotificationChannel(CHANNEL, "ایده‌ی روزانه",
            NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("هر روز یک ایده‌ی آماده برای استوری، پست یا ریلز");
        nm.createNotificationChannel(c);
    }

    static Intent openPath(Context ctx, String path) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction("ir.dralefen.app.OPEN");
        // A null path or one not starting with "/" becomes "/".
        i.putExtra(MainActivity.EXTRA_PATH, path != null && path.startsWith("/") ? path : "/");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    public static class Fire extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            // هر دفعه کارت ویجت روی صفحهٔ اصلی هم همگام شه.
            TodayWidget.refresh(ctx);
            // The widget is refreshed before this check, so it still updates when notification
            // permission is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
            ensureChannel(ctx);
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String url = intent.getStringExtra("url");
            // The fixed request code 7300 with FLAG_UPDATE_CURRENT, and the fixed notification id
            // 7301, mean each alarm replaces the previous idea notification and its tap target.
            // A reminder alarm (action Reminders.ACTION + slot) uses 7700 and 7701, so it replaces
            // only the previous reminder.
            boolean reminder = String.valueOf(intent.getAction()).startsWith(Reminders.ACTION);
            PendingIntent tap = PendingIntent.getActivity(ctx, reminder ? 7700 : 7300, openPath(ctx, url != null ? url : "/ideas"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An empty title or body falls back to default text. BigTextStyle lets a long body
            // expand.
            String headline = title != null && !title.isEmpty() ? "💡 " + title : "ایده‌ی امروز آماده است";
            String sub = body != null && !body.isEmpty() ? body : "بزن تا با یک قالب آماده بسازیش";
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify).setColor(0xFF8B5CF6)
                .setContentTitle(headline)
                .setContentText(sub)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(sub))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            try { NotificationManagerCompat.from(ctx).notify(reminder ? 7701 : 7301, b.build()); }
            catch (SecurityException ignored) {}
        }
    }
}
