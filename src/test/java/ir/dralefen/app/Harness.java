package ir.dralefen.app;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Finds the app's views as the device shows them. */
final class Harness {
    private Harness() { }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static WebView web(MainActivity act) {
        return find(act.getWindow().getDecorView(), WebView.class);
    }

    static Bridge bridge(MainActivity act) {
        return (Bridge) org.robolectric.Shadows.shadowOf(web(act)).getJavascriptInterface("AvinNative");
    }
}
