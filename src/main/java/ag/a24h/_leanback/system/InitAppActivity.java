package ag.a24h._leanback.system;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.FinanceManagers;
import ag.a24h.Managers.TimeZoneManger;
import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Info;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the start screens (login and profile choice). It owns the splash and the load-info
 * line, continues the start after the user is known ("check_update": update check, time zone,
 * base tariff) and starts the main screen once the start data are loaded.
 */
public class InitAppActivity extends EventsActivity {
    private final static String TAG = InitAppActivity.class.getSimpleName();

    /**
     * True from the application start until the main screen was shown once. The profile screen
     * reads it for the automatic profile login.
     */
    public static boolean bFirstStart = true;

    /**
     * A dialog of the start screen (subclasses set it); it is closed when the screen pauses.
     */
    protected Dialog dlg;

    protected View splash;
    protected TextView loadInfo;

    /**
     * Set while the start data are loading, so a second startApplication does not start a second
     * load.
     */
    private boolean isStarting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WinTools.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalVar.GlobalVars().setActivity(this);
    }

    /**
     * The start screens route keys themselves.
     */
    @Override
    protected boolean routeKeysToFrames() {
        return false;
    }

    /**
     * Common start of the screen after its layout is set: finds the splash and load-info views
     * and makes this activity the one the global dialogs and events go to.
     */
    protected void init() {
        splash = findViewById(R.id.splash);
        loadInfo = findViewById(R.id.loadInfo);
        if (loadInfo != null)
            loadInfo.setVisibility(View.GONE);
        GlobalVar.GlobalVars().setActivity(this);
        Log.i(TAG, "init: " + getClass().getSimpleName());
    }

    // <editor-fold desc="splash">

    public View getSplash() {
        if (splash == null) splash = findViewById(R.id.splash);
        return splash;
    }

    public TextView getLoadInfo() {
        if (loadInfo == null) loadInfo = findViewById(R.id.loadInfo);
        return loadInfo;
    }

    /**
     * Shows the splash, fading it in.
     */
    protected void showSplash() {
        View view = getSplash();
        if (view == null) return;
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.bringToFront();
        view.animate().alpha(1f).setDuration(300).start();
    }

    /**
     * Shows the splash at once, without a fade.
     */
    protected void showSplashQuick() {
        View view = getSplash();
        if (view == null) return;
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /**
     * Fades the splash out and then removes it from the layout, unless it was shown again
     * meanwhile.
     */
    protected void hideSplash() {
        View view = getSplash();
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(500).start();
        new Handler().postDelayed(() -> {
            if (view.getAlpha() == 0f)
                view.setVisibility(View.GONE);
        }, 510);
        TextView info = getLoadInfo();
        if (info != null)
            info.setVisibility(View.GONE);
    }

    /**
     * Writes the version, IP and provider line into the views that show it.
     */
    protected void showVersion(String ip, String provider) {
        String text = getString(R.string.login_app_info, Info.version(), ip == null ? "" : ip, provider == null ? "" : provider);
        TextView version = findViewById(R.id.versionTop);
        if (version != null)
            version.setText(text);
        TextView ipVal = findViewById(R.id.ipVal);
        if (ipVal != null)
            ipVal.setText(text);
    }

    private void showInfo(String message) {
        TextView info = getLoadInfo();
        if (info != null && message != null) {
            info.setVisibility(View.VISIBLE);
            info.bringToFront();
            info.setText(message);
        }
    }

    // </editor-fold>

    // <editor-fold desc="start">

    /**
     * After the user is known: self-update (or store) check, then the time zone check when the
     * account may choose its zone (type 0), then the base tariff check, whose result goes on as
     * "startAppType".
     */
    public void checkUpdate(int type) {
        Log.i(TAG, "checkUpdate:" + type);
        Runnable next = () -> {
            if (type == 0 && TimeZoneManger.checkTimeZone(this::checkFinance))
                return;
            checkFinance();
        };
        if (getResources().getBoolean(R.bool.self_update))
            UpdateManager.check(this, next);
        else
            UpdateManager.checkGoogle(this, next);
    }

    /**
     * The base tariff check; its result goes on as "startAppType" (1 starts the application).
     */
    protected void checkFinance() {
        FinanceManagers.selfCheck(1, result -> action("startAppType", result));
    }

    /**
     * Loads the start data of the chosen profile and starts the main screen. Legacy intent
     * actions (deep links of the launcher) are handled first and take over the start when they
     * match.
     */
    protected void startApplication() {
        Log.i(TAG, "startApplication");
        if (isStarting) return;
        if (getIntent() != null && getIntent().getAction() != null && DeepLinkManger.handleIntentResOlds(getIntent(), this))
            return;
        isStarting = true;
        showSplashQuick();
        GlobalDataLoader.getInstance().start(new DataLoader.Loader() {
            @Override
            public void onLoad() {
                isStarting = false;
                start();
            }

            @Override
            public void onInfo(String message) {
                showInfo(message);
            }

            @Override
            public void onError(int code, Message message) {
                isStarting = false;
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * Starts the main screen with the action and data of the launch intent and closes this one.
     */
    public void start() {
        Log.i(TAG, "start main");
        Metrics.event("start_main", 0);
        Intent intent = new Intent(this, ActivityManager.getMainActivity());
        if (getIntent() != null) {
            intent.setAction(getIntent().getAction());
            intent.setData(getIntent().getData());
            if (getIntent().getExtras() != null)
                intent.putExtras(getIntent().getExtras());
        }
        bFirstStart = false;
        startActivity(intent);
        finish();
    }

    /**
     * Opens the profile choice with the launch intent's action and data, and closes this screen.
     */
    public void startWithProfile() {
        Log.i(TAG, "startWithProfile");
        Intent intent = new Intent(this, ActivityManager.profileActivity);
        if (getIntent() != null) {
            intent.setAction(getIntent().getAction());
            intent.setData(getIntent().getData());
            intent.putExtra("price", getIntent().getFloatExtra("price", 0));
        }
        intent.putExtra("FirstStart", true);
        startActivity(intent);
        finish();
    }

    /**
     * Makes the given profile current (deep link of a profile type) and starts the application
     * with it.
     */
    public void profile(Profiles profile) {
        if (profile == null) return;
        profile.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles result) {
                Users.renew();
                Profiles.current = result;
                GlobalVar.GlobalVars().setPrefStr("last_profile", result.id);
                // The profile-type action is done; it must not be handled again by
                // startApplication.
                if (getIntent() != null)
                    getIntent().setAction("");
                startApplication();
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4);
            }
        });
    }

    /**
     * Re-applies the screen after the interface language changed: the relaunched copy takes over
     * and this one leaves the stack.
     */
    protected void filter() {
        Log.i(TAG, "filter");
        finish();
    }

    // </editor-fold>

    // <editor-fold desc="errors">

    /**
     * Auth failed with an error that is not an access error: the splash goes and the message is
     * shown over the enter screen.
     */
    public void exitEnter(Message error) {
        Log.i(TAG, "exitEnter");
        hideSplash();
        if (error != null)
            GlobalVar.GlobalVars().error(error, 4);
    }

    /**
     * Notes a start failure in the metrics and clears the load-info line.
     */
    public void globalError() {
        Log.i(TAG, "globalError");
        Metrics.event("start_error", 0);
        TextView info = getLoadInfo();
        if (info != null)
            info.setVisibility(View.GONE);
    }

    // </editor-fold>

    @Override
    public void call(String event, long value, JObject obj) {
        super.call(event, value, obj);
        switch (event) {
            case "check_update":
                checkUpdate((int) value);
                break;
            case "show_splash":
                showSplash();
                break;
            case "hide_splash":
                hideSplash();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        WinTools.exitConfirm();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dlg != null && dlg.isShowing())
            dlg.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == UpdateManager.UPDATE_CODE)
            UpdateManager.onRequestPermissionsResult(permissions, grantResults, this, this::checkFinance);
    }
}
