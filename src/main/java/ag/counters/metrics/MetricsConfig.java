/*
 * Gson-mapped metrics config whose "android-tv" section holds an optional show_events flag; a
 * missing section or flag means events are shown, and Loader receives the parsed result.
 */
package ag.counters.metrics;

import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

public class MetricsConfig extends ResponseObject{
    @SerializedName("android-tv")
    public MetricsAppConfig androidTV;

    public boolean showEvents() {
        if (androidTV == null || androidTV.showEvents == null) return true;
        return androidTV.showEvents;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(MetricsConfig config);
    }

    public static class MetricsAppConfig extends ResponseObject {
        @SerializedName("show_events")
        public Boolean showEvents;
    }
}
