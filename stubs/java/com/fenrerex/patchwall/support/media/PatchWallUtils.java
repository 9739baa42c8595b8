/*
 * Stand-in for the helper class of the Xiaomi PatchWall launcher's media SDK (not available to
 * this build). Written for this project from its callers (ag.common.system.PatchWall,
 * ag.common.wrapper.PatchWall, PropertyWrapper): it writes the app's watch history and
 * subscriptions to the launcher's content provider (content://com.fenrerex.patchwall.media/...),
 * one row per media id and package. Where that provider is not installed (every device but a
 * PatchWall launcher), or no context is given, nothing is written: the checks answer false, the
 * inserts null and the updates and deletes 0.
 */
package com.fenrerex.patchwall.support.media;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public final class PatchWallUtils {
    private final static String TAG = PatchWallUtils.class.getSimpleName();

    private final static String SELECT_PACKAGE = "package_name=?";
    private final static String SELECT_MEDIA = "package_name=? AND media_id=?";

    private PatchWallUtils() {
    }

    /**
     * The resolver when the launcher's provider for uri is installed, otherwise null.
     */
    private static ContentResolver resolver(Context context, Uri uri) {
        if (context == null)
            return null;
        ContentResolver resolver = context.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(uri);
        if (client == null) {
            Log.i(TAG, "no launcher provider for " + uri);
            return null;
        }
        client.close();
        return resolver;
    }

    private static boolean exist(Context context, Uri uri, String mediaId) {
        ContentResolver resolver = resolver(context, uri);
        if (resolver == null)
            return false;
        try (Cursor cursor = resolver.query(uri, new String[]{"media_id"}, SELECT_MEDIA,
                new String[]{context.getPackageName(), mediaId}, null)) {
            return cursor != null && cursor.getCount() > 0;
        }
    }

    private static Uri insert(Context context, Uri uri, BaseRecord record) {
        ContentResolver resolver = resolver(context, uri);
        if (resolver == null)
            return null;
        record.mValues.put("package_name", context.getPackageName());
        return resolver.insert(uri, record.toContentValues());
    }

    private static int update(Context context, Uri uri, BaseRecord record) {
        ContentResolver resolver = resolver(context, uri);
        if (resolver == null)
            return 0;
        record.mValues.put("package_name", context.getPackageName());
        return resolver.update(uri, record.toContentValues(), SELECT_MEDIA,
                new String[]{context.getPackageName(), record.mValues.getAsString("media_id")});
    }

    private static int deleteAll(Context context, Uri uri) {
        ContentResolver resolver = resolver(context, uri);
        if (resolver == null)
            return 0;
        return resolver.delete(uri, SELECT_PACKAGE, new String[]{context.getPackageName()});
    }

    public static boolean existHistoryVideo(Context context, String mediaId) {
        return exist(context, HistoryVideo.CONTENT_URI, mediaId);
    }

    public static Uri insertHistoryVideo(Context context, HistoryVideo historyVideo) {
        return insert(context, HistoryVideo.CONTENT_URI, historyVideo);
    }

    public static int updateHistoryVideo(Context context, HistoryVideo historyVideo) {
        return update(context, HistoryVideo.CONTENT_URI, historyVideo);
    }

    /**
     * Removes every history row of the calling app.
     */
    public static int deleteAllHistoryVideos(Context context) {
        return deleteAll(context, HistoryVideo.CONTENT_URI);
    }

    public static boolean existSubscription(Context context, String mediaId) {
        return exist(context, Subscription.CONTENT_URI, mediaId);
    }

    public static Uri insertSubscription(Context context, Subscription subscription) {
        return insert(context, Subscription.CONTENT_URI, subscription);
    }

    public static int updateSubscription(Context context, Subscription subscription) {
        return update(context, Subscription.CONTENT_URI, subscription);
    }

    /**
     * Removes every subscription row of the calling app.
     */
    public static int deleteSubscriptions(Context context) {
        return deleteAll(context, Subscription.CONTENT_URI);
    }
}
