/*
 * Writes watch history and promotional subscriptions to Xiaomi PatchWall through PatchWallUtils,
 * so that programs and videos appear there with a link back into the app. Each history method
 * returns early unless the xiaomi boolean resource is true and Vendor.isXiaomi() is non-zero. It
 * then looks up the record by its string id: an existing record is updated with a new position,
 * and otherwise a full record with posters, episode id and duration is inserted. Each link is a
 * content URI followed by an Intent URI suffix that targets TvLoginActivity.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.fenrerex.patchwall.support.media.HistoryVideo;
import com.fenrerex.patchwall.support.media.PatchWallUtils;
import com.fenrerex.patchwall.support.media.Subscription;

public class PatchWall extends Wrapper{
    private static final String TAG = PatchWall.class.getSimpleName();

    /**
     * Records a live schedule entry. The history id is the program id, while the link encodes the
     * channel id and the given time.
     */
    public static void PatchWallUtils(Schedule data,long time) {
        if(!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if(Vendor.isXiaomi()==0)return;
        String s = "content://" + WinTools.getContext().getPackageName() + "/schedule" + "/" + data.channel_id + "/" + time + "#Intent;action=SCHEDULE;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";
        String id = String.valueOf(data.program.getId());
        String poster = data.program.getImageAr("2:3") +"?w=480&h=720&crop=true";


        // A SecurityException or IllegalStateException is logged with its message, and other
        // runtime exceptions are printed too, so no runtime exception from these calls reaches the
        // caller.
        try {
            Log.i(TAG, "MI_STAT:" + id);

            if (PatchWallUtils.existHistoryVideo(WinTools.CurrentActivity(), id)) {
                    // Position is time minus the program start, or minus realTimestamp when that
                    // is positive. For example, time 1000 and timestamp 950 give 50, which is
                    // below 60, so nothing is written.
                    long position = time-data.timestamp;
                    if(data.realTimestamp>0) position = time-data.realTimestamp;
                    if(position<60) return;
                    // An existing record gets the poster, the position, and a duration of etm()
                    // minus the start timestamp.
                    HistoryVideo.Builder priorBuilder = new HistoryVideo.Builder(id, s, "0-"+data.program.age);
                    HistoryVideo historyVideo = priorBuilder.setVerticalPoster(poster)
                            .setCP(300003)
                            .setPosition(position)
                            .setDuration(data.etm()-data.timestamp)
                            .build();
                    PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), historyVideo);
                    Log.i(TAG, "NotifyLive updateHistoryVideo pos:"+position);
                    Log.i(TAG, "NotifyLive poster:"+poster+" pos:"+position);

            } else {
                // A new record follows the same position rule and also gets a horizontal poster
                // and the schedule's string id as its episode id.
                long position = time-data.timestamp;
                if(data.realTimestamp>0) position = time-data.realTimestamp;
                if(position<60) return;
                Log.i(TAG, "NotifyLive poster:"+poster+" pos:"+position);
                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, s, "0-"+data.program.age);
                    HistoryVideo video = builder.setVerticalPoster(poster)
                                    .setEpisodeId(data.getStrId())
                                    .setPosition(position)
                                    .setCP(300003)
                            .setVerticalPoster(poster)
                            .setHorizontalPoster(poster)
                            .setEpisodeId(data.getStrId())
                            .setPosition(position)
                            .setDuration(data.etm()-data.timestamp)
                                    .build();
                    Log.i(TAG, "NotifyLive: Add NotifyLive builder:" + builder.toString());
                Log.i(TAG, "NotifyLive:" + PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), video));

            }


        } catch (SecurityException | IllegalStateException error){
            Log.i(TAG, "NotifyLive: error" + error.getMessage());
            error.printStackTrace();
        } catch (RuntimeException error){
            error.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + error.getMessage());
        }
    }

    /**
     * Records a video episode. It does nothing when no activity is current, and it converts the
     * millisecond position to seconds.
     */
    public static void PatchWallUtilsVideo(Video data,int seria,long position) {
        if(Vendor.isXiaomi()==0)return;
        if(!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if(WinTools.getActivity() == null) {
            Log.i(TAG, "NotifyLive skip");
            return;
        }
        // Math.round on a float, so 1500 ms gives 2 and 1499 ms gives 1.
        long spos = Math.round(position / 1000f);
        // Video records are keyed by the negated id as text; for example, id 42 is stored under
        // "-42".
        String key = "" + -data.id;

        // The link carries the video id, the series number and the rounded position in seconds.
        String appLink = "content://" + WinTools.getContext().getPackageName() + "/video/"+data.id+"/"+seria+"/"+spos + "#Intent;action=VIDEOPLAY;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=ag.tv.a24h;component=ag.tv.a24h/.TvLoginActivity;end";
        Log.i(TAG, "MI_STAT:" + key);

        // An existing record only gets its position refreshed; the title, posters and episode id
        // are not sent again.
        if (PatchWallUtils.existHistoryVideo(WinTools.getContext(), key)) {

                HistoryVideo.Builder priorBuilder = new HistoryVideo.Builder(key, appLink, "0-"+data.age);
                priorBuilder.setCP(300003);
                priorBuilder.setPosition(spos);
                HistoryVideo historyVideo = priorBuilder.build();
                PatchWallUtils.updateHistoryVideo(WinTools.CurrentActivity(), historyVideo);
                Log.i(TAG, "NotifyLive appLink:"+appLink);
                Log.i(TAG, "NotifyLive updateHistoryVideo pos:"+spos);
        } else {
            String cover = data.getImage("cover") +"?w=480&h=720&crop=true";

            Uri uri = null;

                Log.i(TAG, "NotifyLive poster:"+cover+" pos:"+spos);
                HistoryVideo.Builder builder = new HistoryVideo.Builder(key, appLink, "0-"+data.age);
                // For a new record the duration is set equal to the current position.
                builder.setTitle(data.name).setCP(300003)
                        .setVerticalPoster(cover)
                        .setHorizontalPoster(cover)
                        .setEpisodeId(String.valueOf(seria))
                        .setPosition(spos).setDuration(spos);

                uri = PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), builder.build());
                Log.i(TAG, "NotifyLive appLink:"+appLink);
                Log.i(TAG, "NotifyLive:" + uri);
                Log.i(TAG, "NotifyLive builder" + builder);

        }
    }

    /**
     * An instance method, unlike the others, and it has no xiaomi check. It publishes a promo as a
     * PatchWall subscription keyed by the promo id, linking to the destination's deep link for
     * this package.
     */
    public void patchWallPacket(Filter.promoStandart data) {

        try {
                String id = String.valueOf(data.getId());
                Log.i(TAG, "promoStandart:" + data.title+" id:"+id);
                String app = WinTools.getContext().getPackageName();
                String intent = data.destination.getDeepLink(app);
                Log.i(TAG,"promoStandart:"+intent);
                Subscription.Builder builer = new  Subscription.Builder(id, intent);
                Subscription.Builder builder = builer
                        .setTitle(data.title)
                        .setHorizontalPoster(data.getTypeImage("wide") + "?w=450&h=300&crop=true");
                builder.setDescription(data.description);
                builder.setCP(300003);
                Subscription subscription = builder.build();
                // An existing subscription is replaced with the newly built one; a new one is
                // inserted and its returned URI logged. Any exception, including a
                // NullPointerException from a null URI, is printed.
                if (PatchWallUtils.existSubscription(WinTools.getContext(), id)) {
                    PatchWallUtils.updateSubscription(WinTools.getContext(), subscription);
                } else {
                    Uri uri = PatchWallUtils.insertSubscription(WinTools.getContext(), subscription);
                    Log.i(TAG, "packet uri: "+uri.toString());
                }
        } catch (SecurityException | IllegalStateException e){
            e.printStackTrace();
        } catch (RuntimeException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Live variant driven by ScheduleContent. It needs non-null content, a non-zero channel id,
     * and both a current Content and a current ChannelList, and returns silently if any of them is
     * absent.
     */
    public static void Live(ScheduleContent data, long time) {
        if(!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if(Vendor.isXiaomi()==0) return;
        if(data==null)return;
        if(data.content ==null)return;
        if(data.channel_id ==0)return;
        Content content = Content.getCurrent();
        if(content==null) return;
        ChannelList channel = ChannelList.getCurrent();
        if(channel==null) return;
        // The link comes from the current channel's deep link for the given time with source
        // "patchwall". The package name fills in the Intent suffix.
        String s = channel.getDeeplLink(time,"patchwall").toString();
        String app = WinTools.getContext().getPackageName();
        String appLink = s + "#Intent;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=" + app + ";component=" + app + "/.TvLoginActivity;end";
        // The id comes from data.content, but the poster and age come from Content.getCurrent(),
        // which may be a different object.
        String id = data.content.getStringId();
        String noteCover =content.getCover2x3();
            Log.i(TAG, "MI_POSTER: " + noteCover);
        try {
            Log.i(TAG, "MI_STAT:" + id);
            if (PatchWallUtils.existHistoryVideo(WinTools.CurrentActivity(), id)) {
                    // Uses the same 60 threshold and realTimestamp preference as PatchWallUtils.
                    // The duration is etm() minus timestamp.
                    long position = time-data.timestamp;
                if(data.realTimestamp>0) position = time-data.realTimestamp;
                if(position<60) return;
                HistoryVideo.Builder priorBuilder = new HistoryVideo.Builder(id, appLink, "0-"+content.age);
                HistoryVideo historyVideo = priorBuilder.setVerticalPoster(noteCover)
                        .setCP(300003)
                        .setPosition(position)
                            .setDuration(data.etm()-data.timestamp)
                            .build();
                    PatchWallUtils.updateHistoryVideo(WinTools.getContext(), historyVideo);
                    Log.i(TAG, "NotifyLive updateHistoryVideo pos:"+position);
                    Log.i(TAG, "NotifyLive poster:"+noteCover+" pos:"+position);

            } else {
                long position = time-data.timestamp;
                if(data.realTimestamp>0) position = time-data.realTimestamp;
                if(position<60) return;
                Log.i(TAG, "NotifyLive poster:"+noteCover+" pos:"+position);
                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, appLink, "0-"+content.age);
                HistoryVideo video = builder.setVerticalPoster(noteCover)
                                    .setEpisodeId(data.getStringId())
                                    .setPosition(position)
                                    .setCP(300003)
                            .setVerticalPoster(noteCover)
                            .setHorizontalPoster(noteCover)
                            .setEpisodeId(data.getStringId())
                            .setPosition(position)
                            .setDuration(data.etm()-data.timestamp)
                                    .build();
                    Log.i(TAG, "NotifyLive: Add NotifyLive builder:" + builder.toString());
                Log.i(TAG, "NotifyLive:" + PatchWallUtils.insertHistoryVideo(WinTools.CurrentActivity(), video));

            }


        } catch (SecurityException | IllegalStateException error){
            Log.i(TAG, "NotifyLive: error" + error.getMessage());
            error.printStackTrace();
        } catch (RuntimeException error){
            error.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + error.getMessage());
        }
    }

    /**
     * Records on-demand content. pos is in milliseconds and is rounded to whole seconds for the
     * record, while the deep link receives the unrounded pos.
     */
    public static void VOD(Content content,long pos){
            if(Vendor.isXiaomi()==0)return;
        if(!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)) return;
        if(content==null) return;
        Library library = Library.getCurrent();

        if(library==null) return;
        Activity activity = WinTools.CurrentActivity();
        if(activity==null)return;
        long position = Math.round(pos / 1000f);
        // The id is taken before content may be replaced by its parent. A child episode's record
        // therefore keeps the child's id, while the link, cover, age and series come from the
        // parent.
        String id = content.getStringId();


        String name = content.name;
        if(content.getParent()!=null){
            // A loaded parent prefixes the title; for example, parent "Show" and child "Pilot"
            // give "Show. Pilot".
            name = content.getParent().name + ". " + name;
            content = content.getParent();
        } else {
            // When only parent_id is known, the parent is fetched and stored on this content, and
            // then VOD runs again with this content. A load error drops the update.
            if(content.parent_id!=null && !content.parent_id.isEmpty()){
                // load the parent first, then repeat with it
                Content finalContent = content;
                Content.one(content.parent_id, new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content parent) {
                        finalContent.setParent(parent);
                        PatchWall.VOD(finalContent, pos);
                    }

                    @Override
                    public void onError(int message, Message error) {

                    }
                });
                // Returning here leaves all the writing to the load callback.
                return;
            }
        }

        String app = activity.getPackageName();
        String atp = content.getDeepLink("patchwall",library,pos).toString() + "#Intent;category=android.intent.category.LAUNCHER;launchFlags=0x20000000;package=" + app + ";component=" + app + "/.TvLoginActivity;end";
        Log.i(TAG, "MI_STAT:" + id);
        String cover;
        Uri uri = null;
        try {
            // An update carries only the new position. An insert sets the title, both covers, the
            // series as episode id and a duration of 0.
            if (PatchWallUtils.existHistoryVideo(activity, id)) {
                HistoryVideo.Builder priorBuilder = new HistoryVideo.Builder(id, atp, "0-"+content.age);
                priorBuilder.setCP(300003);
                priorBuilder.setPosition(position);
                HistoryVideo historyVideo = priorBuilder.build();
                PatchWallUtils.updateHistoryVideo(activity, historyVideo);
                Log.i(TAG, "NotifyLive appLink:"+atp);
                Log.i(TAG, "NotifyLive updateHistoryVideo pos:"+position);
            } else {
                cover = content.getCover2x3();

                Log.i(TAG, "NotifyVOD poster:"+cover+" pos:"+position);
                HistoryVideo.Builder builder = new HistoryVideo.Builder(id, atp, "0-"+content.age);
                builder.setTitle(name)
                        .setCP(300003)
                        .setDuration(0)
                        .setVerticalPoster(cover)
                        .setHorizontalPoster(cover)
                        .setEpisodeId(String.valueOf(content.series))
                        .setPosition(position);
                uri = PatchWallUtils.insertHistoryVideo(activity, builder.build());
                Log.i(TAG, "NotifyLive appLink:"+atp);
                Log.i(TAG, "NotifyLive:" + uri);
                Log.i(TAG, "NotifyLive builder" + builder);

            }
        }catch (SecurityException | NullPointerException e){
            // Only SecurityException and NullPointerException are caught here; other runtime
            // exceptions propagate to the caller.
            e.printStackTrace();
        }

    }
}
