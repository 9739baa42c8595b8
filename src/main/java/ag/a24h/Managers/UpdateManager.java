/*
 * Checks the server for a newer app build and guides the user through updating, either in-app
 * through app.update or by opening the store page. check loads the update info into the static app
 * field, and needUpdate shows a dialog whose result picks cancel, self update or market update.
 * Self update first needs WRITE_EXTERNAL_STORAGE; if it is missing, a confirm dialog requests
 * permissions with UPDATE_CODE, and the result must be passed to onRequestPermissionsResult, which
 * resumes through restart. The runnable handed along is the continuation for cancel and error
 * paths. All state is static and shared by every caller.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;

public class UpdateManager extends Manager{
    private static final String TAG = UpdateManager.class.getSimpleName();
    /**
     * Set to true when the user picks either the self or the market update option.
     */
    protected static boolean isUpdate;
    /**
     * Request code passed to requestPermissions, by which the activity can recognise the result to
     * hand to onRequestPermissionsResult.
     */
    public static  int UPDATE_CODE = 1111;
    /**
     * Last update info from the server, filled by check and read by needUpdate, selfUpdateStart
     * and restart.
     */
    protected static App app;
    protected static int update_error;
    /**
     * Continuation stored by selfUpdateStart so the permission dialog's cancel button can resume
     * the flow.
     */
    private static Runnable permissionRunnable;


    public static void check(EventsActivity initAppActivity, Runnable runnable) {
        Log.i(TAG, "check");
        check(initAppActivity, true, runnable);
    }

    /**
     * Skips any check and continues immediately.
     */
    public static void checkGoogle(EventsActivity initAppActivity, Runnable runnable) {
        runnable.run();
    }

    public static void check(EventsActivity initAppActivity, boolean is_self, Runnable runnable) {
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App new_app) {
                app = new_app;
                String model = Build.MODEL;
                Log.i(TAG, "Start Update model:" + model);
                // With is_self, no dialog is shown on models containing "MiTV-" or when the server
                // version is not newer than R.integer.ver. For example, server 120 against build
                // 120 just runs runnable. With is_self false the dialog is always offered.
                if (is_self && (model.contains("MiTV-") || new_app.version <= WinTools.getContext().getResources().getInteger(R.integer.ver))) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }

                needUpdate(initAppActivity, 0, null, runnable);
            }

            @Override
            public void onError(int code, Message error) {
                // A failed check is treated as no update and continues.
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    protected static void needUpdate(final EventsActivity initAppActivity, long offset, List<String> denied, Runnable runnable) {
        try {
            // True when the server version is not newer than the installed build; it selects the
            // reinstall wording instead of the update wording in the permission dialog.
            boolean is_update = app.version <= initAppActivity.getResources().getInteger(R.integer.ver);

            NetworkConnectionErrorDialog connectDialog = new NetworkConnectionErrorDialog(WinTools.getActivity());
            // Cancelling the dialog, for example with back, continues the flow.
            connectDialog.setOnCancelListener(dialogInterface -> runnable.run());
            connectDialog.needUpdate(app.version, (res) -> {
                // -1 or any unknown value cancels, 0 starts self update, and 1 opens the store
                // page.
                switch ((int) res) {
                    default:
                    case -1:
                        Metrics.event("cancel", 0);
                        runnable.run();
                        Metrics.backPage(0);
                        break;
                    case 0:
                        Metrics.event("self_update", 0);
                        isUpdate = true;
                        selfUpdateStart(is_update, initAppActivity, runnable);
                        break;
                    case 1:
                        Metrics.event("market_update", 0);
                        isUpdate = true;
                        marketUpdate(runnable);
                        break;
                }
            });
        } catch (RuntimeException e) {
            // Any runtime failure while building or showing the dialog, including app being null,
            // still hands control to the continuation.
            e.printStackTrace();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Returns true only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise, on Android 6 and
     * later, it shows a confirm dialog whose accept button requests the install and storage
     * permissions with UPDATE_CODE. Below Android 6 it returns false without showing anything. The
     * caller stops on false; the flow resumes from onRequestPermissionsResult or from the cancel
     * button.
     */
    protected static boolean checkAndRequestPermissions(boolean is_update, EventsActivity initAppActivity ) {
        int internal = ContextCompat.checkSelfPermission(initAppActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( internal != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
                Metrics.pageIndex("permission_update");
                ConfirmDialog dialog =
                        BaseDialog.confirm(
                                WinTools.getContext().getString(is_update? R.string.reinstall_title : R.string.update_title),
                                WinTools.getContext().getString(is_update? R.string.reinstall_title_message : R.string.update_title_message),
                                WinTools.getContext().getString(is_update? R.string.app_re_update : R.string.app_update),
                                WinTools.getContext().getString(R.string.NO_NOW),
                                new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onAccept() {
                                        Metrics.event("permission_start", 0);
                                        initAppActivity.requestPermissions(
                                                new String[] {
                                                        Manifest.permission.REQUEST_INSTALL_PACKAGES,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        Manifest.permission.INSTALL_PACKAGES
                                                }, UPDATE_CODE);
                                    }

                                    @Override
                                    public void onCancel() {
                                        Metrics.event("cancel", 0);
                                        Metrics.backPage(0);
                                        if (permissionRunnable != null) {
                                            permissionRunnable.run();
                                        }
                                    }
                                });
                dialog.show();
                dialog.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal(550);
            }
            return false;
        }
        return true;
    }

    public static void selfUpdateStart(boolean is_update, EventsActivity initAppActivity, Runnable runnable) {

        // Stored before the permission check so that the confirm dialog's cancel button can reach
        // it.
        permissionRunnable = runnable;
        if (!checkAndRequestPermissions(is_update, initAppActivity)) {
            return;
        }

        // Without loaded info the check runs again from the start, which can lead back here
        // through the update dialog.
        if (app == null) {
            check(initAppActivity, runnable);
        } else {
            // Only a false result is handled here: an error alert whose OK and cancel both
            // continue. On success nothing else runs here.
            app.update((res) -> {
                if (!res) {
                    Metrics.pageIndex("update_error");
                    BaseDialog.alert(
                            WinTools.getString(R.string.title_error),
                            WinTools.getString(R.string.error_update),
                            initAppActivity.getString(R.string.dialog_ok),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.backPage(update_error);
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.backPage(update_error);
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Opens the store page for this package through the market scheme. The continuation runs only
     * if no activity handles the intent or a NullPointerException is thrown inside the try. With
     * no current activity nothing happens at all.
     */
    protected static void marketUpdate(Runnable runnable) {
        String appPackageName = WinTools.getContext().getPackageName();
        try {
            Activity activity = WinTools.CurrentActivity();
            if (activity != null) {
                activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                        ,0);
            }
        } catch (android.content.ActivityNotFoundException | NullPointerException anfe) {
            anfe.printStackTrace();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    /**
     * Walks the two arrays in parallel by index. If WRITE_EXTERNAL_STORAGE is among the granted
     * entries the update is restarted; otherwise the flow continues with runnable.
     */
    public static void onRequestPermissionsResult(String permissions[], int[] grantResults, EventsActivity initAppActivity, Runnable runnable) {
        boolean restart = false;
        for (int res = 0; res<permissions.length; res++) {
            if (permissions[res].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)  && grantResults[res] == PackageManager.PERMISSION_GRANTED) {
                restart(initAppActivity, runnable);
                restart = true;
            }
        }
        if (!restart) {
            runnable.run();
        }
    }

    public static void restart(EventsActivity initAppActivity, Runnable runnable) {
        // Continues without updating when no info is loaded or app.restartUpdate() returns true.
        // Otherwise it reruns selfUpdateStart, choosing reinstall or update wording the same way
        // needUpdate does.
        if (app == null || app.restartUpdate()) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            selfUpdateStart(app.version <= initAppActivity.getResources().getInteger(R.integer.ver), initAppActivity, runnable);
        }
    }
}
