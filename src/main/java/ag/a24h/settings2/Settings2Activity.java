/*
 * Hosts one settings page per activity instance and picks the page from the int extra "page" in
 * onCreate. showPage looks up a Page in the static pages table, creates its fragment by
 * reflection, passes an optional "url" argument from textUrl, reports the page's statName to
 * Metrics and puts the fragment into settings_container. Pages open further pages as new
 * Settings2Activity instances for result. onActivityResult relays some result codes back up that
 * chain by finishing. The nested PromoResultFragment moves through pages 401, 411 and 412,
 * replacing its own activity each time.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.ProfileFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsEnterFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsExitFragment;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.events.ActivityResult;
import ag.common.models.JObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

/**
 * The older settings, one page per activity: started with the extra "page" (see getPage), it puts
 * the fragment of that page into settings_container. Pages open the next page as a new
 * Settings2Activity for result; a result other than "none" is handed back down the chain. Each page
 * has a metrics name (statName), which the newer settings panes use as well.
 */
public class Settings2Activity extends EventsActivity {
    private final static String TAG = Settings2Activity.class.getSimpleName();

    /**
     * One settings page: its id (the "page" extra), metrics name and fragment.
     */
    public static class Page {
        public final int id;
        public final String statName;
        public final Class<? extends Fragment> fragment;

        public Page(int id, String statName, Class<? extends Fragment> fragment) {
            this.id = id;
            this.statName = statName;
            this.fragment = fragment;
        }
    }

    /**
     * Table of every known page, keyed by id and filled once by the static block below; a second
     * page() call with the same id would replace the earlier entry.
     */
    private static final HashMap<Integer, Page> pages = new HashMap<>();

    private static void page(int id, String statName, Class<? extends Fragment> fragment) {
        pages.put(id, new Page(id, statName, fragment));
    }

    static {
        page(0, "settings", SettingsMainFragment.class);
        page(1, "settings_general", GeneralFragment.class);
        page(2, "settings_subscriptions", SubscriptionsFragment.class);
        page(3, "settings_payment", PaymentFragment.class);
        page(4, "settings_promocode", PromocodeFragment.class);
        page(5, "settings_restrictions", RestrictionsFragment.class);
        page(6, "settings_support", SettingsSupportFragment.class);
        page(7, "settings_exit", SettingsExitFragment.class);
        page(8, "settings_profiles", ProfileFragment.class);
        page(9, "settings_language", LanguageFragment.class);
        // tariffs and packets
        page(201, "settings_tariffs", PacketQuickFragment.class);
        // Several ids share one fragment class (202, 301 and 304 all use PaymentSystemFragment);
        // here only the id and statName tell them apart.
        page(202, "settings_packet_payment", PaymentSystemFragment.class);
        // money
        page(301, "settings_payment_balance", PaymentSystemFragment.class);
        page(302, "settings_payment_phone", PaymentPhoneFragment.class);
        page(303, "settings_payment_card", PaymentCardFragment.class);
        page(304, "settings_payment_system", PaymentSystemFragment.class);
        page(305, "settings_payment_linked_card", PaymentLinkedCardFragment.class);
        page(310, "settings_payment_amount", PaymentAmountFragment.class);
        page(320, "settings_payment_process", PaymentProcessFragment.class);
        // Ids 320, 321 and 322 share both fragment and statName, so Metrics reports all three
        // under the same name.
        page(321, "settings_payment_process", PaymentProcessFragment.class);
        page(322, "settings_payment_process", PaymentProcessFragment.class);
        page(342, "settings_packet_phone", PaymentPhoneFragment.class);
        page(343, "settings_packet_card", PaymentCardFragment.class);
        // promo codes
        page(401, "settings_promocode_confirm", PromoResultFragment.class);
        page(411, "settings_promocode_ok", PromoResultFragment.class);
        page(412, "settings_promocode_failed", PromoResultFragment.class);
        // parental control
        page(502, "settings_parent_control", ParentControlFragment.class);
        // texts
        page(601, "settings_agreement", SettingsTextViewFragment.class);
        page(602, "settings_terms", SettingsTextViewFragment.class);
        page(603, "settings_privacy", SettingsTextViewFragment.class);
    }

    /**
     * The page of id; unknown ids give a page named after the id, with no fragment.
     */
    public static Page getPage(long id) {
        // The long id is narrowed to int before the lookup, so only values that fit in an int can
        // match a table entry.
        Page page = pages.get((int) id);
        // The fallback has a null fragment, which makes showPage log "unknown page" and finish the
        // activity; for example, id 99 gives statName "settings_99".
        if (page == null) page = new Page((int) id, "settings_" + id, null);
        return page;
    }

    /**
     * Stays 0, the main settings page, when the starting intent has no "page" extra.
     */
    protected int pageId = 0;
    /**
     * The fragment shown now; dispatchKeyEvent offers Back presses to it first.
     */
    protected Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);
        pageId = getIntent().getIntExtra("page", 0);
        Log.i(TAG, "page: " + pageId);
        showPage(pageId);
    }

    protected void showPage(int id) {
        Page page = getPage(id);
        Class<? extends Fragment> cls = page.fragment;
        // Page 7 is the sign-in page for guests.
        if (id == 7 && Users.isGuest()) cls = SettingsEnterFragment.class;
        if (cls == null) {
            Log.i(TAG, "unknown page: " + id);
            finish();
            return;
        }
        try {
            // Reflection needs an accessible no-argument constructor; if it is missing, the
            // activity closes instead of showing an empty container.
            fragment = cls.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            Log.i(TAG, "page " + id + ": " + e);
            finish();
            return;
        }
        String url = textUrl(id);
        // For 601–603 with no network loaded, textUrl returns "" rather than null, so the fragment
        // still gets a "url" argument, just an empty one.
        if (url != null) {
            Bundle args = new Bundle();
            args.putString("url", url);
            fragment.setArguments(args);
        }
        // The page view is counted before the fragment transaction is committed.
        Metrics.pageIndex(page.statName);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment, cls.getName())
                .commitAllowingStateLoss();
        if (fragment instanceof Common)
            new Handler().postDelayed(((Common) fragment)::focus, 100);
    }

    /**
     * The text of the agreement pages comes from the network settings.
     */
    protected static String textUrl(int id) {
        // Without network settings, ids 601–603 give "" and every other id gives null; with them,
        // for example, 602 returns Users.network.terms.
        if (Users.network == null) return id >= 601 && id <= 603 ? "" : null;
        switch (id) {
            case 601:
                return Users.network.agreement;
            case 602:
                return Users.network.terms;
            case 603:
                return Users.network.privacy;
        }
        return null;
    }

    /**
     * A result of a page opened from here is passed back to the page that opened this one; the
     * fragments see it as "on_activity_result".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + requestCode + " result: " + resultCode);
        // The current page is told to refresh first, whatever the result code, including a cancel.
        action("update_view", resultCode);
        // RESULT_CANCELED, ActivityResult.none and RESULT_OK stop here. Any other code is set as
        // this activity's result and the activity finishes, so it moves up one level; each
        // Settings2Activity in the chain repeats this until a page stops it.
        if (resultCode != RESULT_CANCELED && resultCode != ActivityResult.none.index() && resultCode != RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving any page but the main one is counted as a back move to "settings", the statName
        // of page 0.
        if (pageId != 0) Metrics.back(getPage(0).statName);
        super.onBackPressed();
    }

    @Override
    public void call(String event, long value, JObject obj) {
        super.call(event, value, obj);
        switch (event) {
            // Both events finish only this activity; pages further down the chain stay open.
            case "close_settings":
            case "exit_settings":
                finish();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only Back key presses, on key down, are offered to the fragment, and only when it is a
        // Common; if the fragment returns true, the activity's own Back handling is skipped.
        if (event.getAction() == KeyEvent.ACTION_DOWN && GlobalVar.isBack(event) && fragment instanceof Common
                && ((Common) fragment).dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Pages 401 (confirm the promo code), 411 (activated) and 412 (not accepted).
     */
    public static class PromoResultFragment extends Base24hFragment {
        protected int page;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without an attached activity an empty intent is used, so the page falls back to the
            // 412 default below.
            Intent intent = getActivity() == null ? new Intent() : getActivity().getIntent();
            page = intent.getIntExtra("page", 412);
            // 401 shows the confirm layout, 411 the success layout, and every other value the
            // failure layout.
            int layout = page == 401 ? R.layout.fragment_promocode_confirm
                    : page == 411 ? R.layout.fragment_promocode_ok : R.layout.fragment_promocode_faild;
            mMainView = inflater.inflate(layout, container, false);
            init();
            TextView message = mMainView.findViewById(R.id.message);
            Object obj = intent.getSerializableExtra("obj");
            switch (page) {
                case 401:
                    if (obj instanceof PromoKeys.PromoKeysCheckResult && ((PromoKeys.PromoKeysCheckResult) obj).description != null)
                        message.setText(((PromoKeys.PromoKeysCheckResult) obj).description);
                    // Accept sends the code from the "value" extra to activate; decline just
                    // closes this page.
                    mMainView.findViewById(R.id.settings_accept).setOnClickListener(v -> activate(intent.getStringExtra("value")));
                    mMainView.findViewById(R.id.settings_decline).setOnClickListener(v -> close());
                    break;
                case 411:
                    if (obj instanceof PromoKeys.PromoKeysResult && ((PromoKeys.PromoKeysResult) obj).description != null)
                        message.setText(((PromoKeys.PromoKeysResult) obj).description);
                    else
                        message.setText(R.string.ok_promo_code);
                    mMainView.findViewById(R.id.settings_ok).setOnClickListener(v -> close());
                    // The new subscriptions are loaded for the rest of the app.
                    GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                        @Override
                        public void onLoad() {
                        }

                        @Override
                        public void onInfo(String value) {
                        }

                        @Override
                        public void onError(int code, Message msg) {
                        }
                    });
                    break;
                default:
                    // Covers 412 and any page id other than 401 and 411; the server message is
                    // preferred, and the fixed error string is used when there is none.
                    Object error = intent.getSerializableExtra("message");
                    if (error instanceof Message && ((Message) error).getMessage() != null)
                        message.setText(((Message) error).getMessage());
                    else
                        message.setText(R.string.error_promo_code);
                    mMainView.findViewById(R.id.settings_ok).setOnClickListener(v -> close());
                    break;
            }
            return mMainView;
        }

        protected void activate(String value) {
            // Nothing happens if there is no code or the fragment is detached.
            if (value == null || getActivity() == null) return;
            // The code is upper-cased before it is sent; success leads to page 411 with the
            // result, and an error leads to 412 with the message.
            PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
                @Override
                public void onLoad(PromoKeys.PromoKeysResult code) {
                    next(411, code, null, value);
                }

                @Override
                public void onError(int errCode, Message message) {
                    next(412, null, message, value);
                }
            });
        }

        /**
         * Replaces the current page rather than stacking on it: the new activity is started and
         * this one finished, so Back from the result page does not return to the confirm page.
         */
        protected void next(int page, PromoKeys.PromoKeysResult code, Message message, String value) {
            if (getActivity() == null) return;
            Intent intent = new Intent(getActivity(), Settings2Activity.class);
            intent.putExtra("page", page);
            if (code != null) intent.putExtra("obj", code);
            if (message != null) intent.putExtra("message", message);
            intent.putExtra("value", value);
            getActivity().startActivityForResult(intent, 1);
            getActivity().finish();
        }

        protected void close() {
            if (getActivity() != null) getActivity().finish();
        }

        @Override
        public boolean focus() {
            if (mMainView == null) return false;
            // Page 401 focuses Accept; pages 411, 412 and any other use the OK button.
            View button = mMainView.findViewById(page == 401 ? R.id.settings_accept : R.id.settings_ok);
            return button != null && button.requestFocus();
        }
    }
}
