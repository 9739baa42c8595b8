/*
 * Queues push notifications and shows them one at a time as a dialog over the current activity,
 * spacing them at least five minutes apart. setPushNotification appends to a shared list, and
 * runNotification looks only at the head. It drops the head when its access check or time to live
 * fails; otherwise it shows it when a token exists and the activity allows messages.
 * notificationTime is the shared clock for the spacing, and it is updated when a dialog opens and
 * when it closes.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NotificationDialog;
import ag.common.data.HTTPTransport;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.TvContractCompat;

import java.util.ArrayList;

public class NotificationWrapper extends Wrapper{

    private final static String TAG = NotificationWrapper.class.getSimpleName();

    /**
     * Non-null while a notification dialog is open. The dismiss and cancel listeners clear it,
     * which lets the next queued item be shown.
     */
    private static NotificationDialog notificationDialog =null;

    /**
     * FIFO queue shared by all the static methods. Items leave index 0 only when they are shown or
     * skipped.
     */
    private static final ArrayList<PushNotification> pushNotifications = new ArrayList<>();
    private static long AndroidChannelId = 0L;
    private static long AndroidTvChannelId = 0L;

    public  static long getAndroidChannelId() {
        // Zero means not yet loaded, so the preference "AndroidTVChannel" is read on every call
        // until it yields a non-zero value.
        if (AndroidChannelId == 0L)
            AndroidChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannel", 0L);
        return AndroidChannelId;
    }

    public  static long getAndroidTVChannelId(){
        if(AndroidTvChannelId==0L)
            AndroidTvChannelId = GlobalVar.GlobalVars().getPrefLong("AndroidTvChannelId", 0L);
        return AndroidTvChannelId;
    }

    public static void setAndroidTvChannelId(long channelId) {
        AndroidTvChannelId = channelId;
        GlobalVar.GlobalVars().setPrefLong("AndroidTvChannelId", AndroidTvChannelId);
    }

    public static void setPushNotification(PushNotification pushNotification) {
        pushNotifications.add(pushNotification);
        Log.i(TAG, "setPushNotification:" + pushNotifications.size());
    }

    /**
     * Millisecond time of the last dialog opening or closing. A value of 0 makes the five-minute
     * gate open at once.
     */
    private static long notificationTime = 0l;
    public static void clearNotificationTime(){
        notificationTime = 0L;
        runNotification();
    }

    public static void runNotification(){
        long checkTime = System.currentTimeMillis()- notificationTime;
        if(pushNotifications.size()>0) Log.i(TAG,"runNotification checkTime:"+checkTime+" push:"+pushNotifications.size()+" accept: "+(System.currentTimeMillis()- notificationTime>300000));
        // 300000 ms is five minutes. With notificationTime 0 the difference is the full current
        // epoch time, so the gate is open.
        if((System.currentTimeMillis()- notificationTime>300000)&&(pushNotifications.size()>0)){
            Log.i(TAG,"runNotification: "+pushNotifications.size());
            PushNotification pushNotification = pushNotifications.get(0);
            // A head item whose access check fails is dropped and reported with its skip
            // condition, and the call ends. The next call examines the following item.
            if(!pushNotification.access()){
                Metrics.event("notification_condition_skip_"+pushNotification.getSkipCondition(), pushNotification.id);
                pushNotifications.remove(0);
                return;
            }

            if(pushNotification.timeToLive!=null){
                Log.i(TAG,"timeToLive:"+pushNotification.timeToLive);
                if(pushNotification.timeToLive.getTime()<System.currentTimeMillis()){
                    Log.i(TAG,"timeToLive:"+pushNotification.timeToLive);
                    pushNotifications.remove(0);
                    Metrics.event("notification_ttl_skip", pushNotification.id);
                    return;
                }
            }

            // Without a token nothing changes: the item stays queued and notificationTime keeps
            // its value.
            if(HTTPTransport.tokenExist()) {
                EventsHandler activity = WinTools.getActivity();
                if (activity != null) {
                    boolean messageAllowShow = activity.getMessageAllowShow();
                    Log.i(TAG, "pushNotification: " + messageAllowShow);
                    if (messageAllowShow) {
                        EventsFrame fragment = (EventsFrame) ((EventsActivity) activity).getSupportFragmentManager().findFragmentById(R.id.messageFragment);
                        // Returning before notificationTime is stamped keeps the gate open while
                        // InitAppActivity is in front.
                        if (WinTools.getActivity() instanceof InitAppActivity) return;
                        // Stamping here closes the gate for five minutes even when the fragment is
                        // null or a dialog is already open. In those cases the item stays at the
                        // head.
                        notificationTime = System.currentTimeMillis();
                        if (fragment != null) {
                            if (notificationDialog == null) {
                                // Captured before the dialog opens, so that cancelling can report
                                // a return to this page.
                                String current = Metrics.getCurrentPage();

                                notificationDialog = new NotificationDialog(WinTools.getActivity());
                                notificationDialog.show(pushNotification);
                                // Closing the dialog restarts the five-minute wait from that
                                // moment.
                                notificationDialog.setOnDismissListener(dialog1 -> {
                                    notificationDialog=null;
                                    notificationTime = System.currentTimeMillis();
                                });
                                notificationDialog.setOnCancelListener(dialog1 -> {
                                    Metrics.back(current);
                                    notificationDialog=null;
                                    notificationTime = System.currentTimeMillis();
                                });
                                // A positive id is also used as a TV provider preview program id,
                                // and that program row is deleted once the notification is shown.
                                if(pushNotification.id>0) {
                                    try{
                                        WinTools.getContext().getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(pushNotification.id), null, null);
                                    } catch (IllegalArgumentException e){
                                        e.printStackTrace();
                                    }
                                }
                                pushNotifications.remove(0);
                            }
                        }
                    }else {
                        // Moving the time back 320000 ms keeps the gate open, since 320000 exceeds
                        // 300000. The next call therefore retries the same head item.
                        notificationTime = System.currentTimeMillis()-320000;
                    }
                }else {
                    notificationTime = System.currentTimeMillis()-320000;
                }
            }
        }
    }

    public static void initChannelsRecommend(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so earlier versions skip this. The
            // channel id is the package name plus "_recommend".
            NotificationManager notificationManager = (NotificationManager) WinTools.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            String id =  WinTools.getContext().getPackageName()+"_recommend";
            String name =  WinTools.getContext()
                    .getString(R.string.app_name)+" рекомендует";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            // Configure the notification channel.
            mChannel.enableLights(true);
            mChannel.setLightColor(WinTools.getContext().getColor(R.color.menuFocus));
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            Log.i(TAG, "initChannelsRecommend: " + mChannel.getId());
        }
    }

}
