/*
 * Keeps a list of gift tasks for each page key. check first loads the current user, then takes the
 * first task whose condition holds and activates its promo key. It then reports the most relevant
 * paid purchase or base subscription to a GiftCheckTask. Control runs check → Users.self →
 * checkTask → getGift → PromoKeys.active → showGift → onCheck, and every failure along the way
 * ends in onCheck(false, ...). Managers are cached statically by page key, so tasks added once
 * stay visible to later getInstance calls with the same key.
 */
package ag.a24h.Managers;

import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.Users;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.Purchase;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import java.util.ArrayList;
import java.util.HashMap;

public class GiftManager extends Manager {
    /**
     * Process-wide cache holding one manager per page key; entries are never removed here.
     */
    private static final HashMap<String, GiftManager> giftManagers = new HashMap<>();

    /**
     * Task order matters: checkTask uses the first task whose condition holds, so earlier tasks
     * win when several match.
     */
    protected ArrayList<GiftTask> tasks = new ArrayList<>();

    public void add(GiftTask task) {
        tasks.add(task);
    }

    /**
     * Creates the manager lazily on first request; for example, two calls with the same key return
     * one object, so tasks added through the first call are seen by the second.
     */
    public static GiftManager getInstance(String pageIndex){
        if (giftManagers.get(pageIndex) == null) {
            giftManagers.put(pageIndex, new GiftManager());
        }
        return giftManagers.get(pageIndex);
    }

    /**
     * The loaded user object is not read; a successful load only gates checkTask. A failed load
     * reports false with both buy and task null.
     */
    public void check(GiftCheckTask giftCheckTask){
        // Выполняем проверки
        Users.self(new Users.UserLoad() {
            @Override
            public void onLoad(Users users) {
                checkTask(giftCheckTask);
            }

            @Override
            public void onError(int code, Message error) {
                giftCheckTask.onCheck(false, null, null);
            }
        });
    }

    /**
     * Evaluates the conditions live on each call; an empty task list yields false.
     */
    public boolean exist(){
        boolean result = false;
        for ( GiftTask giftTask: tasks) {
            if (giftTask.check.exist()){
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Stops at the first matching task; when nothing matches, including an empty list, it reports
     * false with a null task.
     */
    private void checkTask(GiftCheckTask giftCheckTask) {
        boolean isNotFind = true;
        for ( GiftTask giftTask: tasks ) {
            if (giftTask.check.exist()){
                getGift(giftTask, giftCheckTask);
                isNotFind = false;
                break;
            }
        }

        if ( isNotFind ) {
            giftCheckTask.onCheck(false, null, null);
        }
    }

    /**
     * Which record is reported depends on whether the provider has purchases. Both branches report
     * true even when no record qualifies, with a null buy.
     */
    protected void showGift(GiftTask task, GiftCheckTask giftCheckTask) {
        if(Users.Provider.isHavePurchases()){
            Purchase.load(new Purchase.Loader() {
                @Override
                public void onLoad(Purchase[] purchases) {
                    // Выполняем проверки для последней покупки
                    Purchase last_buy = null;
                    // Keeps the paid purchase with a subscription whose endAt is latest. Because
                    // the comparison is strict, the earlier purchase stays when two end dates are
                    // equal. Purchases without a subscription or without endAt are skipped.
                    for (Purchase purchase: purchases) {
                        if (purchase.getSubscription() != null && purchase.isPayed() &&
                                purchase.getSubscription().endAt != null &&
                                ((last_buy == null)
                                        || (last_buy.getSubscription().endAt.getTime() < purchase.getSubscription().endAt.getTime())
                                )
                        ) {
                            last_buy = purchase;
                        }
                    }

                    giftCheckTask.onCheck(true, last_buy, task);
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 2);
                    giftCheckTask.onCheck(false, null,task);
                }
            });
        } else {
            Users.subscriptions(new Subscription.Loader() {
                @Override
                public void onLoad(Subscription[] data) {
                    // Выполняем проверки для последней базовой подписки
                    Subscription last_buy = null;
                    // Unlike the purchase branch, this keeps the last base subscription in array
                    // order, not the one with the latest date.
                    for (Subscription subscription: data) {
                        if (subscription.packet != null && subscription.packet.base) {
                            last_buy = subscription;
                        }
                    }

                    giftCheckTask.onCheck(true, last_buy, task);
                }

                @Override
                public void onError(int code, Message error) {
                    GlobalVar.GlobalVars().error(error, 2);
                    giftCheckTask.onCheck(false, null,task);
                }
            });
        }
    }

    /**
     * The key is upper-cased before activation, so it must be non-null. Success leads to showGift,
     * and failure reports false together with the task.
     */
    protected void getGift(GiftTask task, GiftCheckTask giftCheckTask) {
        PromoKeys.active(task.getKey().toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
            @Override
            public void onLoad(PromoKeys.PromoKeysResult data) {
                showGift(task, giftCheckTask);
            }

            @Override
            public void onError(int code, Message error) {
                giftCheckTask.onCheck(false, null,task);
            }
        });
    }

    public interface GiftCheckTask {
        /**
         * result is false on any failed step; buy may still be null when result is true.
         */
        void onCheck(boolean result, DataObject buy, GiftTask giftTask);
    }

    public interface GiftExist {
        boolean exist();
    }

    /**
     * Only key and check are read inside this manager; name, res and show are exposed through
     * getters for callers.
     */
    public static class GiftTask {
        protected String name;
        protected String key;
        /**
         * Called by exist and checkTask on each evaluation, so the result may change between
         * calls.
         */
        protected GiftExist check;
        private final int res;
        private final boolean show;

        public boolean isShow() {
            return show;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int getRes() {
            return res;
        }

        public GiftTask(String name, String key, GiftExist check, int res, boolean show) {
            this.name = name;
            this.key = key;
            this.check = check;
            this.res = res;
            this.show = show;
        }
    }
}
