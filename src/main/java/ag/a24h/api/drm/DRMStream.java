/*
 * Describes one DRM stream (name and type, plus url and license when deserialized) and probes
 * whether the device supports its scheme. test dispatches on type to widevineCheck or playready
 * and hands the boolean to the listener synchronously. Both checks first reset title to name and
 * may refine it with engine or security-level details, which DRMConfig then shows.
 */
package ag.a24h.api.drm;

import ag.common.data.DataObject;
import ag.common.tools.WinTools;

import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class DRMStream extends DataObject {
    protected static final String TAG = "DRMStream";

    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public String type;

    @SerializedName("url")
    public String url;

    @SerializedName("license")
    public String license;

    /**
     * Empty until a check runs; each check overwrites it, so it reflects the latest probe.
     */
    private String title = "";

    public DRMStream( String name, String type) {
        this.name = name;
        this.type = type;
    }

    public DRMStream( String name, String type, String url, String license) {
        this.name = name;
        this.type = type;
        this.url = url;
        this.license = license;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Used as the mime type for the DrmManagerClient registration request and, on API 19+, for the
     * mime-aware support query.
     */
    private static final String WIDEVINE_MIME_TYPE = "video/wvm";

    /**
     * Returns false below API 18, when the fixed-UUID MediaDrm cannot be opened, or when
     * C.WIDEVINE_UUID is not supported. Below API 28 it then queries the DrmManagerClient
     * framework; from API 28 on it only reads the maximum security level for the title.
     */
    protected boolean widevineCheck() {
        do {
            title = name;

            if ( Build.VERSION.SDK_INT < 18) break;

            // Main check for android version
            try {
                // Opening a session object confirms that the scheme really instantiates. release
                // sits in finally so it runs even if reading the property throws.
                MediaDrm mediaDrm = new MediaDrm( UUID.fromString( "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"));
                try {
                    Log.i( TAG, "PROPERTY_VENDOR:"+mediaDrm.getPropertyString( MediaDrm.PROPERTY_VENDOR));
                } finally {
                    mediaDrm.release();
                }
            } catch (UnsupportedSchemeException e) {
                e.printStackTrace();
                break;
            }catch (RuntimeException e) {
                e.printStackTrace();
                break;
            }
            if( MediaDrm.isCryptoSchemeSupported( C.WIDEVINE_UUID)==false) {
                break;
            }

            // check Ok for android version

            Log.i( TAG, "SDK:"+Build.VERSION.SDK_INT);
            if( Build.VERSION.SDK_INT <28) {

                // check Ok for android version > 4.3

                DrmManagerClient drmClient = null;
                try {
                    drmClient = new DrmManagerClient( WinTools.getContext());
                    String[] engines = drmClient.getAvailableDrmEngines();

                    // A later matching engine overwrites an earlier one in the title.
                    for (String engine : engines) {
                        if( engine.contains( "Widevine")) {
                            title = "Widevine("+engine+")";
                        }
                        Log.i( TAG, "engine: "+engine);
                    }

                    DrmInfoRequest request = new DrmInfoRequest( DrmInfoRequest.TYPE_REGISTRATION_INFO, WIDEVINE_MIME_TYPE);
                    DrmInfo drmInfo = drmClient.acquireDrmInfo( request);
                    // Missing registration info counts as supported, not as a failure.
                    if( drmInfo==null) {
                        Log.i( TAG, "drmInfo - null");
                        // Фиксим старое - проверяем на уровне обвязки
                        if( Build.VERSION.SDK_INT >= 19) {
                            if (MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID, WIDEVINE_MIME_TYPE) == true) {
                                title = "Widevine( ver:"+DrmVersion.version()+")";
                            }
                        }
                        return true;
                    }

                    String status = (String) drmInfo.get( "WVDrmInfoRequestStatusKey");
                    Log.i( TAG, "kWVDrmInfoRequestStatusKey:"+ status);
                    String path = (String) drmInfo.get( "drm_path"); // Proprietary drm tag. Drm service library uses drm_path ключ чтобы получить путь к библиотеке
                    // && binds tighter than ||, so this fails when status parses to 1, or when
                    // drm_path is present but empty. A non-numeric status throws
                    // NumberFormatException out of this method.
                    if( status != null && Integer.parseInt(status) == 1 || path != null && path.length() == 0) {
                        break;
                    }

                } catch (UnsatisfiedLinkError | NoSuchMethodError | NoSuchFieldError e) {
                    e.printStackTrace();
                    break;
                } finally {
                    if( drmClient != null) {
                        drmClient.release();
                    }
                }

            } else {

                // check Ok for android version >= 9

                Log.i( TAG, "MaxSecurityLevel:"+MediaDrm.getMaxSecurityLevel());
                // The title takes the form "Widevine(<level> ver:<text>)", built from the
                // security-level integer and DrmVersion.
                title = "Widevine("+MediaDrm.getMaxSecurityLevel()+" ver:"+DrmVersion.version()+")";
            }
            return true;
        } while (false);
        return false;
    }

    /**
     * True only on API 18+ when the platform reports the PlayReady scheme; missing field or method
     * errors give false.
     */
    protected boolean playready() {
        boolean result = false;
        do {
            title = name;
            try {
                if ( Build.VERSION.SDK_INT >= 18) {
                    result = MediaDrm.isCryptoSchemeSupported( C.PLAYREADY_UUID);
                }
            } catch (NoSuchFieldError | NoSuchMethodError e) {
                e.printStackTrace();
                return false;
            }
        } while( false);
        return result;
    }

    interface check {
        void onResult( boolean status);
    }

    /**
     * Calls the listener exactly once before returning; an unknown type reports false.
     */
    public void test( check list) {
        switch( type) {
            case "widevine":
                list.onResult( this.widevineCheck());
                break;
            case "playready":
                list.onResult( this.playready());
                break;
            default:
                list.onResult( false);
        }
    }

    static class DrmVersion {

        /**
         * Returns the fixed text "x" whatever happens; the MediaDrm construction only logs a stack
         * trace if the scheme is unsupported.
         */
        protected static String version() {
            try {
                new MediaDrm( C.WIDEVINE_UUID);
            } catch (UnsupportedSchemeException e) {
                e.printStackTrace();
            }

            return "x";
        }
    }
}
