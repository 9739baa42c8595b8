package ag.advertising.unique;

import ag.common.tools.WinTools;

import com.loopj.android.http.PersistentCookieStore;

/**
 * Cookies of the ad servers, kept between runs (the servers recognise the device by them). One
 * store for all ad requests of XMLTransport.
 */
public class AdFoxUnique {
    private static final String TAG = AdFoxUnique.class.getSimpleName();

    private static PersistentCookieStore cookieStore;

    public static synchronized PersistentCookieStore getCookieStore() {
        if (cookieStore == null)
            cookieStore = new PersistentCookieStore(WinTools.getContext());
        return cookieStore;
    }
}
