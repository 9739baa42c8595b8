/*
 * Runs the seek bar overlay shown over full-screen playback. It builds a row of preview thumbnails
 * around a candidate position and lets the user move that position with the remote before
 * committing it. Events from the rest of the app feed it the playback position, the duration, the
 * playback type and show/hide requests. Left/right keys step the candidate to the neighbouring
 * screenshot seek point or by an accelerating number of seconds, and each step broadcasts
 * "seek_progress" and reloads previews. Previews are downloaded over HTTP and cached in a map.
 * Enter passes the candidate to play(), which acts according to the playback type, and a static
 * show flag with its timestamp is shared by every instance.
 */
package ag.a24h._leanback.playback.controls;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.system.UserAgent;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

public class SeekBarFragment extends Base24hFragment {
    protected static final String TAG = SeekBarFragment.class.getSimpleName();
    /**
     * One HTTP client serves every preview download; onCreateView sets its user agent.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    private FrameLayout screenShorts;
    private TextView noArchive;
    private FrameLayout timeLineFocus;

    /**
     * Five visible preview slots: first and prev before the main frame, next and last after it.
     */
    protected ImageView mainImage, prevImage, firstImage, nextImage, lastImage;
    protected CardView mainCard, prevCard, firstCard, nextCard, lastCard;
    protected long progressTime = 0;   ///< время просмотра сейчас

    /**
     * Candidate position the user is browsing, kept apart from progressTime until play() commits
     * it; it is seeded by the first "progress" event, re-based in showSeekBar and replaced on
     * every accepted seek.
     */
    protected long currentProgressTime = 0;
    /**
     * Set while clearBitmaps runs.
     */
    boolean isClearing = false;

    /**
     * One pending request per preview slot index; showTime uses indices 0 to 13, so at most one
     * download per slot is in flight.
     */
    private final RequestHandle[] requestHandles = new RequestHandle[21];
    /**
     * Decoded previews keyed exactly as showTime looks them up, so a cached frame is found without
     * a new request.
     */
    protected final HashMap<Long, Bitmap> bitmaps = new HashMap<>();
    /**
     * Static, so isShow() and isHideTime() answer for whichever instance last changed them.
     */
    private static boolean bShow = false;
    private static long hideTime;

    /**
     * Stream length in ms as reported by the "duration" event, or taken from the content for
     * pack_shot; it bounds seeks and previews for non-live types.
     */
    protected long duration = 0;
    /**
     * Time of the last accepted left/right seek; it throttles repeats to one per 100 ms and resets
     * the step in initDx after a 1 s pause.
     */
    protected long lastTimeClick = 0;

    /**
     * dx is the step in seconds (10 to 60) used by seekNext/seekPrev; intLastTime marks when the
     * current run of presses on one key began.
     */
    private long dx = 10, intLastTime = 0;
    private int lastKey = 0;

    /**
     * Schedule entry used to scale live progress and announced as "current_schedule" after a
     * successful live play.
     */
    private ScheduleContent currentScheduleContent;
    private int currentProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound here before any event reaches clear() or showSeekBar(), which
        // use them directly.
        mMainView = inflater.inflate(R.layout.fragment_seek_bar, container, false);
        init();
        screenShorts = mMainView.findViewById(R.id.screen_shorts);
        noArchive = mMainView.findViewById(R.id.no_archive);
        timeLineFocus = mMainView.findViewById(R.id.time_line_focus);

        mainImage = (ImageView)mMainView.findViewById(R.id.main_image);
        prevImage = (ImageView)mMainView.findViewById(R.id.main_prev);
        firstImage = (ImageView)mMainView.findViewById(R.id.main_first);
        nextImage = (ImageView)mMainView.findViewById(R.id.main_next);
        lastImage = (ImageView)mMainView.findViewById(R.id.main_last);

        mainCard = (CardView)mMainView.findViewById(R.id.main_image_card);
        prevCard = (CardView)mMainView.findViewById(R.id.main_prev_card);
        firstCard = (CardView)mMainView.findViewById(R.id.main_first_card);
        nextCard = (CardView)mMainView.findViewById(R.id.main_next_card);
        lastCard = (CardView)mMainView.findViewById(R.id.main_last_card);
        client.setUserAgent(UserAgent.getUserAgent());
        return mMainView;
    }

    /**
     * Every change of the flag, showing or hiding, restarts the timer that isHideTime() measures.
     */
    public static void setShow(boolean show) {
        bShow = show;
        Log.i(TAG,"isShow: "+show);
        hideTime = System.currentTimeMillis();
    }

    /**
     * True once more than 300 ms have passed since the last setShow; e.g. after a call at t =
     * 1,000 ms it stays false until t = 1,301 ms.
     */
    public static boolean isHideTime() {
        return System.currentTimeMillis() - hideTime > 300;
    }

    public static boolean isShow() {
        return bShow;
    }

    /**
     * Resetting progressTime to 0 makes the next "show_seek_bar" ask for the bar to be hidden
     * until a new "progress" event arrives; the cached previews and images are dropped so frames
     * from another stream are not shown.
     */
    protected void clear() {
        progressTime = 0;
        bitmaps.clear();

        mainImage.setImageDrawable(null);
        prevImage.setImageDrawable(null);
        firstImage.setImageDrawable(null);
        nextImage.setImageDrawable(null);
        lastImage.setImageDrawable(null);

        // CENTER_INSIDE keeps the thumbnail proportions; FIT_XY stretches it and is chosen only
        // for a live channel whose aspect ratio is "16:9" or for a non-live DRM stream.
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            if (ChannelList.getCurrent() != null && ChannelList.getCurrent().getAspectRatio().equals("16:9"))
                scaleType = ImageView.ScaleType.FIT_XY;
        }else{
            if (Stream.isDRM()) scaleType = ImageView.ScaleType.FIT_XY;
        }

        if (ChannelList.getCurrent() != null)
            Log.i(TAG, "scaleType: "+scaleType+" pbo: "+PlaybackObjectType.getPlaybackObjectType()+" ar: "+ChannelList.getCurrent().getAspectRatio());
        mainImage.setScaleType(scaleType);
        prevImage.setScaleType(scaleType);
        firstImage.setScaleType(scaleType);
        nextImage.setScaleType(scaleType);
        lastImage.setScaleType(scaleType);
    }

    @Override
    protected void onEvent(String event, long var, Intent intent) {
        super.onEvent(event, var, intent);
        switch (event) {
            case "schedule":
                showSchedule((ScheduleContent)intent.getSerializableExtra("obj"));
                break;
            case "duration":
                if (var > 0)
                {
                    // seek runs before the new value is stored, so it still checks the candidate
                    // against the previous duration.
                    if (duration != var) seek(currentProgressTime);
                    duration = var;
                    // For pack_shot the content's duration in seconds replaces the reported one,
                    // e.g. 5400 becomes 5,400,000 ms, and 0 falls back to 10 minutes (600,000 ms).
                    if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot)
                        if (Content.getCurrent() != null)
                        {
                            duration = Content.getCurrent().duration * 1000L;
                            if (duration == 0) duration = 10 * 60 * 1000;
                        }
                }
                break;
            case "playback_object_type":
            case "update_screens":
                // Previews are re-requested only while the bar is up and showing screenshots or
                // the no-archive notice; clear() runs afterwards in every case, and the images
                // come back because seek draws them 10 ms later.
                if (isShow()&& mMainView.getVisibility() == View.VISIBLE) {
                    if (this.screenShorts.getVisibility() == View.VISIBLE || noArchive.getAlpha() > 0) {
                        Log.i(TAG, "currentProgress:" + currentProgressTime);
                        seek(currentProgressTime);
                    }
                }
                clear();
                break;
            case "progress":
                progressTime = var;
                // Only the first position seeds the candidate; later progress events leave it
                // alone, so playback advancing does not overwrite what the user is browsing.
                if (currentProgressTime==0) currentProgressTime=var;
                break;
            case "channel":
            case "play_stream":
            case "play_library":
                clear();
                break;
            case "hide_seek_bar":
                setShow(false);
                mMainView.setVisibility(View.GONE);
                break;
            case "seek_bar_prev":
            case "seek_bar_next":
            case "seek_bar_next_quick":
            case "hide_controls":
            case "hide_all_controls":
            case "show_epg":
                // Each of these events hides the bar without touching the candidate.
                setShow(false);
                mMainView.setVisibility(View.GONE);
                break;
            case "show_seek_bar":
                // With no playback position known yet, the bar asks to be hidden rather than open
                // at time 0.
                if (progressTime == 0)
                    action("hide_seek_bar", 0L);
                else
                {
                    showSeekBar();
                }

                break;
        }
    }


    /**
     * Opens the bar. It picks between the screenshot strip and the no-archive notice, re-bases the
     * candidate on the playback position, then draws previews and broadcasts the position through
     * seek.
     */
    protected void showSeekBar() {
        noArchive.setAlpha(0f);
        noArchive.setFocusable(false);
        this.screenShorts.setVisibility(View.VISIBLE);
        // A live channel with no archive days gets the notice instead of the strip; the notice
        // fades in over 100 ms and is made focusable, and the view takes focus 10 ms later.
        if ((PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)
            && ChannelList.getCurrent() != null
            && ChannelList.getCurrent().archivedDays == 0) {
            this.noArchive.setVisibility(View.VISIBLE);
            this.noArchive.animate().alpha(1F).setDuration(100).start();
            this.screenShorts.setVisibility(View.GONE);
            noArchive.setFocusable(true);
            new Handler().postDelayed(() -> {
                mMainView.requestFocus();
            }, 10);
        }
        Log.i(TAG, "showSeekBar");

        Log.i(TAG, "hasScreenShort: "+Stream.hasScreenShort());
        // The timeline focus area appears only when the stream reports screenshots.
        this.timeLineFocus.setVisibility(Stream.hasScreenShort() ? View.VISIBLE : View.GONE);
        setShow(true);
        mMainView.setVisibility(View.VISIBLE);
        mMainView.requestFocus();

        showSchedule(ScheduleContent.getScheduleContentCurrent());

        currentProgressTime = progressTime;
        // Live positions are epoch ms, so a position within 20 s of now is pulled back to 10 s
        // before now; a vod position counted from the stream start is far below the clock and
        // keeps its value.
        if (currentProgressTime+20000 > System.currentTimeMillis())
            currentProgressTime = System.currentTimeMillis() - 10000;
        // Floors to a multiple of 10 s, e.g. 125,400 becomes 120,000.
        currentProgressTime = currentProgressTime/10000*10000;

        // The main, first, next and last cards are hidden here, and showTime makes visible each
        // card it fills.
        mainCard.setVisibility(View.GONE);

        firstCard.setVisibility(View.GONE);
        lastCard.setVisibility(View.GONE);

        mainCard.setVisibility(View.GONE);

        nextCard.setVisibility(View.GONE);
        lastCard.setVisibility(View.GONE);

        // Draws the previews at once; seek below broadcasts the position and repeats the drawing
        // after 10 ms.
        if (currentProgressTime > 0)
            showTime(currentProgressTime);

        seek(currentProgressTime);
        Log.i(TAG, "currentProgressTime: "+currentProgressTime);
    }

    /**
     * This is posted to the main thread from showTime. It keeps only entries whose key lies
     * within ±50,000 of currentProgressTime. isClearing makes an overlapping call return at once
     * instead of running a second pass.
     */
    protected synchronized void clearBitmaps() {
        if (isClearing) return;
        isClearing = true;
        try {
            ArrayList<Long> key = new ArrayList<>();
            long it = currentProgressTime;
            for (Map.Entry<Long, Bitmap> entry : bitmaps.entrySet()) {
                if (entry.getKey() >= it - 50 * 1000 && entry.getKey() <= it + 50 * 1000) continue;
                key.add(entry.getKey());
            }
            Log.i(TAG, "clear: "+key.size());
            for(Long s : key)
            {
                bitmaps.remove(s);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } finally {
            isClearing = false;
        }
    }

    /**
     * Requests the previews for a position. It uses the stream's screenshot seek points when they
     * exist and fixed 10 s steps otherwise, then posts a trim of the cache.
     */
    protected void showTime(long time) {
        // A stream that reports no screenshots gets no previews and no cache trim.
        if (Stream.hasScreenShort()) {
            if (Stream.current != null && Stream.current.screenShots != null && Stream.current.screenShots.seekPoints != null) {
                long seek = 0;
                int iSeek = 0;
                // iSeek counts the points before time, so the first point at or after time is the
                // main frame and the neighbours are fetched by index; e.g. points 0, 10, 20, 30,
                // 40 with time 35 give iSeek 4 and main 40. If no point reaches time, nothing is
                // requested.
                for (long sec : Stream.current.screenShots.seekPoints) {
                    if (sec < time) {
                        iSeek++;
                        continue;
                    }
                    seek = sec;
                    // Slots 7 and 13 have no view, so they only fill the cache one step beyond the
                    // visible row; indices 7 to 13 keep these requests apart from those in the 10
                    // s branch.
                    showTime(7, null, null, Stream.current.screenShots.get(iSeek - 3));
                    showTime(8, firstImage, firstCard, Stream.current.screenShots.get(iSeek - 2));
                    showTime(9, prevImage, prevCard, Stream.current.screenShots.get(iSeek - 1));
                    showTime(10, mainImage, mainCard, seek);
                    showTime(11, nextImage, nextCard, Stream.current.screenShots.get(iSeek + 1));
                    showTime(12, lastImage, lastCard, Stream.current.screenShots.get(iSeek + 2));
                    showTime(13, null, null, Stream.current.screenShots.get(iSeek + 3));
                    Log.i(TAG, "ShowNext:" + iSeek + " - ok");
                    break;
                }
                Log.i(TAG, "ShowNext:" + iSeek);
            } else {
                // Previews lie 10 s apart from 30 s before to 30 s after time; slots 0 and 6 are
                // prefetches with no view.
                showTime(0, null, null, time - 30 * 1000L);
                showTime(1, firstImage, firstCard, time - 20 * 1000L);
                showTime(2, prevImage, prevCard, time - 10 * 1000L);
                showTime(3, mainImage, mainCard, time);
                showTime(4, nextImage, nextCard, time + 10 * 1000L);
                showTime(5, lastImage, lastCard, time + 20 * 1000L);
                showTime(6, null, null, time + 30 * 1000L);
            }
            try {
                // The trim is queued on the main looper and runs after the current work finishes.
                new Handler(Looper.getMainLooper()).post(this::clearBitmaps);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the preview URL for the current playback type. ms is the cache key form of the time
     * and msOut the raw time; any type not listed gets an empty string.
     */
    protected String getUrl(long ms, long msOut)
    {
        String sImgUrl = "";
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
            case pack_shot:
                // The base prefers screenshotURL and falls back to img; the name uses ms when img
                // is set and msOut otherwise.
                String surl = Stream.current.screenshotURL == null? Stream.current.img : Stream.current.screenshotURL;
                sImgUrl = surl + msOut + ".jpg";
                if (Stream.current.img != null)
                    sImgUrl = surl + ms + ".jpg";
                if (Stream.current.drm != null && Stream.current.drm.thumbUrl != null)
                {
                    // A DRM thumbnail template takes the raw time in seconds, e.g. msOut 125,000
                    // puts "125" in place of {TIME}.
                    sImgUrl = Stream.current.drm.thumbUrl.replace("{TIME}", String.valueOf(msOut / 1000L));
                    Log.i(TAG, "DRM: " + sImgUrl);
                }
                break;
            case trailer:
                if (Trailers.currentTrailerStream != null)
                    sImgUrl = Trailers.currentTrailerStream.img + ms + ".jpg";
                break;
            case live:
                if (Stream.current != null)
                {
                    // During a blackout every live preview at that time uses the configured
                    // blackout screenshot.
                    if (BlackOut.isBlackOutNow(ms))
                        sImgUrl = Configuration.getCatchupBlackoutMattressScreenshotUrl();
                    else
                        sImgUrl = Stream.current.img + ms + ".jpg";
                    Log.i(TAG, "img: "+sImgUrl);
                }
                break;
        }
        return sImgUrl;
    }
    /**
     * Fills one preview slot. It rejects times past the end, derives the cache key, hides non-live
     * slots outside (0, duration], serves cached frames, and otherwise cancels the slot's previous
     * request and starts a download whose result is cached and shown.
     */
    protected void showTime(int i, ImageView image, CardView card, long seek) {
        long time = seek;
        switch (PlaybackObjectType.getPlaybackObjectType()){
            case trailer:
                Log.i(TAG, "seek time:"+seek+" duration: "+duration);
                if (seek > duration)
                {
                    if (image != null)
                    {
                        image.setImageDrawable(null);
                        if (card != null) card.setVisibility(View.GONE);
                    }
                    Log.i(TAG, "SeepTime");
                    return;
                }
                break;
            case live:
                // A live frame later than now does not exist yet, so the slot is emptied and
                // hidden.
                if (seek > System.currentTimeMillis())
                {
                    if (image != null)
                    {
                        image.setImageDrawable(null);
                        if (card != null) card.setVisibility(View.GONE);
                    }
                    Log.i(TAG, "SeepTime");
                    return;
                }
                break;
            case vod:
            case pack_shot:
                Log.i(TAG, "seek time:"+seek+" duration: "+duration);
                if (seek > duration)
                {
                    if (image != null)
                    {
                        image.setImageDrawable(null);
                        if (card != null) card.setVisibility(View.GONE);
                    }
                    Log.i(TAG, "SeepTime");
                    return;
                }
                break;
        }

        // without screenshot metadata previews are keyed by seconds rounded down to 10
        seek = seek/10000L*10L;
        // With screenshot metadata the raw value stays the key instead, e.g. 125,000 stays 125,000
        // rather than becoming 120.
        if (Stream.current != null && Stream.current.screenShots != null) seek = time;

        if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live)
        {
            // For non-live types the bound is checked on the raw time, so a slot before the start
            // or after the end is hidden even if its key looks valid.
            if (card != null && getContext() != null)
                card.setCardBackgroundColor(getContext().getResources().getColor(R.color.background_base));
            if (time <= 0 || time > duration) {
                if (card != null) card.setVisibility(View.GONE);
                return;
            }
        }

        if (card != null) card.setVisibility(View.VISIBLE);
        // A cached frame is shown without any request; a null entry counts as missing and is
        // fetched again.
        if (bitmaps.get(seek) != null)
        {
            if (image != null) {
                image.setImageBitmap(bitmaps.get(seek));
                Log.i(TAG, "Bitmap:" + seek + " buff");
                if (card != null) card.setVisibility(View.VISIBLE);
            }
            return;
        }

        String sImgUrl = getUrl(seek, time);

        // The earlier request for the same slot is cancelled before the new handle takes its
        // place, so only the latest target for that slot stays pending.
        if (requestHandles[i] != null)
        {
            requestHandles[i].cancel(true);
        }

        final long start = System.currentTimeMillis();
        Log.i(TAG, "Bitmap:" + seek + " load:"+  i );
        // The key is copied into a variable that is never reassigned, because the callback cannot
        // capture seek, which this method reassigns.
        long nTime = seek;
        try {
            requestHandles[i] = client.get(getContext(), sImgUrl, null, "image/jpeg", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] data) {
                    Log.i(TAG, "showImage: ok "+sImgUrl+" load time: "+(System.currentTimeMillis() - start));
                    try {
                        Log.i(TAG, "Preview data url: " + sImgUrl + " seekChanged:" + nTime + " view:" + TimeFunc.timeShort().format(nTime * 1000L) + " size: " + data.length);
                        // Clearing the handle marks the slot as having no pending request.
                        requestHandles[i] = null;
                        if (data.length == 0) {
                            Log.i(TAG, "Preview url: " + "Zero:" + nTime + " view:" + TimeFunc.timeShort().format(nTime * 1000L));
                        }
                        // Data that does not decode yields null, which is stored, so a later
                        // lookup treats that time as uncached.
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);

                        bitmaps.put(nTime, bm);
                        Log.i(TAG, "Bitmap:" + nTime + " put:"+  i );

                        if (image != null) {
                            if (card != null) card.setVisibility(View.VISIBLE);
                            image.setImageBitmap(bm);
                        }
                    }  catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Log.i(TAG, "error Preview url: " + sImgUrl +" "+ e.getMessage() );
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable e) {
                    // The slot is freed so the next request for it has nothing to cancel; the card
                    // is shown and its image is left as it was.
                    requestHandles[i] = null;
                    Log.i(TAG, "error Preview url: " + sImgUrl +" "+ e.getMessage() + " status: " + statusCode+" time:"+ TimeFunc.timeShort().format(time) );
                    if (image != null) {
                        if (card != null) card.setVisibility(View.VISIBLE);
                        Log.i(TAG, "showImage: ok => "+sImgUrl);
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Running out of memory while starting a request asks the current activity to free
            // memory; the preview is simply not loaded.
            if (WinTools.getActivity() != null)
                WinTools.getActivity().freeMemory();
        }
    }

    /**
     * Moves the candidate. It rejects invalid positions per type, broadcasts "seek_progress",
     * updates the progress display, stores the candidate and schedules the previews.
     */
    protected void seek(long progressTime) {
        Log.i(TAG, "seek: "+progressTime);
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case pack_shot:
            case vod:
            case trailer:
                // Negative positions are ignored; a position past the end shows the previews at
                // the end and leaves the candidate and broadcast unchanged.
                if (progressTime < 0) return;
                if (progressTime > duration) {
                    showTime(duration);
                    Log.i(TAG, "skip duration: " + progressTime);
                    return;
                }
                break;
            case live:
                // A live position where the channel is unavailable (checked in seconds) is refused
                // and the candidate stays where it was.
                if (ChannelList.getCurrent() != null && ChannelList.getCurrent().NotAvailableGlobal(progressTime/1000))
                {
                    return;
                }
                break;
        }
        Log.i(TAG, "seek_progress: "+progressTime);
        action("seek_progress", progressTime);

        progress(progressTime);
        // The event and progress above use the requested value; only the stored candidate is
        // clamped to now floored to 10 s.
        if (progressTime > System.currentTimeMillis()) progressTime = System.currentTimeMillis()/10000L*10000L;

        currentProgressTime = progressTime;
        long finalProgressTime = progressTime;
        // The previews are drawn 10 ms later and only if no newer seek has replaced the candidate,
        // so fast key repeats load just the final position.
        new Handler().postDelayed(()-> {
            if (finalProgressTime == currentProgressTime && currentProgressTime > 0)
                showTime(finalProgressTime);
        }, 10);
    }

    protected void PlayVod(long progress){
        // Restarts library playback of the current content from the position in seconds (ms /
        // 1000); the result callback does nothing.
        Library.getCurrent().startPlayBack(true, Content.getCurrent(), true, progress / 1000, false , (type) -> {
        });
    }

    /**
     * Commits the candidate. Live restarts the channel at that time and handles the age and
     * payment results; vod and trailer send "seek_play"; pack_shot restarts playback; vod and
     * pack_shot also show a still frame of the target.
     */
    protected void play() {
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case live: {
                ChannelList channel = ChannelList.getCurrent();
                if (channel == null) return;
                // The start is in seconds floored to 10, e.g. 1,234,567 ms gives 1230.
                final long start = currentProgressTime/10000L*10;
                // This URL is only logged.
                String sImgUrl = getUrl(currentProgressTime/10000L*10, currentProgressTime/10000L*10);
                Log.i(TAG, "bitmapUrl: " + sImgUrl + " time: " + currentProgress);
                channel.startPlayBack(start, true, Content.getCurrent(), null, (type) -> {
                    action("hide_controls", 0L);
                    switch (type) {
                        case ok:
                            // On success the schedule entry at the start time becomes current, the
                            // bar is hidden, the stored entry is announced, and the controls are
                            // hidden again 100 ms later.
                            channel.currentSchedule(start, new ScheduleContent.LoaderOne() {
                                @Override
                                public void onLoad(ScheduleContent object) {
                                    ScheduleContent.setScheduleContentCurrent(object);
                                }

                                @Override
                                public void onError(int error, Message message) {
                                    GlobalVar.GlobalVars().error(message, 4L);
                                }
                            });
                            action("hide_seek_bar", 0L);
                            if (currentScheduleContent != null)
                                action("current_schedule", currentScheduleContent.getId(), currentScheduleContent);
                            new Handler().postDelayed(()-> {
                                action("hide_controls", 0L);
                            }, 100);
                            break;
                        case age:
                            // An age restriction asks for parental control; passing records the
                            // access time and calls play() again with the same candidate, and
                            // cancelling hides playback.
                            ParentControl.parentControlCheck(new ParentControlCallback() {
                                @Override
                                public void success() {
                                    AgeTime.setAccessTime();
                                    play();
                                }

                                @Override
                                public void cancel() {
                                    action("hide_playback", 0L);
                                }
                            });
                            break;
                        case access:
                            action("hide_controls", 0L);
                            // A dialog opens only when payment is enabled and an activity exists;
                            // cancelling hides playback, while a dismissal that is not a cancel
                            // retries play().
                            if (PlaybackManagerFragment.payAvailable && WinTools.CurrentActivity() != null) {
                                PayDialog p = new PayDialog(WinTools.getActivity());
                                p.setChannelList(channel, start);
                                p.setShowContent(true);
                                p.setOnCancelListener((dialog)->{
                                    Log.i(TAG, "CancelPay");
                                    action("hide_playback", 1L);
                                });
                                p.setOnDismissListener((dialog)->{
                                    if (p.isCancel())
                                        action("hide_playback", 1L);
                                    else
                                        play();
                                });
                                p.show();
                            }
                            break;
                    }
                });

                break;
            }
            case vod:
                action("hide_seek_bar", 0L);
                action("seek_play", currentProgressTime);
                String sImgUrl = getUrl(currentProgressTime, currentProgress);
                Log.i(TAG, "bitmapUrl: " + sImgUrl + " time: " + currentProgress);
                long un = currentProgressTime;
                // The still frame is announced with the target time and its preview URL, built
                // with the raw time in both arguments.
                action("show_stop_kadr", un, new Name(un, getUrl(un, un)));
                break;

            case pack_shot:
                action("hide_seek_bar", 0L);
                // pack_shot starts a new playback at the target instead of sending "seek_play".
                PlayVod(currentProgressTime);
                sImgUrl = getUrl(currentProgressTime, currentProgress);
                Log.i(TAG, "bitmapUrl: " + sImgUrl + " time: " + currentProgress);
                long un1 = currentProgressTime;
                action("show_stop_kadr", un1, new Name(un1, getUrl(un1, un1)));
                break;
            case trailer:
                action("hide_seek_bar", 0L);
                action("seek_play", currentProgressTime);
                new Handler().postDelayed(()-> {
                    action("hide_controls", 0L);
                }, 100);
                break;
        }
    }

    /**
     * Returns the first seek point strictly after the candidate. With no such point, it floors the
     * candidate to 10 s and adds dx seconds, e.g. 125,000 with dx 20 gives 140,000.
     */
    protected long seekNext() {
        if (Stream.current != null && Stream.current.screenShots != null && Stream.current.screenShots.seekPoints != null)
            for (long sec : Stream.current.screenShots.seekPoints)
                if (sec > currentProgressTime) return sec;
        long msSeek = currentProgressTime/10000L*10000L;
        msSeek = msSeek + dx*1000;
        Log.i(TAG, "seekNext: "+msSeek);
        return msSeek;

    }

    /**
     * Returns the last seek point before the candidate once a point at or after it is met, or 0 if
     * the first point already reaches it. When every point is earlier, the loop ends and the 10 s
     * arithmetic applies instead.
     */
    protected long seekPrev() {
        long last = 0;
        if (Stream.current != null && Stream.current.screenShots != null && Stream.current.screenShots.seekPoints != null) {
            for (long sec : Stream.current.screenShots.seekPoints) {
                if (sec < currentProgressTime) {
                    last = sec;
                    continue;
                }
                return last;
            }
        }

        long msSeek = currentProgressTime/10000L*10000L;
        msSeek = msSeek - dx*1000;
        // The step never goes below the start, e.g. 5,000 with dx 10 gives 0.
        if (msSeek < 0) msSeek = 0;
        Log.i(TAG, "seekPrev: "+msSeek);
        return msSeek;
    }

    /**
     * Speeds up the step while one key is held. A new key, or more than 1 s since the last
     * accepted seek, restarts at 10 s, and then the run length sets dx: over 2 s gives 20, over 5
     * s 30, over 7 s 40, over 8 s 50, over 10 s 60; e.g. a 6 s run gives 30.
     */
    private void initDx(KeyEvent event) {

        long lastTime = System.currentTimeMillis();

        if (lastKey != event.getKeyCode())
        {
            lastKey = event.getKeyCode();
            dx = 10;
            intLastTime = 0;
        }
        else
        {
            if (lastTime - lastTimeClick > 1000L)
            {
                dx = 10;
                intLastTime = 0;
            }
        }

        if (intLastTime == 0) intLastTime = lastTime;

        long diffTime = lastTime - intLastTime;

        if (diffTime > 2000) dx = 20;
        if (diffTime > 5000) dx = 30;
        if (diffTime > 7000) dx = 40;
        if (diffTime > 8000) dx = 50;
        if (diffTime > 10000) dx = 60;
        Log.i(TAG, "diff time:" + diffTime + " seek dx:" + dx);

    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Every key-down is consumed here except the first one outside full screen, which asks for
        // full screen and returns false; other actions fall through to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (!ScreenState.isFullScreen())
            {
                action("full_screen", 0L);
                return false;
            }
            // While the bar is hidden or shows neither the strip nor the notice, keys only return
            // focus to playback.
            if (!this.isShow()|| mMainView.getVisibility() != View.VISIBLE || (this.screenShorts.getVisibility() != View.VISIBLE && noArchive.getAlpha() <= 0))
            {
                this.action("focus_playback", 0L);

            }else {

                this.action("clearIdle", 0L);

                Log.i(TAG, "keyCode:" + event.getKeyCode() + " screen: " + (ScreenState.isFullScreen()));

                if (GlobalVar.isBack(event)) {
                    setShow(false);
                    // Back clears the show flag and clears it again 10 ms later, restarting the
                    // hide timer each time.
                    new Handler().postDelayed(() -> setShow(false), 10);
                    this.action("hide_seek_bar", 0L);

                }

                if (GlobalVar.isEnter(event)) {
                    play();
                }
                // The step is updated for every key, so any other key resets the run for
                // left/right.
                initDx(event);

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        this.action("seek_bar_prev", 0L);
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        this.action("will_seek_bar_next", 0L);
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        // Seeks are limited to one per 100 ms and refused while the candidate is
                        // 0.
                        if (System.currentTimeMillis() - lastTimeClick > 100 && currentProgressTime > 0) {
                            seek(seekPrev());
                            lastTimeClick = System.currentTimeMillis();
                        } else Log.i(TAG, "seekPrev: skip");
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if (System.currentTimeMillis() - lastTimeClick > 100 && currentProgressTime > 0) {
                            seek(seekNext());
                            lastTimeClick = System.currentTimeMillis();
                        } else Log.i(TAG, "seekNext: skip");

                }
            }
            handled = true;
        }
        if (!handled) {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Keeps the latest non-null schedule entry; a null argument clears it.
     */
    protected void showSchedule(ScheduleContent current) {
        if (current != null)
        {
            currentScheduleContent = current;
        }
        else if (currentScheduleContent != null)
        {
            currentScheduleContent = null;
        }
    }

    /**
     * Only trailer and live positions have a progress handler; the other types are ignored.
     */
    protected void progress(long ms) {
        switch (PlaybackObjectType.getPlaybackObjectType()){
            case trailer:
                progressTrailer(ms);
                break;
            case live:
                progressLive(ms);
                break;
            default:
        }
    }

    protected void progressTrailer(long ms){
        Log.i(TAG, "progress: "+ms);
    }

    /**
     * pos is seconds since the entry started and total its length in seconds; their ratio is
     * scaled to 813 before GlobalVar.scaleVal, e.g. start 1000, end 4600 and ms 2,800,000 give pos
     * 1800, total 3600 and 406.5.
     */
    protected void progressLive(long ms) {
            if (currentScheduleContent == null) return;
            float pos = (float) ms / 1000f - currentScheduleContent.startTime();
            long total = currentScheduleContent.endTime() - currentScheduleContent.startTime();
            int progress = GlobalVar.scaleVal(813 * pos / total);
            Log.i(TAG, "pos: "+pos + "total:"+total+"percent:"+(pos / total)+"position:"+progress);
            // The stored value changes only when the scaled position differs from the last one.
            if (currentProgress != progress) {
                Log.i(TAG, "progressScale: " + progress);
                currentProgress = progress;
            }
    }
}
