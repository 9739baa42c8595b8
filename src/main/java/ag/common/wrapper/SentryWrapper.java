/*
 * Sends crash reports, tags, breadcrumbs and user identity to Sentry, but only after init has
 * confirmed that the app context's resources are reachable. Every public method checks init first
 * and silently does nothing otherwise. init uses the inherited init flag, so after one success
 * later calls skip the check. property tags the app and version and identifies the user by device
 * serials on a background thread, and initUser can later add an email and IP address from Users.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;

import android.content.res.Resources;
import android.util.Log;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.protocol.User;

import java.util.Map;

public class SentryWrapper extends ag.common.wrapper.Wrapper {

    private static final String TAG = SentryWrapper.class.getSimpleName();

    /**
     * Repeats the resource check on each call until it succeeds; any of the caught errors leaves
     * the result false for that call.
     */
    public static boolean init() {
        if (!init) {
            try {
                if (WinTools.getContext().getResources() != null)
                    setInit(true);
            } catch (NullPointerException | ClassCircularityError | NoSuchFieldError | NoSuchMethodError | ArrayIndexOutOfBoundsException |
                     Resources.NotFoundException | NoClassDefFoundError ignore) {
                ignore.printStackTrace();
            }
        }
        return init;
    }

    /**
     * Runs on a new thread, so the serial lookup and resource reads happen off the caller's
     * thread; failures there are printed and end the thread.
     */
    public static void property() {
        if (init())
            new Thread(() -> {
                try {
                    String device_serials = Vendor.getSerials();

                    Sentry.setTag("app", WinTools.getContext().getString(R.string.app_id));
                    Sentry.setTag("version", String.valueOf(WinTools.getContext().getResources().getInteger(R.integer.ver)));
                    Sentry.setTag("full_version", WinTools.getContext().getResources().getString(R.string.versionName));
                    Sentry.addBreadcrumb("app:" + WinTools.getContext().getString(R.string.app_id));
                    Sentry.addBreadcrumb("device_serials: " + device_serials);

                    User user = new User();
                    user.setId(device_serials);
                    Sentry.setUser(user);
                    Log.i(TAG, "Sentry:" + device_serials);

                } catch (NullPointerException | NoSuchMethodError | NoSuchFieldError | NoClassDefFoundError n) {
                    n.printStackTrace();
                } catch (RuntimeException ignore) {
                    ignore.printStackTrace();
                }
            }).start();
    }

    /**
     * The id is always the given serials; email and IP address are added only when Users.user or
     * Users.network is present.
     */
    public static void initUser(String device_serials) {
        if (init()) {
            User user = new User();
            user.setId(device_serials);
            if (Users.user != null)
                user.setEmail(Users.user.email);
            if (Users.network != null)
                user.setIpAddress(Users.network.remote);

            Sentry.setUser(user);
        }
    }

    public static void recordBreadcrumb(String mess) {
        if (init()) {
            try {

                Sentry.addBreadcrumb(mess);
            } catch (NoSuchMethodError no) {
                no.printStackTrace();
            }
        }
    }

    /**
     * All map entries are put onto one breadcrumb as data; an empty map still records a
     * breadcrumb, just without data.
     */
    public static void recordBreadcrumb(Map<String, String> data) {
        if (init())
            try {
                Breadcrumb breadcrumb = new Breadcrumb();

                for (Map.Entry<String,String> item: data.entrySet())
                    breadcrumb.setData(item.getKey(), item.getValue());
                Sentry.addBreadcrumb(breadcrumb);
            }catch (NoSuchMethodError | NoSuchFieldError no){
                no.printStackTrace();
            }
    }

    public static void addTag (String key, String data) {
        if (init())
            Sentry.setTag(key, data);
    }


    public static void capture (Throwable t) {
        if (init())
            Sentry.captureException(t);
    }


    public static void message(String data, SentryLevel level) {
        if (init())
            Sentry.captureMessage(data, level);
    }
}
