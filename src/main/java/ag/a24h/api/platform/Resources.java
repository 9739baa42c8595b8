package ag.a24h.api.platform;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.models.system.ImageScale;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * UI resources sent by the server (GET resources): channel overlay icons, onboarding (FTE)
 * images and the texts of purchase actions.
 */
public class Resources extends DataObject {
    private final static String TAG = Resources.class.getSimpleName();

    private static Resources resources = new Resources();

    @SerializedName("overlays")
    public HashMap<String, ImageScale> overlays;
    @SerializedName("hotfix_fte")
    public TreeMap<String, FullScaleImage> hotfixFTE;
    @SerializedName("purchase_status")
    public HashMap<String, String> purchaseStatus;

    public interface load extends ResponseObject.LoaderResult {
        void onLoad(Resources resources);
    }

    /** Never null: an empty set before the first load. */
    public static Resources getResources() {
        return resources;
    }

    /** The onboarding images in key order, or null. */
    public TreeMap<String, FullScaleImage> getHotfixFTE() {
        return hotfixFTE;
    }

    public static void load() {
        load(null);
    }

    public static void load(final load loader) {
        DataSource.call(new String[]{"resources"}, new Users.Parser<Resources>(Resources.class, loader) {
            @Override
            protected void onData(Resources data) {
                if (data != null)
                    resources = data;
                if (loader != null)
                    loader.onLoad(resources);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "load error: " + code);
                super.onError(code, message);
            }
        }, null);
    }

    /** The overlay icon for a key, or null. */
    public static ImageScale get(String key) {
        if (key == null || resources.overlays == null)
            return null;
        return resources.overlays.get(key);
    }

    /** Shows the overlay icon of key in view, or hides the view when there is none. */
    public static void overlay(ImageView view, String key) {
        if (view == null)
            return;
        ImageScale icon = get(key);
        if (icon == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        try {
            int size = GlobalVar.scaleVal(50);
            Picasso.get().load(icon.getUrl(size, size)).noFade().into(view);
        } catch (RuntimeException | NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }

    /** The button text of a purchase action ("can_unsubscribe", ...), "" when unknown. */
    public static String purchaseStatus(String key) {
        if (key == null)
            return "";
        if (resources.purchaseStatus != null) {
            String text = resources.purchaseStatus.get(key);
            if (text != null)
                return text;
        }
        switch (key) {
            case "can_unsubscribe":
                return WinTools.getString(R.string.d_purchase_can_unsubscribe);
            case "can_enable_renew":
                return WinTools.getString(R.string.d_purchase_can_enable_renew);
        }
        return "";
    }
}
