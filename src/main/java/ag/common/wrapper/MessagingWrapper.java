/*
 * Manages Firebase Cloud Messaging topic subscriptions. initTopics subscribes to the current
 * condition topic and the system topic, and unsubscribes from four older ones. Each request is an
 * asynchronous task whose outcome is only logged.
 */
package ag.common.wrapper;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class MessagingWrapper extends Wrapper{
    private final static String TAG = MessagingWrapper.class.getSimpleName();
    private final static String allUsers = "all_users";
    private final static String allUsersCondition = "all_users_condition";
    private final static String allUsersConditionV3 = "all_users_condition_v3";
    private final static String newUser = "unauthorized_";
    private final static String Authorized = "authorized_";
    private final static String system = "system";


    public static void initTopics() {
        initTopic(allUsersConditionV3);
        initTopic(system);
        removeTopic(Authorized);
        removeTopic(allUsers);
        removeTopic(allUsersCondition);
        removeTopic(newUser);
    }

    public static void initTopic(String topic) {
        try {
            // Delivery metrics export is enabled both before and after the subscribe request. The
            // subscription itself completes later, so its success or failure appears only in the
            // listener logs.
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                   .addOnSuccessListener(aVoid -> Log.i(TAG, "subscribeToTopic:" + topic))
                   .addOnCanceledListener(() -> Log.i(TAG, "subscribeToTopic:"))
                   .addOnFailureListener(e -> Log.i(TAG, "Failure subscribeToTopic:" + topic));
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
        }catch (NullPointerException e){
            // Failures thrown while starting the request are printed and swallowed, so topic setup
            // does not pass them to the caller. These include linkage errors such as
            // NoSuchMethodError and NoSuchFieldError.
            e.printStackTrace();
        }catch (NoSuchFieldError e){
            e.printStackTrace();
        }catch (RuntimeException e){
            e.printStackTrace();
        } catch (NoSuchMethodError e){
            e.printStackTrace();
        } catch (AbstractMethodError e){
            e.printStackTrace();
        }
    }

    public static void removeTopic(String topic) {
        try {
            // Only success and cancellation are logged. A RuntimeException thrown while starting
            // the request is printed and ignored.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnSuccessListener(aVoid -> Log.i(TAG, "unsubscribeFromTopic:" + topic))
                    .addOnCanceledListener(() -> Log.i(TAG, "unsubscribeFromTopic:"));
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    public static void removeNewUser() {
    }
}
