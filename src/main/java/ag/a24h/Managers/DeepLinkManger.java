/*
 * Turns an incoming launch intent into a screen change in the TV app. The static run and exist
 * methods store the intent's data URI in a shared static field, take its first path segment as the
 * key into a table of DeepTask entries, and take the second segment as a numeric id. Each entry
 * gates on an auth level and then calls a start method. The start methods that check for the main
 * activity act in place when it is running; otherwise they reload global data and relaunch the
 * main activity with the same action and URI. handleIntentResOlds is a separate dispatcher on the
 * intent's action string, used by InitAppActivity.
 */
package ag.a24h.Managers;

import ag.a24h.PreviewActivity;
import ag.a24h.R;
import ag.a24h._leanback.activities.MainActivity;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.External;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.DataMain;
import ag.advertising.AdManager;
import ag.advertising.AdStarter;
import ag.common.data.DataLongObject;
import ag.common.data.HTTPTransport;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Shared router for deep links: one eagerly built instance holds the task table, while the parsed
 * URI, the "already logged" flag and the "use" flag are static, so they are shared by every
 * instance.
 */
public class DeepLinkManger   extends Manager {
    private static final String TAG = "DeepLinkManger";

    /**
     * Five upper-case action names, exposed as a public mutable list.
     */
    public static ArrayList<String> Actions = new ArrayList<>(Arrays.asList("CHANNEL","CATALOG","LIVE", "UPDATE", "PROFILE_TYPE"));

    /**
     * Maps the lower-case first path segment (for example "channel" or "content") to its task.
     * init fills it, and lookups are case-sensitive, so "Channel" finds nothing.
     */
    protected  HashMap<String, DeepTask> tasks = new HashMap();

    /**
     * Data URI of the intent last passed to run or exist. getBool, getNumber, getString and the
     * fragment handling in startSystemChannel all read it, so one of those two methods must have
     * run first.
     */
    protected static Uri intentData;
    /**
     * Singleton used by the static entry points. Building it runs init, so the task table is ready
     * before the first run or exist call.
     */
    protected static DeepLinkManger deepLinkManger = new DeepLinkManger();
    /**
     * Makes sure the "start_deeplink_" metric fires only once per process. Both parse overloads
     * set it, and nothing shown resets it, so later links are not counted there.
     */
    protected static boolean isStart = false;

    /**
     * Set when a channel or a library/play content link has been started. It can be cleared only
     * through setIsUse.
     */
    private static boolean isUse = false;

    public static DeepLinkManger getInstance() {
        return deepLinkManger;
    }


    public DeepLinkManger() {
        init();
    }

    /**
     * One deep-link action: the auth level it needs plus the callback that does the work.
     */
    static class DeepTask {
        /**
         * none runs at once, guest runs when a token exists (and otherwise only records a skipped
         * registration), auth runs only with a token.
         */
        public enum AuthType { none, guest, auth };
        public interface Run {
              /**
               * Receives the current activity, the numeric second path segment (0 when absent),
               * the full segment list and the caller's completion callback. Every callback in init
               * except "update" ignores the completion callback.
               */
              void run(EventsActivity activity, long id, List<String> params, Runnable onComplite);
        }
        protected AuthType needAuth = AuthType.none;
        protected Run run;

        public DeepTask(AuthType needAuth, Run run) {
            this.needAuth = needAuth;
            this.run = run;
        }
        /**
         * Leaves needAuth at none, so parse(activity, ...) runs the task without checking the
         * token, while exist reports it as not a deep link.
         */
        public DeepTask( Run run) {
            this.run = run;
        }

        /**
         * The base version ignores params and returns the fixed level given to the constructor.
         */
        public AuthType accept(List<String> params){
            return needAuth;
        }
        /**
         * Does nothing when built with a null callback, yet parse still reports the link as
         * handled.
         */
        public void run(EventsActivity activity, long id, List<String> params, Runnable onComplite){
            if(run!=null){
                run.run(activity, id, params, onComplite);
            }
        }
    }

    /**
     * True when the query parameter is present with any non-empty value, so "?x=0" or "?x=false"
     * also give true. Gives false before any intent is stored.
     */
    public static boolean getBool(String key) {
        if(intentData != null) {
            String value = intentData.getQueryParameter(key);
            if(value != null && !value.isEmpty())return true;
        }
        return  false;
    }
    /**
     * Gives 0 when there is no stored URI, when the parameter is missing or empty, and when it is
     * not a valid int. A real value of 0 therefore looks the same as no value at all. Example:
     * "?display_number=12" gives 12, "?display_number=abc" gives 0.
     */
    public static int getNumber(String key) {
        if(intentData != null) {
            String value = intentData.getQueryParameter(key);
            if(value != null && !value.isEmpty()) {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return  0;
    }

    /**
     * Gives null when no URI is stored or the parameter is missing. It can give an empty string,
     * so callers check isEmpty as well.
     */
    public static String getString(String key) {
        if(intentData != null) {
            return intentData.getQueryParameter(key);
        }
        return  null;
    }
    /**
     * Main entry point: stores the URI, then dispatches on its path. When nothing handles the link
     * (no data, no path, unknown key, or an auth task without a token), onComplite runs here right
     * away. When a task handles it, onComplite is passed on to that task.
     */
    public static boolean run(Intent intent,
                              final EventsActivity activity,
                              Runnable onComplite){
        // Overwrites the shared URI even when the new intent has no data, which clears it for the
        // query helpers.
        intentData = intent.getData();
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());
        boolean ret = false;
        // getLastPathSegment is null when the path is empty. In that case no task runs and the
        // method returns false.
        if (intentData != null && intentData.getLastPathSegment() != null){
            List<String> pathSegments = intentData.getPathSegments();
            Log.i(TAG, "pathSegments: " + pathSegments.size());
            if(pathSegments.size() > 0) {
                ret = deepLinkManger.parse(activity, pathSegments, onComplite);
            }
        }
        // Completion runs only on the unhandled path, so the caller is not called twice.
        if(onComplite!=null && !ret) {
            onComplite.run();
        }
        return ret;
    }


    /**
     * Dry check used before launching: tells whether the link maps to a task that needs guest or
     * full auth. It also stores the URI and can fire the one-time start metric. It never runs a
     * task. Tasks with level none, such as "update" or "exit", report false here.
     */
    public static boolean exist(Intent intent){
        intentData = intent.getData();
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());
        if (intentData != null && intentData.getLastPathSegment() != null){
            List<String> pathSegments = intentData.getPathSegments();
            if(pathSegments.size() > 0) {
                return deepLinkManger.parse(pathSegments) != DeepTask.AuthType.none;
            }
        }
        return false;
    }

    /**
     * Lookup-only form used by exist. It works out the same id as the running form, but only
     * returns the task's auth level, and none for unknown keys.
     */
    protected DeepTask.AuthType parse(List<String> pathSegments) {
        String path =  pathSegments.get(0);
        DeepTask task = tasks.get(pathSegments.get(0));
        long id=0;
        if(pathSegments.size()>1) {
            String sid = pathSegments.get(1);
            id = 0;
            // A NumberFormatException from the id parse leaves id at 0, so "/content/abc" is still
            // looked up under "content".
            try{
                id = DataLongObject.getLong(sid);
            }catch (NumberFormatException e) {

            }
        }
        // Only the first parse in the process logs the path and id, plus the "source" query
        // parameter when it is present. The running overload below logs only the path event.
        if(!isStart) {
            Metrics.event("start_deeplink_" + path, id);
            String source = getString("source");
            if(source != null) {
                Metrics.event("source", 0, source);
            }
            isStart = true;
        }
        if(task != null)return task.accept(pathSegments);
        return DeepTask.AuthType.none;
    }

    /**
     * Running form used by run. It returns true when the link was taken care of (task run, or
     * guest without a token), and false for an unknown key or an auth task without a token.
     */
    protected boolean parse(final EventsActivity activity,
                            List<String> pathSegments,
                            Runnable onComplite) {
        String path =  pathSegments.get(0);
        DeepTask task = tasks.get(pathSegments.get(0));
        long id=0;
        if(pathSegments.size()>1) {
            // Unlike the lookup form, a parse error here is not caught inside this method.
            id = DataLongObject.getLong(pathSegments.get(1));
        }
        if(!isStart) {
            Metrics.event("start_deeplink_" + path, id);
            isStart = true;
        }
        if(task != null) {
            switch (task.accept(pathSegments)) {
                // Guest without a token sends "skip_register_start" and breaks, so the task does
                // not run but the link still counts as handled. With a token it falls through into
                // none and runs the task.
                case guest:
                    if(!HTTPTransport.tokenExist()) {
                        GlobalVar.GlobalVars().action("skip_register_start",0);
                        break;
                    }
                case none:
                    task.run(activity, id, pathSegments, onComplite);
                    break;
                // Auth without a token returns false before reaching the final return, so run
                // calls onComplite itself.
                case auth:
                    // Проверяет залогинен ли юзер
                    if(HTTPTransport.tokenExist()) {
                        task.run(activity, id, pathSegments, onComplite);
                        break;
                    }
                    return false;
            }
        }
        else return false;
        return true;
    }

    /**
     * Builds the key-to-task table. Several keys share one handler: "fav_channel" and "channels"
     * both go to startChannel, "live" and "catalog" both go to startLive, and "video" and "videos"
     * both go to startVideo. "channel" goes to startSystemChannel, which resolves the channel from
     * query parameters.
     */
    public void init() {
        tasks.put("update", new DeepTask(UpdateManager::needUpdate));

        // Logout needs a token, so without one the link is reported unhandled and nothing happens.
        tasks.put("logout", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> PropertyWrapper.logout(false)));
        tasks.put("exit",   new DeepTask((activity, id, params, onComplite) -> PropertyWrapper.exit()));
        tasks.put("fav_channel", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startChannel(activity, id, params)));

        tasks.put("channels", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startChannel(activity, id, params)));
        tasks.put("channel",  new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startSystemChannel(activity, id, params)));

        tasks.put("live", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startLive(activity)));
        tasks.put("catalog", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startLive(activity)));

        tasks.put("category", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startCategory(activity, id)));
        tasks.put("epg", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startEPG(activity)));
        tasks.put("search", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startSearch(activity)));
        tasks.put("profile", new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startProfile(activity, id)));

        tasks.put("promo_key", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startPromoKey(activity, id)));
        tasks.put("settings", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startSettings(activity, id)));
        tasks.put("packets", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startPackets(activity, id)));
        tasks.put("program", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startProgram(activity, id)));
        tasks.put("video", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startVideo(activity, id)));
        tasks.put("videos", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startVideo(activity, id)));
        tasks.put("filter", new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startFilter(activity, id)));

        tasks.put("packet",  new DeepTask(DeepTask.AuthType.auth, (activity, id, params, onComplite) -> startPacket(activity, id)));
        tasks.put("content",  new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startContent(activity, id, params)));

        tasks.put("row",  new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startRow(activity, id, params)));
        tasks.put("rowset",  new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startRowset(activity, id, params)));
        tasks.put("home",  new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startHome(activity, id, params)));
        tasks.put("notification",  new DeepTask(DeepTask.AuthType.guest, (activity, id, params, onComplite) -> startNotification(activity, id, params)));

    }

    /**
     * Reads the push payload from the current activity's "notification" extra, stores it, clears
     * the notification time, and then opens the main screen through startCommon. Gson throws
     * JsonSyntaxException on a malformed payload before startCommon is reached, so only the stack
     * trace is printed and no navigation happens.
     */
    protected void startNotification(final EventsActivity activity, long id, final List<String> params) {
        try {
            Intent intent = activity.getIntent();
            String json = intent.getStringExtra("notification");
            Log.i(TAG,"startNotification: " + json);
            // A missing or empty extra skips parsing, and the main screen still opens.
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                PushNotification notification = gson.fromJson(json, PushNotification.class);
                NotificationWrapper.setPushNotification(notification);
                NotificationWrapper.clearNotificationTime();
            }
            startCommon(activity, "notification", id, () -> {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startMain();
                }
            });
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }
    /**
     * Also the fallback target of startSystemChannel when no channel matches. It only shows the
     * main screen when the activity is a MainActivity.
     */
    protected void startHome(final EventsActivity activity, long id, final List<String> params) {
        startCommon(activity, "home", id, () -> {
            Log.i(TAG,"startHome");
            if(activity instanceof MainActivity) {
                ((MainActivity) activity).startMain();
            }
        });
    }

    /**
     * Opens one row set by id. The 100 ms delay lets startCommon's "deep_start" state settle
     * before loaders show. The loader is shown through both call and callMain, but only the
     * callMain one is hidden afterwards.
     */
    protected void startRowset(final EventsActivity activity, long id, final List<String> params) {
        startCommon(activity, "rowset", id, () -> {
            if(activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)activity;
                new Handler().postDelayed(() -> {
                    mainActivity.call("show_main_loader", 0, null);
                    mainActivity.callMain("show_main_loader", 0, null);
                    // The id is sent as an unsigned decimal string, so a negative long parsed from
                    // a large value keeps its full 64-bit meaning.
                    RowSets.load(DataLongObject.toUnsignedString(id), new RowSetsDetail.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail rowSetsDetail) {
                            mainActivity.callMain("show_rowset", rowSetsDetail.getId(), rowSetsDetail);
                            mainActivity.callMain("hide_main_loader", 0, null);
                        }

                        @Override
                        public void onError(int errorId, Message message) {
                            mainActivity.callMain("hide_second", 0, null);
                            mainActivity.callMain("hide_main_loader", 0, null);
                            GlobalVar.GlobalVars().error(message, 4);
                            mainActivity.startMain();
                        }
                    });
                }, 100);
            }

        });
    }

    /**
     * Same flow as startRowset for a single row, but with a 1000 ms delay. The 0 is passed to
     * Row.load along with the id. Errors also fall back to the main screen.
     */
    protected void startRow(final EventsActivity activity, long id, final List<String> params) {
        startCommon(activity, "row", id, () -> {
            if(activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)activity;
                new Handler().postDelayed(() -> {
                    mainActivity.call("show_main_loader", 0, null);
                    RowSetsDetail.Row.load(DataLongObject.toUnsignedString(id), 0, new RowSetsDetail.Row.Loader() {
                        @Override
                        public void onLoad(RowSetsDetail.Row row) {
                            mainActivity.callMain("show_row", row.getId(), row);
                            mainActivity.callMain("hide_main_loader", 0, null);
                        }

                        @Override
                        public void onError(int errorId, Message message) {
                            GlobalVar.GlobalVars().error(message, 4);
                            mainActivity.callMain("hide_main_loader", 0, null);
                            mainActivity.startMain();
                        }
                    });

                },1000);
            }

        });
    }

    /**
     * Loads one content item and picks a tab from the third path segment: "library" gives 0,
     * "play" gives 1, "similar" gives 2, "episodes" gives 3, and "open", a missing segment or an
     * unknown word give 4. It then fires timed actions through GlobalVar. Their order comes from
     * the delays, not from the order of the code.
     */
    protected void startContent(final EventsActivity activity, long id, final List<String> params) {
        startCommon(activity, "content", id, () -> {
            new Handler().postDelayed(() -> {
                Log.i(TAG, "params:" + params.toString());
                Content.one(DataLongObject.toUnsignedString(id), new Content.LoaderOne() {
                    @Override
                    public void onLoad(Content content) {
                        String type = "open";
                        // A two-segment link like "content/77" keeps "open", which is also what
                        // startProgram, startVideo and startFilter get, since they pass an empty
                        // list.
                        if(params.size()>2) {
                            type = params.get(2);
                        }
                        int tab = 4;
                        switch (type) {
                            // default sits in front of "open" so unknown words fall through to tab
                            // 4.
                            default:
                            case "open":
                                tab = 4;
                                break;
                            case "library":
                                tab = 0;
                                break;
                            case "play":
                                tab = 1;
                                break;
                            case "similar":
                                tab = 2;
                                break;
                            case "episodes":
                                tab = 3;
                                break;
                        }
                        long position = 0;
                        // This local id is the library id and hides the content id from the outer
                        // scope. The actions below use content.getId() for the content.
                        int id = 0;
                        switch (tab) {
                            case 0:
                            case 1:
                                // Example "content/77/play/5/90000": tab 1, library_id 5, resume
                                // 90000/1000 = 90. "select_object" fires at 500 ms and "play" at
                                // 1000 ms, so the item is selected before playback starts.
                                DeepLinkManger.setIsUse(true);
                                id = params.size()>3? (int) DataLongObject.getLong(params.get(3)): 0;
                                position = params.size()>4? DataLongObject.getLong(params.get(4))/1000: 0;
                                content.library_id = id;
                                content.resume = position;
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("play", content.getId(), content), 1000);
                                new Handler().postDelayed(() ->
                                        GlobalVar.GlobalVars().action("select_object", content.getId(), content),500);
                                break;
                            // The delays 1000, 1100 and 1500 ms give select, then open the card,
                            // then show the similar list on top of it.
                            case 2:
                                new Handler().postDelayed(() ->
                                        GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                new Handler().postDelayed(() ->
                                        GlobalVar.GlobalVars().action("open", content.getId(), content), 1100);
                                new Handler().postDelayed(() ->
                                        GlobalVar.GlobalVars().action("show_similar", content.getId(), content), 1500);
                                break;
                            // Selects at 1000 ms and then opens the episode view at 1100 ms.
                            case 3:
                                new Handler().postDelayed(() ->
                                        GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                new Handler().postDelayed(() -> {
                                    GlobalVar.GlobalVars().action("open_episode", content.getId(), content);
                                }, 1100);

                                break;
                            default:
                            // Clears the loader and the current selection right away. It then
                            // selects at 1000 ms, opens the deep-link card at 1100 ms, and sends
                            // "pre_select_object" last at 2000 ms, even though that line comes
                            // first.
                            case 4:
                                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                GlobalVar.GlobalVars().action("select_object", 0);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("pre_select_object", content.getId(), content), 2000);
                                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("select_object", content.getId(), content), 1000);
                                new Handler().postDelayed(() -> {
                                    GlobalVar.GlobalVars().action("open_deeplink", content.getId(), content);
                                },1100);
                                break;
                        }
                        // In full-screen playback "restore_home" at 1000 ms brings the home layout
                        // back so the actions above have a visible screen.
                        if(ScreenState.isFullScreen()) {
                            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("restore_home", 0),1000);
                        }
                    }
                    @Override
                    public void onError(int errorId, Message message) {
                        GlobalVar.GlobalVars().error(message, 4);
                        GlobalVar.GlobalVars().action("press_back", 0);
                        GlobalVar.GlobalVars().action("hide_content", 0);
                    }
                });
            },100);
        });
    }


    /**
     * Opens the main screen and, after 1000 ms, offers one package by id. Accounts with purchases
     * enabled look up the id in the Billing list, and nothing happens when it is not found. The
     * other accounts fetch the packet from the server and ask for payment.
     */
    protected void startPacket(final EventsActivity activity, long id) {
        startCommon(activity, "packet", id, () -> {
            if(activity instanceof MainActivity) {
                ((MainActivity) activity).startMain();
            }
            new Handler().postDelayed(() -> {
                if(Users.Provider.isHavePurchases()) {
                    Billing provider = Billing.getInstance();
                    Purchase package_ = provider.getPurchases(id);
                    if(package_!=null){
                        GlobalVar.GlobalVars().action("pay_can_subscribe", package_.getId(), package_);
                    }
                } else {
                    Packet.packetsOne(id, new Packet.LoaderOne() {
                        @Override
                        public void onLoad(Packet package_) {
                            GlobalVar.GlobalVars().action("pay_packet", package_.getId(), package_);
                        }

                        @Override
                        public void onError(int errorId, Message message) {
                            GlobalVar.GlobalVars().error(message, 4);
                        }
                    });
                }
            }, 1000);
        });
    }


    /**
     * Maps a program id to a content id through External.fromProgram. When there is no match it
     * shows the main screen. Otherwise it opens the content with an empty segment list, which
     * gives the default "open" tab.
     */
    protected void startProgram(final EventsActivity activity, long id) {
        startCommon(activity, "program", id, () -> External.fromProgram(String.valueOf(id), new External.Load() {
            @Override
            public void onLoad(External external) {
                if (external.content_id == null) {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).startMain();
                    }
                }else {
                    // Parsed as unsigned because content ids travel as unsigned decimal strings,
                    // matching toUnsignedString in startContent.
                    startContent(activity, DataLongObject.parseUnsignedLong(external.content_id), new ArrayList<>());
                }
            }
            @Override
            public void onError(int errorId, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        }));
    }


    /**
     * Maps a video id to a content id without startCommon first. Activity handling then happens
     * inside startContent or startVideoError, after the lookup returns.
     */
    protected void startVideo(final EventsActivity eventsActivity, long id) {
        External.fromVideo(String.valueOf(id), new External.Load() {
            @Override
            public void onLoad(External external) {
                if (external.content_id == null){
                    startVideoError(eventsActivity, id);
                } else {
                    startContent(eventsActivity, DataLongObject.parseUnsignedLong(external.content_id), new ArrayList<>());
                }
            }
            @Override
            public void onError(int errorId, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    /**
     * Used when a video has no content mapping: it opens the main screen, loads the video by id,
     * and shows an error dialog titled with the video's name, but only while WinTools reports a
     * current activity.
     */
    protected void startVideoError(final EventsActivity activity, long id) {
        startCommon(activity, "video", id, new Runnable() {
            @Override
            public void run() {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).startMain();
                }
                Video.one(id, new Video.LoaderOne() {
                    @Override
                    public void onLoad(Video video) {
                        if(WinTools.CurrentActivity() != null) {
                            BaseDialog.alertError(video.name, "Не доступен в этой версии",
                                    activity.getString(R.string.dialog_ok),null).show();
                        }
                    }

                    @Override
                    public void onError(int errorId, Message message) {
                        GlobalVar.GlobalVars().error(message, 4);
                    }
                });
            }
        });
    }


    /**
     * Resolves a filter id to a row first, then a row set. When it has neither, it falls back to
     * startFilterOld. The nested starters call startCommon again, and because the activity is by
     * then the main one they run in place.
     */
    protected void startFilter(final EventsActivity activity, long id) {
        startCommon(activity, "filter", id, new Runnable() {
            @Override
            public void run() {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).startMain();
                }
                External.fromFilter(String.valueOf(id), new External.Load() {
                    @Override
                    public void onLoad(External external) {
                        if(external.row_id != null) {
                            startRow(activity, DataLongObject.getLong(external.row_id), new ArrayList<>());
                        }else if (external.rowset_id != null) {
                            startRowset(activity, DataLongObject.getLong(external.rowset_id), new ArrayList<>());
                        }else {
                            startFilterOld(activity, id);
                        }
                    }

                    @Override
                    public void onError(int errorId, Message message) {
                        GlobalVar.GlobalVars().error(message, 4);
                    }
                });
            }
        });
    }

    /**
     * Last resort for filters with no row mapping: loads the filter and shows an error dialog
     * named after it. Unlike startVideoError, it does not check for a current activity first.
     */
    protected void startFilterOld(final EventsActivity activity, long id) {
        startCommon(activity, "filter", id, new Runnable() {
            @Override
            public void run() {
                if(activity instanceof MainActivity) {
                    ((MainActivity)activity).startMain();
                }
                Filter.load(id, new Filter.LoaderOn() {
                    @Override
                    public void onLoad(Filter filter) {
                            BaseDialog.alertError(filter.name, "Не доступен в этой версии",
                                    activity.getString(R.string.dialog_ok),null).show();
                    }

                    @Override
                    public void onError(int errorId, Message message) {
                        GlobalVar.GlobalVars().error(message, 4);
                    }
                });
            }
        });
    }

    /**
     * Gate shared by most starters. The match is on the exact class, so a subclass of the main
     * activity takes the relaunch branch. In the main activity it turns off ad start, sends
     * "deep_start", clears the current channel, and runs the action at once.
     */
    protected void startCommon(EventsActivity activity, String actionName, long id, Runnable runnable) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            runnable.run();
        }else {
            // Any other activity forwards the original action and URI to a new main-activity
            // intent, logs "run_deeplink_" plus the name, and starts it once global data has
            // loaded.
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_" + actionName, id);
            startWithLoad(activity, intent);
        }
    }
    /**
     * Resets the advertising timer so no ad starts over the settings screen. The 400 ms delay
     * becomes 1000 ms when a settings dialog is already open, which gives the quick dismiss time
     * to finish before the dialog is reopened with the new id.
     */
    protected void startSettings(EventsActivity activity, long id) {
        startCommon(activity, "settings", id, () -> {
            Metrics.event("call_deeplink_settings", id);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if(activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)activity;
                long duration = 400;
                if(SettingsDialog.IsShow()) {
                    if(SettingsDialog.getSelf()!=null)SettingsDialog.getSelf().dismissQuick();
                    duration = 1000;
                }
                new Handler().postDelayed(() -> mainActivity.call("showSettings", id, null), duration);
            }
        });
    }

    /**
     * Same pattern as startSettings, but with a fixed 400 ms delay and no check for an open
     * dialog.
     */
    protected void startPackets(EventsActivity activity, long id) {
        startCommon(activity, "packets", id, () -> {
            Metrics.event("call_deeplink_packets", id);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if(activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)activity;
                new Handler().postDelayed(() -> mainActivity.call("showPackets", id, null), 400);
            }
        });
    }

    /**
     * Skips startCommon and does its own main-activity check. Outside the main activity it
     * relaunches through startWithLoad, logging the metric with id 0 instead of the key. Inside it
     * builds the promo key from a fixed prefix and the decimal id and activates it on the server.
     */
    protected void startPromoKey(EventsActivity activity, long id) {
        Metrics.event("call_deeplink_promo_key", id);
        if(activity instanceof MainActivity) {
            ((MainActivity)activity).startMain();
            String key = "PUBW7B3A_" + id;
            // Success is logged only when the result dialog is closed, whether the user accepts or
            // cancels.
            Runnable run = () -> Metrics.event("deeplink_promo_key_ok", id);
            PromoKeys.active(key, new PromoKeys.PromoKeysResult.Result() {
                @Override
                public void onLoad(PromoKeys.PromoKeysResult result) {
                    String text = result.description;

                    BaseDialog
                            .alertOk(activity.getString(R.string.ok_promo_code),
                                    text,
                                    activity.getString(R.string.dialog_ok),
                                    new BaseDialog.ConfirmAction() {

                                        @Override
                                        public void onAccept() {
                                            run.run();
                                        }

                                        @Override
                                        public void onCancel() {
                                            run.run();
                                        }
                                    })
                            .show();
                }

                @Override
                public void onError(int errorId, Message message) {
                    Metrics.event("deeplink_promo_key_failed", id);
                    // Falls back to an empty text when any level of the error message is missing,
                    // so the dialog body can be blank.
                    String text = message != null && message.error != null && message.error.message != null? message.error.message : "";
                    // A guest trying a key that only members may use gets the auth dialog instead
                    // of an error. The match on error_code is exact and case-sensitive.
                    if(message !=null && message.error_code != null && message.error_code.equals("Promo_key_for_guest_not_allowed") &&  Users.user !=null &&  Users.user.is_guest) {
                        AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
                        authDialog.setOnDismissListener(dialog -> {
                            Log.i(TAG, "isCancel: " + authDialog.isCancel());
                            // Closing the dialog without cancelling branches two ways. A newly
                            // created account retries this same key. An existing login reloads the
                            // user, clears the current profile, and moves to profile selection,
                            // finishing this activity.
                            if(!authDialog.isCancel()) {
                                if (authDialog.isNew()) {
                                    startPromoKey(activity, id);
                                } else {
                                    GlobalVar.GlobalVars().action("show_main_loader", 0);
                                    Users.self(new Users.UserLoad() {
                                        @Override
                                        public void onLoad(Users user) {
                                            Profiles.current = null;
                                            Intent intent = new Intent(activity, ActivityManager.profileActivity);
                                            activity.startActivity(intent);
                                            activity.finish();
                                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                        }

                                        @Override
                                        public void onError(int errorId, Message message) {
                                            GlobalVar.GlobalVars().error(message, 2);
                                            GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                        }
                                    });
                                }
                            }
                        });
                        authDialog.show();
                    } else {
                        // Switches the metrics page to a promo-error page while the dialog is
                        // open, and on OK goes back to the saved page if it changed.
                        String currentMetric = Metrics.getCurrentPage();
                        Metrics.page("promo_key_error", id);
                        if (WinTools.getActivity() != null) {
                            BaseDialog.alertError(activity.getString(R.string.error_promo_code), text,
                                    activity.getString(R.string.dialog_ok), BaseDialog.ConfirmOkAction(() -> {
                                        if (!Metrics.getCurrentPage().equals(currentMetric)) {
                                            Metrics.back(currentMetric);
                                        }
                                    })
                            ).show();
                        }
                    }
                }
            });
        }else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_promo_key", 0);
            startWithLoad(activity, intent);
        }
    }

    /**
     * Selects the profile of the given type, creating one when none exists, and sends
     * "deep_start_profile" first either way. When creation fails it shows the error and restarts
     * the main activity after 100 ms, finishing the current one 100 ms later.
     */
    protected void startProfile(EventsActivity activity, long typeId) {
        Profiles profile = Profiles.getProfileType(typeId);
        GlobalVar.GlobalVars().action("deep_start_profile", typeId);
        if(profile == null) {
            Log.i(TAG, "startProfile - create");
            Profiles.create(typeId, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles profile) {
                    DeepLinkManger.this.profile(activity, profile);
                }

                @Override
                public void onError(int errorId, Message message) {
                    GlobalVar.GlobalVars().error(message, 4);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
                            activity.startActivityForResult(intent, 0);
                            new Handler().postDelayed(activity::finish, 100);
                        }
                    }, 100);
                }
            });
        }else {
            profile(activity, profile);
        }
    }

    /**
     * Activates the profile and restarts into the main activity. Row sets are cleared first so
     * rows from the previous profile do not carry over. There is no retry counter here: a failed
     * switch retries every 10*60*1000 = 600000 ms (ten minutes), and a failed data load retries
     * every 30 s, for as long as errors continue.
     */
    void profile(final EventsActivity activity, final Profiles profile) {
        RowSets.clear();
        profile.setProfile(new Profiles.LoadProfile() {

            @Override
            public void onError(int errorId, Message message) {
                new Handler().postDelayed(() -> DeepLinkManger.this.profile(activity, profile), 10 * 60 * 1000);
            }

            @Override
            public void onLoad(Profiles current) {
                // Profiles.current must be set before the global loader runs, so that loader uses
                // the new profile.
                Profiles.current = current;
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.none, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        Log.i(TAG, "restart Application");
                        Intent intent = new Intent(activity, ActivityManager.getMainActivity());
                        // The 100 ms delay before finish lets the new activity start before this
                        // one is torn down.
                        activity.startActivityForResult(intent, 0);
                        new Handler().postDelayed(activity::finish, 100);
                    }

                    @Override
                    public void onInfo(String message) {
                        GlobalVar.GlobalVars().info(new Message(new Message.Error(message)), 4);
                    }

                    @Override
                    public void onError(final int errorId, final Message message) {
                        GlobalVar.GlobalVars().error(message, 2);
                        new Handler().postDelayed(() -> {
                            DeepLinkManger.this.profile(activity, profile);
                        }, 30000);
                    }
                });
            }
        });

    }

    /**
     * Inline copy of the startCommon gate that opens the main screen on the search section. In the
     * main activity it logs the id of the profile's channel with the metric.
     */
    protected void startSearch(EventsActivity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList channel = Profiles.getChannel();
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_search", channel.id);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            if(activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity)activity;
                mainActivity.startMain("search",true);
            }
        }else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_search", 0);
            startWithLoad(activity, intent);
        }
    }


    /**
     * In the main activity it sends "show_controls" for the profile's channel and "show_epg_main"
     * with value 2, both 200 ms later, so that they land after "deep_start". Outside it relaunches
     * through startWithLoad.
     */
    protected void startLive(EventsActivity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList channel = Profiles.getChannel();
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_live",  0);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis() );
            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("show_controls", channel.getId(), channel),200);
            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("show_epg_main", 2),200);
        }else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_live", 0);
            startWithLoad(activity, intent);
        }
    }

    /**
     * Opens the program guide filtered to the category id after 200 ms, under the same
     * main-activity gate.
     */
    protected void startCategory(EventsActivity activity, long id) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            Profiles.getChannel();
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_category", id);
            AdManager.setLastTimeAdvertising(System.currentTimeMillis());
            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("show_epg_category", id),200);
        }else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_category", id);
            startWithLoad(activity, intent);
        }
    }

    /**
     * Marks playback as live and full screen before the 200 ms "start_show_epg" action, so the
     * guide opens over live video. Both branches log "call_deeplink_epg", so calls that act in
     * place and relaunches are not told apart.
     */
    protected void startEPG(EventsActivity activity) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            ChannelList channel = Profiles.getChannel();
            ChannelList.setCurrent(channel);
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_epg");
            AdManager.setLastTimeAdvertising(System.currentTimeMillis() );
            ChannelList.playbackLive = true;
            ScreenState.setFullScreen(true);
            new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("start_show_epg", 0),200);
        }else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("call_deeplink_epg");
            startWithLoad(activity, intent);
        }
    }

    /**
     * Resolves the channel from query parameters rather than from the path id. It tries
     * display_number against channel numbers first, then display_name as a substring. A
     * "#previous" or "#next" fragment is handled apart from those matches and can start a channel
     * of its own. When nothing sets search, it falls back to startHome.
     */
    protected void startSystemChannel(EventsActivity activity,
                                      long number,
                                      List<String> params) {

        int display_number = getNumber("display_number");
        String display_name = getString("display_name");
        Log.i(TAG, "display_name: " + display_name);
        Log.i(TAG, "display_number: " + display_number);

        // Ищем сначала по номеру канала.
        boolean search = false;
        // A display_number of 0 (missing or not numeric) skips the number search. The first
        // channel with an equal num wins.
        if(display_number != 0) {
            for (ChannelList channel: ChannelList.getAllChannelList()) {
                if(display_number == channel.num) {
                    search = true;
                    startChannel(activity, channel.id, params);
                    break;
                }
            }
        }

        // Поиск по названию канала: вернём самое короткое совпадение,
        // что-бы различать слова типа zick и zick tv
        if(!search && display_name != null && !display_name.isEmpty()) {
            ChannelList[] channels = ChannelList.getAllChannelList();
            ChannelList channel = null;
            String find = display_name.toLowerCase();
            // Example: "zick" matches both "Zick" (4 letters) and "Zick TV" (7 letters). The
            // length check keeps "Zick". The match ignores case on both sides.
            for (ChannelList cl : channels) {
                if(cl.name.toLowerCase().contains(find)) {
                    if(  channel == null || channel.name.length() > cl.name.length()) {
                        channel = cl;
                    }
                    search = true;
                }
            }
            if(channel != null) {
                startChannel(activity, channel.id, params);
            }
        }

        // Фрагмент previous/next переключает на соседний канал текущей категории
        String fragment = intentData.getEncodedFragment();
        if(fragment != null && !fragment.isEmpty()) {
            if(activity.getClass() == ActivityManager.getMainActivity() ) {
                boolean find = false;
                Log.i(TAG, "fragment: " + fragment);
                ChannelList channel = Profiles.getChannel();
                ChannelList[] chs = CategoryList.getCurrentChannelList(channel);
                // last starts as the final channel so the search wraps around. With [A,B,C] and
                // current A, "previous" gives C. With current C, "next" gives A, because last is C
                // while A is visited.
                ChannelList last = chs.length > 0 ? chs[chs.length-1]: null;
                for (ChannelList ch: chs) {
                    // "previous" starts the channel before the current one. "next" starts the one
                    // after, because last equals the current channel when its successor is
                    // visited. Example: [A,B,C] with current B gives A for previous and C for
                    // next.
                    if ("previous".equals(fragment) && ch.getId() == channel.getId() && last != null) {
                        find = true;
                        startChannel(activity, last.id, params, () -> {
                        });
                        break;
                    }else if("next".equals(fragment) && last != null && last.getId() == channel.getId()) {
                        startChannel(activity, ch.id, params, () -> {
                        });
                        find = true;
                        break;
                    }
                    last = ch;
                }
                // When the current channel is not in its category list, or the fragment is neither
                // word, the current channel is restarted.
                if(channel !=null && !find) {
                    startChannel(activity, channel.id, params, () -> {
                    });
                }
            }else {
                // Outside the main activity the fragment link is relaunched as a whole, and search
                // is set so the home fallback does not also start.
                search = true;
                Intent intent = new Intent(activity, ActivityManager.getMainActivity());
                Uri data = activity.getIntent().getData();
                intent.setAction(activity.getIntent().getAction());
                intent.setData(data);
                startWithLoad(activity, intent);
            }
            Log.i(TAG, "getEncodedFragment: " + intentData.getEncodedFragment());
        }

        // Если не удалось найти канал запускаемс только приложение
        if(!search) {
            startHome(activity, 0, params);
        }
    }
    /**
     * Form without a follow-up action, used by the "channels" and "fav_channel" keys and by the
     * number and name matches in startSystemChannel.
     */
    protected void startChannel(EventsActivity activity,
                                long id,
                                List<String> params) {
        startChannel(activity, id, params, null);
    }

    /**
     * Starts playback of a channel by id, using the profile's channel when the id is unknown. The
     * third path segment is a resume offset in milliseconds. Example: "channels/42/3600000" gives
     * resume 3600000, and the schedule lookup uses 3600000/1000 = 3600.
     */
    protected void startChannel(EventsActivity activity,
                                long id,
                                List<String> params,
                                Runnable runnable) {
        if(activity.getClass() == ActivityManager.getMainActivity()) {
            Log.i(TAG, "startChannel: " + id);
            AdStarter.setIsActive(false);
            GlobalVar.GlobalVars().action("deep_start", 0);
            ChannelList channel = ChannelList.get(id);
            if(channel == null) {
                channel = Profiles.getChannel();
            }
            ChannelList.setCurrent(null);
            Metrics.event("call_deeplink_channel", id);
            if(channel !=null) {
                long resume = params.size() > 2 ? DataLongObject.getLong(params.get(2)) : 0;
                channel.resume = resume;
                Log.i(TAG, "resume: " + resume);
                // The schedule lookup runs alongside the 100 ms "start_object" action. An error
                // leaves no current schedule item rather than an outdated one.
                channel.currentSchedule(resume / 1000, new ScheduleContent.LoaderOne() {
                    @Override
                    public void onLoad(ScheduleContent scheduleContent) {
                        if(scheduleContent!=null && scheduleContent.content !=null) {
                            Log.i(TAG, "current:" + scheduleContent.content.name );
                        }
                        ScheduleContent.setScheduleContentCurrent(scheduleContent);
                    }

                    @Override
                    public void onError(int errorId, Message message) {
                        ScheduleContent.setScheduleContentCurrent(null);
                    }
                });
                isUse = true;
                ChannelList startChannel = channel;
                new Handler().postDelayed(() -> GlobalVar.GlobalVars().action("start_object", startChannel.getId(), startChannel), 100);
                // The optional follow-up runs at 300 ms, after "start_object" at 100 ms.
                if(runnable!=null)new Handler().postDelayed(runnable, 300);
            }
        }else {
            Intent intent = new Intent(activity, ActivityManager.getMainActivity());
            Uri data = activity.getIntent().getData();
            intent.setAction(activity.getIntent().getAction());
            intent.setData(data);
            Metrics.event("run_deeplink_channel", id);
            startWithLoad(activity, intent);
        }
    }

    /**
     * Shows the splash screen, waits for the global data load, then starts the prepared intent and
     * finishes the current activity. Load errors are only reported, so the activity stays on the
     * splash screen.
     */
    protected void startWithLoad(final EventsActivity activity, final Intent intent) {
        GlobalVar.GlobalVars().action("show_splash", 0);
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void onInfo(String message) {
                // Progress text is shown only on the launch activity, which is the only one that
                // has the info label.
                if(activity instanceof InitAppActivity) {
                    ((InitAppActivity)activity).getLoadInfo().setVisibility(View.VISIBLE);
                    ((InitAppActivity)activity).getLoadInfo().setText(message);
                }
            }

            @Override
            public void onError(final int errorId, final Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    public static void setIsUse(boolean use) {
        isUse = use;
    }
    public static boolean isUse() {
        return isUse;
    }
    /**
     * проверяет параметры запуска приложения
     */
    public static boolean handleIntentResOlds(final Intent intent, final InitAppActivity initAppActivity) {
        // Older dispatcher keyed on the intent action rather than the path. It returns true when
        // it has taken over the launch and false to let the caller continue normally. The id comes
        // from the last path segment, and it is 0 when missing or not numeric.
        Uri data = intent.getData();
        long id=0;
        Log.i(TAG, "getAction:" + intent.getAction());
        Log.i(TAG, "getData:" + intent.getData());
        if (data != null && data.getLastPathSegment() != null) {
            Log.i(TAG, "data:" + data);
            String sid = data.getLastPathSegment();
            if(sid!=null) {
                try {
                    id = Long.parseLong(sid);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    id = 0;
                }
            }
        }

        // UPDATE runs before any auth check, so it works without a login.
        if("UPDATE".equals(intent.getAction())) {
            initAppActivity.checkUpdate(1);
            return true;
        }

        // NOTIFICATION only stores the payload and does not return. The later checks still run,
        // and this action ends at return false.
        if("NOTIFICATION".equals(intent.getAction())) {
            Metrics.event("deeplink_notification", id);
            String json = intent.getStringExtra("notification");
            if (json != null && !json.isEmpty()) {
                Gson gson = new Gson();
                PushNotification notification = gson.fromJson(json, PushNotification.class);
                NotificationWrapper.setPushNotification(notification);
            }
        }
        // Most actions follow one pattern: log a metric, return false when not logged in, and
        // otherwise load the main data and start through startIntent.
        if("CATALOG".equals(intent.getAction())) {
            Metrics.event("deeplink_catalog", 0);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }

        if("SEARCH".equals(intent.getAction())) {
            Metrics.event("deeplink_catalog", 0);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }

        if("PACKET".equals(intent.getAction())) {
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }

        if("SETTINGS".equals(intent.getAction())) {
            Metrics.event("deeplink_settings", 0);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }
        if("SCHEDULE".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }
        if("CONTENT".equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }
        // The action here is compared against a string resource, not a literal.
        if(WinTools.getString(R.string.global_search).equals(intent.getAction())) {
            Metrics.event("deeplink_schedule", 0);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }
        if("VIDEOPLAY".equals(intent.getAction())) {
            Metrics.event("deeplink_videoplay", 0);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }
        if("VIDEO".equals(intent.getAction())) {
            Metrics.event("deeplink_video", id);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }
        if("CHANNEL".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", id);
            if(!Auth.isAuth())return false;
            startIntent(initAppActivity);
            return true;
        }
        // HOME also needs a saved last profile. When the profiles load, a match on that id becomes
        // current and starts the app. With no match, the action is cleared so a later pass does
        // not take this branch again, and profile selection is started. A load error reruns this
        // whole method after 1 s, which logs the metric again.
        if("HOME".equals(intent.getAction())) {
            Metrics.event("deeplink_channel", id);
            if(!Auth.isAuth())return false;
            String lastProfile = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
            if(lastProfile.isEmpty())return false;
            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] profiless) {
                    for(Profiles profile: profiless) {
                        if(profile.id.equals(lastProfile)) {
                            Profiles.current = profile;
                            startIntent(initAppActivity);
                            return;
                        }
                    }
                    new Handler().postDelayed(() -> {
                        intent.setAction("");
                        initAppActivity.startWithProfile();
                    }, 10);
                }
                @Override
                public void onError(int errorId, Message message) {
                    new Handler().postDelayed(() -> {
                        DeepLinkManger.handleIntentResOlds(intent, initAppActivity);
                    }, 1000);

                }
            });
            return true;
        }

        // PREVIEW hands the same action and URI to the preview screen and closes the launch
        // activity, without an auth check.
        if ( "PREVIEW".equals( intent.getAction() ) ) {
            Metrics.event("deeplink_preview", id);
            Log.i(TAG,"previewStart");
            Intent intent2 = new Intent(initAppActivity, PreviewActivity.class);
            intent2.setAction(intent.getAction());
            intent2.setData(intent.getData());
            initAppActivity.startActivityForResult(intent2, 1);
            initAppActivity.finish();
            return true;
        }
        // A system search only logs its query and then falls through to return false.
        if(android.content.Intent.ACTION_SEARCH.equals(intent.getAction())){
            Metrics.event("deeplink_search",0);
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(TAG,"search:"+ query);
        }

        // Needs a login. It selects the profile of the given type, or creates it, then hands it to
        // the launch activity. Creation errors are only shown, although the method has already
        // returned true.
        if ( "PROFILE_TYPE".equals( intent.getAction() ) ) {
            if(!Auth.isAuth())return false;
            Metrics.event("deeplink_profile_type", id);
            Profiles profile = Profiles.getProfileType(id);
            if(profile == null) {
                Profiles.create(id, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles profile) {
                        initAppActivity.profile(profile);
                    }

                    @Override
                    public void onError(int errorId, Message message) {
                        GlobalVar.GlobalVars().error(message, 4);
                    }
                });
            }else {
                initAppActivity.profile(profile);
            }
            return true;
        }

        return false;
    }
    /**
     * Fades the splash screen in over 500 ms and brings the load-info label to the front, then
     * loads the main data and calls start on the launch activity. Info updates are wrapped in a
     * Message and only their text is shown.
     */
    private static void startIntent(final InitAppActivity initAppActivity) {
        if(initAppActivity.getSplash()!=null) {
            ViewPropertyAnimator animator =initAppActivity.getSplash().animate();
            animator.alpha(1).setDuration(500).start();
        }
        if(initAppActivity.getLoadInfo()!=null) {
            initAppActivity.getLoadInfo().setVisibility(View.VISIBLE);
            initAppActivity.getLoadInfo().bringToFront();
        }
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                initAppActivity.start();
            }

            @Override
            public void onInfo(String info) {
                Message message = new Message();
                message.error = new Message.Error(info);
                if (initAppActivity.getLoadInfo() != null) {
                    initAppActivity.getLoadInfo().setText(message.error.message);
                }
            }

            @Override
            public void onError(int errorId, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }
}
