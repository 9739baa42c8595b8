package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The rows of the application on the Android TV home screen (API 26+): a "recommendations"
 * channel (the previews of the push notifications go there), a channel with the favourite TV
 * channels, and the "Watch next" entry of the channel being watched. Everything is written
 * through the platform TvContract; on a device without the TV provider the calls only log.
 */
public class AndroidTVWrapper extends Wrapper {
    private final static String TAG = AndroidTVWrapper.class.getSimpleName();

    private final static String PREF_RECOMMEND = "AndroidTVChannel";
    private final static String PREF_WATCH_NEXT = "AndroidTVWatchNext";
    private final static String PREF_WATCH_NEXT_CHANNEL = "AndroidTVWatchNextChannel";

    /** Watch next is written at most once a minute. */
    private final static long NOTIFY_PERIOD = 60000L;
    private static long lastNotify = 0L;

    private static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WinTools.getContext() != null;
    }

    private static String appUri(String path) {
        return "content://" + WinTools.getContext().getPackageName() + "/" + path;
    }

    // <editor-fold desc="channels">

    /**
     * The recommendations channel; its id is kept in the "AndroidTVChannel" preference.
     */
    public static void initChannels() {
        if (!supported()) return;
        new Thread(() -> {
            long id = ensureChannel(GlobalVar.GlobalVars().getPrefLong(PREF_RECOMMEND, 0L),
                    WinTools.getString(R.string.b_tv_channel_recommend), appUri("home"));
            if (id > 0) GlobalVar.GlobalVars().setPrefLong(PREF_RECOMMEND, id);
        }).start();
    }

    /**
     * The favourite channels channel; its id is kept by NotificationWrapper.
     */
    public static void initTVChannels() {
        if (!supported()) return;
        new Thread(() -> {
            long id = ensureChannel(NotificationWrapper.getAndroidTVChannelId(),
                    WinTools.getString(R.string.b_tv_channel_favorites), appUri("channels"));
            if (id > 0) NotificationWrapper.setAndroidTvChannelId(id);
        }).start();
    }

    /**
     * Returns the id of the preview channel, made when it doesn't exist; 0 when the TV provider
     * can't be used.
     */
    private static long ensureChannel(long id, String name, String link) {
        Context context = WinTools.getContext();
        ContentResolver resolver = context.getContentResolver();
        try {
            if (id > 0 && exists(resolver, TvContract.buildChannelUri(id))) return id;
            ContentValues values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name);
            values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, link);
            Uri uri = resolver.insert(TvContract.Channels.CONTENT_URI, values);
            if (uri == null) return 0;
            long newId = ContentUris.parseId(uri);
            storeLogo(context, newId);
            TvContract.requestChannelBrowsable(context, newId);
            Log.i(TAG, "channel " + name + ": " + newId);
            return newId;
        } catch (SecurityException | IllegalArgumentException | IllegalStateException | SQLiteException | UnsupportedOperationException e) {
            Log.i(TAG, "channel " + name + ": " + e.getMessage());
            return 0;
        }
    }

    private static boolean exists(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{TvContract.BaseTvColumns._ID}, null, null, null)) {
            return cursor != null && cursor.getCount() > 0;
        }
    }

    /**
     * The application icon as the logo of the channel.
     */
    private static void storeLogo(Context context, long channelId) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            int size = 160;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, size, size);
            icon.draw(canvas);
            try (OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
                if (out != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            Log.i(TAG, "logo: " + e.getMessage());
        }
    }

    // </editor-fold>

    // <editor-fold desc="favourites">

    /**
     * Fills the favourites channel with one preview program per channel. Without a list the
     * favourite channels of the user are taken. done, when given, runs afterwards.
     */
    public static void AndroidTVFavoritesChannels(ChannelList[] channels, Runnable done) {
        if (!supported()) {
            if (done != null) done.run();
            return;
        }
        final ArrayList<ChannelList> list = new ArrayList<>();
        if (channels != null) {
            for (ChannelList c : channels) if (c != null) list.add(c);
        } else {
            Long[] favorites = UsersChannel.getFavorites();
            if (favorites != null) {
                for (Long id : favorites) {
                    if (id == null) continue;
                    ChannelList c = ChannelList.get(id);
                    if (c != null) list.add(c);
                }
            }
        }
        new Thread(() -> {
            writeFavorites(list);
            if (done != null) done.run();
        }).start();
    }

    private static void writeFavorites(ArrayList<ChannelList> list) {
        long channelId = NotificationWrapper.getAndroidTVChannelId();
        if (channelId <= 0) return;
        ContentResolver resolver = WinTools.getContext().getContentResolver();
        try {
            // The old programs of the channel go first; the list is written again in order.
            resolver.delete(TvContract.PreviewPrograms.CONTENT_URI,
                    TvContract.PreviewPrograms.COLUMN_CHANNEL_ID + "=?", new String[]{String.valueOf(channelId)});
            int weight = list.size();
            for (ChannelList channel : list) {
                ContentValues values = new ContentValues();
                values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
                values.put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_CHANNEL);
                values.put(TvContract.PreviewPrograms.COLUMN_TITLE, channel.name);
                values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, appUri("channel/" + channel.getId()));
                values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, String.valueOf(channel.getId()));
                values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight--);
                values.put(TvContract.PreviewPrograms.COLUMN_LIVE, 1);
                resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values);
            }
            Log.i(TAG, "favorites: " + list.size());
        } catch (SecurityException | IllegalArgumentException | IllegalStateException | SQLiteException | UnsupportedOperationException e) {
            Log.i(TAG, "favorites: " + e.getMessage());
        }
    }

    // </editor-fold>

    // <editor-fold desc="watch next">

    /**
     * Puts the channel being watched into "Watch next" with the position reached (ms: the time
     * of day of a live channel, the position in the video otherwise), and the playback into the
     * launcher wall's history.
     */
    public static void Notify(long position) {
        if (!supported()) return;
        long now = System.currentTimeMillis();
        if (now - lastNotify < NOTIFY_PERIOD) return;
        lastNotify = now;
        // The launcher wall of PatchWall boxes (it checks R.bool.xiaomi and the vendor itself).
        try {
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)
                PatchWall.Live(ScheduleContent.getScheduleContentCurrent(), position / 1000);
            else
                PatchWall.VOD(Content.getCurrent(), position);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        final ChannelList channel = ChannelList.getCurrent();
        if (channel == null) return;
        new Thread(() -> writeWatchNext(channel, position)).start();
    }

    private static void writeWatchNext(ChannelList channel, long position) {
        ContentResolver resolver = WinTools.getContext().getContentResolver();
        try {
            ContentValues values = new ContentValues();
            values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, TvContract.WatchNextPrograms.TYPE_CHANNEL);
            values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
            values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, channel.name);
            values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, appUri("channel/" + channel.getId()));
            values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, String.valueOf(channel.getId()));
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis());
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, (int) Math.min(Integer.MAX_VALUE, Math.max(0, position)));
            values.put(TvContract.WatchNextPrograms.COLUMN_LIVE, 1);

            long id = GlobalVar.GlobalVars().getPrefLong(PREF_WATCH_NEXT, 0L);
            long channelOfRow = GlobalVar.GlobalVars().getPrefLong(PREF_WATCH_NEXT_CHANNEL, 0L);
            if (id > 0 && channelOfRow == channel.getId()
                    && resolver.update(TvContract.buildWatchNextProgramUri(id), values, null, null) > 0) {
                return;
            }
            // Another channel: the old entry goes, a new one comes.
            if (id > 0) resolver.delete(TvContract.buildWatchNextProgramUri(id), null, null);
            Uri uri = resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values);
            if (uri != null) {
                GlobalVar.GlobalVars().setPrefLong(PREF_WATCH_NEXT, ContentUris.parseId(uri));
                GlobalVar.GlobalVars().setPrefLong(PREF_WATCH_NEXT_CHANNEL, channel.getId());
            }
        } catch (SecurityException | IllegalArgumentException | IllegalStateException | SQLiteException | UnsupportedOperationException e) {
            Log.i(TAG, "watch next: " + e.getMessage());
        }
    }

    // </editor-fold>
}
