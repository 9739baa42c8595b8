/*
 * Runs the app's startup and login screen. onCreate resets global flags, inflates the layout and
 * shows a splash, and onPostCreate starts a network check. When the check succeeds it sets a
 * default partner, fills in the IP and support text, then runs an A/B test and auth. Auth outcomes
 * come back as action strings through call() and as result codes through onActivityResult. They
 * lead either to the enter flow (update check, guest skip, FTE dialog or the auth fragment) or to
 * startApp. startApp goes through parental control, profile loading and an optional gift check,
 * then launches the profile activity and finishes. The static blockStart and showFTE flags are
 * shared with other code.
 */
package ag.a24h;

import ag.a24h.Managers.AuthManager;
import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.GiftManager;
import ag.a24h.Managers.NetworkManager;
import ag.a24h.Managers.ParentControl;
import ag.a24h.Managers.UpdateManager;
import ag.a24h._leanback.activities.fragments.AuthFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.FTEDialog;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h._leanback.system.PromoVideoFragment;
import ag.a24h.api.AbTest;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.drm.DRMConfig;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.models.system.Info;
import ag.a24h.api.models.system.Period;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.platform.Resources;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.a24h.views.AgreementActivity;
import ag.common.data.FailOverChecker;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.MessagingWrapper;
import ag.common.wrapper.PropertyWrapper;
import ag.common.wrapper.SberWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.counters.YandexWrapper;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;

import java.util.TreeMap;

/**
 * Members used here but not declared here, such as dlg, bFirstStart, action(), showSplash() and
 * startApplication(), come from InitAppActivity.
 */
public class Login2Activity extends InitAppActivity {
    private static final String TAG = Login2Activity.class.getSimpleName();

    /**
     * Time in milliseconds of the last network error shown. Because it starts at 0, the first
     * error always passes the 5000 ms check.
     */
    private long networkErrorTime = 0;

    /**
     * Set only after the layout and views are set up without error. It is checked so the layout is
     * not inflated again on this instance.
     */
    private boolean isCreate = false;

    protected TextView mVersion;
    protected TextView mVersionLow;
    protected FrameLayout MainView;
    protected FrameLayout main;
    protected FrameLayout info;
    protected AuthFragment authFragment;
    protected FTEDialog fteDialog;

    /**
     * The Runnable is built once so that removeCallbacks in network() matches it. A new lambda
     * each time would never match a pending post.
     */
    private final Handler restoreHandel = new Handler();
    private final Runnable networkRestore = this::networkRestore;
    /**
     * When true, the next onResume clears it and calls checkUpdate(0). Nothing else in this class
     * reads it.
     */
    private boolean isUpdate = false;

    /**
     * Static. While true, startProfile does not launch anything: it moves Metrics back a page and
     * logs out.
     */
    public static boolean blockStart = false;
    /**
     * Static. The "skip_register_start" action clears it so that skipRegister goes straight to
     * AuthManager without the FTE dialog.
     */
    public static boolean showFTE = true;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        // Only the new intent is passed to deep-link handling. Other methods keep reading
        // getIntent().
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        DeepLinkManger.run(intent, this, null);
    }

    private void networkError() {
        // show the network error at most once per 5 seconds
        if (System.currentTimeMillis() - networkErrorTime >= 5000) {
            networkErrorTime = System.currentTimeMillis();
            GlobalVar.GlobalVars().error(new Message(getResources().getString(R.string.error_network)), 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "isStart:" + a24hApplication.isStart);
        // Failover is turned off before super.onCreate runs, so the base setup starts on the
        // primary path.
        FailOver.setFailOver(false);
        super.onCreate(savedInstanceState);
        DeepLinkManger.setIsUse(false);
        ScreenState.setFullScreen(false);
        ParentControl.parentControlCheck = false;

        // A failed DRM self-check shows up as a linkage or initializer error. It is logged and
        // startup goes on.
        try {
            DRMConfig.selfCheck();
        } catch (VerifyError | ExceptionInInitializerError | NoClassDefFoundError e) {
            e.printStackTrace();
        }

        // Marks the app as started. The log line above recorded the earlier value.
        a24hApplication.isStart = true;
        ActivityManager.setStartActivity(getClass());

        // If inflating or setting up the views runs out of memory or fails to inflate, memory is
        // freed and the whole application is restarted instead of crashing.
        try {
            if (!isCreate)
                setContentView(R.layout.activity_login2);
            MainView = findViewById(R.id.MainView);
            main = findViewById(R.id.main);
            info = findViewById(R.id.info);

            showSplash();

            FailOverChecker.restore();

            isCreate = true;

            Log.i(TAG, "login init");
            // Metrics state is reset only when the current page is not already "login", so coming
            // back to this screen does not start a second login page event.
            if (!"login".equals(Metrics.getCurrentPage())) {
                Metrics.initState();
                Metrics.pageIndex("login");
            }

            init();

            mVersionLow = findViewById(R.id.ver);
            // The short version label is filled in 500 ms later, after setup has settled. The
            // "ab_load" action writes the same text again.
            new Handler().postDelayed(() -> mVersionLow.setText(Info.version()), 500);
            mVersion = findViewById(R.id.versionTop);
            if (mVersion != null)
                mVersion.setText(getString(R.string.login_app_info, Info.version(), getString(R.string.emptyIP), ""));
            Log.i(TAG, "device_serials_id:" + Device.getUniqueID());
            MemoryChecker.memory("create");

        } catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
            freeMemory();
            a24hApplication.getSelf().restartApplication();
        }


        // initChannel uses getSystemService(Class), which needs API 23. On older devices it is
        // skipped, and on newer ones it runs 100 ms after creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new Handler().postDelayed(this::initChannel, 100);
        }

        Log.d(TAG, "getExtras: " + getIntent().getExtras());
        if (getIntent().getExtras() != null) {
            for (String k : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(k);
                Log.d(TAG, "Key: " + k + " Value: " + value);
            }
        }

        Configuration.load(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initChannel() {
        try {
            String channelId = getString(R.string.default_notification_channel_id);
            Log.i(TAG, "channelId:" + channelId);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            if (getIntent().getExtras() != null) {
                for (String k : getIntent().getExtras().keySet()) {
                    Object value = getIntent().getExtras().get(k);
                    Log.d(TAG, "Key: " + k + " Value: " + value);
                }
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first network check is posted 100 ms after creation finishes, so the views found in
        // onCreate exist before its callback writes to them.
        new Handler().postDelayed(this::network, 100);
    }

    private void networkRestore() {
        // network() runs again only when WinTools.hideAlert() returns true.
        if (WinTools.hideAlert())
            network();
    }

    protected void network() {
        // A pending networkRestore retry is cancelled first, so an explicit call and a queued
        // retry cannot both start a check.
        restoreHandel.removeCallbacks(networkRestore);
        NetworkManager.run(() -> {
            // Order matters: the default partner is set before the UI is filled, and auth starts
            // only after the A/B test callback fires. The ip and support_info views must exist,
            // because their lookups are cast and used without a null check.
            initPartners();
            ((TextView) findViewById(R.id.ip)).setText(Users.network.remote);
            ((TextView) findViewById(R.id.support_info)).setText(Users.Network.support());
            Log.i(TAG, "support: " + Users.Network.support());
            action("network", 0, Users.network);
            AbTest.start(() -> {
                auth();
            });
            showSupport(Users.network);
        });
    }

    protected void initPartners() {
        // Hook that subclasses may override. The default is an "unknown" partner.
        Partner.setActivePartner(new Partner(Partner.PartnersType.unknown.index(), "unknown", new Period(7, 0, 0)));
    }

    /**
     * Null support fields are turned into "" first, so the formatted string and the equals checks
     * below cannot fail on null.
     */
    protected void showSupport(Users.Network network) {
        if (network.default1.support.url == null)
            network.default1.support.url = "";
        if (network.default1.support.email == null)
            network.default1.support.email = "";
        if (network.default1.support.phone == null)
            network.default1.support.phone = "";
        if (network.provider != null && network.provider.landing != null && network.provider.landing.logo != null && !network.provider.landing.logo.isEmpty()) {
            loadLogo(network.provider.landing.logo);
        }

        String res0Support = getResources().getString(R.string.login_support, network.default1.support.url, network.default1.support.email, network.default1.support.phone);

        // If url, email and phone are all empty, the support line is left blank instead of showing
        // an empty template.
        if (network.default1.support.url.equals("") && network.default1.support.email.equals("") && network.default1.support.phone.equals(""))
            res0Support = "";

        // Each null field of the provider landing support is filled from the default. Example:
        // default {url "a", email "", phone ""} and landing {url null, email "b", phone null} end
        // up as landing {"a", "b", ""}, and the text is formatted from those values.
        if (network.provider != null && network.provider.landing != null && network.provider.landing.support != null) {
            if (network.provider.landing.support.url == null)
                network.provider.landing.support.url = network.default1.support.url;
            if (network.provider.landing.support.email == null)
                network.provider.landing.support.email = network.default1.support.email;
            if (network.provider.landing.support.phone == null)
                network.provider.landing.support.phone = network.default1.support.phone;

            // The nulls were already filled just above, so each ternary here always picks the
            // landing value.
            res0Support = getResources().getString(R.string.login_support, network.provider.landing.support.url == null ? network.default1.support.url : network.provider.landing.support.url, network.provider.landing.support.email == null ? network.default1.support.email : network.provider.landing.support.email, network.provider.landing.support.phone == null ? network.default1.support.phone : network.provider.landing.support.phone);

            if (network.provider.landing.support.url.equals("") && network.provider.landing.support.email.equals("") && network.provider.landing.support.phone.equals(""))
                res0Support = "";
        }
        if (findViewById(R.id.support) != null)
            ((TextView) findViewById(R.id.support)).setText(res0Support);

        Log.i(TAG, "ip:" + network.remote);

        if (mVersion != null)
            mVersion.setText(getString(R.string.login_app_info, Info.version(), network.remote, network.provider == null ? "" : network.provider.name));

        // The same version, IP and provider string also goes to ipVal, when the layout has that
        // view.
        String low = getResources().getString(R.string.login_app_info, Info.version(), network.remote, network.provider == null ? "" : network.provider.name);
        if (findViewById(R.id.ipVal) != null)
            ((TextView) findViewById(R.id.ipVal)).setText(low);
    }

    protected void loadLogo(String logo) {
        // The logo size is 126x160 scaled for the screen. It is added to the URL as w and h query
        // parameters and logged.
        int h = GlobalVar.scaleVal(160);
        int w = GlobalVar.scaleVal(126);
        String url = logo + "?w=" + w + "&h=" + h;
        Log.i(TAG, "logo url:" + url);
    }

    /**
     * authResult comes from the "startAppType" action as a long cast to int, or is 1 from other
     * paths. A value of 2 sends the user to the enter flow. Any other value needs a loaded user,
     * or the activity finishes.
     */
    protected void startApp(int authResult) {
        Log.i(TAG, "startApp:" + authResult);

        GlobalVar.GlobalVars().app().updateApplication();

        // Messaging topics are not set up for the WildRed vendor.
        if (!Vendor.isWildRed()) {
            MessagingWrapper.initTopics();
        }

        if (authResult == 2)
            startEnter();
        else {
            if (Users.user == null) {
                finish();
                return;
            }

            String uid = Vendor.getSerials();
            if (Users.network != null && Users.user != null) {
                // Analytics identity setup is not allowed to block startup. Out-of-memory errors
                // and null pointers are caught, memory is freed and the app goes on.
                try {
                    SentryWrapper.initUser(uid);
                    FirebaseWrapper.initUser();
                    YandexWrapper.user(String.valueOf(Users.user.id), Users.user.is_guest, Device.getUniqueID());
                } catch (OutOfMemoryError | NullPointerException e) {
                    freeMemory();
                    e.printStackTrace();
                }
            }
            startAppWithParent();
        }
    }

    /**
     * Views are hidden while parental control decides. On success it loads profiles, and its other
     * callback runs this method again, so the check repeats until it succeeds.
     */
    protected void startAppWithParent() {
        if (info != null)
            info.setVisibility(View.GONE);
        MainView.setVisibility(View.GONE);
        ParentControl.checkState("", () -> loadProfiles(), () -> startAppWithParent());
    }

    /**
     * Shows the splash, then lists profiles. The result decides between starting one profile
     * directly and opening the profile chooser.
     */
    protected void loadProfiles() {
        MainView.setVisibility(View.VISIBLE);
        showSplashQuick();
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {
                // With a deep link, the list shrinks to one profile: the one whose id matches the
                // saved "last_profile", or else the first. Example: [A, B] with last_profile "B"
                // becomes [B] and takes the single-profile path.
                if (DeepLinkManger.exist(getIntent()) && profiles.length > 0) {
                    Profiles p = profiles[0];
                    String pId = GlobalVar.GlobalVars().getPrefStr("last_profile", "");
                    for (Profiles pp : profiles) {
                        if (pp.id.equals(pId)) {
                            p = pp;
                            break;
                        }
                    }

                    profiles = new Profiles[]{p};
                }
                boolean one = profiles.length == 1;
                // In Sber child mode, a lone adult profile is not started on its own, and the
                // chooser opens instead.
                if (one && Vendor.isSberValue() && SberWrapper.isChildModeEnabled && profiles[0].isAdult()) {
                    one = false;
                }
                if (one) {
                    Metrics.event("single_profile_start", 0);
                    profiles[0].setProfile(new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles result) {
                            // User data is renewed and the current profile is stored before
                            // startApplication, which depends on both.
                            Users.renew();
                            Profiles.current = result;
                            startApplication();
                        }

                        @Override
                        public void onError(int statusCode, Message error) {
                            GlobalVar.GlobalVars().error(error, 4);
                            // If the profile cannot be activated, the error is shown in slot 4 and
                            // the whole profile load runs again after one second.
                            new Handler().postDelayed(() -> loadProfiles(), 1000);
                        }
                    });
                } else
                    startWithProfile();
            }

            @Override
            public void onError(int statusCode, Message error) {
                showError(error);
                // Only status 0 or 504 triggers a retry after one second. Any other error is shown
                // and the flow stops here.
                if (statusCode == 0 || statusCode == 504)
                    new Handler().postDelayed(() -> loadProfiles(), 1000);
            }
        });
    }

    protected void startEnter() {
        // The R.bool.self_update resource chooses between the app's own update check and the
        // Google Play update check. Both then continue with showEnter.
        if (getResources().getBoolean(R.bool.self_update))
            UpdateManager.check(this, () -> showEnter());
        else
            UpdateManager.checkGoogle(this, () -> showEnter());
    }

    protected void auth() {
        // The network is known but has no provider. A blocking alert is shown with the default
        // login title and description, or "" when missing, and both of its buttons exit the app.
        if (Users.network != null && Users.network.provider == null) {
            BaseDialog.alertError(Users.network.default1 != null && Users.network.default1.login != null && Users.network.default1.login.title != null ? Users.network.default1.login.title : "", Users.network.default1 != null && Users.network.default1.login != null && Users.network.default1.login.description != null ? Users.network.default1.login.description : "", WinTools.getString(R.string.dialog_close), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    WinTools.exitApp();
                }

                @Override
                public void onCancel() {
                    WinTools.exitApp();
                }
            }).show();
        } else {
            // Otherwise resources must load before AuthManager.auth runs. A load failure shows an
            // error and retries auth every second with no limit.
            Resources.load(new Resources.load() {
                @Override
                public void onLoad(Resources result) {
                    AuthManager.auth(Login2Activity.this);
                }

                @Override
                public void onError(int statusCode, Message error) {
                    GlobalVar.GlobalVars().error(error, 2);
                    new Handler().postDelayed(() -> auth(), 1000);
                }
            });
        }
    }

    /**
     * Does nothing unless the layout has a promo view and the network supplies login backgrounds.
     */
    protected void loadPromo() {
        Log.i(TAG, "loadPromo");
        if (findViewById(R.id.promo) != null) {
            ImageView promo = findViewById(R.id.promo);
            if (Users.Network.loginBackgrounds() != null) {
                Users.Network.LoginBackgrounds ld = Users.Network.loginBackgrounds();
                if (promo != null && ld.imageScale != null) {
                    try {
                        // The image size comes from the TV width and height in the backgrounds
                        // data. The URL is built for that width, and the view is resized to the
                        // scaled values. NoClassDefFoundError from the image loader is caught.
                        int width = ld.imageScale.tvWidthPT;
                        int height = ld.imageScale.tvHeightPT;
                        String url = ld.imageScale.getUrl(width);
                        Log.i(TAG, "loadPromo url:" + url);
                        Picasso.get().load(url).into(promo);
                        promo.getLayoutParams().width = GlobalVar.scaleVal(width);
                        promo.getLayoutParams().height = GlobalVar.scaleVal(height);
                    } catch (NoClassDefFoundError e) {
                        e.printStackTrace();
                    }
                }
                if (ld.tvVideo != null && !ld.tvVideo.isEmpty()) {
                    Log.i(TAG, "tvVideo url:" + ld.tvVideo);
                    PromoVideoFragment section = new PromoVideoFragment();
                    section.setPlayUrl(ld.tvVideo);
                    // The state-loss commit lets this run from async callbacks even after the
                    // activity state was saved.
                    getSupportFragmentManager().beginTransaction().replace(R.id.video_content, section, section.getClass().getName()).commitAllowingStateLoss();
                    Log.i(TAG, "loadPromo create");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An open base dialog is closed when the activity pauses, so it does not stay attached
        // while the screen is hidden.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume start");
        // This activity is registered with GlobalVar and WinTools before restoreView, so global
        // dialogs and errors attach to it.
        GlobalVar.GlobalVars().setActivity(this);
        WinTools.setActivity(this);
        restoreView();

        if (isUpdate) {
            isUpdate = false;
            checkUpdate(0);
        } else if (getIntent() != null && getIntent().getAction() != null && "CONTINUE_UPDATE".equals(getIntent().getAction())) {
            getIntent().setAction("");
            UpdateManager.restart(this, () -> startApp(1));
        }
    }

    public AuthFragment getAuthFragment() {
        return authFragment;
    }

    protected void showEnter() {
        // Runs after deep-link handling. If guests are allowed and the link does not set
        // "no_guest", registration is skipped automatically and, on the login page, logged as
        // "auto_skip_guest". Otherwise the FTE flow starts 100 ms later.
        DeepLinkManger.run(getIntent(), this, () -> {
            if (Users.isAllowGuest() && !DeepLinkManger.getBool("no_guest")) {
                if ("login".equals(Metrics.getCurrentPage()))
                    Metrics.event("auto_skip_guest", 0);
                action("skip_register", 0);
            } else {
                new Handler().postDelayed(this::showFTE, 100);
            }
        });
    }

    /**
     * Makes the login views and infoBar visible, adds the auth fragment and promo, and hides the
     * splash after one second. The infoBar view must exist, because its lookup is used without a
     * null check.
     */
    protected void startAuth() {
        if (MainView != null) {
            MainView.setVisibility(View.VISIBLE);
        }
        if (info != null) {
            info.setVisibility(View.VISIBLE);
        }
        showSplashQuick();
        findViewById(R.id.infoBar).setVisibility(View.VISIBLE);

        initAuth();
        loadPromo();

        Login2Activity self = this;
        new Handler().postDelayed(() -> self.hideSplash(), 1000);
    }

    protected void initAuth() {
        // Each call creates a new AuthFragment that replaces whatever is in MainView, and updates
        // the field returned by getAuthFragment.
        FragmentManager fm = getSupportFragmentManager();
        authFragment = new AuthFragment();
        fm.beginTransaction().replace(R.id.MainView, authFragment, authFragment.getClass().getName()).commitAllowingStateLoss();
    }

    public void showError(Message msg) {
        // A null message is ignored. Others go to error slot 4, the slot that selectProfile
        // clears.
        if (msg == null)
            return;
        GlobalVar.GlobalVars().error(msg, 4);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter keys skip the custom routing. While DataMain is loading, all other keys are
        // consumed and ignored.
        if (GlobalVar.isEnter(event))
            return super.dispatchKeyEvent(event);
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + " widget: " + getCurrentFocus());

        if (DataMain.isLoading()) {
            return true;
        }

        boolean result = false;
        View cur = getCurrentFocus();
        if (cur != null) {
            // walk up from the focused view, letting visible Common views handle the key
            do {
                if (cur instanceof Common) {
                    boolean visible = true;
                    View itm = cur;
                    do {
                        itm = (View) itm.getParent();
                        if (itm == null)
                            break;
                        // Only GONE counts as hidden here. An INVISIBLE ancestor still lets the
                        // view receive keys.
                        if (itm.getVisibility() == View.GONE) {
                            visible = false;
                            break;
                        }
                    } while (itm.getParent() instanceof View);

                    if (visible) {
                        result = cur.dispatchKeyEvent(event);
                        if (result)
                            break;
                    }
                }
                if (cur.getParent() instanceof View) {
                    cur = (View) cur.getParent();
                } else
                    break;
            } while (cur != null);
        }

        for (Fragment fr : getSupportFragmentManager().getFragments()) {
            if (fr instanceof Base24hFragment) {
                // Because of short-circuit evaluation, a Base24hFragment gets the key only while
                // no one has handled it. The first fragment to return true stops the rest. Each
                // one is cast to Common, so it must implement that interface.
                if (!result && !((Common) fr).dispatchKeyEvent(event)) {
                    //continue
                } else
                    result = true;
            }
        }

        if (!result) {
            // The default dispatch runs only for keys no one handled. If it throws
            // IllegalStateException, it is tried once more.
            try {
                result = super.dispatchKeyEvent(event);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = super.dispatchKeyEvent(event);
            }
        }
        return result;
    }

    protected void selectProfile() {
        // Gift state is kept apart for guests and main users. When a gift exists, subscriptions
        // are loaded first, and the gift check and startProfile follow whether the load succeeds
        // or fails.
        String prefix = Users.isGuest() ? "guest" : "main";
        if (GiftManager.getInstance(prefix).exist()) {
            final String name = prefix;
            Users.subscriptions(new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] data) {
                    GiftManager.getInstance(name).check((r, message, task) -> startProfile());
                }

                @Override
                public void onError(int statusCode, Message error) {
                    GiftManager.getInstance(name).check((r, message, task) -> startProfile());
                }
            });
        } else
            startProfile();
    }

    protected void startProfile() {
        if (blockStart) {
            Metrics.backPage();
            // The logout is delayed 1.5 seconds after moving Metrics back a page.
            new Handler().postDelayed(PropertyWrapper::logout, 1500);
            return;
        }

        MessagingWrapper.removeNewUser();

        bFirstStart = true;
        // After deep-link handling, the profile activity gets the launch intent's action, data and
        // "price" extra (0 if missing), plus FirstStart=true. This activity finishes right after
        // starting it, 100 ms later.
        DeepLinkManger.run(getIntent(), this, () -> {
            Intent intent = new Intent(this, ActivityManager.profileActivity);
            if (getIntent() != null) {
                intent.setAction(getIntent().getAction());
                intent.setData(getIntent().getData());
                intent.putExtra("price", getIntent().getFloatExtra("price", 0));
                Log.i(TAG, "price: " + getIntent().getFloatExtra("price", 0));
            }
            intent.putExtra("FirstStart", true);
            new Handler().postDelayed(() -> {
                startActivity(intent);
                finish();
            }, 100);
        });
    }

    @Override
    public void finish() {
        // A visible FTE dialog is cancelled before finishing, so it is not left attached to a
        // closing activity.
        if (fteDialog != null && fteDialog.isShowing()) fteDialog.cancel();
        super.finish();
    }

    protected void showFTE() {
        // With no hotfix FTE images, the auth screen opens directly. Otherwise the FTE dialog
        // runs. On dismiss it does nothing if cancelled, opens auth if the user chose to enter,
        // and otherwise skips registration.
        TreeMap<String, FullScaleImage> hfte = Resources.getResources().getHotfixFTE();
        if (hfte == null || hfte.size() == 0)
            startAuth();
        else {
            fteDialog = new FTEDialog(this);
            fteDialog.show();
            fteDialog.setOnDismissListener(dialog -> {
                if (!fteDialog.isCancel()) {
                    if (fteDialog.isStartEnter())
                        startAuth();
                    else
                        AuthManager.skipRegister(false);
                }
            });
        }
    }

    protected void skipRegister() {
        // The splash and login views are hidden first. The FTE dialog runs only when showFTE is
        // set and hotfix FTE images exist. Otherwise registration is skipped at once through the
        // two-argument AuthManager call.
        hideSplash();

        if (MainView != null)
            MainView.setVisibility(View.GONE);
        if (info != null)
            info.setVisibility(View.GONE);

        if (!showFTE || Resources.getResources() == null || Resources.getResources().getHotfixFTE() == null || Resources.getResources().getHotfixFTE().size() <= 0)
            AuthManager.skipRegister(false, null);
        else
            showFTE();
    }

    protected void playbackError() {
        findViewById(R.id.video_content).setVisibility(View.GONE);
    }

    @Override
    public void call(String action, long data, JObject value) {
        super.call(action, data, value);
        switch (action) {
            case "start_app":
            case "startEnter":
                startEnter();
                break;
            case "skip_register_start":
                // Clearing showFTE and falling through makes this action a skip_register without
                // the FTE dialog.
                showFTE = false;
                // falls through
            case "skip_register":
                skipRegister();
                break;
            case "start_auth":
                startAuth();
                break;
            case "device_check":
                AuthManager.deviceCheck(this, null);
                break;
            case "EnterPhone":
                Intent signIn = new Intent(this, AgreementActivity.class);
                startActivityForResult(signIn, 0);
                break;
            case "auth":
                auth();
                break;
            case "networkError":
                networkError();
                break;
            case "recheck_network":
            case "network_connection_ok":
                network();
                break;
            case "exitApp":
                finish();
                break;
            case "ab_load":
                mVersionLow.setText(Info.version());
                break;
            case "startAppType":
                // The long data is cast to int and used as startApp's authResult, where 2 means
                // the enter flow.
                startApp((int) data);
                break;
            case "ShowEnter":
                showEnter();
                break;
            case "startApplication":
                startApplication();
                break;
            case "selectProfile":
            case "ExitCreateProfile":
                // Clears error slot 4, where profile errors are shown, before the profile flow
                // starts again.
                GlobalVar.GlobalVars().hideError(4);
                selectProfile();
                break;
            case "promo_play_start":
                if (findViewById(R.id.promo) != null)
                    findViewById(R.id.promo).setVisibility(View.GONE);
                break;
            case "startApp":
                startApp(1);
                break;
            case "playback_error":
                playbackError();
                break;
            case "backCode":
                showEnter();
                // The enter flow restarts, and a "restore_state" action is sent for views to
                // rebuild their state.
                action("restore_state", 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        Log.i(TAG, "token present:" + (Auth.getCurrentToken() != null));
        super.onActivityResult(requestCode, result, data);

        // The start_app result is handled before the switch and has no case in it. login_next is
        // passed to call as "EnterPhoneMain", which has no case here and so reaches only the base
        // class.
        ActivityResult activityResult = ActivityResult.getValue(result);
        if (activityResult == ActivityResult.start_app)
            startApp(1);
        switch (activityResult) {
            case login_next:
                call("EnterPhoneMain", 0, null);
                break;
            case start_app_device:
                Device.deviceCheck(() -> auth());
                break;
            case restart_app:
                network();
                break;
        }
    }
}
