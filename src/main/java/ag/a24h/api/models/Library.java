/*
 * Describes a content library read from JSON, keeps two static caches, and starts VOD playback
 * from it. The full catalog is filled by load and the user's own libraries by loadSelf; access()
 * and getMiPrice read only the second cache, so every library reports no access until loadSelf has
 * succeeded. Playback runs from the access-checking startPlayBack overload, through the overload
 * that requests the stream endpoint, into onLoadStream, which picks a URL, and back to a callback
 * that resets global current state and fires play actions. The class also loads cover images and
 * billing packets for the library.
 */
package ag.a24h.api.models;

import ag.a24h.Managers.PackShots;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.Background;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class Library extends DataObject {
    private static final String TAG = Library.class.getSimpleName();
    @SerializedName("logo" ) public ImageScale logo;
    @SerializedName("title" ) public String title;
    @SerializedName("library_type" ) public String libraryType;
    @SerializedName("description" ) public String description;
    @SerializedName("cover") public Cover cover;
    @SerializedName("min_price") public float minPrice;
    @SerializedName("id" ) public int id;
    /**
     * Catalog from the last successful load; null until then, so getLibrary returns null for every
     * id before the first load.
     */
    protected static Library[] allLibraries = null;
    /**
     * Libraries the user has, filled by loadSelf; it is the only source for access() and
     * getMiPrice.
     */
    protected static Library[] selfLibraries = null;

    /**
     * Takes minPrice from the matching entry in the self cache, not from this instance, and
     * returns 0 when that cache is not loaded or lacks this id.
     */
    public float getMiPrice() {
        Library library = Library.getSelLibrary( getId() );
        return library  == null ? 0 : library.minPrice;
    }

    @Override
    public long getId() {
        return id;
    }




    /**
     * Linear scan of the self cache: the first entry with a matching id wins, and the result is
     * null when the cache is null or has no match.
     */
    public static Library getSelLibrary(final long libraryId ) {
        if( selfLibraries !=null )
            for (Library library : selfLibraries)
                if (library.getId() == libraryId) return library;
        return null;
    }

    /**
     * The 320x120 size query is appended only when cover.color_bg exists; otherwise no image URL
     * is set before parsing.
     */
    public Uri getCommonLogo(){
        String img = "";
        if( this.cover !=null && this.cover.color_bg != null ) {
            img = this.cover.color_bg + "?w=320&h=120";
            Log.i(TAG, "channelImage img:" + img);
        }
        return Uri.parse( img );
    }

    public Uri getDeeplLink( long contentId, String type ){

        String url = "content://" + WinTools.getContext().getPackageName() +
                "/play/" + getId();
        if( contentId  != 0 )
            url += "/" + contentId;

        if( type != null )
            url += "?source=" + type;

        return Uri.parse( url );
    }

    /**
     * Same first-match scan as getSelLibrary, but over the full catalog.
     */
    public static Library getLibrary(final long libraryId ) {
        if( allLibraries !=null )
            for (Library library : allLibraries)
                if (libraryId == library.getId()) return library;
        return null;
    }

    /**
     * On a JSON syntax error the loader gets code -1 with the exception message and the cache is
     * left as it was.
     */
    public static void load(final Loader loader ) {

        DataSource.call( new String[]{"libraries"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Library[]  content;
                try {
                   content = new Gson().fromJson(response, Library[].class);
                }catch ( JsonSyntaxException e){
                    if( loader != null ) loader.onError( -1, new Message( new Message.Error(e.getMessage())) );
                    return;
                }
                // A null parse result is still passed to the loader, but it never replaces an
                // existing cache.
                if( content != null) allLibraries = content;
                if( loader != null ) loader.onLoad( content );
            }
            @Override
            public void onError(int code, Message message ) {

                if( loader != null ) loader.onError( code, message );

            }
        },
        null, true);
    }


    /**
     * Shared by load and loadSelf; the error callback comes from LoaderResult.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Library[] options );

    }


    /**
     * Same flow as load, but it fetches the user's own libraries through DataSource.callCache and
     * fills selfLibraries.
     */
    public static void loadSelf(final Loader loader ) {

        DataSource.callCache( new String[]{"users", "self", "libraries"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Library[]  content;
                try {
                   content = new Gson().fromJson(response, Library[].class);
                }catch ( JsonSyntaxException e){
                    if( loader != null ) loader.onError( -1, new Message( new Message.Error(e.getMessage())) );
                    return;
                }
                if( content != null) selfLibraries = content;
                if( loader != null ) loader.onLoad( content );
            }
            @Override
            public void onError(int code, Message message ) {
                if( loader != null ) loader.onError( code, message );
            }
        },
        null, true);
    }


    /*
     * @param content
     *   контент для просмотра или связанный с ним
     * */
    public void startPlayBack(final Content content, final boolean fromBegin, final Start startPlayback ) {
        // Starts at time 0.
        startPlayBack( content, fromBegin, 0, startPlayback );
    }

    public void startPlayBack(final Content content, final boolean fromBegin, final long startTime, final Start startPlayback ) {

        // Opens full screen.
        startPlayBack( true, content, fromBegin, startTime, startPlayback );
    }

    /**
     * Access means this id is present in the self cache.
     */
    public boolean access(){
        return null != getSelLibrary( id );
    }

    public void startPlayBack(final boolean fullScreen, final Content content, final boolean fromBegin, final long startTime, final Start startPlayback ) {

        // Shows history by default.
        startPlayBack( fullScreen, content, fromBegin, startTime, true, startPlayback );

    }

        /*
         * @param content
         *   контент для просмотра или связанный с ним
         * @param fullScreen
         *   нужно ли открыть на полном экране
         * */

    public void startPlayBack(final boolean fullScreen, final Content content, final boolean fromBegin,
                                     final long startTime, final boolean showHistory, final Start startPlayback ) {
        // Access is checked before content, so a library without access reports access even when
        // content is null.
        if( ! access() ){
            startPlayback.result(StartType.access);
            return;
        }

        // Null content returns without calling startPlayback at all.
        if( content == null ) return;

        // The stream loader below runs only after onLoadStream has chosen a URL and set the
        // current stream and library.
        startPlayBack( content, startTime, fromBegin, ! fullScreen, showHistory, new Stream.LoaderOne() {

            @Override
            public void onLoad(final Stream stream ) {

                // onLoadStream already rejects a null url and replaces a DRM stream's url with a
                // marker, so this is a further guard before playback state is changed.
                if( stream.url == null && stream.drm == null ) {
                    startPlayback.result(StartType.error);
                    return;
                }
                // The current channel and the current schedule content are cleared before this
                // content becomes current, so no live-TV selection stays active during VOD.
                ChannelList.setCurrent( null );
                // сохранить для прислеживания изменения позиции
                stream.startPosition = startTime;
                stream.startPositionOrigin = startTime;

                // After 1000 ms the same values are written again, restoring the start position if
                // anything changed it during that second.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    //не меняется позиция ли старто оказалась
                        stream.startPosition = startTime;
                        stream.startPositionOrigin = startTime;
                    }
                }, 1000);



                // Marks the stream and the global playback type as VOD.
                stream.setStreamContent( StreamContent.vod );

                ScheduleContent.setScheduleContentCurrent( null );
                Content.setCurrent( content );

                PlaybackObjectType.setPlaybackObjectType( PlaybackObjectType.vod );

                EventsHandler EventsHandler = WinTools.getActivity();
                // Pack shots play through PackShots only when the stream has them and an activity
                // exists; otherwise the "play_library" action receives the stream.
                if( stream.havePackShots() && EventsHandler != null ){
                    PackShots.instance( EventsHandler )
                            .play( Library.this, stream, content);
                }else {
                    GlobalVar.GlobalVars().action("play_library", content.getId(), stream);
                }

                //включить плеер
                if( fullScreen )
                    GlobalVar.GlobalVars().action( "start_playback_content", content.getId(), content );

                // Reports ok whether or not the player was opened full screen.
                startPlayback.result(StartType.ok);

            }

            @Override
            public void onError(int code, Message message) {
                if( startPlayback != null ) {
                    // A missing message or error_code becomes an empty code, which falls to the
                    // generic error.
                    String error_code = (message != null && message.error_code != null ) ? message.error_code : "";
                    switch (error_code) {
                        // Only this server code is reported as a missing subscription; every other
                        // failure is an error.
                        case "Subscription_needed":
                            startPlayback.result(StartType.access);
                            break;
                        default:
                            startPlayback.result(StartType.error);
                    }
                }
            }
        });

    }

    /**
     * Skips the access check, starts at 0 without preview and with history, and hands the stream
     * straight to the caller's loader.
     */
    public void startPlayBack(final Content content, final boolean fromBegin, final Stream.LoaderOne loader ) {
        startPlayBack( content, 0, fromBegin, false, true, loader );

    }

    /**
     * Current library as LiveData; setValue must run on the main thread, so setCurrent has to be
     * called there.
     */
    protected static MutableLiveData<Library> current = new MutableLiveData<>();
    public static void setCurrent( Library l ) {
        Log.i( TAG, "setCurrent: " + l.id );
        // Stores the catalog instance with the same id, not l itself, so the current value becomes
        // null when the catalog lacks it; l must be non-null.
        current.setValue( getLibrary( l.id ) );
    }

    public static Library getCurrent(){
        Log.i( TAG, "getCurrent: " + (current.getValue() == null ? current.getValue() : current.getValue().id) );
        return current.getValue();
    }

    public static long getCurrentId(){
        Log.i( TAG, "getCurrent: " + (current.getValue() == null ? current.getValue() : current.getValue().id) );
        // Returns 0 when no library is current.
        return current.getValue() == null ? 0 : current.getValue().id;
    }

    public static boolean isCurrent( final long id ) {
        return current.getValue() != null && current.getValue().id == id;
    }

    /**
     * Chooses the playback URL. A non-null hls_mbr first replaces hls, then the stream type
     * preference picks local_low, local or hls; a null result falls back to hls, and any DRM
     * object replaces the URL with the marker "drm". Example: the preference "local" with local
     * null and hls set ends at hls.
     */
    protected void onLoadStream(Stream stream, final Stream.LoaderOne loader) {

        if( stream.hls_mbr != null ) stream.hls = stream.hls_mbr;

        switch ( Stream.streamType().key ) {
            case "local_low":
                stream.url = stream.local_low;
                break;
            case "local":
                stream.url = stream.local;
                break;
            case "hls":
                if( stream.hls != null ) stream.url = stream.hls;
                break;
        }
        if( stream.url == null && stream.hls != null ) {
            stream.url = stream.hls;
        }

        if( stream.drm != null ) {
            stream.url = "drm";
        }
        // With no URL and a non-null loader, the loader gets -1 with a null message and a global
        // error is raised; without a loader it returns silently.
        if( stream.url == null ){
            // показать сообщению
            if( loader != null ) {
                loader.onError(-1, null);
                GlobalVar.GlobalVars().error( new Message( new Message.Error( WinTools.getString( ag.a24h.R.string.error_play_vod ))), 3 );
            }
            return;
        }
        // The current stream and library are set only after a URL was found, just before the
        // loader is called.
        Stream.setCurrent( stream );
        Library.setCurrent( Library.this);

        loader.onLoad(stream);
    }

    /*
     * @param content
     *   контент для просмотра или связанный с ним
     * */
    public void startPlayBack(final Content content, long startTime, final boolean fromBegin,
                                     final boolean preview, final boolean showHistory, final Stream.LoaderOne loader ) {
        // ts is sent only for a positive start time; preview is sent as the preview argument.
        final HashMap<String, String> params = new HashMap<>();
        if( startTime > 0 )
            params.put("ts", String.valueOf( startTime ) );

        params.put("preview", String.valueOf( preview ) );
        // The library becomes current before the request, so it stays current even if the request
        // fails.
        Library.setCurrent( Library.this );
        DataSource.call( new String[]{"libraries", String.valueOf( id ), "contents", content.getStringId(), "stream"},
                new ResponseObject.LoaderAll() {

                    @Override
                    public void onLoad(String response) {
                        Stream stream;
                        try {
                            // The start time is multiplied by 1000 for metrics; for example, 90 is
                            // reported as 90000.
                            stream = new Gson().fromJson(response, Stream.class );

                            if( stream.stat != null )
                                Metrics.playbackStart( stream.stat.id, 0, content, null,  fromBegin ? 1 : 0, startTime * 1000, Library.this.id );

                            // The stream is resolved further down: screenshots are fetched without
                            // waiting, and onLoadStream picks the URL.
                            stream.startPosition = startTime;

                            // Screenshots load asynchronously; when they arrive they are attached
                            // to the stream and "update_screens" is fired, possibly after playback
                            // has started.
                            if( stream.screenshotTimings != null ) {
                                stream.loadScreenShot(new Stream.ScreenShot.Loader() {

                                    @Override
                                    public void onLoad(Stream.ScreenShot screenShot) {
                                        stream.screenShots = screenShot;
                                        GlobalVar.GlobalVars().action("update_screens", 0);
                                    }

                                    @Override
                                    public void onError(int code, Message message) {
                                        GlobalVar.GlobalVars().error(message, 4);
                                    }
                                });
                            }

                            onLoadStream( stream, loader );

                            // The history action is posted after 100 ms only when the start time
                            // is non-zero and both showHistory and fromBegin are set.
                            if (startTime != 0 && showHistory && fromBegin )
                                new Handler().postDelayed(() -> {
                                    GlobalVar.GlobalVars().action("start_history_library", content.getId(), Library.this );

                        }, 100 );


                        } catch ( JsonSyntaxException | OutOfMemoryError e) {
                            // Syntax errors and OutOfMemoryError during parsing both reach the
                            // loader as code -1 with the exception message.
                            if( loader != null ) loader.onError( -1, new Message( new Message.Error(e.getMessage())) );
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if( loader != null ) loader.onError(code, message );
                    }

                }, params );

    }




    /**
     * Width and height are scaled by GlobalVar.scaleVal before going into the crop query. The
     * cover image is loaded into the view by both Picasso and Glide, and the bg image becomes the
     * view's background. Without color_bg both are cleared, and bg is ignored even when present.
     */
    public void image( final ImageView mImageBgView, int w, int h ) {

        w = GlobalVar.scaleVal(w);
        h = GlobalVar.scaleVal(h);

        String img = "";
        if( this.cover != null && this.cover.color_bg != null ) {

            img = this.cover.color_bg + "?w=" + w + "&h=" + h + "&crop=true";
            Log.i(TAG, "channelImage img:" + img);

            Picasso.get()
                    .load( img )
                    .into(mImageBgView);

            // Glide.with can throw IllegalArgumentException; it is only printed, and the Picasso
            // load has already started.
            try {
                Glide.with( mImageBgView.getContext() )
                        .asBitmap()
                        .load( img )
                        .into( mImageBgView );
            }catch ( IllegalArgumentException e){
                e.printStackTrace();
            }

            String bg_url = this.cover.bg;
            // A null or empty bg leaves the current background untouched.
            if( bg_url != null && !bg_url.isEmpty() ) {

                final String url = bg_url + "?w=" + w + "&h=" + h + "&crop=true";
                Log.i(TAG, "channel background:" + url);

                Glide.with( mImageBgView.getContext() )
                        .asBitmap()
                        .load( url )
                        .into(new Background() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                // Wraps the bitmap with the view's resources so it can serve as a
                                // background drawable.
                                BitmapDrawable ob = new BitmapDrawable(mImageBgView.getContext().getResources(), resource);
                                Log.i( TAG, "onBitmapLoaded" );

                                mImageBgView.setBackground(ob);
                            }


                        });

            }

        } else {
            mImageBgView.setImageDrawable( null );
            mImageBgView.setBackground( null );
        }
    }

    /**
     * Fetches this library's quick sales packets and renumbers their ids as array positions 0 to
     * n-1 before handing them on.
     */
    public void quickPackets(PayProduct.Loader loader )
    {
        DataSource.call( new String[]{"libraries", String.valueOf(this.id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response)
            {
                QuickPackets[] content;
                Gson gson = new Gson();
                try {
                    content = gson.fromJson(response, QuickPackets[].class);
                    for (int i = 0; i < content.length; i++)
                        content[i].id = i;

                    if( loader != null ) loader.onLoad( content );

                    // The return keeps a loaded result from reaching the error path below.
                    return;
                }catch ( JsonSyntaxException e ){
                    if( loader != null ) loader.onError( -1, new Message( new Message.Error(e.getMessage())) );
                }
            }
            @Override
            public void onError(int code, Message message) {
                if( loader != null ) loader.onError(code, message );
            }

        }, null);
    }


    /**
     * Chains purchasesShort, then has the Billing instance map the short ids to pay products for
     * the loader.
     */
    public void purchasePacket(PayProduct.Loader loader )
    {


        purchasesShort(new Billing.IdsShort.Loader() {
            @Override
            public void onLoad(Billing.IdsShort[] content) {

                if( loader != null ) {
                    loader.onLoad( Billing.getInstance()
                            .getPayProduct( content )
                    );
                }
            }

            @Override
            public void onError(int code, Message message) {
                if( loader != null ) loader.onError(code, message );
            }
        });
    }


    /**
     * Both JsonSyntaxException and IllegalStateException from parsing reach the loader as code -1
     * with the exception message.
     */
    public void purchasesShort(Billing.IdsShort.Loader loader )
    {
        DataSource.call( new String[]{"libraries", String.valueOf( id ), "purchasepacket_short"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response)
            {
                Billing.IdsShort[] content;
                Gson gson = new Gson();
                try {
                    content = gson.fromJson(response, Billing.IdsShort[].class);

                    if( loader != null ) loader.onLoad( content );

                }catch ( JsonSyntaxException | IllegalStateException e ){
                    if( loader != null ) loader.onError( -1, new Message( new Message.Error(e.getMessage())) );
                }
            }
            @Override
            public void onError(int code, Message message) {
                if( loader != null ) loader.onError(code, message );
            }

        }, null);

    }


}
