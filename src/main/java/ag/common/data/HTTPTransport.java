/*
 * Sends the app's REST calls and raw downloads through one shared OkHttp client and hands each
 * outcome back to a loader on the main thread. request and get build the URL, with apiUrl adding
 * the base, the sorted parameters and the token. execute wraps the URL in a dataClient that is
 * returned at once, and start enqueues the call. Its callback records HTTPStat and
 * FailOverChecker, retries a network failure once when asked, and posts either onLoad with the raw
 * body or onError with a parsed Message. The base, token, language, client and handler are static,
 * so every instance shares them, and a canceled dataClient silences later callbacks.
 */
package ag.common.data;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.system.UserAgent;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The HTTP layer of the REST API: base URL, session token, Accept-Language and User-Agent.
 * Requests run on OkHttp's threads; every callback is posted to the main Looper.
 * The token goes as the query parameter access_token of every API request.
 */
public class HTTPTransport {
    private final static String TAG = HTTPTransport.class.getSimpleName();

    /**
     * Content type of every request body built in start.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Wait in milliseconds before the single retry after a network failure.
     */
    private static final long RETRY_DELAY = 1000;

    /**
     * Built on the first request by getClient and reused, so all requests share one connection
     * pool.
     */
    private static OkHttpClient client;
    /**
     * Null until the first getApi or setApi; an empty value is replaced by the resource default on
     * the next read.
     */
    private static String api;
    private static String token;
    /**
     * Tells "pref not read yet" apart from "no token", since token is null in both cases.
     */
    private static boolean tokenLoaded = false;
    private static String acceptLanguage;
    /**
     * Created on the first post, bound to the main Looper, so loader callbacks always run on the
     * main thread.
     */
    private static Handler mainHandler;

    /**
     * Holds no state of its own: any instance reads and writes the same static settings.
     */
    public HTTPTransport() {
    }

    // ---- settings ----

    /**
     * The base of the API, ending in "/v2/". Read from the string resource api_url until
     * setApi changes it.
     */
    public String getApi() {
        // The default is resolved lazily here and cached in api, so a later setApi replaces it.
        return defaultApiIfUnset();
    }

    /**
     * Affects only URLs built after the call; requests already enqueued keep their old base.
     */
    public void setApi(String url) {
        Log.i(TAG, "setApi: " + url);
        synchronized (HTTPTransport.class) {
            api = url;
        }
    }

    /**
     * The API base of the build (the api_url resource), whatever setApi has set.
     */
    public static String getDefaultApi() {
        // Any failure to read the resource, or a missing context, falls through to the local
        // address below.
        try {
            Context context = WinTools.getContext();
            if (context != null)
                return context.getString(R.string.api_url);
        } catch (RuntimeException e) {
            Log.i(TAG, "api_url: " + e.getMessage());
        }
        return "http://127.0.0.1:8080/v2/";
    }

    private static String defaultApiIfUnset() {
        synchronized (HTTPTransport.class) {
            // A null or empty value counts as unset, so setApi("") brings back the build default
            // on the next read.
            if (api == null || api.isEmpty())
                api = getDefaultApi();
            return api;
        }
    }

    /**
     * Sets the session token (null or "" clears it). The caller keeps the "token" pref.
     */
    public static void setToken(String value) {
        synchronized (HTTPTransport.class) {
            // Normalised so that getToken and tokenExist treat "" the same as no token.
            token = value == null || value.isEmpty() ? null : value;
            // Marks the value as final, so getToken will not overwrite it from the pref later.
            tokenLoaded = true;
        }
    }

    /**
     * The session token; before the first setToken it is taken from the "token" pref.
     */
    public static String getToken() {
        synchronized (HTTPTransport.class) {
            // If the pref read throws, tokenLoaded stays false and the next call tries again; this
            // call then returns whatever token holds, usually null.
            if (!tokenLoaded) {
                try {
                    String saved = GlobalVar.GlobalVars().getPrefStr("token", "");
                    token = saved == null || saved.isEmpty() ? null : saved;
                    tokenLoaded = true;
                } catch (RuntimeException e) {
                    Log.i(TAG, "token pref: " + e.getMessage());
                }
            }
            return token;
        }
    }

    public static boolean tokenExist() {
        // Goes through getToken, so the first call may read the pref.
        return getToken() != null;
    }

    /**
     * The Accept-Language header of the following requests ("ru", "en", ...); null drops it.
     */
    public static void setAcceptLanguage(String code) {
        Log.i(TAG, "setAcceptLanguage: " + code);
        // Read by start when building each request, so a change applies to later requests and to
        // retries.
        acceptLanguage = code;
    }

    public static String getAcceptLanguage() {
        return acceptLanguage;
    }

    // ---- requests ----

    /**
     * Raw GET of a full URL (agreement and similar texts): no token, no API base.
     * The boolean asks for one retry after a network failure.
     */
    public DataSource.dataClient get(String url, boolean retry, ResponseObject.LoaderAll loader) {
        // HttpUrl.parse gives null for malformed or non-http(s) URLs; such a URL is reported as
        // error 500 through the same posted onError path, and a dataClient is still returned.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            DataSource.dataClient dc = new DataSource.dataClient("GET " + url);
            deliverError(dc, loader, 500, new Message("Bad URL: " + url));
            return dc;
        }
        return execute("GET", httpUrl, null, loader, retry);
    }

    /**
     * The URL of an API path: the segments (each may hold "/") under the base, then the
     * parameters, then access_token when a token exists. Empty segments are skipped.
     */
    public HttpUrl apiUrl(String[] path, Map<String, ?> params) {
        // An unparseable stored base falls back to the build default.
        HttpUrl base = HttpUrl.parse(getApi());
        if (base == null)
            base = HttpUrl.parse(getDefaultApi());
        HttpUrl.Builder builder = base.newBuilder();
        if (path != null)
            for (String segment : path) {
                String s = String.valueOf(segment);
                if (s.trim().isEmpty()) continue;
                // addPathSegments splits on "/" and encodes each part; the leading slash is
                // dropped so no empty segment is added. E.g. base ".../v2/" with {"channels",
                // "/12/schedule"} gives ".../v2/channels/12/schedule".
                builder.addPathSegments(s.startsWith("/") ? s.substring(1) : s);
            }
        if (params != null)
            for (Map.Entry<String, ?> entry : new TreeMap<>(params).entrySet()) {
                Object value = entry.getValue();
                // A null value is sent as an empty parameter, e.g. "date=".
                builder.addQueryParameter(entry.getKey(), value == null ? "" : String.valueOf(value));
            }
        String t = getToken();
        // A caller-supplied access_token wins; the stored token is then not added, so the
        // parameter is never doubled.
        if (t != null && (params == null || !params.containsKey("access_token")))
            builder.addQueryParameter("access_token", t);
        return builder.build();
    }

    /**
     * A request to the API: method GET, POST, PATCH, PUT or DELETE; a non-null body is sent as
     * JSON (a Map is serialised with Gson; a String goes as is).
     */
    public DataSource.dataClient request(String method, String[] path, Map<String, ?> params,
                                         Object body, ResponseObject.LoaderAll loader, boolean retry) {
        // OkHttp requires a body for POST, PUT and PATCH, so with no body those get "{}"; GET and
        // DELETE without a body send none. A body given with GET makes OkHttp's rb.method throw.
        String json = null;
        if (body instanceof String)
            json = (String) body;
        else if (body != null)
            json = new Gson().toJson(body);
        else if (!"GET".equals(method) && !"DELETE".equals(method))
            json = "{}";
        return execute(method, apiUrl(path, params), json, loader, retry);
    }

    private DataSource.dataClient execute(String method, HttpUrl url, String json,
                                          ResponseObject.LoaderAll loader, boolean retry) {
        // The label holds only the method and encoded path, so the token in the query never
        // reaches it.
        DataSource.dataClient dc = new DataSource.dataClient(method + " " + url.encodedPath());
        start(dc, method, url, json, loader, retry);
        // Returned before any reply arrives; the result comes later through the loader, and the
        // caller may cancel through this object.
        return dc;
    }

    private void start(DataSource.dataClient dc, String method, HttpUrl url, String json,
                       ResponseObject.LoaderAll loader, boolean retry) {
        // The headers are rebuilt on each attempt, so a retry picks up the current language and
        // user agent.
        Request.Builder rb = new Request.Builder().url(url);
        String ua = userAgent();
        if (ua != null)
            rb.header("User-Agent", ua);
        if (acceptLanguage != null && !acceptLanguage.isEmpty())
            rb.header("Accept-Language", acceptLanguage);
        rb.header("Accept", "application/json");
        RequestBody requestBody = json == null ? null : RequestBody.create(JSON, json);
        rb.method(method, requestBody);

        Log.i(TAG, method + " " + safeUrl(url));
        final long startTime = System.currentTimeMillis();
        Call call = getClient().newCall(rb.build());
        // Ties the live call to dc so a cancel reaches it; a retry replaces it with the new call.
        dc.setCall(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                long time = System.currentTimeMillis() - startTime;
                // A canceled request records nothing and calls no loader.
                if (dc.isCanceled())
                    return;
                // A socket timeout, or OkHttp's InterruptedIOException with message "timeout",
                // counts as 504; any other I/O failure counts as 0. Both raise FailOverChecker's
                // failure count.
                int code = e instanceof SocketTimeoutException
                        || (e instanceof InterruptedIOException && "timeout".equals(e.getMessage())) ? 504 : 0;
                // Each attempt is counted, so a request that fails and is retried adds two
                // entries.
                HTTPStat.add(method + " " + url.encodedPath(), code, time);
                FailOverChecker.onResult(code);
                Log.i(TAG, "failure " + method + " " + safeUrl(url) + ": " + e);
                // The rerun passes retry=false, so there are at most two attempts; if dc is
                // canceled during the delay, the retry is dropped and the loader hears nothing.
                if (retry) {
                    post(() -> {
                        if (!dc.isCanceled())
                            start(dc, method, url, json, loader, false);
                    }, RETRY_DELAY);
                    return;
                }
                Message message = new Message(errorText(code == 504 ? R.string.data_error_timeout : R.string.data_error_network,
                        code == 504 ? "Сервер не отвечает" : "Нет связи с сервером"));
                // Lets callers tell the two cases apart by text as well as by the code 504 or 0.
                message.error_code = code == 504 ? "timeout" : "network";
                deliverError(dc, loader, code, message);
            }

            @Override
            public void onResponse(Call c, Response response) {
                long time = System.currentTimeMillis() - startTime;
                String body;
                // The body is read and closed here on OkHttp's thread, so the main-thread callback
                // only gets a String.
                try (ResponseBody rbody = response.body()) {
                    body = rbody == null ? "" : rbody.string();
                } catch (IOException e) {
                    // A failure while reading the body takes the failure path, with its stats,
                    // failover count and retry; nothing was recorded yet for this reply.
                    onFailure(c, e);
                    return;
                }
                int code = response.code();
                // Unlike onFailure, stats and the failover counter are updated before the cancel
                // check, so canceled replies still count.
                HTTPStat.add(method + " " + url.encodedPath(), code, time);
                FailOverChecker.onResult(code);
                if (dc.isCanceled())
                    return;
                // Only statuses 200–299 reach onLoad; every other status goes to onError with its
                // code.
                if (response.isSuccessful()) {
                    post(() -> {
                        // Checked again on the main thread because a cancel can land between the
                        // post and its run.
                        if (dc.isCanceled() || loader == null) return;
                        loader.onLoad(body);
                    }, 0);
                } else {
                    Log.i(TAG, "error " + code + " " + method + " " + safeUrl(url) + ": " + body);
                    deliverError(dc, loader, code, parseError(code, body));
                }
            }
        });
    }

    /**
     * The Message of an error reply; a body without one gives a generic text with the status.
     */
    public static Message parseError(int code, String body) {
        Message message = null;
        // Only bodies that look like a JSON object are parsed, so HTML error pages skip Gson.
        if (body != null && body.trim().startsWith("{")) {
            try {
                message = new Gson().fromJson(body, Message.class);
            } catch (JsonParseException | IllegalStateException e) {
                message = null;
            }
        }
        if (message == null)
            message = new Message();
        // Guarantees message.error.message is set. E.g. a 502 with an HTML body gives "Ошибка
        // сервера (код 502)" when the resource can't be read.
        if (message.error == null || message.error.message == null) {
            String text;
            try {
                text = WinTools.getContext().getString(R.string.data_error_http, code);
            } catch (RuntimeException e) {
                text = "Ошибка сервера (код " + code + ")";
            }
            message.error = new Message.Error(text);
        }
        return message;
    }

    private static String errorText(int res, String fallback) {
        try {
            return WinTools.getContext().getString(res);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Takes LoaderResult so raw and typed loaders both fit. It always posts, even from the main
     * thread, so in the bad-URL case of get onError runs only after the caller has the dataClient.
     */
    private void deliverError(DataSource.dataClient dc, ResponseObject.LoaderResult loader, int code, Message message) {
        post(() -> {
            if (dc.isCanceled() || loader == null) return;
            loader.onError(code, message);
        }, 0);
    }

    private static void post(Runnable runnable, long delay) {
        synchronized (HTTPTransport.class) {
            if (mainHandler == null)
                mainHandler = new Handler(Looper.getMainLooper());
        }
        if (delay > 0)
            mainHandler.postDelayed(runnable, delay);
        else
            mainHandler.post(runnable);
    }

    /**
     * A failure to load or run UserAgent leaves the header out, and OkHttp then sends its own
     * default.
     */
    private static String userAgent() {
        try {
            return UserAgent.getUserAgent();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * The URL for the log, without the token.
     */
    private static String safeUrl(HttpUrl url) {
        if (url.queryParameter("access_token") == null)
            return url.toString();
        // Replaces the token value with "***" so it never appears in the log.
        return url.newBuilder().setQueryParameter("access_token", "***").build().toString();
    }

    /**
     * connect 15 s, read and write 30 s; exceeding one of them ends in the 504 path of onFailure.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null)
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        return client;
    }
}
