/*
 * Fetches one image over HttpURLConnection on the AsyncTask worker thread and decodes it with
 * BitmapFactory. On the UI thread it then puts the image into the optional image view and passes
 * it to the optional listener.
 */
package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a bitmap (an avatar) in the background. The image view, when given, shows it; the
 * listener gets it (null when the load failed).
 */
public class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
    private final static String TAG = DownloadBitmapTask.class.getSimpleName();

    public interface Listener {
        void onLoad(Bitmap bitmap);
    }

    private final ImageView imageView;
    private final Listener listener;

    public DownloadBitmapTask(ImageView imageView, Listener listener) {
        this.imageView = imageView;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; a missing one yields null, which reaches the listener like a
        // failed load.
        if (urls == null || urls.length == 0 || urls[0] == null) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it can't decode, so a non-image reply also
                // ends as null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "load " + urls[0] + ": " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including the early return inside the try.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed load leaves the view's current image in place; the listener is still called,
        // with null.
        if (imageView != null && bitmap != null) imageView.setImageBitmap(bitmap);
        if (listener != null) listener.onLoad(bitmap);
    }
}
