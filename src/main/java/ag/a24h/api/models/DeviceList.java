/*
 * Models one device registered to the user's account and loads or deletes devices through
 * DataSource. list fetches every device of the "self" user, keeps the parsed array in a static
 * field and passes it on. delete removes this device by its string id and hands back the response
 * parsed as a device. getId maps the string id to a numeric id shared across instances.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class DeviceList extends DataObject {
    protected static final String TAG = "DeviceList";

    public int index;

    @SerializedName( "id")
    public String id;

    /**
     * Gives each distinct string id a small number in first-seen order using the static idsMap. An
     * unseen id is stored with the current map size, and the recursive call then finds it. Asking
     * for "x", then "y", then "x" gives 0, 1, 0. The numbers depend on call order, not on server
     * data, and the map is never cleared.
     */
    @Override
    public long getId() {
        Integer id = idsMap.get( this.id);
        if( id == null) {
            idsMap.put( this.id, idsMap.size());
            return getId();
        }
        return id;
    }

    @SerializedName( "name")
    public String name;

    @SerializedName( "vendor")
    public String vendor;

    @SerializedName( "version")
    public String version;

    @SerializedName( "serial")
    public String serial;

    @SerializedName( "model")
    public String model;


    @SerializedName( "application_type")
    public String applicationType;

    @SerializedName( "device_type")
    public String deviceType;


    @SerializedName( "created_at")
    public String createdAt;

    @SerializedName( "login_at")
    public String loginAt;

    @SerializedName( "store_source")
    public String storeSource;

    @SerializedName( "profile_id" )
    protected String profile_id;

    public static class DeviceProfile extends DataObject {

        @SerializedName( "id")
        public String id;
    }

    @SerializedName( "profile")
    public DeviceProfile profile;

    @SerializedName( "parental_settings")
    public ParentalSettings parentalSettings;

    /**
     * Static and shared by every instance: maps string ids to their assignment order.
     */
    private static final HashMap<String, Integer> idsMap = new HashMap<>();

    public void setProfile( String profile_id) {
        this.profile_id = profile_id;
    }

    public interface loadDevices extends ResponseObject.LoaderResult{
        void onLoad( DeviceList[] items);
    }

    /**
     * The array parsed by the latest successful list call; a parse failure leaves the previous
     * value.
     */
    private static DeviceList[] all;

    /**
     * Requests the path users/self/devices with an empty parameter map. A parse failure reaches
     * the loader as code -1, with the exception text wrapped in a Message. A null loader silently
     * drops both results and errors.
     */
    static
    public void list( loadDevices loadLink) {
        HashMap<String, String> params = new HashMap<String, String>();

        DataSource.call(
                new String[]{"users", "self", "devices"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad( String response) {
                        Gson gson = new Gson();
                        try {
                            all = gson.fromJson( response, DeviceList[].class);
                            if( loadLink != null) {
                                loadLink.onLoad( all);
                            }
                        } catch( JsonSyntaxException e) {
                            e.printStackTrace();
                            if( loadLink != null) {
                                loadLink.onError( -1, new Message( new Message.Error( e.getMessage())));
                            }
                        }
                    }

                    @Override
                    public void onError( int code, Message message) {
                        if( loadLink != null) loadLink.onError( code, message);
                    }
                },
                params
        );
    }

    public interface loadDevice extends ResponseObject.LoaderResult{
        void onLoad( DeviceList item);
    }

    /**
     * Requests deletion of users/self/devices/<id>. Unlike list, parse errors in the response are
     * not converted into onError here.
     */
    public void delete( loadDevice deviceLoad) {
        DataSource.delete(
                new String[]{"users", "self", "devices", id},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad( String response) {
                        Gson gson = new Gson();
                        DeviceList device = gson.fromJson( response, DeviceList.class);
                        if( deviceLoad != null) {
                            deviceLoad.onLoad( device);
                        }
                    }

                    @Override
                    public void onError( int code, Message message) {
                        if( deviceLoad != null) deviceLoad.onError( code, message);
                    }
                }
        );

    }
}
