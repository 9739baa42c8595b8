/*
 * Builds and keeps the ExoPlayer pieces shared by playback and downloads. The factories, cache and
 * download manager are created lazily under the class lock and reused, while a DRM session manager
 * is built anew on each call. The HTTP factory feeds the data source factory, the DRM license
 * callback and the download manager. The download cache and its database provider are shared by
 * the playback data source and the download manager, so what the manager stores can be played from
 * the cache. Each singleton is built with the context of the first call that creates it.
 */
package ag.common.tools;

import ag.common.wrapper.PropertyWrapper;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The ExoPlayer singletons of the app: the HTTP and data source factories, the DRM session
 * managers, and the download manager with its cache and notifications.
 */
public class ExoUtil {
    private final static String TAG = ExoUtil.class.getSimpleName();

    /** Notification channel of the downloads, the one DemoDownloadService declares. */
    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_exo_channel";
    /**
     * Subfolder of the app files folder that holds the download cache.
     */
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * Each field stays null until its getter first runs, and none is reset afterwards.
     */
    private static HttpDataSource.Factory httpDataSourceFactory;
    private static DataSource.Factory dataSourceFactory;
    private static DatabaseProvider databaseProvider;
    private static Cache downloadCache;
    private static DownloadManager downloadManager;
    private static DownloadNotificationHelper downloadNotificationHelper;

    public static synchronized HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            String userAgent;
            try {
                // If PropertyWrapper fails, requests go out with the user agent "ExoPlayer".
                userAgent = PropertyWrapper.getUserAgent();
            } catch (RuntimeException e) {
                userAgent = "ExoPlayer";
            }
            // Cross-protocol redirects are allowed, so an http to https redirect (or back) is
            // followed; the timeouts are ExoPlayer's defaults.
            httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                    .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS);
        }
        return httpDataSourceFactory;
    }

    /**
     * Reads http(s), files and assets; what was downloaded is read from the download cache.
     */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        if (dataSourceFactory == null) {
            // Keeps the application context so the singleton doesn't hold an Activity.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            DefaultDataSource.Factory upstream = new DefaultDataSource.Factory(app, getHttpDataSourceFactory());
            // A null write sink makes the cache read-only for playback: streamed data is never
            // written into it, and only the download manager fills it. FLAG_IGNORE_CACHE_ON_ERROR
            // makes a cache read error continue from the network.
            dataSourceFactory = new CacheDataSource.Factory()
                    .setCache(getDownloadCache(app))
                    .setUpstreamDataSourceFactory(upstream)
                    .setCacheWriteDataSinkFactory(null)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }
        return dataSourceFactory;
    }

    /**
     * A DRM session manager for the scheme (Widevine, PlayReady) with the license server url.
     * Throws UnsupportedDrmException when the device has no such scheme.
     */
    public static DefaultDrmSessionManager buildDrmSessionManagerV18(UUID uuid, String licenseUrl) throws UnsupportedDrmException {
        // Checked up front, so an unsupported or null scheme fails here with
        // UnsupportedDrmException.
        if (uuid == null || !FrameworkMediaDrm.isCryptoSchemeSupported(uuid)) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
        }
        HttpMediaDrmCallback callback = new HttpMediaDrmCallback(licenseUrl, getHttpDataSourceFactory());
        Log.i(TAG, "drm: " + uuid + " license: " + licenseUrl);
        // Not cached: each call returns a new manager that the caller owns.
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false)
                .build(callback);
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        // One database shared by the cache index and the download index.
        if (databaseProvider == null) databaseProvider = new StandaloneDatabaseProvider(context);
        return databaseProvider;
    }

    private static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // The external folder can be null when storage is unavailable; the internal files
            // folder is used then.
            File dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getFilesDir();
            // A SimpleCache locks its folder, so only this one instance may exist per process;
            // NoOpCacheEvictor never removes content, so downloads stay until removed through the
            // download manager.
            downloadCache = new SimpleCache(new File(dir, DOWNLOAD_CONTENT_DIRECTORY), new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            downloadManager = new DownloadManager(app, getDatabaseProvider(app), getDownloadCache(app),
                    getHttpDataSourceFactory(), Executors.newFixedThreadPool(6));
        }
        return downloadManager;
    }

    public static synchronized DownloadNotificationHelper getDownloadNotificationHelper(Context context) {
        if (downloadNotificationHelper == null) {
            // Unlike the other getters, this one keeps the context as passed.
            downloadNotificationHelper = new DownloadNotificationHelper(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        }
        return downloadNotificationHelper;
    }
}
