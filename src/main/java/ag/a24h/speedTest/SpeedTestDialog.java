/*
 * Downloads the network's speed-test file on a background thread and turns the bytes read and
 * elapsed time into Mbit/s. Results go to the dialog through a main-looper handler. start and stop
 * share the volatile call, running and run fields. Each start stops the previous run and
 * increments run; a worker posts only with the run number it was given, and the UI side drops any
 * post whose number is no longer current or that arrives after the dialog is gone. A run ends
 * after TEST_TIME, after MAX_BYTES, at the end of the body, or on a failure.
 */
package ag.a24h.speedTest;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Measures the download speed: downloads Users.network.speedTestUrl for at most TEST_TIME (or
 * MAX_BYTES) and shows the speed in Mbit/s while it runs and at the end. "Repeat" starts again,
 * Back or "Close" stops the download and closes the dialog.
 */
public class SpeedTestDialog extends EventDialog {
    private final static String TAG = SpeedTestDialog.class.getSimpleName();

    /** Times in microseconds. */
    private final static long TEST_TIME = 10_000_000;
    /**
     * 100 MiB, which is 104,857,600 bytes.
     */
    private final static long MAX_BYTES = 100L * 1024 * 1024;
    /**
     * 250,000 µs, so progress is reported at most four times a second.
     */
    private final static long UPDATE_TIME = 250_000;

    protected TextView value;
    protected TextView description;
    protected ProgressBar progress;
    protected View btnNext;
    protected View btnClose;

    /**
     * Worker results are posted here so views are touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by the worker and read by stop, which cancels it from the main thread.
     */
    private volatile Call call;
    private volatile boolean running = false;
    /** Counts the runs, so a stopped run does not report into a newer one. */
    private volatile int run = 0;

    public SpeedTestDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed_test);
        initWindow();
        init();
        value = findViewById(R.id.value);
        description = findViewById(R.id.description);
        progress = findViewById(R.id.progress);
        btnNext = findViewById(R.id.btnNext);
        btnClose = findViewById(R.id.btnClose);
        btnNext.setOnClickListener(v -> start());
        btnClose.setOnClickListener(v -> dismiss());
        // Back cancels the dialog, and the cancel listener stops the download.
        setOnCancelListener(dialog -> stop());
    }

    @Override
    public void show() {
        super.show();
        Metrics.page("speed_test", 0L);
        // Each show starts a fresh measurement.
        start();
    }

    @Override
    public void dismiss() {
        stop();
        super.dismiss();
    }

    protected void start() {
        // The old run is stopped first; the increment then makes any of its late posts fail the
        // current != run check.
        stop();
        final int current = ++run;
        // A missing network or empty URL shows the "no URL" text and starts no thread.
        String url = Users.network == null ? null : Users.network.speedTestUrl;
        btnNext.setVisibility(View.GONE);
        if (url == null || url.isEmpty()) {
            description.setText(R.string.h2_speed_no_url);
            value.setText("");
            progress.setProgress(0);
            btnClose.requestFocus();
            return;
        }
        description.setText(R.string.h2_speed_running);
        value.setText(getContext().getString(R.string.h2_speed_value, 0f));
        progress.setProgress(0);
        btnClose.requestFocus();
        running = true;
        Log.i(TAG, "start: " + url);
        new Thread(() -> measure(url, current), "speed-test").start();
    }

    protected void stop() {
        running = false;
        Call c = call;
        if (c != null) c.cancel();
        call = null;
    }

    /**
     * Runs on a worker thread: reads the body and posts the speed every UPDATE_TIME ms.
     */
    private void measure(String url, int current) {
        // A new client is built for each run, with 10-second connect and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        long bytes = 0;
        // start is reset after the response arrives, so connect and header time do not count
        // toward the speed.
        long start = now();
        long lastUpdate = start;
        try {
            Call c = client.newCall(new Request.Builder().url(url).header("Cache-Control", "no-cache").build());
            call = c;
            // If a newer start has run since this call was created, the call is cancelled at once,
            // so execute fails instead of downloading.
            if (current != run) c.cancel();
            try (Response response = c.execute()) {
                // A non-2xx code or missing body goes to the catch below, which shows the error
                // text when nothing has been read.
                if (!response.isSuccessful() || response.body() == null)
                    throw new IOException("http " + response.code());
                start = now();
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[64 * 1024];
                int read;
                // The loop ends when stop clears running, when a newer run starts, or at the end
                // of the body.
                while (running && current == run && (read = in.read(buffer)) != -1) {
                    bytes += read;
                    long now = now();
                    // Progress is posted only when at least UPDATE_TIME has passed since the last
                    // post, not after every 64 KB buffer.
                    if (now - lastUpdate >= UPDATE_TIME) {
                        lastUpdate = now;
                        post(current, bytes, now - start, false);
                    }
                    // Both limits are checked after counting the buffer just read, so the last
                    // read may go slightly past MAX_BYTES.
                    if (now - start >= TEST_TIME || bytes >= MAX_BYTES) break;
                }
            }
            post(current, bytes, now() - start, true);
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "measure: " + e);
            // A failure after some data, such as a read timeout, still reports the speed so far as
            // the result. A cancel from stop also lands here, but the handler drops that report
            // because the run number has changed or the dialog is no longer showing.
            if (bytes > 0)
                post(current, bytes, now() - start, true);
            else
                handler.post(() -> {
                    // Stale runs and a closed dialog get no error text.
                    if (current != run || !isShowing()) return;
                    running = false;
                    description.setText(R.string.h2_speed_error);
                    btnNext.setVisibility(View.VISIBLE);
                    btnNext.requestFocus();
                });
        }
    }

    /** Microseconds of a monotonic clock. */
    private static long now() {
        // nanoTime is monotonic, so clock changes cannot make a time negative.
        return System.nanoTime() / 1000;
    }

    /**
     * Megabits per second of bytes read in time microseconds.
     */
    protected static float speed(long bytes, long time) {
        if (time <= 0) return 0f;
        // Bits per microsecond equal megabits per second: 12,500,000 bytes in 10,000,000 µs is
        // 100,000,000 bits / 10,000,000 = 10 Mbit/s.
        return bytes * 8f / time;
    }

    private void post(int current, long bytes, long time, boolean done) {
        final float mbit = speed(bytes, time);
        // The run's end condition that is closest sets the bar: after 2.5 s (25%) with 50 MiB read
        // (50%), the progress shows 50, capped at 100.
        final int percent = (int) Math.min(100, Math.max(time * 100 / TEST_TIME, bytes * 100 / MAX_BYTES));
        handler.post(() -> {
            // Drops the update if a newer run started or the dialog was dismissed.
            if (current != run || !isShowing()) return;
            value.setText(getContext().getString(R.string.h2_speed_value, mbit));
            progress.setProgress(done ? 100 : percent);
            if (done) {
                running = false;
                description.setText(getContext().getString(R.string.h2_speed_done, mbit));
                // The result is sent to Metrics in thousandths of Mbit/s; for example, 10 Mbit/s
                // is sent as 10000.
                Metrics.event("speed_test", (long) (mbit * 1000));
                btnNext.setVisibility(View.VISIBLE);
                btnNext.requestFocus();
            }
        });
    }
}
