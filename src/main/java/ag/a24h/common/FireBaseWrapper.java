/*
 * Sends analytics events to Firebase through static helpers. The three commerce helpers build the
 * same bundle, differ only in the event name, and log only once FirebaseWrapper.isInit is true.
 * The fabric overloads log a VIEW_ITEM event for content, live schedule entries, programs and
 * videos, remembering the last item of each kind in a static field so the same item is not logged
 * twice in a row.
 */
package ag.a24h.common;

import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.common.wrapper.FirebaseWrapper;

import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FireBaseWrapper {

    /**
     * One last-seen item per fabric overload; each overload compares and replaces only its own
     * field.
     */
    public static Video lastVideo;
    public static Schedule lastSchedule;

    public static ScheduleContent lastScheduleContent;
    public static Content lastContent;

    public static FirebaseAnalytics getFireBaseAnalytics(){
         return FirebaseWrapper.getFireBaseAnalytics();
    }

    /**
     * Quantity is always 1 and value equals price; is_subscribe goes into a custom success flag.
     */
    public static void AddToCart(long id, String Name, float price, String category, boolean is_subscribe){
        if (FirebaseWrapper.isInit) {
            Bundle bundleFireBase = new Bundle();
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_NAME, Name);
            bundleFireBase.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            // The float is widened to double, so 299.99f is logged as 299.989990234375.
            bundleFireBase.putDouble(FirebaseAnalytics.Param.PRICE, price);
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            bundleFireBase.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");
            bundleFireBase.putDouble(FirebaseAnalytics.Param.VALUE, price);
            bundleFireBase.putBoolean("success", is_subscribe);
            getFireBaseAnalytics().logEvent("add_to_cart", bundleFireBase);
        }
    }

    /**
     * Same bundle as AddToCart, logged as purchase.
     */
    public static void Purchase(long id, String Name, float price, String category, boolean is_subscribe){
        if (FirebaseWrapper.isInit) {
            Bundle bundleFireBase = new Bundle();
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_NAME, Name);
            bundleFireBase.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            bundleFireBase.putDouble(FirebaseAnalytics.Param.PRICE, price);
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            bundleFireBase.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");
            bundleFireBase.putDouble(FirebaseAnalytics.Param.VALUE, price);
            bundleFireBase.putBoolean("success", is_subscribe);
            getFireBaseAnalytics().logEvent("purchase", bundleFireBase);
        }
    }

    /**
     * Same bundle again, logged as begin_checkout.
     */
    public static void StartCheckout(long id, String Name, float price, String category, boolean is_subscribe){
        if (FirebaseWrapper.isInit) {
            Bundle bundleFireBase = new Bundle();
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_NAME, Name);
            bundleFireBase.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            bundleFireBase.putDouble(FirebaseAnalytics.Param.PRICE, price);
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            bundleFireBase.putString(FirebaseAnalytics.Param.CURRENCY, "RUB");
            bundleFireBase.putDouble(FirebaseAnalytics.Param.VALUE, price);
            bundleFireBase.putBoolean("success", is_subscribe);
            getFireBaseAnalytics().logEvent("begin_checkout", bundleFireBase);
        }
    }

    public static void fabric(Content content) {
        // Dedupes by numeric id; the item counts as logged once assigned, even if the try below
        // throws, so a failed send is not retried for the same item.
        if (lastContent != null && lastContent.getId() ==  content.getId()) return;
        lastContent = content;
        // Unlike the commerce helpers there is no isInit check; any exception while building or
        // sending is caught and printed.
        try {
            Bundle bundleFireBase =  new Bundle();
            // Each view event carries the device's API level as a string under the custom key SDK.
            bundleFireBase.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_NAME,  lastContent.name);
            bundleFireBase.putString(FirebaseAnalytics.Param.CONTENT_TYPE,  "vod");
            // Content ids get the content- prefix, videos video- and programs prg-, so equal
            // numbers from different kinds stay distinct.
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_ID,  "content-" + lastContent.getStringId());
            FirebaseWrapper.mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundleFireBase);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void fabric(ScheduleContent content) {
        // Dedupes only when the remembered entry has content; otherwise the same entry is logged
        // again. The comparison uses the entries' getStringId, while the logged id uses the inner
        // content's.
        if (lastScheduleContent != null && lastScheduleContent.content != null && lastScheduleContent.getStringId().equals(content.getStringId())) return;
        lastScheduleContent = content;
        try {
            Bundle bundleFireBase =  new Bundle();
            bundleFireBase.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_NAME,  lastScheduleContent.content.name);
            // Schedule-based views are typed live, Content and Video ones vod.
            bundleFireBase.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "live");
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_ID,  "content-" + lastScheduleContent.content.getStringId());
            FirebaseWrapper.mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundleFireBase);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void fabric(Schedule schedule) {
        // Dedupes on the schedule id when the remembered entry has a program; the logged id is the
        // program's, so different schedule entries of one program share an item id.
        if (lastSchedule != null && lastSchedule.program != null && lastSchedule.id.equals(schedule.id)) return;
        lastSchedule = schedule;
        try {
            Bundle bundleFireBase =  new Bundle();
            bundleFireBase.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_NAME,  lastSchedule.program.name);
            bundleFireBase.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "live");
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_ID,  "prg-" + lastSchedule.program.id);
            FirebaseWrapper.mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundleFireBase);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void fabric(Video video) {
        // Dedupes by numeric video id.
        if (lastVideo != null && lastVideo.id ==  video.id) return;
        lastVideo = video;
        try {
            Bundle bundleFireBase =  new Bundle();
            bundleFireBase.putString("SDK", String.valueOf(Build.VERSION.SDK_INT));
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_NAME,  lastVideo.name);
            bundleFireBase.putString(FirebaseAnalytics.Param.CONTENT_TYPE,  "vod");
            bundleFireBase.putString(FirebaseAnalytics.Param.ITEM_ID,  "video-" + lastVideo.id);
            FirebaseWrapper.mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundleFireBase);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
