/*
 * Guards the activity behind an optional lock whose on/off flag is stored in shared preferences
 * under lock.on. Lifecycle calls from the activity decide when a full-screen cover goes up: at
 * creation when enabled, and on return after more than GRACE_MS hidden. Once covered, the next
 * resume or the cover's button starts a BiometricPrompt, and success fades the cover away.
 * Toggling the setting also needs a successful prompt, and the outcome is reported to the page
 * through callPage.
 */
package ir.dralefen.app;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

// Optional app-open lock: covers the activity and asks for biometric or device credential.
final class AppLock {
    /**
     * Receives the outcome of one prompt: true only on success, false on an error or when the
     * prompt cannot be shown.
     */
    private interface Done { void done(boolean ok); }

    /**
     * Minimum hidden time before a return locks again; stopped at 100000 ms elapsed and started at
     * 130000 stays open, started at 170000 covers.
     */
    private static final long GRACE_MS = 60_000L;

    private final MainActivity act;
    private final SharedPreferences prefs;
    private View cover;
    /**
     * Elapsed-realtime stamp from the last onStop; 0 means no stop yet, so onStart skips the grace
     * check.
     */
    private long hiddenAt = 0L;
    /**
     * Set while a prompt is showing so a second request is dropped; a dropped request never calls
     * its Done.
     */
    private boolean prompting = false;
    /**
     * Armed by showCover so the next onResume starts unlocking by itself just once.
     */
    private boolean autoPrompt = false;

    AppLock(MainActivity act, SharedPreferences prefs) {
        this.act = act;
        this.prefs = prefs;
    }

    /**
     * API 30+ also accepts the device PIN, pattern or password; older levels accept only weak
     * biometrics, which is why prompt adds a cancel button there.
     */
    private static int authenticators() {
        if (Build.VERSION.SDK_INT >= 30) {
            return BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_WEAK;
    }

    boolean available() {
        try {
            return BiometricManager.from(act).canAuthenticate(authenticators())
                    == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Exception ignore) {
            return false;
        }
    }

    boolean enabled() {
        return prefs.getBoolean("lock.on", false);
    }

    /**
     * The new value is saved only after a successful prompt, and the page then receives the stored
     * state, so a failed attempt to enable reports on:false.
     */
    void set(boolean on) {
        if (!available()) {
            act.callPage("__avinAppLock", "{\"ok\":false,\"on\":" + enabled() + ",\"error\":\"unavailable\"}");
            return;
        }
        prompt(on ? "فعال کردن قفل آوین استوری" : "خاموش کردن قفل آوین استوری", ok -> {
            if (ok) prefs.edit().putBoolean("lock.on", on).apply();
            act.callPage("__avinAppLock", "{\"ok\":" + ok + ",\"on\":" + enabled() + "}");
        });
    }

    void onCreate() {
        if (enabled()) showCover();
    }

    void onStop() {
        hiddenAt = SystemClock.elapsedRealtime();
    }

    void onStart() {
        if (!enabled()) return;
        // Covers only when not already covered, after a real stop, and when the gap exceeds the
        // grace period.
        if (cover == null && hiddenAt > 0 && SystemClock.elapsedRealtime() - hiddenAt > GRACE_MS) {
            showCover();
        }
    }

    void onResume() {
        // Clearing autoPrompt before unlocking keeps later resumes from prompting again; after
        // that the cover's button is the way in.
        if (cover != null && autoPrompt && !prompting) {
            autoPrompt = false;
            unlock();
        }
    }

    /**
     * While locked, back sends the whole task to the background instead of reaching the page, and
     * true tells the caller it was handled.
     */
    boolean consumeBack() {
        if (cover == null) return false;
        act.moveTaskToBack(true);
        return true;
    }

    boolean locked() {
        return cover != null;
    }

    private void unlock() {
        prompt("باز کردن قفل آوین استوری", ok -> {
            if (ok) hideCover();
        });
    }

    private void prompt(String title, Done done) {
        if (prompting) return;
        prompting = true;
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("تأیید هویت برای قفل آوین استوری")
                .setAllowedAuthenticators(authenticators());
        if (Build.VERSION.SDK_INT < 30) {
            builder.setNegativeButtonText("انصراف");
        }
        try {
            new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result) {
                            prompting = false;
                            done.done(true);
                        }

                        // Only success and error end the prompt here; a rejected fingerprint
                        // leaves it open for another try.
                        @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                            prompting = false;
                            done.done(false);
                        }
                    }).authenticate(builder.build());
        } catch (Exception ignore) {
            prompting = false;
            done.done(false);
        }
    }

    private void showCover() {
        if (cover != null) return;

        /* Opaque cover so content under the surface never renders. */
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0E0F16);
        // Clickable and focusable so taps and focus stop at the cover rather than reaching views
        // beneath.
        root.setClickable(true);
        root.setFocusable(true);

        TextView mark = new TextView(act);
        mark.setText("آ");
        mark.setTextColor(0xFFFFFFFF);
        mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
        mark.setTypeface(Typeface.DEFAULT_BOLD);
        mark.setGravity(Gravity.CENTER);
        GradientDrawable markBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xFF7C3AED, 0xFFEC4899, 0xFFF59E0B});
        markBg.setCornerRadius(dp(28));
        mark.setBackground(markBg);
        root.addView(mark, new LinearLayout.LayoutParams(dp(96), dp(96)));

        TextView label = new TextView(act);
        label.setText("آوین استوری قفل است");
        label.setTextColor(0xFFF6F3FF);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = dp(22);
        root.addView(label, labelLp);

        Button button = new Button(act);
        button.setText("باز کردن قفل");
        button.setAllCaps(false);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        GradientDrawable buttonBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xFF8B5CF6, 0xFFEC4899});
        buttonBg.setCornerRadius(dp(16));
        button.setBackground(buttonBg);
        button.setPadding(dp(30), 0, dp(30), 0);
        button.setOnClickListener(v -> unlock());
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(50));
        buttonLp.topMargin = dp(26);
        root.addView(button, buttonLp);

        // Stored before attaching, so locked() turns true and repeat calls return early.
        cover = root;
        autoPrompt = true;
        act.addCover(root);
    }

    private void hideCover() {
        View view = cover;
        if (view == null) return;
        cover = null;
        // cover is cleared first so locked() is false at once and a new cover can be added while
        // this one fades for 180 ms before removal.
        view.animate().alpha(0f).setDuration(180).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
        }).start();
    }

    /**
     * Converts dp to pixels by screen density, truncating; at density 2.75, dp(96) gives 264.
     */
    private int dp(int v) {
        return (int) (v * act.getResources().getDisplayMetrics().density);
    }

    /**
     * Layout params filling a FrameLayout parent in both directions.
     */
    static FrameLayout.LayoutParams full() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
