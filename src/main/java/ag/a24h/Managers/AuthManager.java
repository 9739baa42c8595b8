/*
 * Drives sign-in for the device, getting an access token by automatic authorization, by a stored
 * device id, or by login and password, and registering the device when needed. The usual chain is
 * auth, then Auth.autoAuth when no device id is stored, then deviceAdd. deviceAdd stores the new
 * id under the device_id_24h preference and calls auth again, which now takes the Auth.device path
 * and loads the user. deviceCheck first looks for this device among the account's devices before
 * adding a new one. Outcomes reach callers through the optional AuthResult callback and through
 * named GlobalVar actions such as startEnter, start_auth and hide_splash.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.LoadingDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.platform.Configuration;
import ag.common.tools.GlobalVar;
import ag.common.tools.Utils;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;
import ag.system.MemoryChecker;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.nio.charset.Charset;
import java.util.UUID;

public class AuthManager extends Manager {
    private static final String TAG = AuthManager.class.getSimpleName();

    /**
     * True until the first successful device sign-in or a startAuth call; chooses between the
     * AutoAuth and AuthOK metric event names.
     */
    protected static boolean firstAuth = true;

    /**
     * Sent as the value of the NoAuth, AutoAuth, AuthOK and AuthFail metric events.
     */
    static int init_count = 0;
    /**
     * Signs in with login and password. Code 0 or 504 retries every 100 ms with the same
     * arguments, with no limit. Code 400 or 403 turns off guest access and raises start_auth.
     * Every error, retried or not, is also reported through GlobalVar.error.
     */
    public static void login(String login, String password, AuthResult authResult) {
        Auth.login(login, password ,new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token obj) {
                // With no callback the device check runs right here. With a callback, the
                // device_check action is raised instead, and the callback is not passed on by this
                // method.
                if ( authResult == null )
                    deviceCheck(null, authResult);
                else
                    GlobalVar.GlobalVars().action("device_check", 0L);
            }

            @Override
            public void onError(int code, Message error) {
                if ( code == 504 || code == 0 )
                    new Handler().postDelayed(()-> {
                        AuthManager.login(login, password, authResult);
                    }, 100);
                else if ( code == 403 || code == 400 ) {
                    Users.setGlobalAllowGuest ( false );
                    GlobalVar.GlobalVars().action( "start_auth", 0L );
                }
                GlobalVar.GlobalVars().error(error, 4L);
            }});
    }

    public static void skipRegister(boolean auto_skip) {
        skipRegister( auto_skip, null );
    }
    /**
     * When guest access is allowed, registers and signs in a guest account tied to this hardware;
     * otherwise raises start_auth. The login is a name-based UUID from model plus serials, so the
     * same device always derives the same login. The password is the first 30 characters of
     * Utils.md5 over brand plus serials.
     */
    public static void skipRegister(boolean auto_skip, AuthResult authResult) {
        if ( Users.isAllowGuest() ) {
            String login = UUID.nameUUIDFromBytes((Vendor.getModel() + Vendor.getSerials()).getBytes(Charset.defaultCharset())).toString();
            Log.i(TAG, "UUID:" + login);
            String password = Utils.md5(Vendor.getBrand() + Vendor.getSerials()).substring(0, 30);
            Users.create(login, password, new Users.UserLoad() {
                @Override
                public void onLoad(Users obj) {
                    Metrics.eventGlobal(auto_skip ? "auto_skip_register" : "skip_register");
                    AuthManager.login(login, password, authResult);
                }

                @Override
                public void onError(int code, Message error) {
                    Metrics.eventGlobal(auto_skip ? "auto_skip_register_error" : "skip_register_error");
                    Metrics.eventGlobal(auto_skip ? "auto_skip_register" : "skip_register");
                    AuthManager.login(login, password, authResult);
                }
            });
        } else
            GlobalVar.GlobalVars().action("start_auth", 0L);
    }

    /**
     * Marks the first automatic attempt as over and records NoAuth. It then raises startEnter to
     * show the sign-in screen and reports false to the callback, if there is one.
     */
    public static void startAuth(AuthResult authResult) {

        firstAuth = false;
        Metrics.event("NoAuth", init_count);
        GlobalVar.GlobalVars().action("startEnter", 0L, null);

        if ( authResult  != null ) {
            authResult.result(false);
        }
    }

    /**
     * Registers this device under its unique id. On success the returned id is stored in
     * device_id_24h and auth runs again, which then signs in by device id. On failure the error is
     * reported and the callback gets false.
     */
    public static void deviceAdd(InitAppActivity initAppActivity, AuthResult authResult) {
        Device.add(Device.getUniqueID(), new Device.loadDevice() {
            @Override
            public void onLoad(Device device) {
                Metrics.eventGlobal("add_device");
                Log.i(TAG, "device_id_24h:" + device.id);
                GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                auth(initAppActivity, authResult);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
                if ( authResult != null )
                    authResult.result(false);
            }
        });
    }

    public static void auth() {
        auth(null, null);
    }

    /**
     * Shows the auth dialog for a guest. The current metrics page is captured first so
     * Metrics.back can restore it once the dialog closes. Cancel runs close. Otherwise
     * ParentControl.checkState runs, and both of its outcomes restore the page and call enter with
     * whether the dialog created a new user. Nothing happens if no dialog can be obtained.
     */
    public static void guestAuth(String prefix, Runnable auth, Runnable close) {
        String page = Metrics.getCurrentPage();
        AuthDialog authDialog = AuthDialog.getAuthDialog( WinTools.getActivity() );
        if ( authDialog != null ) {
            authDialog.setPhoneTitle(WinTools.getString(R.string.guest_auth_phone));
            authDialog.setPrefixPage( prefix );
            authDialog.setOnDismissListener((dialog) -> {
                Log.i(TAG, "isCancel: " + authDialog.isCancel());
                if (authDialog.isCancel()) {
                    close.run();
                    Metrics.back(page);
                } else
                    ParentControl.checkState(prefix, ()->{
                        Metrics.back(page);
                        enter(authDialog.isNew(), auth);
                    }, ()->{
                        Metrics.back(page);
                        enter(authDialog.isNew(), auth);
                    });
            });
            authDialog.show();
        }
    }

    /**
     * For a new user only the given runnable runs. For an existing user, the main loader is shown
     * while Users.self reloads the account. On success the current profile is cleared and the
     * current activity is replaced by the profile activity. The loader is hidden on either
     * outcome.
     */
    public static void enter(boolean newUser, Runnable auth) {
        SettingsDialog.setIsShow( false );
        if ( newUser ) {
            auth.run();
        } else {
            GlobalVar.GlobalVars().action("show_main_loader", 0L);
            Metrics.initState();
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users obj) {
                    Profiles.current = null;
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null) {
                        activity.startActivity(
                                new Intent(activity, ActivityManager.profileActivity));
                        activity.finish();
                    }
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 2L);
                    GlobalVar.GlobalVars().action("hide_main_loader", 0L);
                }
            });
        }
    }


    /**
     * Callback for the final outcome: true only after the device sign-in and the user load both
     * succeed.
     */
    public interface AuthResult {
        public void result(boolean result);
    }

    public static void auth(AuthResult authResult) {
       auth(null, authResult);
    }

    public static void auth(InitAppActivity initAppActivity) {
        auth(initAppActivity, null);
    }

    /**
     * Core sign-in step, branching on the stored device_id_24h preference; an empty value means
     * the device is not yet registered.
     */
    public static void auth(InitAppActivity initAppActivity, AuthResult authResult) {

        MemoryChecker.memory("auth");
        String deviceId = GlobalVar.GlobalVars().getPrefStr ("device_id_24h", "");
        Log.i(TAG, "device_id: "+ deviceId );

        if ( deviceId.equals( "" )) {
            // The loading dialog is shown only when both the auto_auth_only resource flag and the
            // network allow auto-authorization. Auth.autoAuth is attempted either way.
            boolean  autoAuth = WinTools.getContext().getResources().getBoolean(R.bool.auto_auth_only ) &&
                            Users.Network.isAutoAuth();


            LoadingDialog dialog = autoAuth ?
                    BaseDialog.loading( WinTools.getString(R.string.auth_auto_load),
                        WinTools.getString(R.string.auth_auto_load_description),
                        new BaseDialog.ConfirmMoreAction() {
                    // The loading dialog's buttons do nothing; only the autoAuth callbacks below
                    // dismiss it.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onAccept() {
                    }

                    @Override
                    public void onMore() {
                    }
                }
            )
            : null;

            if ( dialog != null )
                dialog.show();

            // Effectively final copies so the anonymous callback can read them.
            boolean auto = autoAuth;
            LoadingDialog finalDialog = dialog;
            Auth.autoAuth(new Auth.accessToken() {

                @Override
                public void onError(int code, Message error) {
                    // Code -100, or any failure when auto-authorization was not expected, falls
                    // back to the manual sign-in screen. Other failures show an error dialog
                    // offering retry or exit.
                    if ( code != -100  && auto ) {
                        if ( finalDialog != null ) {
                            finalDialog.dismiss();
                        }

                        String message = WinTools.getContext()
                                .getString(R.string.auth_error_unknown, Users.Network.support().replace(" ","\u00a0"));
                        BaseDialog.confirmErrorVertical(
                                WinTools.getString(R.string.auth_error_title),
                                message,
                                WinTools.getString(R.string.auth_error_continue),
                                WinTools.getString(R.string.exit_application),
                                new BaseDialog.ConfirmAction() {

                                    @Override
                                    public void onAccept() {
                                        // Retry re-enters auth with the same arguments shortly
                                        // after the dialog closes.
                                        new Handler().postDelayed(() -> {
                                            auth(initAppActivity, authResult);
                                        }, 10);
                                    }

                                    @Override
                                    public void onCancel() {
                                        new Handler().postDelayed(() -> {
                                            WinTools.exitApp();
                                        }, 100);
                                    }
                                }).show();
                    } else {
                        if ( finalDialog != null ) {
                            finalDialog.dismiss();
                        }
                        startAuth(authResult);
                    }
                }

                @Override
                public void onLoad(Auth.Token obj) {
                    if ( finalDialog != null ) {
                        finalDialog.dismiss();
                    }
                    // A response without an access token is treated like a failed
                    // auto-authorization and goes to manual sign-in. With a token, the device is
                    // registered next.
                    if ( obj == null || obj.access_token == null )
                        startAuth(authResult);
                    else
                        deviceAdd(initAppActivity, authResult);
                }
            });

        } else {
            Log.i(TAG, "device_id_24h:" + deviceId);
            Auth.device(deviceId, new Auth.accessToken() {
                @Override
                public void onLoad(Auth.Token obj) {

                    // The first successful device sign-in in the process is counted as AutoAuth,
                    // later ones as AuthOK.
                    if ( firstAuth ) {
                        Metrics.event("AutoAuth", init_count);
                    } else {
                        Metrics.event("AuthOK", init_count);
                    }
                    firstAuth = false;
                    Device.device = obj.device;
                    Log.i(TAG, "onLoad: ok");
                    // Parental settings missing from the token's device are fetched with reload.
                    if ( Device.device.parentalSettings == null )
                        Device.device.reload();

                    Users.self(new Users.UserLoad() {
                        @Override
                        public void onLoad(Users obj) {
                            // check_update carries 0 when the timezone can be chosen and 1
                            // otherwise.
                            GlobalVar.GlobalVars().action("check_update"
                                    , Configuration.canChooseTimezone() ? 0L : 1L);
                            if (authResult != null )
                                authResult.result( true );
                        }

                        @Override
                        public void onError(int code, Message error) {
                            GlobalVar.GlobalVars().action("hide_splash", 0L);
                            Log.i(TAG, "code:" + code + " error:" + error);
                            // A 504 while loading the user retries the whole auth after one
                            // second. Any other error finishes the init activity, if there is one.
                            // The callback gets false in both cases.
                            if (code == 504)
                                new Handler().postDelayed(() -> {
                                    auth(initAppActivity);
                                }, 1000 );
                            else if ( initAppActivity != null )
                                initAppActivity.finish();
                            if ( authResult != null )
                                authResult.result( false );
                        }
                    });

                    Log.i(TAG, "Access: received");
                }

                @Override
                public void onError(int code, Message error) {
                    Metrics.event("AuthFail", init_count);

                    // The splash fades out over 500 ms before any retry or error screen.
                    if ( initAppActivity != null )
                        initAppActivity.getSplash().animate()
                            .setDuration( 500 )
                            .alpha( 0.0f )
                            .start();

                    Log.i(TAG, "onError: "+ code);
                    // Code 0 or 504 is treated as transient and retried after one second.
                    if ( code == 0 || code == 504 )
                        new Handler().postDelayed(() -> {
                                auth(initAppActivity);
                        }, 1000);
                    else {
                        GlobalVar.GlobalVars().action("hide_splash", 0L);

                        // 401 drops the stored device id, so the next auth starts from automatic
                        // authorization, and shows the sign-in screen. 403 does the same and also
                        // turns off guest access. Any other code shows the enter screen and hands
                        // the error to the init activity.
                        if ( code == 401 ) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                            GlobalVar.GlobalVars().action("startEnter", 0L, null);
                        } else if ( code == 403) {
                            Users.setGlobalAllowGuest ( false );
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                            GlobalVar.GlobalVars().action("startEnter", 0L, null);
                        } else {
                            GlobalVar.GlobalVars().action("ShowEnter", 0L);
                            if ( initAppActivity != null ) {
                                initAppActivity.exitEnter(error);
                                initAppActivity.globalError();
                            }
                        }
                        if ( authResult != null )
                            authResult.result( false );
                    }
                }
            });
        }
    }

    public static void deviceCheck( InitAppActivity initAppActivity) {
        deviceCheck( initAppActivity, null );
    }
    /**
     * Searches the account's devices for one whose serial equals this device's unique id. A match
     * stores that id and runs auth by it. No match, a null list or an empty list leads to
     * deviceAdd. On failure the splash is hidden and the callback gets false.
     */
    public static void deviceCheck( InitAppActivity initAppActivity, AuthResult authResult) {

        String device_serials = Device.getUniqueID();
        Device.list(new DeviceList.loadDevices() {
            @Override
            public void onLoad(DeviceList[] devices) {
                if (devices != null)
                    for (DeviceList device: devices) {
                        Log.i(TAG, "device:" + device.serial + " device_serials:"+device_serials );
                        if (device.serial != null && device.serial.equals(  device_serials)) {
                            GlobalVar.GlobalVars().setPrefStr("device_id_24h", device.id);
                            auth(initAppActivity );
                            Log.i(TAG, "device:" + device.serial + " device_serials:" + device_serials + " exist");
                            return;
                        }
                    }

                deviceAdd(initAppActivity, authResult);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 2L);
                if ( initAppActivity != null )
                    initAppActivity.getSplash().setVisibility(View.GONE);
                if ( authResult != null )
                    authResult.result( false );
            }
        });
    }
}
