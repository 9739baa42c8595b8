/*
 * Presents a purchase dialog for one payable item, which is a Content, Library or ChannelList set
 * before showing. show() asks Billing for the item's products, numbers them and stores them in
 * purchases, and only then calls innerShow, whose super.show() runs onCreate. onCreate hands the
 * products to the PayFragment found in the host activity, optionally previews the content or
 * channel, and installs selection dimming. Payment outcomes arrive as events in onEvent, and
 * dismiss() animates out, removes the fragment and closes after a delay. getPosition() is shared
 * by the dimming listener and the DPAD_LEFT handling.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

public class PayDialog extends EventDialog {
    private static final String TAG = "PayDialog";
    /**
     * Set to true when the dialog closes because another object is being started, so a caller can
     * read getSkip() to tell that close apart from a plain cancel or a finished payment.
     */
    private boolean skip = false;

    public PayDialog(EventsHandler activity) {
        super(activity);
    }

    public boolean getSkip() {
        return skip;
    }

    /**
     * Read only in onCreate, so it must be set before show(); when false the content view is
     * hidden and no preview is built.
     */
    protected boolean showContent = false;

    public void setShowContent(boolean show) {
        showContent = show;
    }

    /**
     * Passed to Billing along with the item; it stays 0 unless setChannelList sets it.
     */
    protected long timeStart = 0;

    /**
     * The item being paid for; it drives the Billing request, the metrics event, the empty-tariff
     * title and the choice of preview.
     */
    protected DataObject payObject;
    protected FrameLayout back;

    protected Content content;

    public void setContent(Content o) {
        // Both fields are set so onCreate can tell a content purchase (content non-null) from a
        // library or channel one.
        payObject = content = o;
    }

    public void setLibrary(Library o) {
        payObject = o;
    }

    public void setChannelList(ChannelList o, long timeStart) {
        payObject = o;
        this.timeStart = timeStart;
    }

    protected LinearLayout allProperty;
    protected ListRowPresenter.ViewHolder viewHolder;
    protected RowPresenter.ViewHolder currentRow;

    /**
     * Global switch checked in show(); when false the dialog cancels without loading products.
     */
    public static boolean allowPay = true;
    /**
     * Filled by the loader in show() before innerShow, holding either PayProduct or QuickPackets
     * entries; onCreate wraps it with Arrays.asList, so it has to be assigned by then.
     */
    protected DataObject[] purchases;
    protected PayFragment payListFragment;

    protected FrameLayout productPreview;
    protected ImageView productPreviewSrc;

    protected FrameLayout bgOver;
    protected LinearLayout contentView;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        balance = findViewById(R.id.balance);
        showBalance = getContext().getResources().getBoolean(R.bool.show_balance);
        Log.i(TAG,"showBalance: " + showBalance);
        balance.setVisibility(showBalance ? View.VISIBLE : View.GONE);
        balanceView = findViewById(R.id.balance_value);
        bgOver = findViewById(R.id.bg_over);

        if (!"pay".equals(Metrics.getCurrentPage()))
            Metrics.pageIndex("pay");

        initWindow();

        contentView = (LinearLayout) findViewById(R.id.content_view);
        back = findViewById(R.id.back);
        allProperty = (LinearLayout) findViewById(R.id.all_property);
        productPreview = findViewById(R.id.productPreviewContainer);
        productPreviewSrc = (ImageView) findViewById(R.id.productPreview);

        // The list fragment lives in the host activity's fragment manager rather than in the
        // dialog, which is why dismiss() removes it explicitly.
        payListFragment = (PayFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.pay_list_fragment);
        ArrayList<DataObject> objects = new ArrayList<>(Arrays.asList(purchases));
        // One extra WidthEmpty entry with id -1 is appended after the products, so the adapter
        // holds purchases.length + 1 items.
        objects.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));
        payListFragment.setData(objects.toArray(new DataObject[0]));

        if (payObject instanceof Library)
            Metrics.event("pay_library", payObject.getId());
        else if (payObject instanceof Content)
            Metrics.event("pay_content", payObject.getId());
        else if (payObject instanceof ChannelList)
            Metrics.event("pay_channel", payObject.getId());

        // A content preview takes priority over a channel preview; a library gets neither, but the
        // back panel still fades in.
        if (showContent) {
            if (content != null) {
                showContent();
            } else if (payObject instanceof ChannelList) {
                showChannel();
            }
            back.animate().alpha(1).setDuration(500).start();
        } else {
            contentView.setVisibility(View.GONE);
        }

        // Runs after setData so the selection listener is installed on a fragment that already has
        // its cards.
        setup();

        if (showBalance) {
            showBalance();
        }

    }

    protected void showBalance(){
        // Balance is loaded only when the user may pay and the resource flag allows it; otherwise
        // the block stays hidden.
        if(Users.allowPayment()  && showBalance) {
            Users.Balance.load(new Users.Balance.Load() {
                @Override
                public void onLoad(Users.Balance balanceItem) {
                    if (balance != null) {
                        // The load is asynchronous; if the dialog has lost its activity by then,
                        // the block is hidden instead of filled.
                        if (getActivity() != null) {
                            balance.setVisibility(View.VISIBLE);
                            balanceView.setText(WinTools.getContext().getString(R.string.settings_packet_balans_value, Constants.amount(balanceItem.balance)));
                        } else
                            balance.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onError(int code, Message message) {
                    // On failure the block stays visible with a dash in place of the amount.
                    balance.setVisibility(View.VISIBLE);
                    balanceView.setText(WinTools.getContext().getString(R.string.settings_payment_balans_value, "-"));
                }
            });
        }else
            findViewById(R.id.balance).setVisibility(View.GONE);

    }

    protected void setup() {
        // On every selection the whole product list is walked and each visible card's alpha is set
        // by comparing its assigned number with the selected position, e.g. with position 2,
        // products numbered 0 and 1 drop to 0.25 and the rest stay at 1.
        payListFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            currentRow = rowViewHolder;
            int ps = getPosition();
            for (DataObject product : purchases) {
                viewHolder = (ListRowPresenter.ViewHolder) rowViewHolder;
                if (viewHolder == null)
                    continue;
                // Items before the selected position are dimmed
                if (product instanceof PayProduct) {
                    PayProduct pay = (PayProduct) product;
                    Log.i(TAG,"ps: "+ ps+" index: "+pay.index);
                    // Cards scrolled out of the row have no view holder and are skipped, so they
                    // keep whatever alpha they had.
                    RecyclerView.ViewHolder holder = viewHolder.getGridView().findViewHolderForItemId(pay.getId());
                    if (holder != null) {
                        holder.itemView.setAlpha( pay.index<ps?0.25f:1 );
                    }
                }
                if (product instanceof QuickPackets) {
                    QuickPackets pay = (QuickPackets) product;
                    Log.i(TAG,"QuickPackets  > ps: "+ ps+" index: "+pay.id);
                    RecyclerView.ViewHolder holder = viewHolder.getGridView().findViewHolderForItemId(pay.getId());
                    if (holder != null) {
                        // QuickPackets carry their load order in id rather than index, since
                        // show() numbers them through that field.
                        holder.itemView.setAlpha( pay.id<ps?0.25f:1 );
                    }
                }
            }
        });
    }

    protected void showChannel(){
        findViewById(R.id.channel_preview).setVisibility(View.VISIBLE);
        // Only reached from onCreate when payObject is a ChannelList, so the cast holds.
        ChannelList channel = (ChannelList) payObject;
        Metrics.event("pay_channel", channel.getId());
        channel.image( (ImageView) findViewById(R.id.logo_purchase), 120, 68);
        ((TextView) findViewById(R.id.title_purcase)).setText(channel.name);

        findViewById(R.id.hd).setVisibility(channel.isHd ? View.VISIBLE : View.GONE);


        // The background comes from the channel's current schedule entry and is loaded
        // asynchronously; errors leave the preview image as it was.
        channel.currentSchedule(new Content.LoaderScheduleContent() {
            @Override
            public void onLoad(Content channel, ScheduleContent sc) {
                String baseImage = channel.getBackground(900, 506);
                ImageView image = findViewById(R.id.channelProductPreview);
                if (null != baseImage && !baseImage.isEmpty()) {
                    Picasso.get().load(baseImage).noFade().priority(Picasso.Priority.HIGH).into(image);
                }
            }
            @Override
            public void onError(int code, Message message) {
            }
        });

    }

    protected void showContent(){
        // When the content has a parent, the parent is shown and its background is used instead of
        // the item itself.
        Content c = (content.getParent() == null) ? content : content.getParent();

        findViewById(R.id.content_preview).setVisibility(View.VISIBLE);
        allProperty.setVisibility(View.GONE);

        c.showContent(contentView,null);

        // The preview frame is resized to 900 by 506 scaled units to match the size requested for
        // the background image.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) productPreview.getLayoutParams();
        params.width = GlobalVar.scaleVal(900);
        params.height = GlobalVar.scaleVal(506);
        productPreview.setLayoutParams(params);
        productPreview.invalidate();


        String baseImage = c.getBackground(900, 506);
        if (null != baseImage) {
            Picasso.get().load(baseImage).noFade().priority(Picasso.Priority.HIGH)
                    .into(productPreviewSrc);
        }
    }

    /**
     * Used after an offer is cancelled, after the payment error alert closes, and on an explicit
     * restore request; it returns focus to the product row.
     */
    protected void payRestoreFocus(){
        // Reports returning to the pay page only when metrics has moved away from it, so repeated
        // restores don't log duplicate back events.
        if (!"pay".equals(Metrics.getCurrentPage()))
            Metrics.back("pay");

        if (viewHolder != null && viewHolder.view != null) {
            viewHolder.view.requestFocus();
        }
    }

    protected void onEvent(String event, long index, Intent intent) {
        super.onEvent(event, index, intent);
        switch (event) {
            case "offer_cancel":
            case "pay_restore_focus":
                payRestoreFocus();
                break;
            case "start_object":
            case "deep_start":{
                // The flag is set before dismiss so it is already true when the dismissal
                // completes.
                skip = true;
                dismiss();
                break;
            }
            case "payment_error": {
                // The error Message arrives as a serializable "obj" extra; a missing extra shows
                // nothing and leaves focus where it is.
                Message err = (Message) intent.getSerializableExtra("obj");
                if (err != null) {
                            Metrics.pageIndex("payment_error");
                            BaseDialog.alert(getContext().getString(R.string.payment_error_title),
                                    err.error.message,
                                    getContext().getString(R.string.dialog_ok),
                                    new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            payRestoreFocus();
                                        }

                                        @Override
                                        public void onCancel() {
                                            payRestoreFocus();
                                        }
                                    }
                            ).show();

                    }
                break;
            }
            case "payment_success": {
                // The payment data reload runs first and the dialog closes only when it ends,
                // whether it loads or fails.
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        dismiss();
                    }
                    @Override
                    public void onError(int code, Message message) {
                        dismiss();
                    }
                    @Override
                    public void onInfo(String status) {

                    }
                });

                break;
            }
            default: break;
        }
    }

    /**
     * Returns the adapter position of the selected card, 0 when a card is selected but the
     * fragment's adapter is unavailable, and -1 when nothing is selected yet.
     */
    public int getPosition(){

        if( currentRow!=null && (currentRow.getSelectedItem() instanceof DataObject ) ){
            DataObject obj = (DataObject) currentRow.getSelectedItem();
            if( payListFragment!=null && payListFragment.dataObjectAdapter!=null  )
                return payListFragment.dataObjectAdapter.getPosition(obj.getId());
            return 0;
        }

        return -1;
    }

    public boolean dispatchKeyEvent(KeyEvent ev) {
        boolean used = false;
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            switch (ev.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // Left on the first card (position 0) cancels the dialog and consumes the key;
                    // anywhere else, including -1 before any selection, the key goes to the
                    // default handling.
                    if( getPosition()==0 ) {
                        cancel();
                        used = true;
                    }
                    break;
                }
                default: break;
            }
        }
        return used || super.dispatchKeyEvent(ev);
    }

    protected FrameLayout balance;
    protected TextView balanceView;
    protected boolean showBalance = true;

    /**
     * Signals all_property_visible 0, shows the dialog, hides the global loader, then after 300 ms
     * slides the product list up from a scaled 100 offset while fading it and the main panel in
     * over 300 ms.
     */
    protected void innerShow(){
        action("all_property_visible", 0);
        super.show();
        GlobalVar.GlobalVars().action("hide_main_loader", 0);

        new Handler().postDelayed(() -> {
            FragmentContainerView list = (FragmentContainerView) findViewById(R.id.pay_list_fragment);
            if (list != null) {
                list.setTranslationY(GlobalVar.scaleVal(100));
                list.setAlpha(0);
                list.animate()
                        .translationY(0)
                        .alpha(1)
                        .setDuration(300)
                        .start();
            }
            if (findViewById(R.id.dialog_main) != null)
                findViewById(R.id.dialog_main).animate().alpha(1).setDuration(300).start();
        }, 300);

    };

    /**
     * Shows a "no tariffs" error titled with the item's name (name for channels and content, title
     * for libraries); closing it either way restores the previous metrics page and cancels this
     * dialog.
     */
    protected void empty(long id){
        String title = "";
        if( payObject instanceof ChannelList) title = ((ChannelList) payObject ).name;
        if( payObject instanceof Content ) title = ((Content ) payObject ).name;
        if( payObject instanceof Library ) title = ((Library ) payObject ).title;

        String prevCurrentPage = Metrics.getCurrentPage();

        Metrics.page("pay_tarrif_empty", id);
        // Without a current activity no alert is shown and the pay dialog stays open.
        if( WinTools.CurrentActivity()!=null ){
            ConfirmDialog d = BaseDialog.alertError(title,
                    WinTools.getString(R.string.no_tariffs),
                    WinTools.getString(R.string.dialog_close),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back( prevCurrentPage );
                            cancel();
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back( prevCurrentPage );
                            cancel();
                        }
                    });
            d.setWidth(550);
            d.show();
        }
    }

    /**
     * Shows the global loader and requests products for payObject and timeStart; the dialog itself
     * only appears from the loader callbacks.
     */
    public void show() {
        if (allowPay) {
            GlobalVar.GlobalVars().action("show_main_loader", 1);
            PayProduct.Loader loader = new PayProduct.Loader() {
                @Override
                public void onError(int code, Message message) {
                    // On failure the error is reported, the dialog is shown and then cancelled 100
                    // ms later.
                    GlobalVar.GlobalVars().error(message, 2);
                    PayDialog.this.innerShow();
                    new Handler().postDelayed(() -> {
                        cancel();
                    }, 100);
                }
                @Override
                public void onLoad(PayProduct[] puchases) {

                    Log.i(TAG, "Purchases: " + puchases.length);
                    // Products are numbered 0, 1, 2 and so on in load order; the dimming listener
                    // compares these numbers with the selected position.
                    int i = 0;
                    for( PayProduct p: puchases)
                        p.index = i++;
                    PayDialog.this.purchases = puchases;
                    PayDialog.this.innerShow();

                    // The dialog is already shown at this point, so the empty-tariff alert appears
                    // on top of it.
                    if (puchases.length == 0) {
                        PayDialog.this.empty(payObject.getId());
                        return;
                    }
                }

                @Override
                public void onLoad(QuickPackets[] puchases) {
                    int i = 0;
                    for( QuickPackets p: puchases)
                        p.id = i++;
                    PayDialog.this.purchases = puchases;
                    PayDialog.this.innerShow();

                    if (puchases.length == 0) {
                        PayDialog.this.empty(payObject.getId());
                        return;
                    }
                }
            };
            Billing.getInstance().loadPayProduct(payObject, timeStart, loader);

        } else {
            cancel();
        }
    }

    /**
     * Teardown runs in a fixed order: the list slides down at once over 300 ms, the main panel
     * fades at 300 ms, the fragment is removed and the dialog really dismissed at 600 ms, and at
     * 1500 ms the content and property views are made visible again with all_property_visible 1.
     */
    public void dismiss(){
        new Handler().postDelayed(() -> {
            action("all_property_visible", 1);
            if (contentView != null) this.contentView.setVisibility(View.VISIBLE);
            if (allProperty != null) allProperty.setVisibility(View.VISIBLE);
        }, 1500);

        // Clears the transaction state as soon as dismissal starts, before any of the delayed
        // steps run.
        TransactionManager.getInstance().reset();
        new Handler().postDelayed(() -> {
            if (findViewById(R.id.dialog_main) != null)
                findViewById(R.id.dialog_main).animate().alpha(0).setDuration(400).start();
        }, 300);

        if (findViewById(R.id.pay_list_fragment) != null)
            findViewById(R.id.pay_list_fragment)
                    .animate()
                    .translationY( GlobalVar.scaleVal(100) )
                    .alpha(0)
                    .setDuration(300)
                    .start();


        final FragmentManager fm = ((FragmentActivity)getActivity()).getSupportFragmentManager();
        payListFragment = (PayFragment) fm.findFragmentById(R.id.pay_list_fragment);
        new Handler().postDelayed(() -> {
            if( payListFragment!=null ) {
                // commitAllowingStateLoss lets the removal go through even if the activity has
                // already saved its state by the time the delayed task runs.
                fm.beginTransaction().remove(payListFragment).commitAllowingStateLoss();
            }
            PayDialog.super.dismiss();
        }, 500 + 100);
    }

}
