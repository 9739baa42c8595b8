/*
 * Application entry point that initializes global state and third-party services at startup and
 * offers restart, logout and device-class helpers. onCreate first stores the instance in the
 * static self field and registers it with GlobalVar and WinTools, before any other service is
 * initialized. Initializers that may throw are wrapped in catch blocks that only print the stack
 * trace, so one failing service does not stop startup. Audio setup, the font interceptor and cache
 * directory handling run on separate threads.
 */
package ag.a24h;

import ag.a24h.api.Device;
import ag.a24h.api.Partner;
import ag.a24h.common.EventsActivity;
import ag.a24h.system.BillingWrapper;
import ag.a24h.system.MediaState;
import ag.common.system.Audio;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.GMSWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.CacheManager;
import ag.system.CalligraphyManger;
import ag.system.MemoryChecker;
import ag.system.TryMe;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;

import java.io.File;

import ru.welsavia.channelone.tv1player.ValvoroSDK;

public class a24hApplication extends MultiDexApplication {
    private final static String TAG = a24hApplication.class.getCanonicalName();

    public static boolean isStart = false;
    /**
     * When true, restartApplication logs out through PropertyWrapper before restarting.
     */
    public static boolean logOutOnExit = false;

    public static a24hApplication getSelf() {
        return self;
    }

    /**
     * Resets the metrics page to start and, after 500 ms, launches the start activity from the
     * application context. NEW_TASK is required to start an activity from a non-activity context,
     * and CLEAR_TASK with CLEAR_TOP removes the existing activities so the app starts over.
     */
    public void restartApplication() {
        Log.i(TAG, "restartApplication: " +ActivityManager.startActivity );
        if ( logOutOnExit )
            PropertyWrapper.logout();

        Metrics.pageIndex("start");
        new Handler().postDelayed(()->{
            Intent intent = new Intent(getApplicationContext(), ActivityManager.startActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getApplicationContext().startActivity(intent);
        }, 500 );
    }

    public static a24hApplication getApplication() {
        return self;
    }

    public void onCreate() {
        super.onCreate();

        self = this;

        // Failures here are printed and ignored so the remaining services still initialize.
        try {
            GlobalVar.GlobalVars().setApp(this);
            WinTools.setContext( this );
            Log.i(TAG, "GMS:"+ GMSWrapper.gmsServer());

            SentryWrapper.property();
            Login2Activity.bFirstStart = true;

            FirebaseWrapper.initFireBase();
            Metrics.pageIndex("start");
        }
        catch ( NullPointerException | ClassCircularityError | NoSuchFieldError
                | NoSuchMethodError | ArrayIndexOutOfBoundsException |  Resources.NotFoundException |
                NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (LinkageError e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        PropertyWrapper.init();
        TryMe.init();

        initStreams();
        Log.i(TAG, "brand:" + Build.MANUFACTURER + " MODEL:" + Build.MODEL);
        MemoryChecker.freeMemory();

        // Android TV channels and messaging topics are skipped on the two vendor builds checked
        // here.
        if ( !Vendor.isWildRed() && !Vendor.isSberValue() ) {
            AndroidTVWrapper.initChannels();
            AndroidTVWrapper.initTVChannels();
            MessagingWrapper.initTopics();
        }
        Log.i(TAG, "init_Topics");

        try {
            MediaState.init();
            // The TNS counter starts when resources are unavailable or the use_tns_counter flag is
            // set.
            if ( getResources() == null || getResources().getBoolean(R.bool.use_tns_counter) )
                TNSCounter.init();
        } catch (NullPointerException | ClassCircularityError | NoSuchFieldError e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "APP_INIT");

        if ( !Vendor.isWildRed() )
            YandexWrapper.initYandex(this);

        initPartners();
        Log.i(TAG, "PARTNER_INIT");
        Metrics.exist();
        FirebaseWrapper.initProperty();

        initCalligraphyInterceptor();


        if (getResources().getBoolean(R.bool.use_audio)) {
            new Thread(() -> Audio.getAudioSystem()).start();
        }

        if ( getResources().getBoolean(R.bool.use_valvoro) ) {
            try {
                ValvoroSDK.init(this);
            }
            catch ( RuntimeException | NoClassDefFoundError | NoSuchFieldError | NoSuchMethodError e) {
                e.printStackTrace();
            }
        }

        // Cache directory handling runs on its own thread, off the main thread during startup.
        new Thread(this::clearCache).start();

        if ( getResources().getBoolean(R.bool.use_google_play) ) {
            Log.i(TAG, "BillingWrapper isConnected:"+ BillingWrapper.instance().isConnected());
        }


    }

    protected void clearCache() {

        try {
            File cacheDir = getCacheDir();
            Log.i(TAG, "clearCache:" + cacheDir.getAbsolutePath());
            CacheManager.cacheDir(cacheDir.getPath());
        }
        catch ( NoSuchFieldError e) { e.printStackTrace();}
    }

    public static void initCalligraphyInterceptor()
    {
        Log.i(TAG, "initCalligraphyInterceptor");
        initCalligraphyInterceptor( 0 );
    }

    /**
     * Starts CalligraphyManger.init on a background thread. If creating or starting the thread
     * runs out of memory, it retries after 500 ms with count plus one. Only counts 0, 1 and 2 are
     * accepted, so at most three attempts are made. Errors inside the thread itself are printed
     * and not retried.
     */
    public static void initCalligraphyInterceptor( int count )
    {
        if ( count < 3 ) {
            try {
                new Thread(() -> {
                    try {
                        CalligraphyManger.init(getApplication().getApplicationContext());
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        MemoryChecker.freeMemory();
                    } catch (IncompatibleClassChangeError | ClassCircularityError | NullPointerException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "CalligraphyManger.init ok");
                }).start();
            } catch (OutOfMemoryError e ) {
                e.printStackTrace();
                new Handler().postDelayed(()->{initCalligraphyInterceptor( count + 1 );}, 500 );
            }
        }
    }
    protected  void initStreams()
    {
        PropertyWrapper.initStreams();
    }

    protected  void initPartners()
    {
        Partner.init();
    }


    public void onTerminate() {
        super.onTerminate();
        // finish_count is post-incremented, so the first terminate event carries 0.
        Metrics.event("terminate", finish_count ++);
    }

    public void onLowMemory() {
        super.onLowMemory();
        MemoryChecker.freeMemory();
    }

    public void applicationLogout() {
        PropertyWrapper.logout();
    }

    private static int finish_count = 0;

    private static a24hApplication self;


    public void onExitApp(){}

    /**
     * Ends the process at once with status 0.
     */
    public void exit() {
        System.exit(0);
    }

    public void updateApplication() {
    }

    public void restart()
    {
    }

    protected MutableLiveData<Integer> orientation = new MutableLiveData<>();

    /**
     * Logs the device as JSON and sets show_preview to true only if it was never set, keeping any
     * stored choice.
     */
    public void newDevice(Device device){
        Log.i(TAG, "device: "+ new Gson().toJson(device));
        if (!GlobalVar.GlobalVars().isSetPrefBoolean("show_preview"))
            GlobalVar.GlobalVars().setPrefBoolean("show_preview", true );
    }

    public static boolean isActive() {
        Activity activity = WinTools.CurrentActivity();
        // The cast requires the current activity to be an EventsActivity. Returns true only for a
        // live activity that is neither finishing nor marked finished.
        return activity != null && ! activity.isDestroyed() && ! activity.isFinishing() && ! ((EventsActivity)activity).isFinish();
    }

    /**
     * Reads the isTablet resource; isPhone below returns its negation.
     */
    public boolean isTable(){
        return getResources().getBoolean(R.bool.isTablet);
    }

    public MutableLiveData<Integer> getOrientation() {
        return orientation;
    }

    public boolean isPhone() {
        return ! getResources().getBoolean(R.bool.isTablet);
    }
}
