/*
 * A channel category from the server with id, name, icon, age, images and channels. getImage picks
 * an image URL, getSortList orders channels by access, and existChannel looks one up by id.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;
import ag.common.wrapper.PropertyWrapper;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

public class Categorie extends DataObject {

    private static final String TAG = "Categorie";

    public class Image extends DataObject {
        @SerializedName( "itype")
        public String itype;

        @SerializedName("src")
        public String src;
    }


    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad( Categorie[] categories);
    }

    @SerializedName( "id")
    public final int id;

    @SerializedName( "name")
    public final String name;

    @SerializedName( "icon")
    public final String icon;

    @SerializedName("age")
    public final int age;

    @SerializedName("channels")
    public Channel[] channels;

    @SerializedName( "images")
    public Image[] images;

    /**
     * Prefers the first image whose itype is "whiteback". Otherwise it builds a URL on the static
     * domain: a favorite icon for id 0, and "<id>-w.png" for others, so id 5 gives
     * ".../api/icon/cat/5-w.png".
     */
    public String getImage() {
        if( images!=null) {
            for( Image img : images) {
                if( "whiteback".equals( img.itype)) {
                    return img.src;
                }
            }
        }
        String staticDomain = PropertyWrapper.staticDomain();
        if( id==0) {
            return staticDomain+"api/icon/favorite-w.png";
        }
        return staticDomain + "/api/icon/cat/"+id+"-w.png";
    }


    /**
     * Makes two passes: accessible channels first, then the rest, each in original order, so [A
     * no, B yes, C yes] becomes [B, C, A]. The result has channels.length slots and fills them
     * only if access() gives the same answer in both passes.
     */
    public Channel[] getSortList() {
        Channel[] result = new Channel[ channels.length];

        int index = 0;
        for( Channel item : channels) {
            if( item.access()) {
                result[index] = item;
                index++;
            }
        }
        for( Channel item : channels) {
            if( !item.access()) {
                result[index] = item;
                index++;
            }
        }
        return result;
    }

    @Override
    public long getId() {
        return id;
    }

    public Categorie( int id, String name, String icon, int age) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.age = age;
    }

    /**
     * Linear scan comparing the argument with each channel's getId; it stops at the first match.
     */
    public boolean existChannel( long id) {
        boolean exist = false;
        for( Channel ch:channels) {
            long t = ch.getId();
            if( (id) == t) {
                Log.i( TAG, "existChannel:"+t);
                exist = true;
                break;
            }
        }
        return exist;
    }

    public static Categorie Search( int id) {
            return null;
    }
}
