/*
 * Builds an identifier from package name, device name and version resource, e.g. "pkg:Model v:12",
 * and caches it.
 */
package ag.common.system;

import ag.a24h.R;
import ag.common.tools.WinTools;

import com.jaredrummler.android.device.DeviceName;

public class UserAgent {

    static String userAgent;

    public static String getUserAgent() {
        // Built on the first call only; later calls return the cached string.
        if (userAgent == null)
            userAgent = WinTools.getContext().getPackageName() + ":"
                + DeviceName.getDeviceName() + " v:"+(WinTools.getContext().getResources().getInteger(R.integer.ver))
        ;
        return userAgent;
    }
}
