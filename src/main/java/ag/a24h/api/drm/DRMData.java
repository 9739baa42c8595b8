/*
 * Holds a thumbnail URL and per-scheme streams; get returns the first stream whose type equals the
 * argument, or null when none matches.
 */
package ag.a24h.api.drm;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

public class DRMData extends DataObject {
    @SerializedName( "thumbUrl")
    public String thumbUrl;

    @SerializedName( "streams")
    public DRMStream[] streams;

    public DRMStream get( String type) {
        for( DRMStream stream : streams) {
            if( type.equals( stream.type)) {
                return stream;
            }
        }
        return null;
    }
}
