/*
 * Collects app telemetry (page changes, user events, ad impressions, playback states and playback
 * errors) and reports it to a metrics server. initData reads the enable flag, base URL and timeout
 * from resources, sets up the shared MetricsTransport and, when metrics are on, loads a remote
 * config. The legacy builders assemble a query string themselves, sign it with an MD5 over the
 * transport key and field values, and send a GET through a lazily built AsyncHttpClient. The
 * TreeMap overloads instead fill common fields in call_common and pass the map to
 * MetricsTransport. Page, channel, ad and counter state is static, so all instances share it.
 */
package ag.counters.metrics;

import ag.a24h.R;
import ag.a24h.api.AbTest;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.common.tools.Utils;
import ag.common.tools.WinTools;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;

import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Object, which collect and send data to metrics server
 */
public class MetricsClient {
    private static final String TAG = "MetricsClient";
    /**
     * Cleared at the end of a completed initData, so later constructions skip re-reading
     * resources; it stays true when no context was available, which lets a later call retry.
     */
    protected boolean needInitData = true;

    /**
     * Set by initStatProp from the transport singleton; every builder reads session, serials, key
     * and vendor from it, so initData must have run first.
     */
    private MetricsTransport metricsTransport;

    /**
     * Built on first use by getClient and reused afterwards.
     */
    private AsyncHttpClient client;

    /** url for statistic collection */
    private String baseUrl;

    /** collect statistic values */
    private boolean useMetrics = false;

    /** user-agent for requests. it includes application version */
    private String userAgent;

    /** web requests time out. It set using resources */
    private int timeOut;

    /**
     * Sent as "c" only by the deprecated playback builder, and part of its signature; it changes
     * only through playbackCounterAdd.
     */
    static private long nPlaybackCounter = 0;
    /**
     * Sent as "c" by the legacy impression builder and signed there; it is incremented only by
     * AdvertisementCounterAdd.
     */
    static private long nAdvertisementCounter = 0;

    /** current page */
	private static String currentPage = "start";

    /**
     * Numeric companion of currentPage; setPage moves it into lastPageValue before replacing it.
     */
    private static long currentPageValue;
    private static long lastPageValue;

    /**
     * Held for callers through the static accessors; none of the builders here send it.
     */
    private static long currentChannel;

    /**
     * Previous playing advert
     */
    protected static String lastAd = "";

    /**
     * Sent as "pp" by call_event and part of its signature.
     */
    private static String lastPage = "start";

    public boolean getUseMetrics() {
        return useMetrics;
    }

    /**
     * Null until the remote config arrives; showEvents treats null as true.
     */
    protected MetricsConfig config;

    /**
     *  Construct Us, read  Resources, reset collector
     */
    public MetricsClient() {
        // Each new instance attempts setup, but the needInitData flag turns it into a one-time
        // step per instance.
        initData();
    }

    /**
     Set start values to collector
     */
    public void initStatProp() {
        // Replaces the transport reference, resets its start values and also clears the shared
        // appIsStarted flag.
        metricsTransport = MetricsTransport.getMetricsTransport();
        metricsTransport.initStatProp();
        Metrics.appIsStarted = false;
    }

    /**
     * Return client for requests to the metrics server
     *
     * @return AsyncHttpClient
     */
    private AsyncHttpClient getClient() {
        if(client == null) {
            // userAgent and timeOut are read only here, so values set after the first request
            // never reach the cached client. With URL encoding off, query strings go out exactly
            // as assembled; call_event and the impression builder encode their free-text fields
            // themselves.
            client = new AsyncHttpClient(false, 80, 443);
            client.setLoggingEnabled(false);
            client.setUserAgent(userAgent);
            client.setTimeout(timeOut);
            client.setURLEncodingEnabled(false);
        }
        return client;
    }

    public boolean showEvents() {
        // Events are shown by default until a loaded config says otherwise.
        if (config == null) return true;
        return config.showEvents();
    }

    protected void config() {
        // Asynchronous: config stays null until onLoad runs, and on error nothing is stored, so
        // showEvents keeps returning true.
        metricsTransport.loadConfig(new MetricsConfig.Loader() {
            @Override
            public void onLoad(MetricsConfig _config) {
                config = _config;
            }

            @Override
            public void onError(int code, Message error) {

            }
        });
    }

    /**
     *  Reads metrics settings from resources and initializes the transport once
     */
    public void initData() {
        // Returns early when setup already ran or when no context or resources exist; in the
        // second case needInitData stays true.
        if(!needInitData || WinTools.getContext() == null || WinTools.getContext().getResources() == null)
            return;
        useMetrics = WinTools.getContext().getResources().getBoolean(R.bool.metrics_use);
        baseUrl = WinTools.getContext().getResources().getString(R.string.metrics_url);
        timeOut = WinTools.getContext().getResources().getInteger(R.integer.metrics_timeout);
        // Must come before the breadcrumbs and config() below, which read session and serials from
        // the transport this call sets.
        initStatProp();

        if(WinTools.getContext()!=null) {
            try {
                // If the version resource or the device name lookup throws, the error is printed
                // and userAgent keeps its earlier value, which is null on the first run.
                userAgent = " v:" + WinTools.getContext().getResources().getInteger(ag.a24h.R.integer.ver);
                userAgent = DeviceName.getDeviceName() + userAgent;
            } catch (RuntimeException | NoSuchFieldError | NoSuchMethodError e) {
                e.printStackTrace();
            }
        }

        SentryWrapper.recordBreadcrumb("session: " + metricsTransport.getSession());

        Map<String,String> map = new HashMap();
        map.put("session", metricsTransport.getSession());
        map.put("serials", metricsTransport.getDeviceSerials());
        SentryWrapper.recordBreadcrumb(map);

        SentryWrapper.recordBreadcrumb("device_serials:" + metricsTransport.getDeviceSerials());
        SentryWrapper.recordBreadcrumb("version:" + WinTools.getContext().getResources().getInteger(ag.a24h.R.integer.ver));

        // The remote config is only requested when metrics are enabled in resources.
        if (useMetrics) config();

        needInitData = false;
    }

    private void call(final String rUrl){
        // With metrics disabled nothing is sent, although callers still build the request string
        // and consume a global index.
        if (!useMetrics) return;
        try {
            final long tm = System.currentTimeMillis();

            // The handlers only log the status and the milliseconds elapsed since tm, with no
            // retry. For example, tm=1000 and a response at 1250 logs time:250.
            getClient().get(rUrl, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int status, Header[] headers, byte[] response) {
                    long tmS = System.currentTimeMillis();
                    Log.i(TAG, "url:" + rUrl + "\nstatus: " + status + " time:" + (tmS - tm));
                }

                @Override
                public void onFailure(int status, Header[] headers, byte[] errorResponse, Throwable e) {
                    long tmS = System.currentTimeMillis();
                    Log.i(TAG, "url:" + rUrl + " status: " + status + " time:" + (tmS - tm));
                }
            });
        }
        catch(NoSuchMethodError | ClassCircularityError | NoClassDefFoundError | ArrayIndexOutOfBoundsException | OutOfMemoryError | IllegalMonitorStateException | ExceptionInInitializerError e) {
            e.printStackTrace();
        }
    }

    public static long getLastPageValue() {
        return lastPageValue;
    }

    public static long getCurrentPageValue() {
        return currentPageValue;
    }

    public static boolean isCurrent(final String page){
        // A null page never matches, even when currentPage is null.
        return page != null && page.equals(currentPage);
    }

    /**
     * Shifts both name and value: setPage("a",1) then setPage("b",2) leaves lastPage "a",
     * lastPageValue 1 and currentPageValue 2.
     */
    public static void setPage(String _page, final long _value) {
        lastPage = currentPage;
	    lastPageValue = currentPageValue;
	    currentPageValue = _value;
        currentPage = _page;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    /**
     * return previuos page which visited
     * @return previuos page
     */
    public static String getLastPage() {
	    return lastPage;
	}

    /**
     * set current page
     *
     * @param page  new current page for setup
     */
	public static void setCurrentPage(String page) {
        // Changes only the name; lastPage and both page values stay as they were.
        currentPage = page;
	}

    /**
     * functions, which call to:  /metrics:event
     *
     * @param parrams - event parameters
     */

    public void call_event(TreeMap<String, String> parrams) {

        // Adds the shared fields to the caller's map in place; the transport then sends it under
        // "event".
        call_common(parrams);

        MetricsTransport.getMetricsTransport().call("event", parrams);
    }

    /**
     * functions, which call to:  /metrics:event
     *
     * @param _page - page, on which event is occur
     * @param _event - event name
     * @param _value - optional event parameters
     */
    public void call_event(String _page, String _event, long _value) {

        // Moving to a different page records the old one as lastPage, while repeated events on the
        // same page keep lastPage. Page values are not touched here.
        if(currentPage == null || !currentPage.equals(_page)){
            lastPage = currentPage;
            currentPage = _page;
        }

        Log.i(TAG, String.format("metrics coll:  last_page:%s\t=>\tpage:%s\t\tevent:%s\tvalue:%s user_state:%s", lastPage, _page, _event, _value, Users.getCurrentUserStatus()));

        String _user_state = Users.getCurrentUserSubscriptions();
        Map<String,String> parrams = new HashMap();

        String ab_value = AbTest.getStatisticValue();
        // The percent-encoded empty object is sent as literal braces, but the signature below uses
        // the raw ab value.
        parrams.put("ab", "%7B%7D".equals(ab_value) ? "{}" : ab_value);

        // Consumes one global index per call, even when the event is later dropped because the
        // signature is empty.
        long global_index = metricsTransport.addGlobalIndex();

        parrams.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        parrams.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        parrams.put("gi", String.valueOf(global_index));
        parrams.put("did", metricsTransport.getDeviceSerialsValue());
        parrams.put("sid", metricsTransport.getSession());
        parrams.put("p", _page);
        parrams.put("t", _event);
        parrams.put("v", String.valueOf(_value));
        parrams.put("c", String.valueOf(MetricsTransport.getCounter()));
        try {
            // Only the subscription string is URL-encoded. If encoding throws, "ss" is left out of
            // the query, while the raw value still enters the signature.
            parrams.put("ss", URLEncoder.encode(_user_state, "UTF-8"));
        } catch (UnsupportedEncodingException | NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }
        parrams.put("pp", lastPage);
        parrams.put("vd", metricsTransport.getVendor());

        String profile = "";
        String ptId = "";
        // Profile fields are sent only when a profile is current; otherwise empty strings join the
        // signature.
        if(Profiles.current != null) {
            profile = Profiles.current.id;
            parrams.put("pf", profile);
            ptId = String.valueOf(Profiles.current.profile.id);
            parrams.put("pt", ptId);
        }

        // A missing user is reported as id 0.
        String user = String.valueOf(Users.user == null ? 0 : Users.user.id);

            parrams.put("prv", String.valueOf(Users.getCurrentProvider()));;



        parrams.put("u", user);
        parrams.put("us", Users.getCurrentUserStatus());
        parrams.put("ver", metricsTransport.getVersion());

        // prep sign
        String sig_data = metricsTransport.getMetricsKey() + AbTest.getStatisticValue() + MetricsTransport.getAppStartVersion() +
               MetricsTransport.getAppVersion() + global_index +
				metricsTransport.getDeviceSerials() + _event + _page + lastPage + profile + ptId +
                Users.getCurrentProvider() +  metricsTransport.getSession() +
                MetricsTransport.getCounter() +
                _user_state + user +
                Users.getCurrentUserStatus() + _value + metricsTransport.getVendor() +
                metricsTransport.getVersion();

        // The MD5 covers the key and the field values in the fixed order above, not in query
        // order, so adding, removing or reordering a term changes every signature. Serials are
        // signed via getDeviceSerials, while "did" carries getDeviceSerialsValue.
        String sig = Utils.md5(sig_data);
        Log.i(TAG,"sig: " + sig);
        // An empty hash on the start page stops before the request is built; on other pages the
        // request is built but not sent.
        if(sig.isEmpty() && "start".equals(_page))
            return;
        parrams.put("sig", sig);

        StringBuilder request_str = new StringBuilder(baseUrl + "event?");
        // HashMap iteration order is unspecified, so parameter order varies between calls, and the
        // string ends with a trailing '&'.
        for (Map.Entry<String, String> entry : parrams.entrySet()) {

            request_str.append(entry.getKey());
            request_str.append("=");
            request_str.append(entry.getValue());
            request_str.append("&");
        }

        if(!sig.isEmpty())
            call(request_str.toString());
    }

    public static void setCurrentChannel(long currentChannel) {
        MetricsClient.currentChannel = currentChannel;
    }

    public static long getCurrentChannel() {
        return currentChannel;
    }

    public static void playbackCounterAdd(){
        nPlaybackCounter++;
    }

    public static long getnAdvertisementCounter() {
        return nAdvertisementCounter;
    }

    public static void AdvertisementCounterAdd(){
        nAdvertisementCounter++;
    }

    public void call_advertisement(TreeMap<String, String> parrams) {
        Log.i(TAG, String.format("metrics advertisement: count:%d  cn: %s event:%s", MetricsTransport.getCounter(), parrams.get("o"), parrams.get("e")));

        call_common(parrams);

        // Same flow as the map-based call_event, but the map is sent under "impression".
        MetricsTransport.getMetricsTransport().call("impression", parrams);
    }

    /**
     * functions, which call to:  /metrics:impression
     *
     * @param _event - event name
     */
    public void call_advertisement(String _ad_component, String _event, String _place, int _number, long _option) {
        Log.i(TAG,"call advertisement  place:" + _place + " number: " + _number + " event:" + _event + " ad_value:" + _ad_component);
        String ad_component = "";
		String ptId = "";
        // A zero slot number is only logged; the impression is still sent.
        if(_number == 0){
            Log.i(TAG, "Error");
        }

        try {
            // If encoding fails, "ad" is sent empty while the raw component still enters the
            // signature.
            ad_component = URLEncoder.encode(_ad_component, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        long global_index = metricsTransport.addGlobalIndex();

        Map<String,String> parrams = new HashMap<String, String>();

        parrams.put("ad", ad_component);
        parrams.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        parrams.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        parrams.put("gi", String.valueOf(global_index));
        parrams.put("e", _event);
        parrams.put("did", metricsTransport.getDeviceSerialsValue());
        parrams.put("n", String.valueOf(_number));
        parrams.put("o", String.valueOf(_option));
        parrams.put("p", _place);
        if(Profiles.current != null) {
            ptId =  String.valueOf(Profiles.current.profile.id);
            parrams.put("pt", ptId);
        }
        parrams.put("prv", String.valueOf(Users.getCurrentProvider()));;



        parrams.put("sid", metricsTransport.getSession());
        // Uses the advertisement counter rather than the transport counter that call_event sends.
        parrams.put("c", String.valueOf(nAdvertisementCounter));
        parrams.put("vd", metricsTransport.getVendor());
        String user = String.valueOf(Users.user == null ? 0 : Users.user.id);
        parrams.put("u", user);
        parrams.put("us", Users.getCurrentUserStatus());
        parrams.put("ver", metricsTransport.getVersion());

        // Unlike call_event, neither the ab value nor the page history is signed here, and the ad
        // component is signed unencoded.
        String sig_data = metricsTransport.getMetricsKey() + _ad_component +
                 MetricsTransport.getAppStartVersion() + MetricsTransport.getAppVersion() +   global_index +
                _event + metricsTransport.getDeviceSerials() + _number + _option + _place + ptId + Users.getCurrentProvider() +
                metricsTransport.getSession() + nAdvertisementCounter  +  user  + Users.getCurrentUserStatus() +
                metricsTransport.getVendor() + metricsTransport.getVersion();
        String sig = Utils.md5(sig_data);
        Log.i(TAG,"impression: " + sig);

        // Added and sent even when the hash is empty, unlike call_event.
        parrams.put("sig", sig);

        StringBuilder request = new StringBuilder(baseUrl + "impression?");
        for (Map.Entry<String, String> entry : parrams.entrySet()) {
            request.append(entry.getKey());
            request.append("=");
            request.append(entry.getValue());
            request.append("&");
        }

        call(request.toString());
    }

    /**
     * functions, which call to:  /metrics:playback_error
     */

    public void call_playback_error(TreeMap<String, String> parrams) {
        Log.i(TAG, String.format("metrics playback error: count:%d  code:%s\t=>\tmessage:%s\t\t lb: %s, user_state:%s", MetricsTransport.getCounter(), parrams.get("hs"), parrams.get("m"), parrams.get("lb"), Users.getCurrentUserStatus()));

        call_common(parrams);

        // The map is sent under "playback/error" after the common fields are merged in.
        MetricsTransport.getMetricsTransport().call("playback/error", parrams);
    }

    /**
     * Writes the common fields into the caller's map, overwriting same-named keys; callers may
     * override them afterwards, as call_playback does with "c". No signature is made here, and gi
     * comes from intCounter rather than addGlobalIndex.
     */
    private void call_common(TreeMap<String, String> parrams) {
        try {
            String ab_value = AbTest.getStatisticValue();
            parrams.put("ab", "%7B%7D".equals(ab_value) ? "{}" : ab_value);
        } catch (NoSuchMethodError | NoSuchFieldError e) {
            e.printStackTrace();
        }

        long global_index = MetricsTransport.intCounter();

        parrams.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        parrams.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        parrams.put("gi", String.valueOf(global_index));
        parrams.put("did", metricsTransport.getDeviceSerialsValue());
        parrams.put("sid", metricsTransport.getSession());
        parrams.put("c", String.valueOf(MetricsTransport.getCounter()));
        parrams.put("vd", metricsTransport.getVendor());

        String profile_type_id = "";
        if(Profiles.current != null) {
            profile_type_id =  String.valueOf(Profiles.current.profile.id);
            parrams.put("pt", profile_type_id);
        }
        String user = String.valueOf((Users.user == null) ? 0 : Users.user.id);
            parrams.put("prv", String.valueOf(Users.getCurrentProvider()));;


        parrams.put("u", user);
        parrams.put("us", Users.getCurrentUserStatus());
        parrams.put("ver", metricsTransport.getVersion());
    }

    /**
     * functions, which call to:  /metrics:playback
     */
    public void call_playback(final TreeMap<String, String> parrams, final String statId, final long pos){
        call_common(parrams);

        // Replaces the "c" set by call_common with the playback-specific counter.
        parrams.put("c", String.valueOf(MetricsTransport.getCounterPlayback()));

        String st = parrams.get("st");

        if (st == null) st = "";

        // Only st "0" or "1" registers the playback with MetricsPlayback; a missing st is treated
        // as empty and skipped.
        if("0".equals(st) || "1".equals(st))
            MetricsPlayback.addPlayback(parrams, statId, pos);

        Log.i(TAG, String.format("metrics playback: count:%d  cn: %s lb: %s, cp:%s, ct:%s, state_type:%s position:%s start_position:%d statID:%s", MetricsTransport.getCounter(), parrams.get("cn"), parrams.get("lb"), parrams.get("cp"), parrams.get("ct"), parrams.get("st"), parrams.get("ps"), MetricsPlayback.getCurrent() == null ? 0: MetricsPlayback.getCurrent().getStartPosition(), statId));

        MetricsTransport.getMetricsTransport().call("playback", parrams);
    }

    @Deprecated
    public void call_playback(long _channel, long _playback, long _program, int state) {
        // Delegates with video and episode set to 0.
        call_playback(_channel, _playback, _program, 0, 0, state);
    }

    @Deprecated
    public void call_playback_video(long _playback, long _video, long _episode, int state){
        // Delegates with channel and program set to 0.
        call_playback(0, _playback, 0, _video, _episode, state);
    }

    /**
     * functions, which call to:  /metrics:playback
     *
     * @param _channel - current playing channel
     * @param _playback - playback position
     * @param _program -  current playing program id
     * @param state -  current state video player
     */
    @Deprecated
    public void call_playback(long _channel, long _playback, long _program, long _video, long _episode, int state) {
        Log.i(TAG, String.format("metrics coll: playback count:%d  channel:%d\tprogram::%d\tvideo:%d\tepisode:%d\tposition:%d\tplaybackStart:%s",
                nPlaybackCounter, _channel, _program, _video, _episode, _playback, state));

        // Consumes a global index for every call, and the request is sent whether or not the hash
        // is empty.
        long global_index = metricsTransport.addGlobalIndex();

        Map<String,String> parrams = new HashMap<String, String>();

        parrams.put("a", String.valueOf(MetricsTransport.getAppVersion()));
        parrams.put("as", String.valueOf(MetricsTransport.getAppStartVersion()));
        parrams.put("gi", String.valueOf(global_index));
        parrams.put("did", metricsTransport.getDeviceSerialsValue());


        parrams.put("sid", metricsTransport.getSession());
        parrams.put("cn", String.valueOf(_channel));
        // Playback position.
        parrams.put("ps", String.valueOf(_playback)); // playbackStart
        parrams.put("g", String.valueOf(_program));
        parrams.put("vid", String.valueOf(_video));
        parrams.put("ep", String.valueOf(_episode));
        // The playback counter here is the static one, unaffected by the transport counters.
        parrams.put("c", String.valueOf(nPlaybackCounter));
        parrams.put("vd", metricsTransport.getVendor());

        String state_s = String.valueOf(state);
        parrams.put("st", state_s);



        String profile_type_id = "";
        if(Profiles.current != null) {
            profile_type_id = String.valueOf(Profiles.current.profile.id);
            parrams.put("pt", profile_type_id);
        }

        String user = String.valueOf(Users.user == null ? 0 : Users.user.id);
            parrams.put("prv", String.valueOf(Users.getCurrentProvider()));;

        parrams.put("u", user);
        parrams.put("us", Users.getCurrentUserStatus());
        parrams.put("ver", metricsTransport.getVersion());

        // Covers every sent field, but in its own order; serials come from getDeviceSerials while
        // "did" carries getDeviceSerialsValue.
        String sig_data = metricsTransport.getMetricsKey() + MetricsTransport.getAppStartVersion() + MetricsTransport.getAppVersion() + global_index +
                _channel + metricsTransport.getDeviceSerials() + _episode + _playback +
                profile_type_id + _program + Users.getCurrentProvider() +
                metricsTransport.getSession() + nPlaybackCounter + state_s +
                user + Users.getCurrentUserStatus() +
                metricsTransport.getVendor() + metricsTransport.getVersion() + _video;

        String sig = Utils.md5(sig_data);
        Log.i(TAG, "/metrics:playback sig: " + sig);

        parrams.put("sig", sig);

        StringBuilder request2 = new StringBuilder(baseUrl + "playback?");
        for (Map.Entry<String, String> entry : parrams.entrySet()) {
            request2.append(entry.getKey());
            request2.append("=");
            request2.append(entry.getValue());
            request2.append("&");
        }

        call(request2.toString());

    }

    /**
     * Previous ad string, shared statically; in this class it is only read or written through
     * these accessors.
     */
    public static String getLastAd() {
        return lastAd;
    }

    public static void setLastAd(final String value){
        lastAd = value;
    }
}
