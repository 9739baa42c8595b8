package ag.counters.metrics;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.tools.GlobalVar;
import ag.common.tools.Utils;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Transport and state of the metrics protocol: the session id, the counters, the device and
 * version values every request carries, and the signed GET requests to metrics_url + method
 * ("event", "impression", "playback", "playback/error"). The signature "sig" is the md5 of the
 * metrics key followed by the values of the parameters in the order of their names.
 */
public class MetricsTransport {
    private final static String TAG = MetricsTransport.class.getSimpleName();

    private final static String PREF_APP_START_VERSION = "metrics_app_start_version";
    private final static String PREF_GLOBAL_INDEX = "metrics_global_index";

    private static MetricsTransport self;
    /** The metrics base set at run time (setMetricsUrl); null: the resource metrics_url. */
    private static String metricsUrl = null;

    /** Requests of the session, "c". */
    private static long counter = 0;
    /** Playback sessions of the session, "c" of the playback requests. */
    private static long counterPlayback = 0;

    private String session = "";
    private String deviceSerials = "";
    private long globalIndex = -1;
    private AsyncHttpClient client;

    public static MetricsTransport getMetricsTransport() {
        if (self == null) self = new MetricsTransport();
        return self;
    }

    private MetricsTransport() {
        initStatProp();
    }

    private static Context context() {
        return WinTools.getContext();
    }

    private static String encode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // <editor-fold desc="session and counters">

    /**
     * A new session: new id, counters from zero, the device serial read again.
     */
    public void initStatProp() {
        session = UUID.randomUUID().toString();
        counter = 0;
        counterPlayback = 0;
        try {
            deviceSerials = Vendor.getSerials();
        } catch (RuntimeException e) {
            e.printStackTrace();
            deviceSerials = "";
        }
        // The first version the app ran with is kept for good.
        if (context() != null && GlobalVar.GlobalVars().getPrefInt(PREF_APP_START_VERSION, 0) == 0)
            GlobalVar.GlobalVars().setPrefInt(PREF_APP_START_VERSION, getAppVersion());
        Log.i(TAG, "session: " + session + " serials: " + deviceSerials);
    }

    public String getSession() {
        return session;
    }

    public static long getCounter() {
        return counter;
    }

    /**
     * Counts one more request of the session and returns the new global index.
     */
    public static long intCounter() {
        counter++;
        return getMetricsTransport().addGlobalIndex();
    }

    public static long getCounterPlayback() {
        return counterPlayback;
    }

    public static long intCounterPlayback() {
        return ++counterPlayback;
    }

    /**
     * The index of the request over the whole life of the installation.
     */
    public synchronized long addGlobalIndex() {
        if (globalIndex < 0) globalIndex = GlobalVar.GlobalVars().getPrefLong(PREF_GLOBAL_INDEX, 0L);
        globalIndex++;
        GlobalVar.GlobalVars().setPrefLong(PREF_GLOBAL_INDEX, globalIndex);
        return globalIndex;
    }

    // </editor-fold>

    // <editor-fold desc="values">

    public static int getAppVersion() {
        Context context = context();
        return context == null ? 0 : context.getResources().getInteger(R.integer.ver);
    }

    public static int getAppStartVersion() {
        int version = GlobalVar.GlobalVars().getPrefInt(PREF_APP_START_VERSION, 0);
        return version == 0 ? getAppVersion() : version;
    }

    public String getDeviceSerials() {
        return deviceSerials;
    }

    /**
     * The serial as it goes into an url.
     */
    public String getDeviceSerialsValue() {
        return encode(deviceSerials);
    }

    public String getVendor() {
        return encode(Vendor.getManufactory());
    }

    public String getVersion() {
        Context context = context();
        return context == null ? "" : encode(context.getString(R.string.versionName));
    }

    public String getMetricsKey() {
        Context context = context();
        return context == null ? "" : context.getString(R.string.b_metrics_key);
    }

    private static boolean useMetrics() {
        Context context = context();
        return context != null && context.getResources().getBoolean(R.bool.metrics_use);
    }

    /**
     * Points the metrics at another base (ending in "/"); null goes back to metrics_url.
     */
    public static void setMetricsUrl(String url) {
        Log.i(TAG, "setMetricsUrl: " + url);
        metricsUrl = url;
    }

    private static String baseUrl() {
        return metricsUrl != null ? metricsUrl : context().getString(R.string.metrics_url);
    }

    // </editor-fold>

    // <editor-fold desc="requests">

    private AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient(false, 80, 443);
            client.setLoggingEnabled(false);
            String userAgent = "v:" + getAppVersion();
            try {
                userAgent = DeviceName.getDeviceName() + " " + userAgent;
            } catch (RuntimeException | LinkageError e) {
                e.printStackTrace();
            }
            client.setUserAgent(userAgent);
            client.setTimeout(context().getResources().getInteger(R.integer.metrics_timeout));
        }
        return client;
    }

    /**
     * Signs the parameters and sends them to metrics_url + method. Values are sent as they are
     * in the map (the client encodes them); nothing is sent when metrics are off.
     */
    public void call(final String method, TreeMap<String, String> params) {
        if (!useMetrics() || params == null) return;
        params.remove("sig");
        StringBuilder data = new StringBuilder(getMetricsKey());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            data.append(entry.getValue() == null ? "" : entry.getValue());
        }
        params.put("sig", Utils.md5(data.toString()));

        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        final String url = baseUrl() + method;
        final long start = System.currentTimeMillis();
        try {
            getClient().get(url, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, byte[] response) {
                    Log.i(TAG, method + " status: " + status + " time:" + (System.currentTimeMillis() - start));
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] response, Throwable e) {
                    Log.i(TAG, method + " failed status: " + status + " time:" + (System.currentTimeMillis() - start));
                }
            });
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }

    /**
     * The remote settings of the metrics: GET metrics_url + "config".
     */
    public void loadConfig(final MetricsConfig.Loader loader) {
        if (!useMetrics()) return;
        try {
            getClient().get(baseUrl() + "config", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, byte[] response) {
                    try {
                        String body = response == null ? "" : new String(response, StandardCharsets.UTF_8);
                        MetricsConfig config = new Gson().fromJson(body, MetricsConfig.class);
                        if (config == null) config = new MetricsConfig();
                        loader.onLoad(config);
                    } catch (JsonSyntaxException | IllegalStateException e) {
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] response, Throwable e) {
                    loader.onError(status, new Message(new Message.Error(e == null ? "" : String.valueOf(e.getMessage()))));
                }
            });
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
    }

    // </editor-fold>
}
