/*
 * Gets a list of hosts from the server and, for each host, times an HTTP request to it and posts
 * the outcome back. load passes the parsed PingHostResults to its loader and caches nothing. test
 * runs on its own thread: it picks an address, times the connect plus a full read of the body,
 * then calls report, which posts the status, elapsed milliseconds and error text to
 * ping_hosts/<id>/results. Nothing is returned to the caller of test; the measurement is only
 * logged and posted.
 */
package ag.a24h.api.results;

import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * A host the app measures now and then (GET ping_hosts). test() opens the host's URL, times the
 * answer and reports it (POST ping_hosts/<id>/results).
 */
public class PingHost extends DataObject {
    private final static String TAG = PingHost.class.getSimpleName();

    /**
     * Used for both the connect and the read timeout, so a silent host can hold the thread about
     * 10 s on connect and 10 s more for each stalled read.
     */
    private final static int TIMEOUT = 10000;

    @SerializedName("id")
    public long id;
    @SerializedName("host")
    public String host;
    @SerializedName("url")
    public String url;

    @Override
    public long getId() {
        return id;
    }

    public static class PingHostResults extends DataObject {
        @SerializedName("result")
        public PingHost[] result;

        public interface loadCallback extends ResponseObject.LoaderResult {
            void onLoad(PingHostResults results);
        }
    }

    public static void load(final PingHostResults.loadCallback loader) {
        DataSource.call(new String[]{"ping_hosts"},
                new Users.Parser<PingHostResults>(PingHostResults.class, loader) {
                    @Override
                    protected void onData(PingHostResults data) {
                        // The parsed data goes to the loader as it is; nothing is kept on
                        // PingHost.
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, null);
    }

    /** Runs the measurement off the main thread and reports it. */
    public void test() {
        new Thread(() -> {
            String address = url != null && !url.isEmpty() ? url : (host == null ? null : "http://" + host + "/");
            // With neither url nor host, nothing is measured and nothing is reported.
            if (address == null)
                return;
            long start = System.currentTimeMillis();
            // Stays 0 when no response code was obtained, e.g. when the connect failed.
            int status = 0;
            String error = "";
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setUseCaches(false);
                status = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for codes of 400 and above, so the
                // error stream is read instead; that stream can be null, hence the check below.
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        while (in.read(buffer) > 0) {
                            // the body is read only to time the full answer
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // String.valueOf turns a null message into "null", so the report always carries a
                // string.
                error = String.valueOf(e.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // Covers connect, headers and body, or the time until the failure.
            long time = System.currentTimeMillis() - start;
            Log.i(TAG, "ping " + address + ": " + status + " " + time + "ms " + error);
            // Runs on the worker thread and also reports failed attempts, with their status and
            // error text.
            report(status, time, error);
        }).start();
    }

    private void report(int status, long time, String error) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("status", status);
        data.put("time", time);
        data.put("error", error);
        // The reply body is ignored, and a failed post is only logged.
        DataSource.post(new String[]{"ping_hosts", String.valueOf(id), "results"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "report error: " + code);
            }
        }, data);
    }
}
