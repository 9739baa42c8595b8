/*
 * Loads the avatar categories from the avatar_categories endpoint and hands them to a Loader.
 * Before the callback runs, load's parser replaces every null avatars array with an empty one, so
 * callers can iterate each category's avatars without a null check.
 */
package ag.a24h.api;

import ag.a24h.api.models.Avatar;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A group of profile avatars (GET avatar_categories).
 */
public class AvatarCategorie extends DataObject {
    private final static String TAG = AvatarCategorie.class.getSimpleName();

    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("avatars")
    public Avatar[] avatars = new Avatar[0];

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(AvatarCategorie[] categories);
    }

    public static void load(final Loader loader) {
        DataSource.call(new String[]{"avatar_categories"},
                new Users.Parser<AvatarCategorie[]>(AvatarCategorie[].class, loader) {
                    @Override
                    protected void onData(AvatarCategorie[] data) {
                        // A null body is passed on as null; only the categories inside a non-null
                        // array are patched.
                        if (data != null)
                            for (AvatarCategorie categorie : data)
                                if (categorie.avatars == null)
                                    categorie.avatars = new Avatar[0];
                        if (loader != null)
                            loader.onLoad(data);
                    }
                }, null);
    }
}
