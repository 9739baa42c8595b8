package ag.common.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;

import android.util.Log;

/**
 * The app-wide loader of the data the screens start from: the user, the subscriptions and
 * purchases, the profiles, the channel and category lists. start(TaskType) reloads the part a
 * change touched (payment after a purchase or promo code, profile after a profile switch...).
 */
public class GlobalDataLoader extends DataLoader {
    private final static String TAG = GlobalDataLoader.class.getSimpleName();

    private static GlobalDataLoader instance;

    public static GlobalDataLoader getInstance() {
        if (instance == null) instance = new GlobalDataLoader();
        return instance;
    }

    @Override
    protected void initTasks() {
        Add(userTask().setTaskTypes(new TaskType[]{TaskType.payment, TaskType.profile, TaskType.v2, TaskType.v3}));
        Add(subscriptionsTask().setTaskTypes(new TaskType[]{TaskType.payment, TaskType.v2}));
        Add(purchasesTask().setTaskTypes(new TaskType[]{TaskType.payment, TaskType.v3}));
        Add(profilesTask().setTaskTypes(new TaskType[]{TaskType.profile}));
        Add(channelsTask().setTaskTypes(new TaskType[]{TaskType.profile, TaskType.language, TaskType.v3}));
        Add(categoriesTask().setTaskTypes(new TaskType[]{TaskType.language, TaskType.v3}));
        Add(librariesTask().setTaskTypes(new TaskType[]{TaskType.payment, TaskType.v2}));
    }

    private static String text(int id) {
        return WinTools.getString(id);
    }

    // <editor-fold desc="tasks, also used by DataMain">

    /**
     * users/self: the current user.
     */
    public static DataTask userTask() {
        return new DataTask(text(R.string.b_load_user)) {
            @Override
            protected void run() {
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        Log.i(TAG, "user loaded");
                        if (dataLoader != null) dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null) dataLoader.onError(code, message);
                    }
                });
            }
        };
    }

    /**
     * The subscriptions of the user, kept by Billing (DataMain reads its tariffs from there).
     */
    public static DataTask subscriptionsTask() {
        return new DataTask(text(R.string.b_load_subscriptions)) {
            @Override
            protected void run() {
                Users.subscriptions(new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] data) {
                        Log.i(TAG, "subscriptions: " + (data == null ? 0 : data.length));
                        Billing.getInstance().setSubscription(data);
                        if (dataLoader != null) dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null) dataLoader.onError(code, message);
                    }
                });
            }
        };
    }

    /**
     * The purchases, for providers that sell them; others complete at once.
     */
    public static DataTask purchasesTask() {
        return new DataTask(text(R.string.b_load_purchases)) {
            @Override
            protected void run() {
                if (!Users.Provider.isHavePurchases()) {
                    if (dataLoader != null) dataLoader.onLoad();
                    return;
                }
                Purchase.load(new Purchase.Loader() {
                    @Override
                    public void onLoad(Purchase[] purchases) {
                        Log.i(TAG, "purchases: " + (purchases == null ? 0 : purchases.length));
                        if (dataLoader != null) dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null) dataLoader.onError(code, message);
                    }
                });
            }
        };
    }

    /**
     * The profiles of the account.
     */
    public static DataTask profilesTask() {
        return new DataTask(text(R.string.b_load_profiles)) {
            @Override
            protected void run() {
                Profiles.list(new Profiles.LoadProfiles() {
                    @Override
                    public void onLoad(Profiles[] profiles) {
                        Log.i(TAG, "profiles: " + (profiles == null ? 0 : profiles.length));
                        if (dataLoader != null) dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null) dataLoader.onError(code, message);
                    }
                });
            }
        };
    }

    /**
     * The channel list of the current profile, loaded again from the server.
     */
    public static DataTask channelsTask() {
        return new DataTask(text(R.string.b_load_channels)) {
            @Override
            protected void run() {
                ChannelList.load(true, new ChannelList.Loader() {
                    @Override
                    public void onLoad(ChannelList[] channels) {
                        Log.i(TAG, "channels: " + (channels == null ? 0 : channels.length));
                        if (dataLoader != null) dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null) dataLoader.onError(code, message);
                    }
                });
            }
        };
    }

    /**
     * The channel categories.
     */
    public static DataTask categoriesTask() {
        return new DataTask(text(R.string.b_load_categories)) {
            @Override
            protected void run() {
                CategoryList.load(new CategoryList.Loader() {
                    @Override
                    public void onLoad(CategoryList[] categories) {
                        Log.i(TAG, "categories: " + (categories == null ? 0 : categories.length));
                        if (dataLoader != null) dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null) dataLoader.onError(code, message);
                    }
                });
            }
        };
    }

    /**
     * The libraries and the user's own ones, from which a content's metadata plays (Library.getLibrary).
     */
    public static DataTask librariesTask() {
        return new DataTask(text(R.string.b_load_libraries)) {
            @Override
            protected void run() {
                Library.Loader self = new Library.Loader() {
                    @Override
                    public void onLoad(Library[] libraries) {
                        if (dataLoader != null) dataLoader.onLoad();
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (dataLoader != null) dataLoader.onError(code, message);
                    }
                };
                Library.load(new Library.Loader() {
                    @Override
                    public void onLoad(Library[] libraries) {
                        Library.loadSelf(self);
                    }

                    @Override
                    public void onError(int code, Message message) {
                        self.onError(code, message);
                    }
                });
            }
        };
    }

    // </editor-fold>
}
