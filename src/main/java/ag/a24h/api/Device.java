/*
 * Identifies this box, registers it under the user's account and keeps the server copy of its
 * device record in the static field device. deviceCheck is the entry point after login: it gets
 * the stable serial from getUniqueID and looks for it in DeviceList.list. When the serial is
 * absent it registers the box with add. authorize then stores the id and exchanges it for a device
 * token, whose device becomes Device.device before next runs. Instance methods send a PATCH or GET
 * for the device's own id and merge the answer into this object through copy, so callers keep
 * using the same instance.
 */
package ag.a24h.api;

import ag.a24h.DeviceActivity;
import ag.a24h.api.models.DeviceList;
import ag.common.data.DataSource;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

/**
 * The registered device of this box (users/self/devices/<id>). Device.device is set from the
 * device token (Auth.device) and carries the parental settings and the remembered profile.
 */
public class Device extends DeviceList {
    private final static String TAG = Device.class.getSimpleName();

    /** Request code of the device-limit screen. */
    public final static int DEVICE_REQUEST = 2002;

    /**
     * Null until authorize gets a token that carries a device; code calling the instance methods
     * on it has to wait until then.
     */
    public static Device device = null;

    /** The last parental choice of the user (for reports). */
    public String action;

    public interface loadDevice extends ag.common.data.ResponseObject.LoaderResult {
        void onLoad(Device device);
    }

    // ------------------------------------------------------------------------------------------
    // Identity of this box

    /** A stable id of this box, sent as the device serial: the vendor serial or a stored UUID. */
    public static String getUniqueID() {
        // A stored id wins, so the serial stays the same on later calls even if the vendor serial
        // or the Android id would now differ.
        String id = GlobalVar.GlobalVars().getPrefStr("device_unique_id", "");
        if (id != null && !id.isEmpty())
            return id;
        id = null;
        try {
            id = Vendor.getSerials();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // An empty or "unknown" vendor serial falls back to the Android id, and an empty Android
        // id falls back to a random UUID. The chosen value is stored under device_unique_id, so
        // the next call returns it from the first branch instead of making a new UUID.
        if (id == null || id.isEmpty() || "unknown".equalsIgnoreCase(id))
            id = getAndroidDeviceID();
        if (id == null || id.isEmpty())
            id = UUID.randomUUID().toString();
        GlobalVar.GlobalVars().setPrefStr("device_unique_id", id);
        return id;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidDeviceID() {
        try {
            // Returns "" rather than null, so getUniqueID's empty check covers both a missing id
            // and a failed lookup.
            String id = Settings.Secure.getString(WinTools.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The MAC of the wired, else the wireless interface, read from sysfs; "" when unknown. */
    public static String getMac() {
        // eth0 is tried first; a missing file, a read error or a blank first line moves on to
        // wlan0. A box with only a wireless interface therefore gets the wlan0 address.
        for (String name : new String[]{"eth0", "wlan0"}) {
            File file = new File("/sys/class/net/" + name + "/address");
            if (!file.exists())
                continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                if (line != null && !line.trim().isEmpty())
                    return line.trim();
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /** The advertising id through Google Play services when they are present; "" otherwise. */
    public static String getAdvertisingID() {
        try {
            // Loaded by reflection, so the app runs without that library. A missing class or
            // method, or a failing call, ends in the catch and yields "".
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = client.getMethod("getAdvertisingIdInfo", android.content.Context.class);
            // A static method, hence the null receiver.
            Object info = getInfo.invoke(null, WinTools.getContext());
            if (info == null)
                return "";
            // getId is looked up on the returned object's own class.
            Object id = info.getClass().getMethod("getId").invoke(info);
            return id == null ? "" : id.toString();
        } catch (Exception | LinkageError e) {
            Log.i(TAG, "advertising id: " + e.getMessage());
            return "";
        }
    }

    public static String getName() {
        try {
            String name = PropertyWrapper.DeviceName();
            if (name != null && !name.isEmpty())
                return name;
        } catch (RuntimeException | LinkageError e) {
            e.printStackTrace();
        }
        // Used when PropertyWrapper gives no name or fails; the result is the manufacturer and the
        // model joined by one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // ------------------------------------------------------------------------------------------
    // Registration

    /** POST users/self/devices: registers this box under the account of the current token. */
    public static void add(String uid, final loadDevice loader) {
        // The registration body holds the serial passed in, a readable name, the build's vendor
        // and model, the SDK level as a string, the app type and the fixed device type "stb".
        HashMap<String, Object> data = new HashMap<>();
        data.put("serial", uid);
        data.put("name", getName());
        data.put("vendor", Build.MANUFACTURER);
        data.put("model", Build.MODEL);
        data.put("version", String.valueOf(Build.VERSION.SDK_INT));
        data.put("application_type", GlobalVar.getApplicationType());
        data.put("device_type", "stb");
        DataSource.post(new String[]{"users", "self", "devices"}, new Users.Parser<Device>(Device.class, loader) {
            @Override
            protected void onData(Device data) {
                // A body without an id would leave authorize nothing to store, so it is turned
                // into an error with code -1 instead of reaching onLoad.
                if (data == null || data.id == null) {
                    onError(-1, new Message(new Message.Error("empty device")));
                    return;
                }
                if (loader != null)
                    loader.onLoad(data);
            }
        }, data);
    }

    /**
     * After a login: finds this box among the account's devices (by serial) or registers it,
     * stores its id in "device_id_24h", authorises it (Auth.device) and runs next. When the
     * account has no free device slot, the device list screen is opened; its result starts the
     * check again.
     */
    public static void deviceCheck(final Runnable next) {
        // Read once, before the asynchronous list request, so the comparison and the registration
        // use the same serial.
        final String serial = getUniqueID();
        DeviceList.list(new loadDevices() {
            @Override
            public void onLoad(DeviceList[] items) {
                // A match needs a non-null serial equal to this box's and a non-null id. The first
                // match wins, and no registration is sent.
                if (items != null)
                    for (DeviceList item : items)
                        if (item.serial != null && item.serial.equals(serial) && item.id != null) {
                            authorize(item.id, next);
                            return;
                        }
                // No match, or no list at all, registers the box; on success the new id goes
                // through the same authorize path.
                add(serial, new loadDevice() {
                    @Override
                    public void onLoad(Device added) {
                        authorize(added.id, next);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        Log.i(TAG, "add device error: " + code);
                        // 403/409: no free device slot, the user frees one in the device list
                        if (code == 403 || code == 409) {
                            // Without a current activity the slot error falls through to the
                            // generic error message below.
                            Activity activity = WinTools.CurrentActivity();
                            if (activity != null) {
                                // next is not run on this path; the flow continues only through
                                // the activity result.
                                activity.startActivityForResult(new Intent(activity, DeviceActivity.class), DEVICE_REQUEST);
                                return;
                            }
                        }
                        GlobalVar.GlobalVars().error(message, 2L);
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                // A failed device list stops the check, and next is never run.
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    private static void authorize(String deviceId, final Runnable next) {
        // The id is stored before the token request, so it is kept even when Auth.device fails.
        GlobalVar.GlobalVars().setPrefStr("device_id_24h", deviceId);
        Auth.device(deviceId, new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                // A token without a device leaves Device.device as it was, yet next still runs.
                if (token != null && token.device != null)
                    device = token.device;
                if (next != null)
                    next.run();
            }

            @Override
            public void onError(int code, Message message) {
                // On failure next is not run, so the login flow ends at the error message.
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // The current device

    /** The profile remembered on this device, looked up in the loaded profile list. */
    public Profiles currentProfile() {
        // profile_id wins, and the embedded profile's id is the fallback. The look-up uses only
        // the list last loaded by Profiles.list, so this returns null before that load or for an
        // id not in it.
        String profileId = profile_id;
        if ((profileId == null || profileId.isEmpty()) && profile != null)
            profileId = profile.id;
        if (profileId == null || profileId.isEmpty())
            return null;
        return Profiles.get(profileId);
    }

    /**
     * Parental settings, name and vendor change only when the answer has them. The profile is
     * always taken from the answer: an answer without an embedded profile clears it and keeps only
     * its profile_id, which may be null.
     */
    private void copy(Device data) {
        if (data == null)
            return;
        if (data.parentalSettings != null)
            parentalSettings = data.parentalSettings;
        if (data.profile != null) {
            profile = data.profile;
            profile_id = data.profile.id;
        } else {
            profile = null;
            profile_id = data.profile_id;
        }
        if (data.name != null)
            name = data.name;
        if (data.vendor != null)
            vendor = data.vendor;
    }

    private void patch(HashMap<String, Object> data, final loadDevice loader) {
        final Device self = this;
        // The path uses this object's id, so id must be set before any update.
        DataSource.patch(new String[]{"users", "self", "devices", id}, new Users.Parser<Device>(Device.class, loader) {
            @Override
            protected void onData(Device data) {
                // The answer is merged into this instance, and this instance, not the parsed copy,
                // goes to the loader. A null body skips the merge but still reaches onLoad.
                self.copy(data);
                if (loader != null)
                    loader.onLoad(self);
            }
        }, data);
    }

    /** PATCH users/self/devices/<id> {profile_id}: remembers (or with false forgets) the profile. */
    public void update(boolean withProfile, loadDevice loader) {
        HashMap<String, Object> data = new HashMap<>();
        // false sends null as the profile_id value; true sends whatever profile_id currently
        // holds, so a caller sets the field first and then calls update(true, ...).
        data.put("profile_id", withProfile ? profile_id : null);
        patch(data, loader);
    }

    /** PATCH users/self/devices/<id> {parental_settings}. */
    public void updateSettingsSave(final Runnable listener) {
        // With no settings nothing is sent and listener never runs.
        if (parentalSettings == null)
            return;
        HashMap<String, Object> data = new HashMap<>();
        data.put("parental_settings", parentalSettings);
        patch(data, new loadDevice() {
            @Override
            public void onLoad(Device device) {
                if (listener != null)
                    listener.run();
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "settings save error: " + code);
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    /** PATCH users/self/devices/<id> {parental_action}: the parental choice of the user. */
    public void setAction(String action) {
        // Kept locally before the request. No loader is passed, so the merged answer is not
        // reported to anyone.
        this.action = action;
        HashMap<String, Object> data = new HashMap<>();
        data.put("parental_action", action);
        patch(data, null);
    }

    /** GET users/self/devices/<id>: refreshes the parental settings and the profile. */
    public void reload() {
        final Device self = this;
        // Nothing is called back; a success only updates this instance through copy.
        DataSource.call(new String[]{"users", "self", "devices", id}, new Users.Parser<Device>(Device.class, null) {
            @Override
            protected void onData(Device data) {
                self.copy(data);
            }
        }, null);
    }
}
