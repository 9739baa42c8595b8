/*
 * Builds a measurement URL from device identifiers and playback parameters and sends it as an
 * asynchronous GET request. A single lazily created instance holds device data gathered in its
 * constructor, with the advertising ID fetched on a separate thread. setParams stores the content
 * fields and event type. call throttles by video timestamp and hands off to internalCall, which
 * assembles the colon-separated segment and passes it to callUrl. Until setParams supplies a
 * non-null map, calls only update lastVTS and send nothing. One cookie store is shared by every
 * request, so cookies carry over between sends.
 */
package ag.counters;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class TNSCounter {
    private static final String TAG = "TNSCounter";
    /**
     * Created on first use by init, setParams or call; every static entry point works on this one
     * instance.
     */
    private static TNSCounter counter;
    /**
     * Created on the first callUrl and then reused by each new client, so cookies set by one
     * response are sent with later requests.
     */
    private static PersistentCookieStore cookieStore = null;
    private String AndroidDeviceID;
    private String AdvertisingID;
    private String EventType;
    private final String DeviceType = WinTools.getString(R.string.TNSDeviceType);
    private String ApplicationID;
    private String MacAddress;
    private String AccountName;
    private String TmsecName;
    private String CatID;
    private String VcID;
    private String VcVersion;
    private Map<String,String> params;
    /**
     * Read once from resources and passed to the HTTP client's setTimeout on every request.
     */
    private final int timeOut;
    /**
     * Video timestamp, in seconds, of the last call that got past the throttle; it starts at 0, so
     * the first call passes unless vts is below 30.
     */
    private long lastVTS;
    /** The counter's address (ends in "/"); null: the resource tns_counter_url. */
    private static String url = null;

    public static void setUrl(String value) { url = value; }

    private TNSCounter()
    {
        timeOut = WinTools.getContext().getResources().getInteger(R.integer.TNSTimeOut);
        AndroidDeviceID =Device.getAndroidDeviceID();
        MacAddress = Device.getMac();
        if(MacAddress==null) MacAddress="";
        // Separators are stripped, for example "AA:BB-CC" becomes "AABBCC"; a missing MAC becomes
        // an empty string, so the mac segment is always present.
        MacAddress = MacAddress.replace(":","").replace("-","");
        ApplicationID=WinTools.getContext().getPackageName();
        // Until this thread sets AdvertisingID it stays null, and internalCall leaves out the
        // advid segment.
        Thread t = new Thread( () ->{
            try {
                Looper.prepare(); //For Preparing Message Pool for the child Thread
                AdvertisingID = Device.getAdvertisingID();
                Log.i(TAG,"AdvertisingID: "+AdvertisingID);
            }
            catch (NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError e) {e.printStackTrace();}
        });
        t.start();
        Log.i(TAG,"init:Ok");
    }

    public static void init(){
        if (counter == null) {
            counter = new TNSCounter();
        }
    }

    public static void setParams (Map<String, String> param, boolean isLive)
    {
        // A null map clears params, so later calls send nothing, but fields from an earlier map
        // stay set.
        if (counter==null) counter = new TNSCounter();
        counter.params=param;
        if(param==null) return;

        counter.AccountName=param.get("Account");
        counter.CatID=param.get("CatID");
        counter.VcID=param.get("VcID");
        counter.VcVersion=param.get("VcVersion");
        counter.TmsecName=param.get("Tmsec");
        // The default makes the vcver segment appear in every URL built after a non-null map.
        if(counter.VcVersion==null) counter.VcVersion="0";
        counter.EventType=WinTools.getContext().getResources().getString(isLive?R.string.TNSEventTypeLive:R.string.TNSEventTypeCatchUP);
    }


    public static void call(long vts){
        call(vts,true);
    }

    public static void call(long vts, boolean canIgnore){
        init();
        // With lastVTS 100, vts 120 gives a difference of 20 and is dropped, while vts 130 is sent
        // and becomes the new baseline. A timestamp that moves backward gives a negative
        // difference and is also dropped. Passing canIgnore as false always sends and resets the
        // baseline.
        if(canIgnore && vts - counter.lastVTS<30) return;
        counter.lastVTS = vts;
        Log.i(TAG,"VTS: "+ TimeFunc.timeShort3().format(vts*1000));
        counter.internalCall(vts);
    }

    private void internalCall(long vts){
        if(params==null) return;
        // FTS is the current wall-clock time in seconds, while vts is the content's own timestamp;
        // both go into the URL.
        long FTS=Calendar.getInstance().getTime().getTime()/1000;
        Log.i(TAG,"fts: "+FTS+"("+ TimeFunc.fullDate().format(FTS*1000)+") vts: "+vts+"("+ TimeFunc.fullDate().format(vts*1000)+") diff:"+ (vts-FTS));
        // The base is followed by "V13a**", then key:value pairs joined by colons, then "**" and
        // the account, then a path carrying tmsec. For example, CatID "5", VcID "7" and VcVersion
        // "0" give "catid:5:vcid:7:vcver:0:fts:...".
        StringBuilder url = new StringBuilder((TNSCounter.url != null ? TNSCounter.url : WinTools.getString(R.string.tns_counter_url)) + "V13a**");
        if(CatID!=null){
            url.append("catid:");
            url.append(CatID);
        }
        if(VcID!=null) {
            url.append(":vcid:");
            url.append(VcID);
        }
        if(VcVersion!=null){
            url.append(":vcver:");
            url.append(VcVersion);
        }
        url.append(":fts:");
        url.append(FTS);
        url.append(":vts:");
        url.append(vts);
        url.append(':');
        url.append("evtp:");
        url.append(this.EventType);
        url.append(":dvtp:");
        url.append(this.DeviceType);
        if(this.AndroidDeviceID!=null) {
            url.append(":adid:");
            url.append(this.AndroidDeviceID);
        }
        if(this.AdvertisingID!=null){
            url.append(":advid:");
            url.append(this.AdvertisingID);
        }
        url.append(":mac:");
        url.append(MacAddress);
        url.append(":app:");
        url.append(this.ApplicationID);
        url.append("**");
        url.append(this.AccountName);
        url.append("/ru/UTF-8/tmsec=");
        url.append(this.TmsecName);
        url.append("/");
        callUrl(url.toString());
    }

    private void callUrl(String url){
        final  String rUrl=url;
        Log.i(TAG,"url:"+rUrl);
        try {
            // A new client is built for each request, but it shares the static cookie store, so
            // cookie state outlives the client.
            AsyncHttpClient httpClient = new AsyncHttpClient();
            if(cookieStore==null)
             cookieStore = new PersistentCookieStore(WinTools.getContext());
            httpClient.setUserAgent(WinTools.getContext().getResources().getString(R.string.TNSUserAgent));

            httpClient.setCookieStore(cookieStore);
            httpClient.setLoggingEnabled(false);
            httpClient.setTimeout(this.timeOut);
            // With encoding off, the colons and asterisks are sent exactly as internalCall built
            // them.
            httpClient.setURLEncodingEnabled(false);
            // Start time captured for the callbacks, which log the elapsed milliseconds on both
            // success and failure.
            final long tm=System.currentTimeMillis();
            httpClient.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    Log.i(TAG,"url:"+rUrl+" status: "+statusCode+" time:"+(System.currentTimeMillis()-tm));
                    List<Cookie> cookies = cookieStore.getCookies();
                    for (Cookie tmp_cookie : cookies) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.i(TAG,"url:"+rUrl+" status: "+statusCode+" time:"+(System.currentTimeMillis()-tm));
                }
            });
        } catch (NoSuchMethodError | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
