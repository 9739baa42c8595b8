/*
 * Caches schedule arrays per program id, with one slot for days == 0 and another for any other
 * days value. put creates an entry and its timestamp only once, so later puts fill slots without
 * extending its life. get drops the whole entry after saveTime, or earlier when the requested slot
 * is empty and older than saveZeroTime.
 */
package ag.a24h.api.v3.tools;

import ag.a24h.api.models.contents.ScheduleContent;

import android.util.Log;

import java.util.HashMap;

public class ScheduleManager {
    private static final String TAG = ScheduleManager.class.getSimpleName();

    protected static class ScheduleData{
        public long saveData = 0;
        public ScheduleContent [] scheduleContents;
        public ScheduleContent [] scheduleContentsSmall;
        public ScheduleData() {
            saveData = System.currentTimeMillis();
        }
    }

    final static long saveTime = 10 * 60 * 60 * 1000; // 10 часов
    /**
     * Empty results are retried sooner: 5 * 60 * 1000 = 300,000 ms, against 36,000,000 ms for
     * saveTime.
     */
    final static long saveZeroTime = 5 * 60 * 1000; // 5 минут

    protected static HashMap<Long, ScheduleData> scheduleDataHashMap = new HashMap<>();

    public static ScheduleContent[] get(long program_id, int days ){
        Log.i(TAG, "get: " + program_id + " days: " + days);
        ScheduleData list = scheduleDataHashMap.get(program_id);
        ScheduleContent [] list2 = null;
        if (list != null){
            if (System.currentTimeMillis() - list.saveData  < saveTime) {
                if (days == 0) {
                    list2 = list.scheduleContents;
                } else {
                    list2 = list.scheduleContentsSmall;
                }
                // Example: an empty array put at minute 0 is returned at minute 4; at minute 6 the
                // entry, both slots included, is removed and null is returned.
                if ((list2 == null || list2.length == 0) && (System.currentTimeMillis() - list.saveData) > saveZeroTime ){
                    scheduleDataHashMap.remove(program_id);
                    return null;
                }
            }else {
                scheduleDataHashMap.remove(program_id);
            }
        }
        return list2;
    }

    public static void put(long program_id, ScheduleContent[] scheduleContents, int days){
        Log.i(TAG, "put: " + program_id + " days: " + days);
        ScheduleData list = scheduleDataHashMap.get(program_id);
        if (list == null){
            list = new ScheduleData();
            scheduleDataHashMap.put(program_id, list);
        }
        if (days == 0) {
            list.scheduleContents = scheduleContents;
        }else {
            list.scheduleContentsSmall = scheduleContents;
        }
    }
    

}
