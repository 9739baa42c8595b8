/*
 * Parental-control flags and the unlock duration, stored on Device.device.parentalSettings and
 * read or written by Gson. Most static getters first create default settings (all false, duration
 * 0) when the device has none, and return false or 0 when there is no device. Each setter changes
 * one field and calls save, which PATCHes the server and replaces the local settings with the
 * server's reply. The check methods combine a flag with AgeTime.ageTimeAccess.
 */
package ag.a24h.api.models.settings;

import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class ParentalSettings extends DataObject {
    protected final static String TAG = ParentalSettings.class.getSimpleName();
    /**
     * Process-wide flag set only through setAccess; it is not saved and is separate from the
     * device settings.
     */
    private static boolean access = false;

    @SerializedName("channel")
    public boolean channel;
    @SerializedName("program")
    public boolean program;
    @SerializedName("pay")
    public boolean pay;
    @SerializedName("vod")
    public boolean vod;
    @SerializedName("duration")
    public int duration;
    @SerializedName("profile")
    public boolean profile;

    public static boolean access(){
        return access;
    }

    public static void setAccess(boolean acc){
        access = acc;
    }

    /**
     * Maps a preference-style key to its getter: ageAccess reads channel, ageAccessCinema reads
     * vod, and ageAccessProgram reads program. Any other key returns false.
     */
    static public boolean get( String key ){
        Log.i(TAG, "get: " + key);
        boolean ret = false;
        switch (key){
            case "ageAccess":
                ret = ageAgeAccess();
                break;
            case "payAccess":
                ret = payAccess();
                break;
            case "ageAccessCinema":
                ret = ageAccessCinema();
                break;
            case "ageAccessProgram":
                ret = programAccess();
                break;
            case "profileAccess":
                ret = profileAccess();
                break;
        }
        Log.i(TAG, "get: " + key + " value: " + ret);
        return ret;
    }

    static public boolean profileAccess() {
        // A read also creates and attaches an empty settings object when none exists, so the
        // getter has a side effect.
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            return Device.device.parentalSettings.profile;
        }
        return false;
    }


    /**
     * True only when the program restriction is on and AgeTime's window for the current duration
     * has passed.
     */
    static public boolean checkProgramAccess() {
        return programAccess() && AgeTime.ageTimeAccess();
    }

    static public boolean programAccess() {
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            return Device.device.parentalSettings.program;
        }
        return false;
    }

    static public void programAccess(boolean access, Runnable listener) {
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            // The local field changes before the request, so it keeps the new value even if the
            // save fails, until the device reloads.
            Device.device.parentalSettings.program = access;
            Device.device.parentalSettings.save(listener);

        }
    }

    static public void profileAccess(boolean access, Runnable listener) {
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            Device.device.parentalSettings.profile = access;
            Device.device.parentalSettings.save(listener);
        }
    }

    /**
     * Returns minutes, which AgeTime.current matches against the min of each entry.
     */
    static public int duration() {
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();

            return Device.device.parentalSettings.duration;
        }
        return 0;
    }

    static public void duration(int duration, Runnable listener ) {
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            Device.device.parentalSettings.duration = duration;
            Device.device.parentalSettings.save(listener);
        }
    }

    public static boolean isOn() {
        // Does not create default settings; true if any of the five flags is set, whatever the
        // duration.
        return Device.device != null && Device.device.parentalSettings != null &&
                (   Device.device.parentalSettings.pay
                ||  Device.device.parentalSettings.program
                ||  Device.device.parentalSettings.vod
                ||  Device.device.parentalSettings.profile
                ||  Device.device.parentalSettings.channel);
    }

    static public boolean ageAccessCinema(){
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            return Device.device.parentalSettings.vod;
        }
        return false;
    }

    static public void ageAccessCinema(boolean access, Runnable listener) {
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            Device.device.parentalSettings.vod = access;
            Device.device.parentalSettings.save(listener);
        }
    }

    static public boolean payAccess(){
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            return Device.device.parentalSettings.pay;
        }
        return false;
    }

    static public void payAccess(boolean access, Runnable listener) {
        if (Device.device != null){
            if (Device.device.parentalSettings == null)
                Device.device.parentalSettings = new ParentalSettings();
            Device.device.parentalSettings.pay = access;
            Device.device.parentalSettings.save(listener);
        }
    }

    public static boolean checkAgeAccessCinema(){
        return ageAccessCinema() && AgeTime.ageTimeAccess();
    }

    public static boolean checkAgeAgeAccess() {
        return ageAgeAccess() && AgeTime.ageTimeAccess();
    }

    public static boolean ageAgeAccess(){
        // Unlike the other getters, this one creates no default settings and returns false when
        // none exist.
        if (Device.device != null && Device.device.parentalSettings != null){
            return Device.device.parentalSettings.channel;
        }
        return false;
    }

    static public void ageAgeAccess(boolean access, Runnable listener)  {
        // When the device has no settings yet, nothing is set or saved and the listener is not
        // run.
        if (Device.device != null && Device.device.parentalSettings != null){
            Device.device.parentalSettings.channel = access;
            Device.device.parentalSettings.save(listener);
        }
    }

    /**
     * PATCHes users/self/devices/<id> with {"parental_settings": this}. An error is shown and the
     * device's settings are read back from the server; the listener is not run.
     */
    public void save( Runnable listener ) {
        // With no device, nothing is sent and the listener is never called.
        if( Device.device != null ) {
            HashMap<String, ParentalSettings> data = new HashMap<>();
            // Wrapping the object in a map gives a body of the form {"parental_settings": {...}}.
            data.put("parental_settings", this );

            DataSource.patch(
                    new String[]{"users", "self", "devices", Device.device.id},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String result) {
                            Device device = new Gson().fromJson(result, Device.class);
                            // Swaps in the object parsed from the server's reply, so this instance
                            // may no longer be the one on the device.
                            Device.device.parentalSettings = device.parentalSettings;
                            if ( listener != null ){
                                listener.run();
                            }
                        }
                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 2L);
                            Device.device.reload();
                        }
                    },
                    data);

        }
    }

}
