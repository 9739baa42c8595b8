/*
 * Offers a self-update. It fetches the available app version through App.checkUpdate and compares
 * it with the installed R.integer.ver to choose the message and button texts. The update starts
 * from btnNext, or right away when the "auto_start" extra is true. Before App.update runs,
 * WRITE_EXTERNAL_STORAGE must be granted; when it is missing, a confirm dialog and a permission
 * request with code 11111 are used. A grant then re-enters selfUpdateStart. A "CONTINUE_UPDATE"
 * intent action seen in onResume restarts a pending update.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class SelfUpdateActivity extends EventsActivity {

    private static final String TAG = SelfUpdateActivity.class.getSimpleName();
    /**
     * Null until checkUpdate succeeds; until then both starting and restarting an update do
     * nothing.
     */
    private App appObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_update);

        findViewById(R.id.btnClose).setOnClickListener(v ->{
            finish();
        });

        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App app) {
                appObj=app;
                ((TextView)findViewById(R.id.welcomeText)).setText(getString(R.string.app_update_message, app.version, getResources().getInteger(R.integer.ver) ));
                // A server version at or below the installed one switches to the re-update texts.
                // Only an exact match changes the button label and focuses Close, e.g. server 120
                // and installed 120, while server 119 keeps the update label.
                if(app.version<=getResources().getInteger(R.integer.ver)){
                    ((TextView)findViewById(R.id.welcomeText)).setText(getString(R.string.app_re_update_message,getResources().getInteger(R.integer.ver)));
                    ((TextView)findViewById(R.id.app_update)).setText(getString(R.string.app_re_update_title));

                }
                ((TextView)findViewById(R.id.btnNext)).setText(app.version==getResources().getInteger(R.integer.ver)?R.string.app_re_update:R.string.app_update);
                if(app.version==getResources().getInteger(R.integer.ver))findViewById(R.id.btnClose).requestFocus();
                if(getIntent()!=null){
                    boolean update = getIntent().getBooleanExtra("auto_start", false);
                    if(update)
                        selfUpdateStart();
                }
            }

            @Override
            public void onError(int error, Message msg) {
                GlobalVar.GlobalVars().error(msg, 2);
            }
        });

        findViewById(R.id.btnNext).setOnClickListener(v ->{
            selfUpdateStart();
        });
        final Handler handler = new Handler();
        // Close gets focus after 100 ms whatever the check returns.
        handler.postDelayed(() -> findViewById(R.id.btnClose).requestFocus(), 100);
    }

    private void selfUpdateStart(){
        if(!checkAndRequestPermissions())
            return;
        Log.i(TAG, "Start Update");
        // A failed update shows an error alert; success needs no handling here.
        if(appObj!=null)
            appObj.update(success -> {
                if(!success){
                    DialogTools.alert( getString(R.string.title_error),  getString(R.string.error_update), null);
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getIntent()!=null) if(getIntent().getAction()!=null){
            if("CONTINUE_UPDATE".equals(getIntent().getAction())){
                // The action is cleared so that a later resume does not restart the update again.
                getIntent().setAction("");
                try {
                    if (appObj != null)
                        appObj.restartUpdate();
                } catch (IllegalStateException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked before retrying the update.
        if (requestCode == 11111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selfUpdateStart();
            }
        }
    }
    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it returns false
     * at once, and any retry comes from onRequestPermissionsResult. Below SDK 23 nothing is
     * requested. The request is made from the confirm dialog's callback, after restoreView.
     */
    private boolean checkAndRequestPermissions() {
        int permissionWRITE = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionWRITE != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23){
                DialogTools.confirm("", getString(R.string.update_title_message), getString(R.string.OK), getString(R.string.NO), (dialog, whichButton) -> {
                    restoreView();
                    switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INSTALL_PACKAGES,  Manifest.permission.REQUEST_INSTALL_PACKAGES}, 11111);
                            break;
                        }
                        default:
                            break;
                    }
                });
            }
            return false;
        }
        return true;
    }

}
