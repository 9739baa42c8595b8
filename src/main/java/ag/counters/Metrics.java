/*
 * Static front end that turns page navigation, user events, playback, playback errors and
 * advertising into parameter maps with short keys and hands them to a lazily created
 * MetricsClient. Page and event values come from a shared MetricsCounter, while MetricsClient
 * holds the current and previous page that every event reports. Most calls pass through the
 * private four-argument event, which first checks getUseMetrics; that check also creates the
 * client or refreshes its data. initState needs the client to exist already; it resets the counter
 * and replays a stored source event as source_copy.
 */
package ag.counters;

import ag.a24h.api.Partner;
import ag.a24h.api.Users;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.tools.GlobalVar;
import ag.counters.metrics.MetricsClient;
import ag.counters.metrics.MetricsCounter;
import ag.counters.metrics.MetricsPlayback;
import ag.counters.metrics.MetricsTransport;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

public class Metrics {
    private static final String TAG = Metrics.class.getSimpleName();

    private Metrics(){
        Log.i(TAG, "Metrics - start");
    }

    /**
     * When no client exists yet, getUseMetrics creates it, and events are shown only if metrics
     * are in use.
     */
    public static boolean showEvents(){
        if (self == null){
            if (getUseMetrics())
                return self.showEvents();
            return false;
        }
        return self.showEvents();
    }

    /**
     * Creates the client on first use; every later call, including each getUseMetrics check, runs
     * initData on the existing client instead.
     */
    private static void init(){
        if (self == null)
            self = new MetricsClient();
        else
            self.initData();
    }

    /**
     * The counter's value for this page becomes the page value handed to page, which records it in
     * the counter again.
     */
    public static void pageIndex(String name) {
        page(name, metricsCounter.page(name, 0));
    }

    private static MetricsClient self = null;
    static public boolean appIsStarted = false;
    /**
     * Sends app_start with value 0 on the current page whenever the flag is set, whether to true
     * or false.
     */
    public static void setAppIsStarted(boolean var){
        appIsStarted = var;
        event("app_start", 0);
    }

    public static boolean getAppIsStarted(){
        return appIsStarted;
    }

    /**
     * The event's name is the page itself, so the client is moved to this page when it is not
     * already current.
     */
    public static void page(String name, long value) {
        MetricsTransport.intCounter();
        metricsCounter.page(name, value);
        event(name, "init", value);
    }

    /**
     * Sends the value the counter returns for leaving this page; an OutOfMemoryError is printed
     * and the event dropped.
     */
    public static void back(String name) {
        MetricsTransport.intCounter();
        try {
            event(name, "back", metricsCounter.pageBack(name));
        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    public static void back(String name, long value) {
        MetricsTransport.intCounter();
        try {
            event(name, "back", value);
        }
        catch (OutOfMemoryError e){
            e.printStackTrace();
        }
    }

    public static void backLast() {
        Log.i(TAG, "backLast");
        back(MetricsClient.getLastPage());
    }

    /**
     * Unlike backLast, which asks the counter for the value, this reuses the stored value of the
     * previous page.
     */
    public static void backPage() {
        Log.i(TAG, "backPage");
        backPage(MetricsClient.getLastPageValue());
    }

    public static void backPage(long value) {
        MetricsTransport.intCounter();
        event(MetricsClient.getLastPage(), "back", value);
    }

    /**
     * Replaced on every initState, so page and event counts start over.
     */
    private static MetricsCounter metricsCounter = new MetricsCounter();

    /**
     * self must already exist, through getUseMetrics or another init path. Unless the current page
     * is widget it is set to start; coming from any other page, e.g. home, a login page event is
     * also sent, while coming from start nothing is sent.
     */
    public static void initState() {
        metricsCounter = new MetricsCounter();
        self.initStatProp();

        Log.i(TAG, "page: " +  MetricsClient.getCurrentPage());
        if (!MetricsClient.getCurrentPage().equals("widget")) {
            if (!MetricsClient.getCurrentPage().equals("start")) {
                MetricsClient.setCurrentPage("start");
                pageIndex("login");
            }
            else
                MetricsClient.setCurrentPage("start");
        }
        if (storeSource != null)
            event("source_copy", storeSource.value, storeSource.source);
    }

    private static void event(String name, String type, long value) {
        event(name, type, value, "");
    }

    public static boolean getUseMetrics(){
        try {
            init();
            return self.getUseMetrics();
        }
        catch (NoClassDefFoundError e){
            return false;
        }
    }

    private static String lastEvent = "";

    public static String getLastEvent(){
        return lastEvent;
    }

    /**
     * The public overloads pass the current page as name and their own name as type, so
     * event("play", 3) sends p = current page, t = play, v = 3 with an empty source. A null or
     * empty name prints a stack trace and drops the event.
     */
    private static void event(String name, String type, long value, String source) {
        if (getUseMetrics()==false)
            return;
        if ((name == null) || (name.equals(""))){
            Throwable t = new Throwable();
            t.printStackTrace();
            return;
        }

        // TreeMap keeps the keys in alphabetical order, so the client always receives a map sorted
        // by key.
        TreeMap<String, String> params = new TreeMap<String, String>();

        // Moving to a page that is not current happens before pp, ppv and pv are read below.
        if (!MetricsClient.isCurrent(name))
            MetricsClient.setPage(name, value);

        if (type.equals("show_content"))
            Log.i(TAG, "show_content");

        // Only events of type source are kept, and initState replays the latest one.
        if (type.equals("source"))
            storeSource = new Event(type, value, source);
        lastEvent = type;

        Log.i(TAG,"page: " + name + " event: " + type + " value: " + value
                + " source: " + source + " prev: " + MetricsClient.getLastPage());

        String subscriptions = Users.getCurrentUserSubscriptions();

        params.put("s", source); //Источник пользователя
        params.put("ss", subscriptions); //Подписки

        params.put("pp", MetricsClient.getLastPage()); //Предыдущая страница
        params.put("ppv", String.valueOf(MetricsClient.getLastPageValue())); //показатель предыдущей страницы

        params.put("p", name); //Страница сейчас
        params.put("pv", String.valueOf(MetricsClient.getCurrentPageValue()));    //значение

        params.put("t", type);
        params.put("v", String.valueOf(value));

        self.call_event(params);
    }

    public static void event(String name){
        event(name, metricsCounter.event(MetricsClient.getCurrentPage(),name));
    }

    public static void event(String name, long value){
        event(name, value, "");
    }

    public static void event(String name, long value, String source){
        event(MetricsClient.getCurrentPage(), name, value, source);
    }

    /**
     * Sends only when the counter has no entry for this event on the current page.
     */
    public static void eventUnique(String name) {
        if (metricsCounter.eventExist(MetricsClient.getCurrentPage(), name) == null)
            event(name);
    }

    public static void eventGlobal(String name, String source){
        event(name, metricsCounter.globalEvent(name), source);
    }

    public static void eventGlobal(String name){
        event(name, metricsCounter.globalEvent(name));
    }

    /**
     * Runs once per installation: the app_metrics flag is set before the app page and the
     * app_exist event (with the active partner id) are sent, so a failure while sending is not
     * retried.
     */
    public static void exist() {
        if (GlobalVar.GlobalVars().isSetPrefBoolean("app_metrics"))
            return;
        GlobalVar.GlobalVars().setPrefBoolean("app_metrics", true);
        page("app", 0);
        event("app_exist", Partner.getActive().id);
    }

    /**
     * Same once-only pattern keyed on app_first_start, but read with a false default instead of
     * testing whether the preference is present.
     */
    public static void firstStart() {
        if ( GlobalVar.GlobalVars().getPrefBoolean("app_first_start", false) )
            return;
        GlobalVar.GlobalVars().setPrefBoolean("app_first_start", true);
        event("first_start", Partner.getActive().id);
    }

    public static boolean isCurrent(String page_name, long value) {
        return ((page_name.equals(MetricsClient.getCurrentPage())) && (value == MetricsClient.getCurrentPageValue()));
    }

    public static String getCurrentPage(){
        return MetricsClient.getCurrentPage();
    }

    public static String getLastPage(){
        return MetricsClient.getLastPage();
    }

    public static long getValue(){
        return MetricsClient.getCurrentPageValue();
    }

    /**
     * init makes sure the client exists. With no parameter map, the player's separate fields are
     * sent; otherwise st is written into the player's own map before that map is sent with the
     * position.
     */
    public static void playbackStart(MetricsPlayback player, int streamStat, long position) {

        init();

        if (player.getParams() == null)
            self.call_playback(player.getChannel(),
                    player.getPosition(),
                    player.getProgram(),
                    player.getVideo(),
                    player.getEpisode(),
                    streamStat);
        else {
            player.getParams().put("st", String.valueOf(streamStat));
            self.call_playback(player.getParams(), player.getStreamStat(), position);
        }
    }

    public static void playbackError(int method, String error, long stream_type, String uri, long position, String message, long lib_ver, long device_type) {
        if (getUseMetrics() == false)
            return;
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("pc", String.valueOf(method));
        params.put("st", String.valueOf(stream_type));
        params.put("et", error);
        Uri url = Uri.parse(uri);
        params.put("sh", url.getHost()); // URL Хоста без параметров
        String query = url.getPath();
        if (url.getQuery()!=null)
            query = query + "?" + url.getQuery();
        params.put("su", query); // путь URL с параметрами запроса
        params.put("ps", String.valueOf(position));      //Позиция
        params.put("ct", (Content.getCurrent() == null) ? "0" : Content.getCurrent().getStringId());
        params.put("cn", String.valueOf(device_type));

        // For stream types 2 or 3 the host key is overwritten with the first path segment, so the
        // example above gives sh = a.
        if (((stream_type == 2) || (stream_type==3)) && (url.getPathSegments().size()>0))
            params.put("sh", url.getPathSegments().get(0));
        params.put("lb", String.valueOf(lib_ver));

        params.put("m", message);

        playbackError(params);
    }

    private static void playbackError(TreeMap<String, String> params) {
        init();
        self.call_playback_error(params);
    }


    public static class Event
    {
        String name;
        long value;
        String source;

        public Event(String name, long value, String source){
            this.name = name;
            this.value = value;
            this.source = source;
        }
    }

    private static Event storeSource = null;

    public static void advertisement(String adv_id, String event, String place, int ads_id, long obligatory) {
        if (getUseMetrics() == false)
            return;
        // The ad counter c advances only when adv_id differs from the previous ad, so events for
        // ads A, A, B carry n, n, n+1.
        if (MetricsClient.getLastAd().equals(adv_id)==false){
            MetricsClient.AdvertisementCounterAdd();
            MetricsClient.setLastAd(adv_id);
        }
        TreeMap<String, String> params = new TreeMap<String, String>();
        String encoded = "";
        try {
            // The id is sent URL-encoded, e.g. "a b" becomes "a+b".
            encoded = URLEncoder.encode(adv_id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.put("c", String.valueOf(MetricsClient.getnAdvertisementCounter()));
        params.put("ad", encoded); // ID рекламы
        params.put("e", event);
        params.put("p", place);
        params.put("n", String.valueOf(ads_id));
        params.put("o", String.valueOf(obligatory));
        self.call_advertisement(params);
    }

    /**
     * Negative positions are clamped to 0 before the player state is updated.
     */
    public static void playbackUpdate(String url, long position) {
        MetricsPlayback.updateInner(url, (position<0)?0:position);

    }

    private static long currentVideo = 0L;
    /**
     * These hold the device_type and lib_ver of the previous playback start and are compared
     * against the next one.
     */
    private static long currentChannel = 0L;
    private static long currentLibrary = 0L;

    public static void playbackStart(String url, long device_type, Content content, ScheduleContent program, long device_id, long position, long lib_ver) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        if (position<0)
            position = 0;
        // intCounterPlayback runs when device_type or lib_ver changes, and also whenever device_id
        // is 1.
        if ((currentChannel != device_type)||(currentLibrary != lib_ver) || (device_id == 1)){
            MetricsTransport.intCounterPlayback();
            currentChannel = device_type;
            currentLibrary = lib_ver;
        }
        params.put("cn", String.valueOf(device_type));//Номер канала
        params.put("lb", String.valueOf(lib_ver));
        params.put("st", String.valueOf(device_id));
        // cp and ct are always set. With a schedule entry they come from its content and its
        // episode. Without one, content with no parent fills cp and ct is 0, while content with a
        // parent fills ct and its parent fills cp.
        if (program != null){
            if (program.content != null){
                params.put("cp", String.valueOf(program.content.getStringId()));      //Источник программы
            }
            else
                params.put("cp", "0");      //Источник программы
            if (program.contentEpisode != null){
                params.put("ct", String.valueOf(program.contentEpisode.getStringId()));          //Источник видео
            }
            else
                params.put("ct", "0");          //Источник видео
        }
        else {
            if (content != null){
                if (content.getParent() == null){
                    params.put("ct", "0"); //Источник видео
                    params.put("cp", String.valueOf(content.getStringId()));          //Источник программы
                }
                else {
                    params.put("ct", String.valueOf(content.getStringId())); //Источник видео
                    params.put("cp", content.getParent().getStringId());          //Источник программы
                }
            }
            else{
                params.put("cp", "0");          //Источник программы
                params.put("ct", "0"); //Источник видео
            }
        }
        Log.i(TAG, "playback: contentParent: " + params.get("cp") + " content:" + params.get("ct"));
        params.put("ps", String.valueOf(position)); //Позиция

        playback(params, url, position);
    }

    /**
     * url is passed on as the stream-statistics argument, and nothing is sent when metrics are
     * off.
     */
    private static void playback(TreeMap<String, String> params, String streamstat, long position) {
        if (getUseMetrics() == false)
            return;
        self.call_playback(params, streamstat, position);
    }


}
