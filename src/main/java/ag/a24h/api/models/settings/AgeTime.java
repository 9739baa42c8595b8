/*
 * Gives the choices for how long a parental-control unlock lasts, in minutes. The list is either
 * four built-in entries or one built from Configuration.getParentalDuration, and it is cached
 * until clear. current matches ParentalSettings.duration against each entry's min. setAccessTime
 * records the unlock moment in seconds, and the access checks compare the seconds since then with
 * the current entry's minutes.
 */
package ag.a24h.api.models.settings;

import ag.a24h.R;
import ag.a24h.api.Auth;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.platform.Configuration;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AgeTime extends Name {

    private static final String TAG = AgeTime.class.getSimpleName();
    private final static String KEY = "ageTimeMain";
    /**
     * Built once by getList and kept until clear or clearAccessTime sets it to null.
     */
    private static AgeTime[] list;
    /**
     * Unix seconds of the last setAccessTime; 0 means no unlock has been recorded or it was
     * cleared.
     */
    private static long accessTime = 0;
    @SerializedName("min")
    private final int min;

    public int getMin() {
        return min;
    }

    public static void clear(){
        list = null;
    }

    private AgeTime( int id, String  name, int min ){
        super(id, name);
        this.min = min;
    }

    public static AgeTime[] getList(){
        if ( null == list){
            if (Configuration.getParentalDuration() == null) {
                list = new AgeTime[]{
                        new AgeTime(6, WinTools.getString(R.string.age_time_0), 0),
                        new AgeTime(5, WinTools.getString(R.string.age_time_5), 5),
                        new AgeTime(1, WinTools.getString(R.string.age_time_15), 15),
                        new AgeTime(4, WinTools.getString(R.string.age_time_8h), 120)
                    };
            }else{
                ArrayList<AgeTime> ags = new ArrayList<>();
                for (Configuration.ParentalDuration parentalDuration: Configuration.getParentalDuration()) {
                    // Configured entries get ids by position (0, 1, 2…), unlike the built-in ids
                    // 6, 5, 1 and 4.
                    ags.add(new AgeTime(ags.size(),parentalDuration.name, parentalDuration.duration));
                }
                list = ags.toArray(new AgeTime[0]);
            }
        }
        return list;
    }

    @Override
    public boolean isSelect(){
        int d = ParentalSettings.duration();
        return min == d;
    }

    public static AgeTime current(){
        int min_id = ParentalSettings.duration();
        for(AgeTime age : getList()){
            if ( age.min == min_id){
                return age;
            }
        }
        // Used when no entry has the stored duration; an empty configured list makes this index
        // throw ArrayIndexOutOfBoundsException.
        return getList()[0];
    }

    public static long next_value(){
        long min_id = current().getId();
        // Cycles through ids 1 to length: with 4 entries, id 4 gives 4 % 4 + 1 = 1 and id 1 gives
        // 2.
        min_id = min_id % getList().length + 1;
        setAgeTime( min_id );
        return min_id;
    }

    public static void setAgeTime(AgeTime age, Runnable listener){
        ParentalSettings.duration(age.min, listener);
    }

    public static void setAgeTime(long min_id ){
        // Stores the id under ageTimeMain, not as minutes, and then asks Auth to update settings.
        GlobalVar.GlobalVars().setPrefInt( KEY, (int) min_id );
        Auth.updateSettings();
    }

    public static boolean ageTimeAccess(){
        long click_time = System.currentTimeMillis() / 1000;
        long delta_public = click_time - accessTime;
        long min = current().min;
        Log.i(TAG, "ageTimeAccess: " + delta_public + " min: " + min + " accessTime: " + accessTime);
        // With 120 minutes, time is ignored: the result is true only while no unlock time is
        // recorded.
        if (min == 120) return accessTime == 0;
        // With 0 minutes, a fixed 30-second window applies: true once more than 30 s have passed
        // since the unlock.
        if (min == 0 ) return  !(delta_public <= 30);
        // Example: min 15 and an unlock 600 s ago gives 600 <= 900, so false; after 901 s it gives
        // true.
        return !(delta_public <= min * 60 );
    }

    public static boolean notAccess(){
        // True only when parental controls are on in preferences, the channel restriction is set,
        // and more than min × 60 seconds have passed; here 0 and 120 get no special case.
        return GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false ) && ParentalSettings.ageAgeAccess() &&
                (System.currentTimeMillis() / 1000 - accessTime) > (current().min * 60);
    }

    public static boolean notAccessProfile(){
        return GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false ) && ParentalSettings.profileAccess() &&
                (System.currentTimeMillis() / 1000 - accessTime) > (current().min * 60);
    }

    public static boolean notAccessSettings(){
        return GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false ) && GlobalVar.GlobalVars().getPrefBoolean("settingsAccess", false ) &&
                (System.currentTimeMillis() / 1000 - accessTime) > (current().min * 60);
    }
    public static boolean notAccessCinema(){
        return GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false ) && GlobalVar.GlobalVars().getPrefBoolean("ageAccessCinema") &&
                (System.currentTimeMillis() / 1000 - accessTime) > (current().min * 60);
    }

    public static void setAccessTime(){
        accessTime = System.currentTimeMillis() / 1000 ;
        Log.i(TAG, "accessTime: " + accessTime);
    }

    public static void clearAccessTime(){
        // Also drops the cached list, so the next getList rebuilds it from the configuration.
        accessTime = 0;
        clear();
    }
}
