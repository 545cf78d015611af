/*
 * Wraps WebView so a static export flag in MainActivity can keep it rendering while its window is
 * hidden, with syncHidden forcing the real hidden state.
 */
package ir.dralefen.app;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

public class AvinWebView extends WebView {
    public AvinWebView(Context c) {
        super(c);
    }

    @Override
    protected void onWindowVisibilityChanged(int v) {
        // While exporting, report the window as visible so the WebView keeps rendering.
        super.onWindowVisibilityChanged(MainActivity.exporting && v != View.VISIBLE ? View.VISIBLE : v);
    }

    void syncHidden() {
        // Tell the WebView its window is hidden, bypassing the export override.
        super.onWindowVisibilityChanged(View.GONE);
    }
}
