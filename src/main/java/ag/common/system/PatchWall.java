/*
 * Publishes viewing progress and promo packets to the PatchWall content providers through
 * PatchWallUtils. PatchWallUtilsVideo stores a watched video and PatchWallUtils stores a schedule
 * item as history entries. Each one updates an existing entry by id or inserts a new one with
 * posters and a content-URI deep link. patchWallPackets clears all subscriptions, then re-creates
 * them from the promos of a loaded filter, handing each one to patchWallPacket.
 * PatchWallUtilsVideo, PatchWallUtils and patchWallPackets first return unless the boolean
 * resource flag is set and the vendor check is nonzero.
 */
package ag.common.system;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.util.Log;

import com.fenrerex.patchwall.support.media.HistoryVideo;
import com.fenrerex.patchwall.support.media.PatchWallUtils;
import com.fenrerex.patchwall.support.media.Subscription;

public class PatchWall {
    final private static String TAG  = "PatchWall";
    /**
     * Stores the progress of a video. current is in milliseconds and is rounded to whole seconds,
     * e.g. 125400 becomes 125. The method also returns early when no activity is available.
     */
    public static void PatchWallUtilsVideo(Video item, int media_num, long current) {
        if (Vendor.isXiaomi() == 0 || !WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if (WinTools.getActivity() == null) {
            Log.i(TAG, "NotifyLive skip");
            return;
        }
        long duration = (long) Math.round((float) current / 1000);
        // The history id is the video id with a minus sign, e.g. id 42 gives "-42". The same key
        // is used for the existence check, the update and the insert.
        String id = "" + -item.id;
        // The deep link carries the video id, the episode number and the resume position in
        // seconds. An intent fragment follows it, naming the VIDEOPLAY action and the login
        // activity as target.
        String appLink = "content://" + WinTools.getContext().getPackageName() + "/video/" + item.id + "/" + media_num + "/" + duration + "#Intent;action"
            + "=VIDEOPLAY;category=android.intent" + ".category.LAUNCHER;launchFlags=0x20000000;package=" + "ag.tv" + ".a24h;component=" + "ag.tv" + ".a24h/" + ".TvLoginActivity" + ";end";
        Log.i(TAG,"MI_STAT:" + id);
        // An existing entry only gets its position moved. Title, posters and episode id are set
        // only when the entry is first inserted.
        if (PatchWallUtils.existHistoryVideo(WinTools.getContext(), id)) {
            HistoryVideo.Builder builder = new HistoryVideo.Builder(id, appLink, "0-" + item.age).setCP(300003);
            builder.setPosition(duration);
            HistoryVideo historyVideo = builder.build();
            PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), historyVideo);
            Log.i(TAG, "NotifyLive appLink:" + appLink);
            Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + duration);
        } else {
            // The cover image URL, with sizing query parameters appended, serves as both the
            // vertical and the horizontal poster.
            String poster = item.getImage ("cover") + "?w=480&h=720&crop=true";
            Log.i(TAG, "NotifyLive poster:" + poster + " pos:" + duration);
            HistoryVideo.Builder builder = new HistoryVideo.Builder(id, appLink, "0-" + item.age);
            // Position and duration both receive the same elapsed-seconds value.
            builder.setTitle(item.name).setCP(300003).setVerticalPoster(poster)
                .setHorizontalPoster(poster).setEpisodeId(String.valueOf(media_num)).setPosition(duration).setDuration(duration);
            HistoryVideo historyVideo = builder.build();
            Uri uri = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), historyVideo);
            Log.i(TAG, "NotifyLive appLink:" + appLink);
            Log.i(TAG, "NotifyLive:" + uri);
            Log.i(TAG, "NotifyLive builder" + builder);
        }
    }

    /**
     * Stores the progress of a schedule item. current is subtracted from the schedule timestamps,
     * so it must use the same unit. The deep link carries the channel id and current.
     */
    public static void PatchWallUtils(Schedule schedule, long current) {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if (Vendor.isXiaomi() == 0) return;
        String appLink = "content://" + WinTools.getContext().getPackageName() + "/schedule/" + schedule.channel_id +
                "/" + current + "#Intent;action" + "=SCHEDULE;category=android.intent" + ".category.LAUNCHER;launchFlags=0x20000000;package=" + "ag.tv" + ".a24h;component=" + "ag.tv"
                + ".a24h/" + ".TvLoginActivity" + ";end";
        // The entry is keyed by program id, so every schedule item of one program shares a single
        // history entry.
        String id = String.valueOf(schedule.program.getId());
        String poster = schedule.program.getImageAr("2:3") + "?w=480&h=720&crop=true";
        try {
            Log.i(TAG,"MI_STAT:" + id);
            if (PatchWallUtils.existHistoryVideo(WinTools.CurrentActivity(), id)) {
                // Elapsed time counts from realTimestamp when it is positive, otherwise from
                // timestamp, and nothing is stored below 60. E.g. timestamp 1000, realTimestamp 0
                // and current 1030 give 30, so the method returns. With realTimestamp 950 the
                // result is 80 and it proceeds.
                long duration = current - schedule.timestamp;
                if (schedule.realTimestamp > 0) duration = current - schedule.realTimestamp;
                if ( duration < 60) return;
                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, appLink, "0-" + schedule.program.age);
                // Duration is the scheduled length, etm() minus timestamp, whatever realTimestamp
                // holds.
                builder.setVerticalPoster(poster).setCP(300003).setPosition(duration).setDuration(schedule.etm() - schedule.timestamp);

                HistoryVideo historyVideo = builder.build();
                PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), historyVideo);
                Log.i(TAG, "NotifyLive updateHistoryVideo pos:" + duration);
                Log.i(TAG, "NotifyLive poster:" + poster + " pos:" + duration);
            } else {
                long duration = current - schedule.timestamp;
                if (schedule.realTimestamp > 0) duration = current - schedule.realTimestamp;
                if ( duration < 60) return;
                Log.i(TAG, "NotifyLive poster:" + poster + " pos:" + duration);
                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, appLink, "0-" + schedule.program.age);
                // New entries also get the schedule's string id as episode id, plus a horizontal
                // poster.
                builder.setVerticalPoster(poster).setEpisodeId(schedule.getStrId()).setPosition(duration).setCP(300003)
                        .setVerticalPoster(poster).setHorizontalPoster(poster).setEpisodeId(schedule.getStrId()).setPosition(duration)
                        .setDuration(schedule.etm() - schedule.timestamp);

                Log.i(TAG,"NotifyLive: Add NotifyLive builder:" + builder.toString());
                Uri uri = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), builder.build());
                Log.i(TAG,"NotifyLive:" + uri);
            }
        } catch (SecurityException | IllegalStateException e) {
            // Security, state and any other runtime failures from the provider calls are logged
            // and swallowed rather than passed to the caller.
            Log.i(TAG,"NotifyLive: error"+ e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG,"NotifyLive: error2"+ e.getMessage());
        }
    }

    public static void patchWallPackets(){
        if (!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if (Vendor.isXiaomi() == 0) return;
        // Deleting before the asynchronous load leaves the list empty if the load fails or has no
        // promos.
        PatchWallUtils.deleteSubscriptions(WinTools.getContext());
        // Loads filter 9540. onError does nothing, so a failed load leaves subscriptions cleared.
        Filter.public_load_auth (9540, new Filter.LoaderOn () {
            @Override
            public void onLoad (Filter item) {
                if (item == null || item.promo_standarts == null || item.promo_standarts.length == 0) return;
                // Clearing again when the result arrives leaves exactly the promos of this
                // response.
                PatchWallUtils.deleteSubscriptions(WinTools.getContext());
                for (Filter.promoStandart p : item.promo_standarts) patchWallPacket(p);
            }
            @Override
            public void onError (int error, Message message) {
            }
        });

    }

    /**
     * Writes one promo as a subscription, updating it by id or inserting it. This method has no
     * flag or vendor check of its own. Every exception, including one from a null insert result,
     * is printed and swallowed, so one bad promo does not stop the loop in patchWallPackets.
     */
    public static void patchWallPacket (Filter.promoStandart item){
        try {
            String id = String.valueOf(item.getId());
            Log.i(TAG, "promoStandart:" + item.title + " id:" + id);
            // The deep link comes from the promo's destination and is built against this app's
            // package name.
            String app_link = item.destination.getDeepLink (WinTools.getContext().getPackageName());
            Log.i(TAG, "promoStandart:" + app_link);
            Subscription.Builder builder = new Subscription.Builder(id, app_link);
            builder.setTitle (item.title).setHorizontalPoster (item.getTypeImage("wide") + "?w=450&h=300&crop=true");
            builder.setDescription(item.description);
            builder.setCP(300003);
            if (PatchWallUtils.existSubscription(WinTools.getContext(), id)) {
                PatchWallUtils.updateSubscription(WinTools.getContext(), builder.build());
            } else {
                Uri uri = PatchWallUtils.insertSubscription(WinTools.getContext(), builder.build());
                Log.i(TAG,"packet uri: "+ uri.toString ());
            }

        } catch (SecurityException | IllegalStateException e ) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
