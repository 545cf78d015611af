/*
 * Abstracts a billing backend whose calls report back through Result as JSON strings.
 */
package ir.dralefen.app;

public interface Billing {
    interface Result { void done(String messageJson); }

    boolean ready();
    void pending(Result result);
    void purchase(String sku, String nonce, Result result);
    void consume(String token);
    void close();
}
