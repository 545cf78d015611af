/*
 * A stub factory: create ignores its activity and always returns null, so callers never receive a
 * Billing.
 */
package ir.dralefen.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * بیلینگ فروشگاه در این نسخه وجود ندارد؛ create همیشه null برمی‌گرداند.
 */
final class StoreBilling {
    private StoreBilling() { }

    static Billing create(AppCompatActivity activity) {
        return null;
    }
}
