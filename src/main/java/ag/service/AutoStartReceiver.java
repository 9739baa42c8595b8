package ag.service;

import ag.common.tools.GlobalVar;
import ag.system.ActivityManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Opens the application when a reminder set by the debt or notification dialogs fires (action
 * "DEBT" / "NOTIFICATION", the deep link in the data: content://<package>/notification/<id>),
 * and after the boot of the device when the "auto_start" setting is on.
 */
public class AutoStartReceiver extends BroadcastReceiver {
    private final static String TAG = AutoStartReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Log.i(TAG, "onReceive: " + action + " data: " + (intent == null ? null : intent.getData()));
        if (action == null) return;
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case "android.intent.action.QUICKBOOT_POWERON": {
                if (!GlobalVar.GlobalVars().getPrefBoolean("auto_start", true)) return;
                Intent start = new Intent(context, ActivityManager.getStartActivity());
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
                break;
            }
            case "DEBT":
            case "NOTIFICATION": {
                // The deep link and the extras (the notification JSON) go on to the start
                // activity, which routes them.
                Intent start = new Intent(context, ActivityManager.deepActivity);
                start.setAction(Intent.ACTION_VIEW);
                start.setData(intent.getData());
                if (intent.getExtras() != null) start.putExtras(intent.getExtras());
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(start);
                break;
            }
        }
    }
}
