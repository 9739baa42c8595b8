package ag.common.data;

import ag.a24h.api.Message;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/**
 * The REST entry point. A request is an array of path segments under the API base
 * (new String[]{"users","self","devices"} is <base>users/self/devices). The reply body comes to
 * LoaderAll.onLoad(String) on the main thread; errors to onError(HTTP status, Message), or
 * onError(0, Message) without a connection (504 on a timeout).
 * The boolean of the longer overloads asks for one retry after a network failure.
 */
public class DataSource {
    private final static String TAG = DataSource.class.getSimpleName();

    /**
     * Cache "head" of callCache replies.
     */
    private final static String CACHE_HEAD = "api";

    private static final HTTPTransport transport = new HTTPTransport();

    /**
     * A handle of a running request: cancel() drops it and its callbacks.
     */
    public static class dataClient {
        private final String description;
        private volatile boolean canceled = false;
        private volatile Call call;

        public dataClient() {
            this("");
        }

        public dataClient(String description) {
            this.description = description;
        }

        void setCall(Call call) {
            this.call = call;
            if (canceled)
                call.cancel();
        }

        public void cancel() {
            canceled = true;
            Call c = call;
            if (c != null)
                c.cancel();
        }

        public boolean isCanceled() {
            return canceled;
        }

        /**
         * What the request is ("GET /v2/users/self"), for the log.
         */
        public String getClient() {
            return description;
        }

        @Override
        public String toString() {
            return description + (canceled ? " (canceled)" : "");
        }
    }

    public static HTTPTransport getTransport() {
        return transport;
    }

    // ---- GET ----

    public static dataClient call(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> params) {
        return call(path, loader, params, false);
    }

    public static dataClient call(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> params, boolean retry) {
        return transport.request("GET", path, params, null, loader, retry);
    }

    /**
     * GET through CacheControl: a reply younger than the cache TTL (resource cahce_ttl) is
     * served from the cache; otherwise it is fetched and stored.
     */
    public static dataClient callCache(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> params) {
        return callCache(path, loader, params, false);
    }

    public static dataClient callCache(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> params, boolean retry) {
        return callCache(path, loader, params, retry, 0);
    }

    /**
     * As callCache, with a TTL in ms (0 = the default).
     */
    public static dataClient callCache(String[] path, final ResponseObject.LoaderAll loader, Map<String, ?> params,
                                       boolean retry, final long ttl) {
        final String[] keys = cacheKeys(path, params);
        String cached = null;
        try {
            cached = CacheControl.getKeys(CACHE_HEAD, keys);
        } catch (RuntimeException e) {
            Log.i(TAG, "cache: " + e.getMessage());
        }
        if (cached != null) {
            final String body = cached;
            final dataClient dc = new dataClient("CACHE " + CacheControl.implode("/", keys));
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!dc.isCanceled() && loader != null)
                    loader.onLoad(body);
            });
            return dc;
        }
        return call(path, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    CacheControl.putKeys(CACHE_HEAD, keys, body, ttl);
                } catch (RuntimeException e) {
                    Log.i(TAG, "cache put: " + e.getMessage());
                }
                if (loader != null)
                    loader.onLoad(body);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null)
                    loader.onError(code, message);
            }
        }, params, retry);
    }

    /**
     * The cache key of a request: the token, the segments, then the sorted parameters.
     */
    private static String[] cacheKeys(String[] path, Map<String, ?> params) {
        List<String> keys = new ArrayList<>();
        String token = HTTPTransport.getToken();
        keys.add(token == null ? "-" : Integer.toHexString(token.hashCode()));
        if (path != null)
            for (String s : path)
                keys.add(String.valueOf(s));
        if (params != null)
            for (Map.Entry<String, ?> e : new TreeMap<>(params).entrySet())
                keys.add(e.getKey() + "=" + e.getValue());
        return keys.toArray(new String[0]);
    }

    // ---- POST / PATCH / PUT / DELETE: the data goes as a JSON object ----

    public static dataClient post(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> data) {
        return post(path, loader, data, false);
    }

    public static dataClient post(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> data, boolean retry) {
        return transport.request("POST", path, null, data, loader, retry);
    }

    public static dataClient patch(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> data) {
        return transport.request("PATCH", path, null, data, loader, false);
    }

    public static dataClient put(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> data) {
        return transport.request("PUT", path, null, data, loader, false);
    }

    public static dataClient delete(String[] path, ResponseObject.LoaderAll loader) {
        return delete(path, loader, null);
    }

    public static dataClient delete(String[] path, ResponseObject.LoaderAll loader, Map<String, ?> params) {
        return transport.request("DELETE", path, params, null, loader, false);
    }
}
