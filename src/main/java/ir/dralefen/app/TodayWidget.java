/*
 * Home-screen widget that shows today's idea and the next planned post, all built into one
 * RemoteViews by views. onUpdate and refresh both push that layout to widget instances. refresh
 * looks up every instance on its own, so other code can call it after data changes. Each tappable
 * area gets its own PendingIntent that opens the app at a route.
 */
package ir.dralefen.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * ویجتِ «امروز» در خانهٔ گوشی: ایدهٔ امروز + نزدیک‌ترین برنامهٔ پست.
 * تپ روی ویجت/هر بخش، اپ را با مسیر متناظر باز می‌کند.
 */
public class TodayWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Builds a fresh RemoteViews for each id, whereas refresh builds one and shares it across
        // all ids.
        for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }

    /** همهٔ نمونه‌های ویجت را تازه می‌کند. */
    static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            if (mgr == null) return;
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, TodayWidget.class));
            if (ids == null || ids.length == 0) return;
            RemoteViews v = views(ctx);
            for (int id : ids) mgr.updateAppWidget(id, v);
        } catch (Exception ignore) { }
    }

    private static RemoteViews views(Context ctx) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_today);

        String idea = Ideas.today(ctx);
        if (idea == null) {
            v.setTextViewText(R.id.w_idea, ctx.getString(R.string.widget_no_idea));
        } else {
            v.setTextViewText(R.id.w_idea, "💡 " + idea);
        }

        // As used here, plan[0] is a title that may be empty, plan[1] is the kind, and plan[2] is
        // a day key that is passed to when.
        String[] plan = Reminders.next(ctx);
        if (plan == null) {
            v.setTextViewText(R.id.w_plan, ctx.getString(R.string.widget_no_plan));
        } else {
            String kind;
            if ("reel".equals(plan[1])) {
                kind = "ریلز";
            } else if ("post".equals(plan[1])) {
                kind = "پست";
            } else {
                // Any kind other than reel or post, including null, is shown as story.
                kind = "استوری";
            }
            // With an empty title only the kind is shown, for example "پست"; otherwise the title
            // follows the kind after a dash.
            String what = plan[0].isEmpty() ? kind : kind + " — " + plan[0];
            v.setTextViewText(R.id.w_plan, "📅 " + when(plan[2]) + ": " + what);
        }

        // تپ‌ها ← اپ در مقصد. RequestCode یکتا لازم است تا Android مقصدها را
        // با هم یکی نکند.
        v.setOnClickPendingIntent(R.id.w_root,     open(ctx, 7400, "/"));
        // w_idea and w_ideas both open /ideas, but they still need different request codes to stay
        // separate PendingIntents.
        v.setOnClickPendingIntent(R.id.w_idea,     open(ctx, 7401, "/ideas"));
        v.setOnClickPendingIntent(R.id.w_plan,     open(ctx, 7402, "/calendar"));
        v.setOnClickPendingIntent(R.id.w_story,    open(ctx, 7403, "/editor?preset=story"));
        v.setOnClickPendingIntent(R.id.w_captions, open(ctx, 7404, "/captions"));
        v.setOnClickPendingIntent(R.id.w_ideas,    open(ctx, 7405, "/ideas"));
        return v;
    }

    private static PendingIntent open(Context ctx, int rc, String path) {
        Intent i = Ideas.openPath(ctx, path);
        // With FLAG_UPDATE_CURRENT, a PendingIntent that already exists for this request code gets
        // the new intent's extras instead of keeping stale ones.
        return PendingIntent.getActivity(ctx, rc, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** عبارت نسبی برای dayKey — امروز/فردا/N روز دیگر/به‌زودی. */
    private static String when(String dayKey) {
        Calendar today = Calendar.getInstance();
        // Day keys are compared as strings, so the input must use the same format that
        // Ideas.dayKey produces.
        if (dayKey.equals(Ideas.dayKey(today))) return "امروز";
        Calendar d = (Calendar) today.clone();
        d.add(Calendar.DAY_OF_MONTH, 1);
        if (dayKey.equals(Ideas.dayKey(d))) return "فردا";
        // d starts at tomorrow and moves one day per step, so n equals the offset. A key three
        // days ahead matches at n=3 and gives "3 روز دیگر" with its digits passed through
        // faDigits. Past days and days beyond 60 fall through to the "soon" text.
        for (int n = 2; n <= 60; n++) {
            d.add(Calendar.DAY_OF_MONTH, 1);
            if (dayKey.equals(Ideas.dayKey(d))) {
                return ExportService.faDigits(String.valueOf(n)) + " روز دیگر";
            }
        }
        return "به\u200cزودی";
    }
}
