/*
 * Stand-in for the ad video preloading cache of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.ctc_android_adsdk.cache;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

/** Caches nothing: a plain default data source. */
public class VideoPreLoadingService {
    private final Context context;

    public VideoPreLoadingService(Context context) {
        this.context = context;
    }

    public DataSource.Factory getDefaultDataSourceFactory() {
        return new DefaultDataSource.Factory(context);
    }
}
