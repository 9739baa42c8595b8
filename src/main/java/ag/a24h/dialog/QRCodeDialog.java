/*
 * Shows a payment QR code for topping up the first account of Users.user, optionally tied to a
 * packet purchase. The setters are chained before show(), because onCreate reads payForms, price,
 * checkBalance and purchase once to fill the texts and start loading. With a purchase, the balance
 * is fetched first to work out the amount; without one, the price is used directly. loadPrice asks
 * for pay info, turns its transaction id into a QR image address, and load draws that image with
 * Picasso or GlideToVectorYou. Metrics events are sent only while the current metrics page equals
 * key, which show() sets.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.EventsActivity;
import ag.a24h.tools.Constants;
import ag.common.widget.LoadingSpinner;
import ag.counters.Metrics;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou;
import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYouListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class QRCodeDialog extends EventDialog {
    private static final String TAG = QRCodeDialog.class.getSimpleName();

    /**
     * Metrics page name: show() registers it, and every listener below compares the current page
     * against it.
     */
    private final String key = "settings_payment_qrcode";
    protected TextView amount, packet, period, info;
    protected ImageView qrCode;
    protected Button payButton;
    protected Button extButton;
    protected PayForms payForms;
    protected float price;
    protected LoadingSpinner loadingSpinner;
    protected ImageView purchaseImage;

    /**
     * When true, the account balance is subtracted from the packet price before asking for the QR
     * code.
     */
    protected boolean checkBalance = true;
    protected Packet purchase;

    public QRCodeDialog(EventsActivity activity) {
        super(activity);
    }

    /**
     * Setters return this so they can be chained; they must run before show(), because onCreate
     * reads the fields only once.
     */
    public QRCodeDialog setPayForms(PayForms payForms) {
        this.payForms = payForms;
        return this;
    }

    public QRCodeDialog setPrice(float price) {
        this.price = price;
        return this;
    }


    public QRCodeDialog setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_qrcode);
        initWindow();

        amount = findViewById(R.id.amount);
        packet = findViewById(R.id.packet);
        info = findViewById(R.id.info);

        period = findViewById(R.id.period);
        amount.setText(amount.getContext().getResources().getString(R.string.settings_payment_qrcode_price,
                Constants.amount(price)));

        purchaseImage = findViewById(R.id.purchase);
        loadingSpinner = findViewById(R.id.loader);
        qrCode = findViewById(R.id.qrcode);
        payButton = findViewById(R.id.btnNext);
        extButton = findViewById(R.id.btnExit);


        extButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (key.equals(Metrics.getCurrentPage())){
                Metrics.event("focus_cancel");
            }
        });

        extButton.setOnClickListener(v -> {
            if (key.equals(Metrics.getCurrentPage())){
                Metrics.event("click_cancel");
            }
            // cancel() also fires any cancel listener, while the pay button below only dismisses,
            // so a caller can tell the two exits apart.
            cancel();
        });
        payButton.setOnClickListener(v -> {
            if (key.equals(Metrics.getCurrentPage())){
                Metrics.event("click_pay");
            }
            dismiss();
        });
        payButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (key.equals(Metrics.getCurrentPage())){
                Metrics.event("focus_pay");
            }
        });

        // A purchase sends the flow through the balance lookup first, and that lookup ends in
        // loadPrice as well.
        if (purchase != null) {
            iniPacket();
        } else {
            loadPrice(price);
        }

        payButton.requestFocus();

    }


    /**
     * Fills the generic instructions, then requests pay info for the first account. On success,
     * the transaction id is turned into a QR address. On failure, the error icon is shown. In the
     * purchase flow this runs after the packet text is set, so a non-null howToUse replaces that
     * text.
     */
    protected void loadPrice(float amount) {
        if (payForms.howToUse != null ) {
            // The {amount} placeholder gets the amount formatted by Constants.amount.
            String s = payForms.howToUse.replace("{amount}", Constants.amount(amount));
            info.setText(s);
        }

        Users.user.accounts[0].loadPayQR(
                payForms,  amount,
                new Users.Account.PayInfo.load() {
                    @Override
                    public void onLoad(Users.Account.PayInfo data) {
                        // The one-argument loadPayQR returns the QR image address for this
                        // transaction, and load then draws it.
                        QRCodeDialog.this.load(Users.user.accounts[0].loadPayQR(data.transaction.getStringId()));
                    }

                    @Override
                    public void onError(int code, Message message) {
                        error();
                    }
                });
    }

    public QRCodeDialog setPurchase(Packet purchase) {
        this.purchase = purchase;
        return this;
    }

    private void iniPacket() {
        if (purchase != null && purchase.design != null && purchase.design.miniLogo != null) {
            Picasso.get()
                    .load(purchase.design.miniLogo.getUrl(126, 80))
                    .into(purchaseImage);
        }

        Users.Balance.load(new Users.Balance.Load() {
            @Override
            public void onLoad(Users.Balance data) {
                // Example: price 300 and balance 120 give 180 with checkBalance on, or 300 with it
                // off.
                float toPay = QRCodeDialog.this.checkBalance ?
                        price - data.balance : price;
                if (payForms.howToUsePacket != null ) {
                    String s = payForms.howToUsePacket
                            .replace("{packet_name}",purchase.name)
                            .replace("{amount}", Constants.amount(toPay));
                    info.setText(s);
                }
                loadPrice(toPay);

            }

            // If the balance cannot be read, the full price is shown and charged.
            @Override
            public void onError(int code, Message message) {
                if (payForms.howToUsePacket != null ) {
                    String s = payForms.howToUsePacket
                            .replace("{packet_name}", purchase.name)
                            .replace("{amount}", Constants.amount(price));
                    info.setText(s);
                }
                loadPrice(price);
            }
        });

    }


    /**
     * Hides the spinner and puts the error icon in place of the QR code.
     */
    protected void error() {
        loadingSpinner.setVisibility(View.GONE);
        qrCode.setImageResource(R.drawable.alert_error);
    }

    protected void load(String url) {
        Log.i(TAG, "qrcode url: " + url);
        // Only the first pay form decides: "qrcode_png" loads a bitmap, and any other form goes
        // through the vector loader.
        if (payForms.payforms[0].shortname.equals("qrcode_png")){
            showQrImageBitmap(url,qrCode);
        }else {
            showQrImage(url,qrCode);
        }
    }
    private void showQrImageBitmap(String url, ImageView imageView) {
        Target target = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The view is made visible 100 ms after the bitmap arrives and fades to full
                // opacity over 500 ms.
                new Handler().postDelayed(() -> {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.animate()
                            .setDuration(500)
                            .alpha(1)
                            .start();

                }, 100);


                BitmapDrawable drawable = new BitmapDrawable(imageView.getContext().getResources(), bitmap);
                imageView.setImageDrawable(drawable);
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                error();
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        imageView.setTag(target);
        Picasso.get().load(url).into(target);
    }

    private void showQrImage(String url,ImageView imageView) {
        Log.i(TAG, "showQrImage: "+ url);
        // Starting from alpha 0 lets onResourceReady fade the code in instead of having it pop in.
        qrCode.setAlpha(0);
        ((RequestBuilder) GlideToVectorYou.init()
                .with(imageView.getContext())
                .withListener(new GlideToVectorYouListener() {
                    @Override
                    public void onLoadFailed() {
                        Log.i(TAG, "onLoadFailed");
                        error();
                    }

                    @Override
                    public void onResourceReady() {
                        Log.i(TAG, "onResourceReady");
                        qrCode.setVisibility(View.VISIBLE);
                        qrCode.animate().setDuration(500).alpha(1).start();

                    }
                })
                .getRequestBuilder()
                .timeout(20000))
                .load(Uri.parse(url))
                .into(imageView);

    }


    @Override
    public void show() {
        // The page is set before super.show() so it is already current when onCreate installs the
        // listeners.
        Metrics.pageIndex(key);
        super.show();
    }


}
