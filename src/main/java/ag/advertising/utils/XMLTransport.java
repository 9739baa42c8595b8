/*
 * Fetches ad responses over HTTP and passes their body text to a callback. It also turns XML text
 * into a DOM Document or offers a GsonXml mapper for binding it to objects. A shared instance
 * comes from getInstance. api lazily builds one AsyncHttpClient with automatic redirects off and
 * attaches the cookie store from AdFoxUnique. On a 301, 302 or 307 it reads Location and
 * Set-Cookie itself, stores the cookies and calls api again on the new address, while the last
 * successful body is also kept in the static xml field.
 */
package ag.advertising.utils;

import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.advertising.unique.AdFoxUnique;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLTransport {
    private static final String TAG = XMLTransport.class.getSimpleName();
    /**
     * Static because onFailure writes redirect cookies into it; api reassigns it from AdFoxUnique
     * on every call before the request is made.
     */
    private static PersistentCookieStore cookieStore;
    private final GsonXml gsonXml;

    public  GsonXml getGsonXml(){return gsonXml;}
    public XMLTransport() {
        // Creates a fresh pull parser each time one is needed; any factory failure is rethrown
        // unchecked, so it surfaces from the GsonXml call that asked for the parser.
        XmlParserCreator parserFactory = () -> {
            try {
                return XmlPullParserFactory.newInstance().newPullParser();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };

        // Keeps the root element, honours namespaces and gathers repeated same-name elements into
        // lists, so model classes start at the root element.
        gsonXml = new GsonXmlBuilder()
                .setXmlParserCreator(parserFactory)
                .setSkipRoot(false)
                .setTreatNamespaces(true)
                .setSameNameLists(true)
                .setRootArrayPrimitive(false)
                .setPrimitiveArrays(false)
                .create();
    }

    private static XMLTransport transport;
    /**
     * Created on the first call; later calls return that same instance and so share its HTTP
     * client.
     */
    public static XMLTransport getInstance(){
        if(transport==null)
            transport =  new XMLTransport();
        return transport;
    }

    private AsyncHttpClient client;

    private  AsyncHttpClient getClient() {
        if(client==null) {
            // Built once per instance with HTTP port 80 and HTTPS port 443; automatic redirects
            // are off so 3xx answers reach onFailure, where they are followed by hand together
            // with their cookies.
            client = new AsyncHttpClient(false,80,443);
            client.setUserAgent("AndroidTV");
            client.setEnableRedirects(false);
        }

        return client;
    }


    /**
     * Body of the most recent successful response, overwritten by every later success; left
     * unchanged when decoding the body fails.
     */
    public static String xml;


    /**
     * Entry point for a fresh request: not from a redirect, hop count zero.
     */
    public void api(String aUrl, ResponseObject.LoaderAll callback) { api(aUrl,false,0,callback);     }

    /**
     * fromRedirect marks calls made by the redirect handling in onFailure and turns off the
     * https-to-http rewrite for them; redirect counts hops and grows by one per recursive call.
     */
    public void api(String aUrl, boolean fromRedirect, int redirect, ResponseObject.LoaderAll callback) {
        String callUrl = aUrl;
        try {
        if(!callUrl.contains("http")) callUrl = "http:"+callUrl;

        Log.i(TAG, "url:"+callUrl);

        AsyncHttpClient client = getClient();

        cookieStore = AdFoxUnique.getCookieStore();
        if(callUrl.contains("buzzoola.com")){
            client.setEnableRedirects(false);
        }

        // The cookie dump is logging only; the store itself is attached to the client below so the
        // request sends its cookies.
        List<Cookie> cc = cookieStore.getCookies();
        Log.i(TAG, "cookie:start");
        for (Cookie c : cc) {
            Log.i(TAG, "cookie:" + c.getName() + ":" + c.getValue() + " domain:" + c.getDomain());
        }


        client.setCookieStore(cookieStore);
        // Start time for the load-time figure logged in onSuccess.
        final long tmStart = new Date().getTime();

        client.setURLEncodingEnabled(true);
        Log.i(TAG,""+ "isUrlEncodingEnabled:"+client.isUrlEncodingEnabled());

        if(!callUrl.contains("http")) callUrl = "http:"+callUrl;

        // On API level 20 and below a first request asks for http instead of https; addresses
        // reached through a redirect keep their scheme.
        final String callUrl2 =  !fromRedirect && Build.VERSION.SDK_INT <=20?callUrl.replace("https://","http://"): callUrl;

        Log.i(TAG,"url: call: "+callUrl2);





        try {
            // Callbacks run asynchronously; the caller gets onLoad with the body, or onError once
            // the request fails or a redirect target cannot be worked out.
            client.get(callUrl2, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    final long loadTime = new Date().getTime();

                    Log.i(TAG, "FINISH:"+callUrl2+" status:" + statusCode + " loadTime:" + (loadTime - tmStart));

                    String body = "";
                    // Bodies are read as UTF-8 on API 19 and up, otherwise with the platform
                    // default charset; if decoding runs out of memory the callback still receives
                    // the empty string.
                    try {
                    if (responseBody != null)
                        if(Build.VERSION.SDK_INT>=19)
                            body = new String(responseBody, StandardCharsets.UTF_8);
                        else
                            body = new String(responseBody);
                    xml = body;
                    } catch(OutOfMemoryError e){
                        e.printStackTrace();
                    } catch (NoSuchFieldError| NoSuchMethodError e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onLoad(body);
                    }

                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                    final String localCallUrl = callUrl2;
                    final long loadTime = new Date().getTime();

                    // The failure body is decoded only for the log line.
                    if (responseBody != null) {

                        String message = "";

                        if(Build.VERSION.SDK_INT>=19)
                            message = new String(responseBody, StandardCharsets.UTF_8);
                        else
                            message = new String(responseBody);

                        Log.i(TAG, "ERROR status:" + statusCode + " url: "+localCallUrl + " loadTime:" + message);
                    }


                    // Only these three statuses are followed; every other failure ends in onError.
                    if (statusCode == 307 || statusCode == 302 || statusCode == 301) {
                        String redirectUrl = callUrl2;
                        Uri uri = Uri.parse( callUrl2);


                        // All headers are read before deciding, so Set-Cookie values anywhere in
                        // the list are stored before the next request goes out.
                        for (Header h : headers) {

                            switch (h.getName()) {
                                case "location":
                                    // lower-case header: log the original url, then handle it like "Location"
                                    Log.i(TAG, "old Ulr: " + localCallUrl);
                                case "Location":{

                                    String newURL = h.getValue();

                                    if(newURL.contains("http:") || newURL.contains("https:") || newURL.contains("//")){
                                        if(!newURL.contains("http")) newURL = "http:"+newURL;
                                        redirectUrl = newURL;
                                    }else if(!newURL.contains(uri.getHost())){
                                        newURL = (uri.getScheme().length()>0?uri.getScheme():"http")+"://"+uri.getHost()+h.getValue();
                                        redirectUrl = newURL;
                                        Log.i(TAG,"redirect to: getHost: "+uri.getHost()+ " Location:" + h.getValue()+" url:"+localCallUrl);
                                    }
                                    break;
                                }
                                case "Set-Cookie":{
                                    // Header.toString gives "Set-Cookie: ...", a form
                                    // HttpCookie.parse accepts; each cookie is rebuilt for the
                                    // HttpClient store and scoped to the host that sent it.
                                    List<HttpCookie> cookies = HttpCookie.parse(h.toString());
                                    Cookie cn;
                                    for (HttpCookie httpCookie : cookies) {
                                        cn = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
                                        ((BasicClientCookie) cn).setDomain(uri.getHost());

                                        cookieStore.addCookie(cn);
                                        Log.i(TAG, "cookie: " + cn.getName() + " value:" + cn.getValue());
                                    }
                                }}
                        }
                        // Recursing only when the target differs keeps a redirect to the same
                        // address from looping; the callback is passed on, so the caller sees only
                        // the final outcome.
                        if (!localCallUrl.equals(redirectUrl)) {
                            Log.i(TAG, "redirect to:"+redirectUrl);
                            api(redirectUrl, true, redirect + 1, callback);
                            return;
                        }
                    }

                    // Errors carry an empty Message, so the status code is the only detail.
                    final Message loadError = new Message();

                    if (callback != null) callback.onError(statusCode, loadError);
                }

            });

        }catch  (IllegalArgumentException | OutOfMemoryError e) {

                // Reached when client.get rejects the address or memory runs out; the log also
                // shows the address after query-string encoding.
                Log.i(TAG,"error url: "+callUrl2+" error: "+e.getMessage()+" encode: "+AsyncHttpClient.getUrlWithQueryString(true,callUrl2,null));

                EventsActivity activity = (EventsActivity) WinTools.getActivity();
                if(activity!=null){
                    activity.freeMemory();
                }

                // The caller gets status 500 here, while the outer handler below reports 0.
                if(callback!=null) callback.onError(500,new Message(new Message.Error("")));
                // Only a rejected address goes on to errorColl.
                if(e instanceof IllegalArgumentException)
                    errorColl(callUrl2);

        }

        } catch  (OutOfMemoryError |ClassCircularityError| AbstractMethodError e) {
            // Failures outside the request call itself report status 0 after asking the current
            // activity to free memory.
            EventsActivity activity = (EventsActivity) WinTools.getActivity();
            if(activity!=null){
                activity.freeMemory();
            }

            if(callback!=null) callback.onError(0,new Message(new Message.Error("")));
            e.printStackTrace();
        }
    }

    /**
     * Builds a URL from the rejected address, opens a connection wrapped for Firebase Performance
     * monitoring and disconnects it in finally; a malformed URL or IO error is only logged.
     */
    private void errorColl(String url){
        URL website;
        Log.d(TAG,"error url: fix: "+url);
        HttpURLConnection urlConnection = null;
        try {
            website = new URL(url);
            urlConnection  =(HttpURLConnection) FirebasePerfUrlConnection.instrument(website.openConnection());
            Log.d(TAG,"error url: Lichterkette1 pressed");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d(TAG,"error url:  URL Malformed");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"error url: IO exception");
        }
        finally{
            if(urlConnection!=null)
                urlConnection.disconnect();
            Log.d(TAG,"error url: Disconnected");
        }
    }

    /**
     * Parses the text as UTF-8 into a DOM Document and returns null when the builder cannot be
     * made or the text is not well-formed XML; xml must not be null.
     */
    public Document document(String xml) {
        DocumentBuilder builder;
        Document doc;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Resolving external general and parameter entities is turned off on the factory
            // before the builder is created, because factory features apply only to builders made
            // afterwards.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // not every parser supports these features
            e.printStackTrace();
        }
        try {
            builder = factory.newDocumentBuilder();

            // Both branches encode as UTF-8; the second names the charset for API levels that lack
            // StandardCharsets.
            if(Build.VERSION.SDK_INT>=19)
                doc = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            else
                doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

            return doc;

        } catch (ParserConfigurationException |NoSuchFieldError e ) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
