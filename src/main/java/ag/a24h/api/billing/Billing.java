/*
 * Holds one shared Billing with the user's subscriptions and purchases, turns server id lists into
 * payable products, and opens the payment screens. setPurchases and setSubscription fill the
 * state. getPayProduct matches short ids against the stored purchases and against Packet.
 * loadPayProduct either hands off to Library.purchasePacket or fetches ids from the server, parses
 * them with Gson and passes them through getPayProduct to the loader. subscribe shows an offer
 * dialog for a Purchase and opens the settings screen for anything else. Purchase lookups only see
 * what setPurchases last stored.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the user has and can buy (subscriptions, purchases, packets) and starts the app's
 * own payment screens. It never marks anything as bought: paid state only comes from the server.
 */
public class Billing {
    private final static String TAG = Billing.class.getSimpleName();

    private static Billing instance = null;

    /**
     * Created on the first call and reused after that, so every caller shares the same stored
     * lists.
     */
    public static Billing getInstance() {
        if (instance == null) instance = new Billing();
        return instance;
    }

    /**
     * Stays null until setSubscription is called, so getSubscriptions can return null.
     */
    protected Subscription[] subscriptions = null;
    /**
     * Never null: it starts empty and setPurchases turns null into an empty array, so the loops
     * below need no null check.
     */
    protected Purchase[] purchases = new Purchase[0];

    /**
     * Ids of the packets or purchases a library, channel or content can be bought with
     * (libraries/<id>/purchasepacket_short, channels/<id>/purchasepacket_short).
     */
    public static class IdsShort extends DataLongObject {
        @SerializedName("type")
        public String type;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(IdsShort[] ids);
        }
    }

    public Subscription[] getSubscriptions() {
        return subscriptions;
    }

    public void setSubscription(Subscription[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setPurchases(Purchase[] purchases) {
        this.purchases = purchases == null ? new Purchase[0] : purchases;
    }

    public Purchase[] getPurchases() {
        return purchases;
    }

    /**
     * Linear scan that returns the first purchase with a matching id, or null when none matches.
     */
    public Purchase getPurchases(long id) {
        for (Purchase purchase : purchases)
            if (purchase.getId() == id) return purchase;
        return null;
    }

    public Purchase getPurchase(int id) {
        return getPurchases((long) id);
    }

    public Packet getPacket(int id) {
        return Packet.get(id);
    }

    /**
     * Purchases the user can subscribe to now.
     */
    public Purchase[] getAvailablePurchase() {
        // A paid purchase is kept only if it still offers the "can_subscribe" action; every unpaid
        // purchase is kept.
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases)
            if (purchase.existAction("can_subscribe") || !purchase.isPayed()) list.add(purchase);
        return list.toArray(new Purchase[0]);
    }

    public void purchaseUnavailable(long id) {
        // Only logs and reports a localized error; the id appears only in the log.
        Log.i(TAG, "purchaseUnavailable: " + id);
        GlobalVar.GlobalVars().error(new Message(new Message.Error(WinTools.getString(R.string.purchase_unavailable))), 4);
    }

    /**
     * Maps short ids to the known purchases (providers that sell purchases) or packets.
     */
    public PayProduct[] getPayProduct(IdsShort[] ids) {
        List<PayProduct> list = new ArrayList<>();
        if (ids != null) {
            // Looks in the preferred source first and falls back to the other one. For example,
            // with a purchase-selling provider and id 7 missing from purchases but present as
            // packet 7, the packet is returned.
            boolean havePurchases = Users.Provider.isHavePurchases();
            for (IdsShort idsShort : ids) {
                PayProduct product = havePurchases ? getPurchases(idsShort.getId()) : Packet.get(idsShort.getId());
                if (product == null && !havePurchases) product = getPurchases(idsShort.getId());
                if (product == null && havePurchases) product = Packet.get(idsShort.getId());
                // Ids found in neither source are dropped, so the result can be shorter than the
                // input; null ids give an empty array.
                if (product != null) list.add(product);
            }
        }
        return list.toArray(new PayProduct[0]);
    }

    /**
     * Loads the products that open the item: a library, a content item (through its library)
     * or a channel.
     */
    public void loadPayProduct(DataObject payObject, long timeStart, final PayProduct.Loader loader) {
        Log.i(TAG, "loadPayProduct: " + (payObject == null ? "null" : payObject.getClass().getSimpleName()) + " timeStart: " + timeStart);
        if (payObject instanceof Library) {
            ((Library) payObject).purchasePacket(loader);
            return;
        }
        String[] path;
        if (payObject instanceof Content) {
            Content content = (Content) payObject;
            Content main = content.getParent() != null ? content.getParent() : content;
            // A library_id of 0 counts as unset. Content with library 0 whose parent has library
            // 12 resolves to library 12.
            int libraryId = content.library_id != 0 ? content.library_id : main.library_id;
            Library library = Library.getLibrary(libraryId);
            // A library that is known locally answers on its own. Otherwise the server is asked,
            // using the id of the main content rather than of an episode.
            if (library != null) {
                library.purchasePacket(loader);
                return;
            }
            path = new String[]{"contents", main.getStringId(), "purchasepacket_short"};
        } else if (payObject instanceof ChannelList) {
            path = new String[]{"channels", String.valueOf(payObject.getId()), "purchasepacket_short"};
        } else {
            // Any other type, including null, gets an empty array right away, so the loader always
            // hears back.
            if (loader != null) loader.onLoad(new PayProduct[0]);
            return;
        }
        DataSource.call(path, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                IdsShort[] ids;
                try {
                    // Gson returns null for an empty body, and getPayProduct turns that into an
                    // empty array.
                    ids = new Gson().fromJson(body, IdsShort[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // Parse failures reach the loader as code -1 with the exception text.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (loader != null) loader.onLoad(getPayProduct(ids));
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public void subscribe(DataObject obj) {
        subscribe(obj, null);
    }

    /**
     * Opens the payment flow of the app for the item: the offer dialog of a purchase, or the
     * packet payment page of the settings. The result comes back through the launcher.
     */
    public void subscribe(DataObject obj, ActivityResultLauncher<Intent> launcher) {
        // A null item is ignored without any feedback.
        if (obj == null) return;
        Log.i(TAG, "subscribe: " + obj.getClass().getSimpleName() + " id: " + obj.getId());
        if (obj instanceof Purchase) {
            final Purchase purchase = (Purchase) obj;
            // The main loader is shown before the request, and each callback hides it again.
            GlobalVar.GlobalVars().action("show_main_loader", 0);
            PurchaseOffer.call(purchase.getStringId(), new PurchaseOffer.LoaderOne() {
                @Override
                public void onLoad(PurchaseOffer offer) {
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    // If no activity exists when the offer arrives, nothing is shown.
                    if (WinTools.getActivity() == null) return;
                    OfferDialog dialog = new OfferDialog(WinTools.getActivity());
                    dialog.setPurchaseOffer(offer, purchase);
                    dialog.show();
                }

                @Override
                public void onError(int code, Message message) {
                    GlobalVar.GlobalVars().action("hide_main_loader", 0);
                    GlobalVar.GlobalVars().error(message, 2);
                }
            });
            return;
        }
        Activity activity = WinTools.CurrentActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, ActivityManager.settingsActivity);
        intent.putExtra("page", 202);
        // The same object is passed under both "obj" and "packet".
        intent.putExtra("obj", obj);
        intent.putExtra("packet", obj);
        // QuickPackets is checked first, so its totalPrice wins. Other items that are not a
        // PayProduct carry no price.
        if (obj instanceof QuickPackets)
            intent.putExtra("price", ((QuickPackets) obj).totalPrice);
        else if (obj instanceof PayProduct)
            intent.putExtra("price", ((PayProduct) obj).price);
        // The launcher is used when one is given. Otherwise the result goes to the current
        // activity's onActivityResult with request code 100.
        if (launcher != null)
            launcher.launch(intent);
        else
            activity.startActivityForResult(intent, 100);
    }
}
