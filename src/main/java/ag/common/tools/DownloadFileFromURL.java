/*
 * Streams one URL to a file on the AsyncTask worker thread and reports the path and the outcome on
 * the UI thread. directory() picks the folder, and doInBackground appends fileName to it. It then
 * copies the body in 16 KB chunks while publishing percent progress, and onPostExecute hands
 * filePath and the result to the Complete loader. setFileName and setLoader must be called before
 * execute, since the worker reads fileName and the UI step reads loader.
 */
package ag.common.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (the update package) in the background into the download folder
 * (the public Downloads from Android 7, the cache folder before), under the name given with
 * setFileName ("/100.apk"). The loader gets the full path and whether it worked.
 */
public class DownloadFileFromURL extends AsyncTask<String, Integer, Boolean> {
    private final static String TAG = DownloadFileFromURL.class.getSimpleName();

    public interface Complete {
        void onComplete(String updateFile, boolean success);
    }

    /**
     * Always starts with "/" so it can be appended straight to the folder: setFileName("100.apk")
     * gives "/100.apk".
     */
    protected String fileName = "/download";
    /**
     * Set on the worker thread at the start of doInBackground; it stays null when no URL is given,
     * and the loader then gets null with false.
     */
    protected String filePath;
    protected Complete loader;

    public void setFileName(String fileName) {
        this.fileName = fileName.startsWith("/") ? fileName : "/" + fileName;
    }

    public void setLoader(Complete loader) {
        this.loader = loader;
    }

    /**
     * The folder the files go to; the app cache when the public one can't be used.
     */
    protected static String directory() {
        Context context = WinTools.getContext();
        // Android 7 and later try the public Downloads folder, used only if it exists or can be
        // made and is writable. Otherwise the app cache folder is used, and last the
        // java.io.tmpdir property, or "/tmp".
        if (Build.VERSION.SDK_INT > 23) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) return dir.getPath();
        }
        if (context != null) {
            File dir = context.getCacheDir();
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) return dir.getPath();
        }
        return System.getProperty("java.io.tmpdir", "/tmp");
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) return false;
        filePath = directory() + fileName;
        HttpURLConnection connection = null;
        File file = new File(filePath);
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            int code = connection.getResponseCode();
            // Any status outside 2xx ends the task with false before the output file is opened.
            if (code < 200 || code >= 300) {
                Log.i(TAG, "download " + urls[0] + ": HTTP " + code);
                return false;
            }
            // -1 when the server sends no length; the copy still runs but no progress is
            // published.
            int length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per chunk, so a cancel stops the copy within one read.
                    if (isCancelled()) return false;
                    out.write(buffer, 0, n);
                    total += n;
                    // total is a long, so total * 100 doesn't overflow. E.g. 4,915,200 of
                    // 9,830,400 bytes gives 50.
                    if (length > 0) publishProgress((int) (total * 100 / length));
                }
            }
            Log.i(TAG, "downloaded " + urls[0] + " to " + filePath);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "download " + urls[0] + ": " + e.getMessage());
            // A failed copy removes the partial file; a failed delete is only logged.
            if (file.exists() && !file.delete()) Log.i(TAG, "can't delete " + filePath);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null result counts as failure. When the task was cancelled, AsyncTask calls
        // onCancelled instead, so the loader is not called.
        if (loader != null) loader.onComplete(filePath, success != null && success);
    }
}
