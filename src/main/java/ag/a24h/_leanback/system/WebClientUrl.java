package ag.a24h._leanback.system;

/**
 * Told by WebClient of every URL the payment WebView loads, so the screen can react to the result
 * pages of the payment form.
 */
public interface WebClientUrl {
    void checkUrl(String url);
}
