/*
 * Loads the list of avatar pictures from the "avatars" endpoint and passes them to an optional
 * loader. The result is not cached: each call sends a new request. A body that cannot be parsed is
 * reported as error -1, and an empty result is delivered as an empty array, never null.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A profile avatar picture (GET avatars).
 */
public class Avatar extends DataObject {

    @SerializedName("id")
    public long id;
    @SerializedName("src")
    public String src;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Avatar[] avatars);
    }

    public static void load(final Loader loader) {
        DataSource.call(new String[]{"avatars"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Avatar[] list;
                try {
                    list = new Gson().fromJson(body, Avatar[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // The null check covers an empty body, which Gson parses to null.
                if (loader != null) loader.onLoad(list == null ? new Avatar[0] : list);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
