package ag.a24h.api.models.system.property;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A favourite mark, as answered by contents/<id>/favorite (404 when the content is not a
 * favourite) and as the "favorite" part of a user's channel. id is the favourite record, which
 * Users.favoritesDelete takes; priority orders the favourite channels, lowest first.
 */
public class Favorite extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("priority")
    public int priority;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Favorite{id=" + id + ", priority=" + priority + "}";
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Favorite favorite);
    }
}
