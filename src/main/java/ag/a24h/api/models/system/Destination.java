/*
 * Describes a navigation target, such as a promo screen, row, channel, video, purchase or promo
 * key, and carries it out. start switches on type. Depending on the type, it opens an activity,
 * resolves an external id through an API call before opening content, or posts named actions
 * through GlobalVar for other screens to handle. Asynchronous loaders report failures through
 * GlobalVar error calls. startRow and startRowSet hide the main loader on both success and
 * failure. getDeepLink turns the same type and id into an Android intent URI.
 */
package ag.a24h.api.models.system;

import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.External;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.v4.vod.VodActivity;
import ag.a24h.views.PromoActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Destination extends ag.common.data.DataLongObject {
    private static final String TAG = "Destination";

    @SerializedName("type")
    public String type;

    @SerializedName("src")
    public String src;

    /**
     * Used as the playback time for playChannel and passed as the episode_id extra for playVideo.
     */
    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("description")
    public String description;

    @SerializedName("title")
    public String title;

    @SerializedName("slug")
    public String slug;

    public Destination(){}

    /**
     * Stores the numeric id as a string through setId; getId and getStringId read it back in
     * start.
     */
    public Destination(long id, String type, long timestamp){
        this.setId(String.valueOf(id));
        this.type = type;
        this.timestamp = timestamp;
    }

    public void run(EventsFrame frame) {
        this.start(frame);
    }

    /**
     * Uses the frame's context when there is one and the global context otherwise, and sets the
     * action only when it is non-null. The intent is launched from the current activity with
     * request code 100, so nothing opens when no activity is current.
     */
    private void start(Class<?> activity, String action, EventsFrame frame){
        Context context = frame == null ? null : frame.getContext();
        if (context == null)
            context = WinTools.getContext();
        Intent intent = new Intent(context, activity);
        if (action != null)
            intent.setAction(action);
        Activity CurrentActivity = WinTools.CurrentActivity();
        if (CurrentActivity != null)
            CurrentActivity.startActivityForResult(intent, 100);
    }

    /**
     * Does nothing when no global context is set. On load it leaves full-screen playback first and
     * posts the select and pre-select actions. It posts start_object 100 ms later, so the
     * selection is handled before the start. Load errors are reported at level 4.
     */
    private void startContent(String id){
        if(WinTools.getContext() != null){
            Content.one(id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content content) {

                    if (ag.a24h._leanback.playback.utils.ScreenState.isFullScreen())
                        GlobalVar.GlobalVars().action("hide_playback", 0);

                    GlobalVar.GlobalVars().action("select_object", content.getId(), content);
                    GlobalVar.GlobalVars().action("pre_select_object", content.getId(), content);
                    new Handler().postDelayed(() -> {
                        GlobalVar.GlobalVars().action("start_object", content.getId(), content);
                    }, 100);
                }

                @Override
                public void onError(int result, Message message) {
                    GlobalVar.GlobalVars().error(message, 4);
                }
            });
        }
    }

    /**
     * The key sent is a fixed prefix followed by the id. The id must be numeric, because each
     * metrics event parses it with Long.parseLong, which throws otherwise.
     */
    protected void promoKey(String id){
        Metrics.event("deeplink_promo_key", Long.parseLong(id));
        String code = "pubW7B3a_" + id;
        // Captured before the asynchronous call, so closing either dialog returns metrics to the
        // page that was active when the key was sent.
        final String metricsPage = Metrics.getCurrentPage();
        PromoKeys.active(code, new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult result) {
                final String description = result.description;
                Metrics.event("promo_key_ok", Long.parseLong(id));
                // Reloads at once and again after 5*60*1000 = 300000 ms, which is five minutes.
                reload();
                new Handler().postDelayed(() -> {
                    reload();
                }, 5*60*1000);

                BaseDialog.alert(WinTools.getString(R.string.ok_promo_code),
                    description,
                    WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back(metricsPage);
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back(metricsPage);
                        }
                    }).show();
            }

            @Override
            public void onError(int result, Message message) {
                String description = "";
                Metrics.event("promo_key_error", Long.parseLong(id));
                Metrics.backPage();
                // The description stays empty unless the server message carries error text.
                if (message != null && message.error != null && message.error.message != null)
                    description = message.error.message;
                // For a guest the key only records a metrics event; no dialog or reload follows.
                if (message != null && message.error_code != null && message.error_code.equals("Promo_key_for_guest_not_allowed")){
                    Metrics.event("guest_promo_key_register", Long.parseLong(id));

                } else {
                    reload();
                    Metrics.page("promo_key_error", Long.parseLong(id));
                    BaseDialog.alertError(WinTools.getString(R.string.error_promo_code),
                        description, WinTools.getString(R.string.dialog_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.back(metricsPage);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.back(metricsPage);
                            }
                        }).show();
                }
            }
        });
    }

    protected void setting(int idx){
        GlobalVar.GlobalVars().action("showSettings", idx, null);
    }

    protected void update(){

        // The current activity must be an EventsActivity, or the cast throws.
        UpdateManager.check((EventsActivity) WinTools.getActivity(), false, new Runnable() {
            @Override
            public void run() {
                Metrics.backPage(0L);
            }
        });
    }

    protected void reload(){

    }

    /**
     * Maps an external video id to a content id. A null content id shows a not-found error at
     * level 2; otherwise the content opens through startContent.
     */
    protected void video(long id){
        External.fromVideo(String.valueOf(id), new External.Load() {
            @Override
            public void onLoad(External fromVideo) {
                if (fromVideo.content_id == null)
                    GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.not_found)), 2);
                else
                    startContent(fromVideo.content_id);
            }

            @Override
            public void onError(int result, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * Same flow as video, starting from an external program id.
     */
    protected void program(long id){
        External.fromProgram(String.valueOf(id), new External.Load() {
            @Override
            public void onLoad(External fromProgram) {
                if (fromProgram.content_id == null)
                    GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.not_found)), 2);
                else
                    startContent(fromProgram.content_id);
            }

            @Override
            public void onError(int result, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * Shows the main loader, loads the row by its id formatted as unsigned, and posts show_row.
     * The loader is hidden on both success and error.
     */
    protected void startRow(long id){
        GlobalVar.GlobalVars().action("show_main_loader", 0, null);
        ag.a24h.api.RowSetsDetail.Row.load(
                ag.common.data.DataLongObject.toUnsignedString(id),
                0,
                new ag.a24h.api.RowSetsDetail.Row.Loader() {
                    @Override
                    public void onLoad(ag.a24h.api.RowSetsDetail.Row row) {
                        GlobalVar.GlobalVars().action("show_row", row.getId(), row);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0, null);
                    }

                    @Override
                    public void onError(int result, Message message) {
                        GlobalVar.GlobalVars().error(message, 4);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0, null);
                    }
                }
        );
    }

    /**
     * Same pattern as startRow, but for a row set, posting show_rowset.
     */
    protected void startRowSet(long id){
        GlobalVar.GlobalVars().action("show_main_loader", 0, null);
        ag.a24h.api.RowSets.load(
                ag.common.data.DataLongObject.toUnsignedString(id),
                new ag.a24h.api.RowSetsDetail.Loader() {
                    @Override
                    public void onLoad(ag.a24h.api.RowSetsDetail rowSets) {
                        GlobalVar.GlobalVars().action("show_rowset", rowSets.getId(), rowSets);
                        GlobalVar.GlobalVars().action("hide_main_loader", 0, null);
                    }

                    @Override
                    public void onError(int result, Message message) {
                        GlobalVar.GlobalVars().action("hide_main_loader", 0, null);
                        GlobalVar.GlobalVars().error(message, 4);
                    }
                }
        );
    }

    /**
     * Prefers row_id over rowset_id. When neither is set, nothing happens.
     */
    protected void filter(long id){
        External.fromFilter(String.valueOf(id), new External.Load() {
            @Override
            public void onLoad(External fromFilter) {
                if (fromFilter.row_id != null) {
                    startRow(ag.common.data.DataLongObject.getLong(fromFilter.row_id));
                } else if (fromFilter.rowset_id != null) {
                    startRowSet(ag.common.data.DataLongObject.getLong(fromFilter.rowset_id));
                }

            }

            @Override
            public void onError(int result, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    public static EventsFrame baseFragment;

    /**
     * A null or unknown type does nothing. The image and text types open PromoActivity with this
     * object as the promo extra, and only when the fragment has a context.
     */
    public void start(EventsFrame fragment){

        if (this.type != null) {
            Log.i(TAG, "type:" + this.type);
            switch (this.type) {
                case "image":
                case "text":
                    // show information
                    if (fragment != null && fragment.getContext() != null) {
                        Intent intent = new Intent(fragment.getContext(), PromoActivity.class);
                        intent.putExtra("promo", this);
                        fragment.startActivityForResult(intent, 2);
                    }
                    break;
                case "row":
                    startRow(getId());
                    break;
                case "rowset":
                    startRowSet(getId());
                    break;
                case "packet":
                    // Providers with purchases go through Purchase records and others through
                    // Packet records. Both lookups narrow the id to int.
                    if (Users.Provider.isHavePurchases()){
                        Log.i(TAG, "start Purchases");
                        Purchase purchase = Billing.getInstance().getPurchase((int) getId());
                        // A missing purchase is reported through purchaseUnavailable, while a
                        // missing packet on the other path is only logged.
                        if (purchase == null) {
                            Billing.getInstance().purchaseUnavailable(this.getId());
                        } else {
                            GlobalVar.GlobalVars().action("pay_can_subscribe", this.getId(), purchase);
                        }
                    } else {
                        Log.i(TAG, "start Packet");
                        Packet packet = Billing.getInstance().getPacket((int) getId());
                        if (packet == null) {
                            Log.i(TAG, "packet not started");
                        } else {
                            GlobalVar.GlobalVars().action("pay_packet", this.getId(), packet);
                        }
                    }
                    break;
                case "video":
                    video(getId());
                    break;
                case "promo_key":
                    promoKey(this.getStringId());
                    break;
                case "setting" :
                    setting((int) getId());
                    break;
                case "content":
                    startContent(this.getStringId());
                    break;
                case "channel":
                    // An unknown channel id does nothing. WillPlay is set before start_object is
                    // posted.
                    ChannelList channel = ChannelList.get(getId());
                    if (channel != null){
                        WillPlay.set(true);
                        GlobalVar.GlobalVars().action("start_object", channel.getId(), channel);
                    }
                    break;
                case "channel-last-aired":
                    start(ActivityManager.playActivity, "CATALOG", fragment);
                    break;
                case "playChannel":// начинаем воспроизведение видео
                    ChannelList channelList = ChannelList.get(getId());
                    if (channelList == null)
                        break;
                    channelPlayback(channelList, timestamp);
                    break;
                case "playVideo":
                    // Opens VodActivity with request code 1 and passes timestamp as episode_id. If
                    // no activity is current when the load returns, nothing opens.
                    Video.one((int) this.getId(), new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video video) {
                            Activity currentActivity = WinTools.CurrentActivity();
                            if (currentActivity == null)
                                return;
                            Intent intent = new Intent(currentActivity, VodActivity.class);
                            intent.putExtra("video", video);
                            intent.putExtra("episode_id", timestamp);
                            currentActivity.startActivityForResult(intent, 1);
                        }

                        @Override
                        public void onError(int result, Message message) {
                            GlobalVar.GlobalVars().error(message, 2);
                        }
                    });
                    break;
                case "update":
                    update();
                    break;
                case "filter":
                    filter(this.getId());
                    break;
                case "program":
                    program(getId());
                    break;
            }
        }
    }

    /**
     * The second argument to playBack is whether time is zero. The callback given to playBack
     * hides the catalog, shows the player, clears the active adapter, and shows the player
     * controls 100 ms later.
     */
    private void channelPlayback(ChannelList channelList, long time){
        channelList.playBack(time, time == 0, null, null, () -> {
            GlobalVar.GlobalVars().action("hideCatalog", 0);
            GlobalVar.GlobalVars().action("showPlayer", 0);
            ApiViewAdapter.activeAdapter = null;
            new Handler().postDelayed(() -> {
                GlobalVar.GlobalVars().action("showPlayerControls", 0);
            }, 100);
        });
    }

    /**
     * Возвращает ссылку, которая сгенерирована по параметрам.
     * */
    public String getDeepLink(String packageAppName){
        String action = "";
        String host = "";
        switch (this.type) {
            case "catalog":
            case "channel":
            {
                host = "catalog";
                action = "CATALOG";
                break;
            }
            case "video": {
                host = "videos";
                action = "VIDEO";
                break;
            }
            case "row":
            {
                host = "row";
                action = "ROW";
                break;
            }
            case "rowset":
            {
                host = "rowset";
                action = "ROWSET";
                break;
            }
            case "filter":
            {
                host = "filter";
                action = "FILTER";
                break;
            }
            case "program":
            {
                host = "program";
                action = "PREVIEW";
                break;
            }
            case "content": {
                host = "content";
                action = "CONTENT";
                break;
            }
            case "promo_key": {
                host = "promo_key";
                action = "PROMO_KEY";
                break;
            }
            case "packet":
            {
                host = "packet";
                action = "PACKET";
                break;
            }
            case "profile":
            {
                host = "profile";
                action = "PROFILE";
                break;
            }
            case "text":
            {
                host = "text";
                action = "text";
                break;
            }
            case "image":
            {
                host = "image";
                action = "IMAGE";
                break;
            }
        }
        return "content://" + packageAppName + "/"+ host + "/" + this.getStringId() +
                "#Intent;action=" + action + ";" +
                "category=android.intent.category.LAUNCHER;" +
                "launchFlags=0x20000000;" +
                "package=" + packageAppName + ";" +
                "component=" + packageAppName + "/.TvLoginActivity;" +
                "end";
    }
}
