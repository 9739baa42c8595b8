/*
 * Probes each DRM scheme listed in streams and keeps the ones that pass in supportStreams, then
 * builds a status text from them. DRMStream.test calls its listener before returning, so
 * supportStreams is complete when selfCheck returns and drmStatus should be called after it.
 */
package ag.a24h.api.drm;

import ag.a24h.Managers.RootManager;
import ag.a24h.R;
import ag.common.tools.WinTools;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DRMConfig {
    protected final static String TAG = "DRMConfig";

    static protected ArrayList<DRMStream> supportStreams=new ArrayList<>();

    protected static DRMStream[] streams = {
            new DRMStream("Widevine", "widevine"),
            new DRMStream("PlayReady", "playready")
    };

    /**
     * The probes run only when the check_drm resource flag is set; do-while(false) lets the flag
     * test exit through break. start is shared, so each log shows time since the first probe.
     */
    public static void selfCheck() {
        do {
            if( !WinTools.getContext().getResources().getBoolean(R.bool.check_drm)) break;
            long start = System.currentTimeMillis();

            Log.i(TAG, "data: "+new Gson().toJson(streams));

            for (DRMStream stream : streams) {
                stream.test( status -> {
                    if( status) supportStreams.add( stream);
                    Log.i(TAG, "check: "+stream.name+" status: "+status+" time: "+(System.currentTimeMillis()-start));
                });
            }
        } while( false);
    }


    /**
     * Joins titles with ", ", so two passing streams give "A, B". With none, a fixed placeholder
     * is used. "(root)" is appended without a separator when RootManager reports root.
     */
    static public String drmStatus() {
        StringBuilder sb = new StringBuilder();
        for( DRMStream stream : supportStreams) {
            if( sb.length()>0) {
                sb.append(", ");
            }
            sb.append(stream.getTitle());
        }
        if( sb.length()==0) {
            sb.append("НЕТ");
        }
        if( RootManager.state()) {
            sb.append("(root)");
        }
        Log.i( TAG, "drmStatus: "+sb.toString());
        return sb.toString();
    }
}
