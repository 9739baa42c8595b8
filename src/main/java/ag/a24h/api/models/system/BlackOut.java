/*
 * Decides whether catch-up playback has entered a blackout window of the current schedule item,
 * and switches player state when that changes. checkBlackOut is the entry point: it converts a
 * millisecond position to seconds and asks isBlackOutNow whether that second lies inside the item,
 * minus a safe area at each end. It acts only when that answer differs from the shared static
 * flag. On entry it fires a start action, and on exit it restarts playback.
 */
package ag.a24h.api.models.system;

import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;

import android.util.Log;

public class BlackOut {
    private static final String TAG = "BlackOut";
    /**
     * Shared across all callers. It is read and written by checkBlackOut and by the public getter
     * and setter.
     */
    protected static boolean isBlackOut = false;

    /**
     * Проверяет, в блекауте ли сейчас передача
     * */
    public static boolean isBlackOutNow(long progress){
        ScheduleContent scheduleContentCurrent = ScheduleContent.getScheduleContentCurrent();
        if (scheduleContentCurrent == null)
            return false;
        if (scheduleContentCurrent.isCatchupAvailable)// для проверке разрешенности. считаем, что блекаута нет
            return false;
        // Times are in seconds. Example: an item from 1000 to 4600 with a safe area of 60 gives a
        // blackout only for 1060 < progress < 4540, with both ends excluded.
        long start = scheduleContentCurrent.startTime() + Configuration.getCatchupBlackoutSafeArea();
        long end = scheduleContentCurrent.endTime() - Configuration.getCatchupBlackoutSafeArea();
        Log.i(TAG, "Start:" + TimeFunc.fullDate().format(start*1000));
        Log.i(TAG, "Progress:" + TimeFunc.fullDate().format(progress*1000));
        Log.i(TAG, "End:" + TimeFunc.fullDate().format(end*1000));
        return start < progress && progress < end;
    }

    public static boolean getIsBlackOut(){
        return isBlackOut;
    }

    public static void setIsBlackOut(boolean isBlackOut){
        BlackOut.isBlackOut = isBlackOut;
    }

    /**
     * Проверка на необходимость блэкаут
     * */
    public static boolean checkBlackOut(long time){
        if (ChannelList.playbackLive)// индикатор прямого эфира, он не проверяется
            return false;
        ScheduleContent scheduleContentCurrent = ScheduleContent.getScheduleContentCurrent();// если не заданы передачи
        if (scheduleContentCurrent == null)
            return false;
        // When catch-up is allowed but a blackout is still flagged, the method goes on.
        // isBlackOutNow returns false for such items, so the flag gets cleared.
        if (scheduleContentCurrent.isCatchupAvailable && !BlackOut.isBlackOut)// для проверке разрешенности. считаем, что блекаута нет
            return false;
        long current = time / 1000;
        boolean isBlackOutNow = BlackOut.isBlackOutNow(current);
        // With no transition, the stored state is returned without firing actions, so the start
        // action and the playback restart happen once per change.
        if (isBlackOutNow == BlackOut.isBlackOut){
            return isBlackOut;
        }
        if (isBlackOutNow){// надо включить блэкаут
            isBlackOut = true;
            GlobalVar.GlobalVars().action("startBlackOut", 0);
        } else {// надо закончить блекаут
            isBlackOut = false;
            // Leaving a blackout resumes playback of the current channel at the same second.
            ChannelList current1 = ChannelList.getCurrent();
            if (current1 != null)
                current1.startPlayBack(current, false, null, null, null);
        }
        Log.i(TAG, "isBlackOut:" + isBlackOut);
        return isBlackOut;
    }
}
