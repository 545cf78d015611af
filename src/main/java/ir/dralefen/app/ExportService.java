/*
 * Runs video export as a foreground service and shows its notifications. `begin` stores the title,
 * resets the throttle and starts the service, whose `onStartCommand` promotes itself to the
 * foreground with a 0% progress notification. Later `progress` calls replace that notification
 * under the same id. `end` stops the service, removes the progress notification and may post a
 * separate result notification. The static `title` and `lastNotify` fields are shared across these
 * calls, so `begin` must run before `progress` and `end` for the title and the throttle to reflect
 * the current export.
 */
package ir.dralefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * سرویس پیش‌زمینه برای ساخت ویدیو: اعلان «در حال ساخت» با نوار پیشرفت،
 * و در پایان در صورت اجازهٔ اعلان، یک اعلان جداگانهٔ «آماده شد».
 */
public class ExportService extends Service {

    private static final String CHANNEL      = "export";
    private static final String CHANNEL_DONE = "export.done";
    /**
     * The progress notification and the foreground notification share this id, so each `progress`
     * call replaces the one `startForeground` posted.
     */
    static final int NOTIF_ID = 7500;

    private static final String ACTION_START    = "ir.dralefen.app.EXPORT_START";
    private static final String ACTION_PROGRESS = "ir.dralefen.app.EXPORT_PROGRESS";
    private static final int DONE_ID = 7501;

    /**
     * Elapsed-realtime timestamp of the last progress notification; it is kept across calls so
     * that `progress` can throttle updates.
     */
    private static long lastNotify = 0;
    private static String title = "در حال ساخت ویدیو";

    /** فراخوانی در آغاز ساخت ویدیو — اعلان «در حال ساخت» با نوار پیشرفت. */
    static void begin(Context ctx, String taskTitle) {
        // A null or blank title falls back to the default text; other titles are trimmed.
        title = (taskTitle == null || taskTitle.trim().isEmpty()) ? "در حال ساخت ویدیو" : taskTitle.trim();
        // Resetting to zero makes the first `progress` call after `begin` pass the 500 ms
        // throttle.
        lastNotify = 0;
        Intent it = new Intent(ctx, ExportService.class).setAction(ACTION_START).putExtra("pct", 0);
        try { ContextCompat.startForegroundService(ctx, it); } catch (Exception ignored) {}
    }

    /** به‌روزرسانی نوار پیشرفت — بیش از ~۲ بار در ثانیه نوتیف نمی‌سازیم
     *  (به‌جز ۱۰۰٪) تا صف اعلان شلوغ نشه. */
    static void progress(Context ctx, int pct) {
        long now = SystemClock.elapsedRealtime();
        // With a previous update at 1000 ms and a call at 1300 ms with pct 40, the update is
        // dropped. A call with pct 100 always goes through, so the final state is never skipped.
        if (now - lastNotify < 500 && pct < 100) return;
        // The timestamp is updated before the permission check, so calls made without permission
        // still advance the throttle.
        lastNotify = now;
        if (!canNotify(ctx)) return;
        // The value is clamped to 0..100 before drawing, so -5 shows as 0 and 120 shows as 100.
        try { NotificationManagerCompat.from(ctx).notify(NOTIF_ID, build(ctx, Math.max(0, Math.min(100, pct)))); }
        catch (SecurityException ignored) {}
    }

    /** فراخوانی هنگام پایان (موفق یا ناموفق): نوتیف پیشرفت رو جمع می‌کنه و
     *  اگه اجازهٔ اعلان هست یه نوتیف «آماده شد» می‌فرسته. */
    static void end(Context ctx, boolean success, String message, boolean shown) {
        // The service is stopped first, and the progress notification is then cancelled explicitly
        // by its id.
        try { ctx.stopService(new Intent(ctx, ExportService.class)); } catch (Exception ignored) {}
        NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);

        // فقط وقتی برنامه دیده نمی‌شه اعلان «آماده شد» بفرست — وگرنه کاربر
        // خودش همین لحظه جلوی چشمشه.
        if (shown || !canNotify(ctx)) return;
        ensureChannel(ctx);
        // An empty or blank message is replaced with a default text chosen by `success`; other
        // messages are trimmed.
        String text = (message == null || message.trim().isEmpty())
                ? (success ? "ویدیو آماده شد ✓ — در گالری ذخیره شد" : "ساخت ویدیو ناموفق بود") : message.trim();
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_DONE)
                .setSmallIcon(R.drawable.ic_notify).setColor(0xFF8B5CF6)
                .setContentTitle(success ? "آوین استوری" : "ساخت ویدیو")
                .setContentText(text).setAutoCancel(true)
                .setContentIntent(tapIntent(ctx))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try { NotificationManagerCompat.from(ctx).notify(DONE_ID, b.build()); } catch (SecurityException ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel(this);
        // A null intent gives 0%; otherwise the `pct` extra from `begin` is used.
        Notification n = build(this, intent != null ? intent.getIntExtra("pct", 0) : 0);
        try {
            // On API 34 and above the foreground service type is passed explicitly as data sync.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) { stopSelf(); }
        // سیستم نباید سرویس رو بعد از کشته شدن دوباره بالا بیاره.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    // مهلت سرویس پیش‌زمینه تموم شده — سرویس رو کامل پایین بیاور.
    @Override public void onTimeout(int startId) {
        stopSelf();
    }

    /**
     * Reads the shared static `title`. OnlyAlertOnce and silent mode keep repeated updates from
     * making sound or vibrating each time.
     */
    private static Notification build(Context ctx, int p) {
        ensureChannel(ctx);
        return new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify).setColor(0xFF8B5CF6)
                .setContentTitle(title)
                .setContentText("در حال ساخت ویدیو… " + faDigits(String.valueOf(p)) + "٪")
                .setProgress(100, p, false)
                .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
                .setContentIntent(tapIntent(ctx))
                .setPriority(NotificationCompat.PRIORITY_LOW).build();
    }

    private static PendingIntent tapIntent(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN); i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT means every notification from this class
        // reuses a single PendingIntent that brings the launcher activity forward.
        return PendingIntent.getActivity(ctx, 7502, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean canNotify(Context ctx) {
        // Below API 33 posting notifications needs no runtime permission, so this returns true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                   == PackageManager.PERMISSION_GRANTED;
    }

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Only the done channel is checked because it is created after the progress channel, so
        // its presence implies both channels exist.
        if (nm.getNotificationChannel(CHANNEL_DONE) != null) return;
        NotificationChannel prog = new NotificationChannel(CHANNEL, "ساخت ویدیو",
                NotificationManager.IMPORTANCE_LOW);
        prog.setDescription("پیشرفت ساخت ویدیو وقتی از برنامه بیرون رفته‌اید");
        nm.createNotificationChannel(prog);
        NotificationChannel done = new NotificationChannel(CHANNEL_DONE, "ویدیو آماده شد",
                NotificationManager.IMPORTANCE_DEFAULT);
        done.setDescription("خبر آماده شدن ویدیو وقتی بیرون از برنامه بودید");
        nm.createNotificationChannel(done);
    }

    static String faDigits(String s) {
        StringBuilder b = new StringBuilder(s.length());
        // Each ASCII digit is shifted by 1728 code points, for example '5' (53) becomes code point
        // 1781. Every other character is copied unchanged.
        for (char c : s.toCharArray()) if (c >= '0' && c <= '9') b.append((char) (c + 1728)); else b.append(c);
        return b.toString();
    }
}
