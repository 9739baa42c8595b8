/*
 * Static helpers for app-wide settings and the session lifecycle: cached device name, user agent
 * and TV-mode lookup, and domain and price formatting that use the current network's values with
 * resource fallbacks. They also cover locale switching, first-run defaults for player and stream
 * preferences, and logout or exit. Most methods read the context from WinTools and preferences
 * from GlobalVar, so those must be set up first. Logout clears the token in HTTPTransport and in
 * preferences and deletes the registered device if one is known; it then restarts the start
 * activity or exits the process.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.common.events.ActivityResult;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.VideoMods;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.fenrerex.patchwall.support.media.PatchWallUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.Locale;

public class PropertyWrapper extends Wrapper {
    private final static String TAG = PropertyWrapper.class.getSimpleName();
    public static String restartDeepLink; // дилинк для перезапуска

    /**
     * Cached result of the DeviceName lookup; it stays null when the lookup threw, so the next
     * call tries again.
     */
    static String deviceName=null;
    /**
     * Returns the cached name, or an empty string when the lookup fails; linkage and index errors
     * are caught so that a missing or incompatible library does not crash the caller.
     */
    public static String DeviceName(){
        if(PropertyWrapper.deviceName==null) {
            try {
                PropertyWrapper.deviceName = DeviceName.getDeviceName();
                Log.i(TAG, "DeviceName: " + PropertyWrapper.deviceName);
            }
            catch (NoClassDefFoundError | NoSuchMethodError | NoSuchFieldError | ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        return (PropertyWrapper.deviceName==null?"":PropertyWrapper.deviceName);
    }

    /**
     * Uses the network's static_url when it is set and non-empty, otherwise the
     * static_domain_default resource; mediaDomain below follows the same rule with media_url.
     */
    public static String staticDomain()
    {
        if(Users.network==null || Users.network.static_url==null || Users.network.static_url.isEmpty())
            return WinTools.getContext().getString( R.string.static_domain_default);
        return Users.network.static_url;
    }

    public static String mediaDomain()
    {
        if(Users.network==null || Users.network.media_url==null || Users.network.media_url.isEmpty())
            return WinTools.getContext().getString( R.string.media_domain_default);
        return Users.network.media_url;
    }
    /**
     * Builds a price by replacing {amount} and {symbol} in a format template, with resource
     * defaults for all three parts. When the network has a currency, the current provider's
     * currency takes precedence, and its format replaces the resource format. Below Lollipop the
     * symbol is the ASCII name; otherwise it is the UTF name, falling back to the ISO code when
     * empty. For example, "{amount} {symbol}" with "9.90" and "€" gives "9.90 €".
     */
    public static String amount(float amount){
        String format = WinTools.getContext().getString(R.string.format);
        String sAmount= WinTools.getContext().getString(R.string.amount,amount);
        String sSymbol= WinTools.getContext().getString(R.string.currency);
        if(Users.network != null && Users.network.currency != null) {
            Users.Currency currency = Users.network.currency;
            if(Users.Provider.getCurrent()!=null && Users.Provider.getCurrent().currency!=null)
                currency=Users.Provider.getCurrent().currency;

            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                sSymbol=currency.asciiNAME;
            else
            {
                sSymbol=currency.utfNAME;
                if(sSymbol.isEmpty())
                    sSymbol=currency.isoCode;
            }
            format=currency.format;
        }
        return format.replace("{amount}",sAmount)
                .replace("{symbol}",sSymbol);
    }

    /**
     * Built once by getUserAgent and reused afterwards.
     */
    protected static String userAgent;
    private static UiModeManager uiMode=null;
    // является ли данное устройство тв приставкой
    public static boolean isTV()
    {
        // Without a context this returns false and leaves uiMode unset, so a later call can still
        // look the service up.
        Context context=WinTools.getContext();
        if(context==null)
            return false;

        if(uiMode==null)
            uiMode=(UiModeManager)WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
        return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public  static  String version()
    {
        // Fallback used when the package info lookup throws NameNotFoundException.
        String version="1.10";
        try {
            version = GlobalVar.GlobalVars().app().getPackageManager().getPackageInfo(WinTools.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getUserAgent()
    {
        if (userAgent==null){
            // Package name, a colon, the device name, " v:" and the integer resource ver; because
            // the string is cached, later changes are not reflected.
            userAgent=WinTools.getContext().getPackageName()+":"+DeviceName.getDeviceName()+" v:"+ WinTools.getContext().getResources().getInteger(R.integer.ver);
        }
        return userAgent;
    }

    /**
     * Set by setLocale; until then the default locale's three-letter ISO code is reported, and
     * afterwards the stored code is returned as given, for example "ru".
     */
    private static String currentLocaleCode=null;
    public static String getCurrentLanguage(){
        if(currentLocaleCode==null)
            return Locale.getDefault().getISO3Language();
        return currentLocaleCode;
    }

    public static void setLocale(String code){
        // Maps four region tags to two-letter codes; any other code passes through unchanged, so
        // "ru-ru" becomes "ru" while "de" stays "de".
        switch (code){
            case "ru-ru": code = "ru"; break;
            case "en-us": code = "en"; break;
            case "lv-lv": code = "lv"; break;
            case "bg-bg": code = "bg"; break;
        }
        // The header and the stored code change before resources are touched, so they are updated
        // even when getResources returns null.
        HTTPTransport.setAcceptLanguage(code);
        currentLocaleCode =code;
        Resources res = WinTools.getContext().getResources();
        if( res!=null ){
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // The configuration is updated twice, first through the locale field and then through
            // setLocale, with a string read in between to log the title in the new language.
            conf.locale = new Locale(code.toLowerCase());
            res.updateConfiguration(conf, dm);
            String title=res.getString(R.string.settings_main_language);
            Log.i(TAG,"title:"+title);
            conf.setLocale(new Locale(code.toLowerCase()));
            res.updateConfiguration(conf, dm);
            // Hands the current activity back to GlobalVar after the update, if there is one.
            Activity activity=WinTools.CurrentActivity();
            if(activity!=null)
                GlobalVar.GlobalVars().setActivity(activity);
        }
    }

    public static  void init() {
        // Permits every thread policy operation, including network and disk access, on the calling
        // thread.
        if (Build.VERSION.SDK_INT > 9) {

            try {
                StrictMode.ThreadPolicy policy =
                        new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }catch (NoSuchMethodError e){e.printStackTrace();}
        }

        try {
            // new Handler() binds to the calling thread's looper, so init must run on a thread
            // that has one; the online check runs ten seconds later.
            new Handler().postDelayed(OnlineChecker::checksOnline, 10000);
        }catch (NoSuchMethodError e){e.printStackTrace();}
        String s = GlobalVar.GlobalVars().getPrefStr( "audio_list" );
        // The default applies only when nothing is stored, so a user choice survives repeated init
        // calls.
        if( s==null || s.isEmpty()  )
            GlobalVar.GlobalVars().setPrefStr( "audio_list", "rus" ); // по умочанию русская дорожка

        ToastyWrapper.init();
    }

    public static void initStreams(){
        String deviceName=PropertyWrapper.DeviceName();
        Log.i(TAG,"deviceName:"+deviceName);

        // тип видеоплеера по умочанию
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // player_type is written only if it was never stored, so an existing choice is kept on
            // Lollipop and later.
            if( !GlobalVar.GlobalVars().isSetPrefBoolean("player_type") )
                GlobalVar.GlobalVars().setPrefBoolean( "player_type", true ); // по умочанию extPlayer true
        }
        else{ // для всех версий обновляемых до 21 (lollipop)
            // Below Lollipop the vendor check forces player_type to true and turns show_preview
            // off.
            if(Vendor.isWildRed())
            {
                GlobalVar.GlobalVars().setPrefBoolean( "player_type", true);
                GlobalVar.GlobalVars().setPrefBoolean( "show_preview", false);
            }
        }
        // These model and name checks force player_type to true regardless of the stored value or
        // the Android version.
        if( Build.MODEL.contains("BRAVIA"))
            GlobalVar.GlobalVars().setPrefBoolean( "player_type", true);
        if( deviceName.equals("NVIDIA SHIELD Android TV") || deviceName.equals("Rockchip rk322x-box") )
            GlobalVar.GlobalVars().setPrefBoolean( "player_type", true);
        // -1 means no stream type has been saved; the defaults below that test it run only in that
        // case, so a saved choice is not overwritten.
        int streamType=GlobalVar.GlobalVars().getPrefInt("stream_type",-1);

        // On first setup, a model containing NV501 gets player_type false, stream type 3 and
        // stream_list "UDP".
        if( streamType==-1 && Build.MODEL.contains("NV501")) {
            GlobalVar.GlobalVars().setPrefBoolean("player_type", false);
            Stream.setStreamType(3L);
            GlobalVar.GlobalVars().setPrefStr("stream_list", "UDP");
        }

        if(Vendor.isXiaomi()>0)
            if( GlobalVar.GlobalVars().getPrefBoolean( "player_type",true ) )
                GlobalVar.GlobalVars().setPrefBoolean( "player_type", true );

        if(streamType==-1) {
            // On first setup, the presence of this sysfs file selects player_type true and stream
            // type 1.
            Boolean use_amlogic_player = new File("/sys/class/video/screen_mode").exists();
// /sys/class/video/screen_mode - найден только у android приставок на чипах amlogic ?
            if (use_amlogic_player) {
                Log.i(TAG, "Amlogic found, setting player type.");
                GlobalVar.GlobalVars().setPrefBoolean("player_type", true);
                Stream.setStreamType(1L);
            } else
                Log.i(TAG, "Amlogic not found.");
        }

        try {
            // A stored display_format of 0 becomes format 3, and display_list is set to "3" either
            // way; a ClassCastException while reading falls back to the same values.
            if (GlobalVar.GlobalVars().getPrefInt("display_format", -1) == 0)
                DisplayFormat.setDisplayFormat(3L);
            GlobalVar.GlobalVars().setPrefStr("display_list", "3");
        }
        catch (ClassCastException e){
            e.printStackTrace();
            DisplayFormat.setDisplayFormat(3L);
            GlobalVar.GlobalVars().setPrefStr("display_list", "3");
        }
        // Ставим режим потока на основе типа видеоплеера
        VideoMods mods=GlobalVar.GlobalVars().videoMode();

        // On first setup, any video mode other than UDP or COMPRESS sets stream type 1 and writes
        // the HLS name to stream_list; UDP and COMPRESS keep what was chosen above.
        if(streamType==-1 ){
        switch (mods) {
            case UDP:
            case COMPRESS: break; // не меняем предпочтения в этом случае
            default:
                Stream.setStreamType(1L);
                GlobalVar.GlobalVars().setPrefStr("stream_list", String.valueOf(VideoMods.HLS)); // принудительно устанавливаем HLS поток
        }}

    }

    /**
     * Applies the network's language code only when it differs from the current configuration,
     * compared in lower case; on Android N and later the comparison uses the full language tag
     * list rather than the language alone.
     */
    static public void updateLocale(){
        String code= Users.Network.availableLanguagesCode();
        if( code!=null && !code.isEmpty() && WinTools.getContext().getResources()!=null ) {
            if (!code.equals((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            WinTools.getContext().getResources().getConfiguration().getLocales().toLanguageTags()
                            : WinTools.getContext().getResources().getConfiguration().locale.getLanguage()
                    ).toLowerCase()))
                setLocale(code);

        }
    }

    // делаем полный логаут из приложения в приставке
    public static void logout(){
        // Logs out with restart, then reinitialises Metrics.
        logout(true);
        Metrics.initState();
    }

    // выходим из аппы
    public static void exit(){
        WinTools.exitApp();
        System.exit(0);
        Metrics.initState();
    }

    // делаем полный логаут из приложения в приставке
    public static void logout(boolean restart_app){
        // Device.device is read before anything is cleared and decides between the local-only path
        // and the server delete.
        DeviceList device=Device.device;
        Metrics.eventGlobal("logout");
        HTTPTransport.setToken(null);
        GlobalVar.GlobalVars().setPrefStr("token","");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h","");
        GlobalVar.GlobalVars().setPrefStr("phone24h","");
        Activity activity= WinTools.CurrentActivity();
        // With no known device the token is cleared locally; with restart_app the start activity
        // is launched and exit_app is set as the result before the task finishes, otherwise the
        // task finishes and the process exits.
        if (device == null) {
            clearToken();
            if(activity!=null) {
                try {
                    GlobalVar.GlobalVars().app().onExitApp();

                    if (restart_app) {
                        restartApp(activity);
                        activity.setResult(ActivityResult.exit_app.index());
                        activity.finishAffinity();
                        activity.finish();
                    }
                    else {
                        activity.finishAffinity();
                        exit();
                    }
                }catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
            exit();
        } else{
            // Both callbacks clear the token and call the app's exit hook; on success a toast is
            // shown and the activity finished before restarting or exiting, while on error the
            // exit_app result is set first.
            device.delete(new DeviceList.loadDevice() {
                @Override
                public void onLoad(DeviceList device) {
                    Log.i(TAG,"logout: "+ device.id);
                    clearToken();
                    Activity activity=WinTools.CurrentActivity();
                    if(activity!=null){
                        Toasty.info(activity,WinTools.getContext().getResources().getString(R.string.device_logout), 1).show();
                        activity.finish();
                    }
                    GlobalVar.GlobalVars().app().onExitApp();
                    if(restart_app && activity!=null)
                        restartApp(activity);
                    else {
                        exit();
                        exit();
                    }
                }
                @Override
                public void onError(int error, Message msg) {
                    clearToken();Log.i(TAG, "delete:" + error);
                    GlobalVar.GlobalVars().app().onExitApp();
                    Activity activity=WinTools.CurrentActivity();
                    if(activity!=null) {
                        activity.setResult(ActivityResult.exit_app.index());
                        if(restart_app) restartApp(activity);
                        else exit();
                    }
                    else
                        exit();
                }
            });
        }
        // History cleanup needs both the resource flag and a nonzero vendor check; security, state
        // and other runtime errors are only logged, so logout continues.
        if (WinTools.getContext().getResources().getBoolean(R.bool.xiaomi) && Vendor.isXiaomi()!=0) {
            try {
                PatchWallUtils.deleteAllHistoryVideos(WinTools.getContext());
            } catch (SecurityException | IllegalStateException e) {
                Log.i(TAG, "NotifyLive: error" + e.getMessage());
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
                Log.i(TAG, "NotifyLive: error2" + e.getMessage());
            }
        }
    }

    // выходим из логина
    protected static void clearToken(){
        // Clears the token in Auth and HTTPTransport, blanks the stored token, device id and
        // phone, then asks the app to update; both logout paths end with the same stored state.
        Auth.setCurrentToken(null);
        Log.i(TAG, "A24hWidget update:");
        HTTPTransport.setToken(null);
        GlobalVar.GlobalVars().setPrefStr("token","");
        GlobalVar.GlobalVars().setPrefStr("device_id_24h","");
        GlobalVar.GlobalVars().setPrefStr("phone24h","");
        GlobalVar.GlobalVars().app().updateApplication();
    }

    protected static void restartApp(Activity activity){
        // FLAG_ACTIVITY_NEW_TASK starts the start activity in a new task; restartDeepLink, when
        // set, is passed as the intent data.
        Intent refresh = new Intent( activity, ActivityManager.getStartActivity());
        refresh.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        if(restartDeepLink!=null)
            refresh.setData(Uri.parse(restartDeepLink));
        activity.startActivity(refresh);
        activity.finish();
    }
    // выходим из логина для хиамии (проверка)
    public static void logoutXiomi(){
        // Runs only when both the resource flag and the vendor check are on; init runs first, so
        // the thread policy, online check and defaults are in place before the history cleanup.
        if(!WinTools.getContext().getResources().getBoolean(R.bool.xiaomi))
            return;
        if (Vendor.isXiaomi()==0) {
            return;
        }
        init();
        try {
            PatchWallUtils.deleteAllHistoryVideos(WinTools.getContext());
        } catch (SecurityException | IllegalStateException e) {
            Log.i(TAG, "NotifyLive: error" + e.getMessage());
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.i(TAG, "NotifyLive: error2" + e.getMessage());
        }
    }

}
