package ag.service;

import ag.a24h.api.models.system.PushNotification;
import ag.common.wrapper.NotificationWrapper;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The push messages of the messaging service: the data field "notification" holds a PushNotification
 * in JSON (as the "notification" deep link carries it); it is queued in NotificationWrapper, which shows
 * it in a NotificationDialog over the current screen.
 */
public class MessagingService extends FirebaseMessagingService {
    private final static String TAG = MessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        String json = message.getData().get("notification");
        Log.i(TAG, "onMessageReceived: " + json);
        if (json == null || json.isEmpty()) return;
        try {
            PushNotification notification = new Gson().fromJson(json, PushNotification.class);
            if (notification == null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                NotificationWrapper.setPushNotification(notification);
                NotificationWrapper.clearNotificationTime();
            });
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.i(TAG, "onNewToken");
    }
}
