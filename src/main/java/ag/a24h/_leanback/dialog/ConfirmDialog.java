/*
 * Shows a confirmation dialog whose layout, texts, colors, backgrounds, icon and buttons are set
 * through setters before the first show, because onCreate reads them once to build the views. The
 * OK button forwards to a replaceable click listener, while the close and cancel buttons go
 * through cancel(). A close through either path ends in dismiss(), which calls the optional
 * ConfirmAction: onCancel if cancel() ran earlier, onAccept otherwise. Button focus is logged to
 * Metrics only while the current page is still the one active at creation, and payment events from
 * the event bus close the dialog.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.models.system.ImageScale;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class ConfirmDialog extends EventDialog {
    private ImageScale icon;
    public void setIcon(ImageScale icon) {
        this.icon = icon;
    }

    private static final String TAG = ConfirmDialog.class.getSimpleName();
    /**
     * Unscaled width for the dialog frame, passed through GlobalVar.scaleVal in onCreate; for
     * example 400 becomes scaleVal(400) pixels, and 0 keeps the layout's own width.
     */
    protected int width = 0;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setOnClickListener(android.view.View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The default closes through dismiss(), so it reports onAccept unless cancel() ran before.
     */
    protected android.view.View.OnClickListener onClickListener = view -> {
            dismiss();
        }
    ;

    public void setConfirmAction(BaseDialog.ConfirmAction confirmAction) {
        this.confirmAction = confirmAction;
    }

    protected BaseDialog.ConfirmAction confirmAction;
    /**
     * Maps view id to text, and onCreate calls setText for each entry, so every key must name a
     * TextView in the layout or findViewById returns null and the call throws; colorMaps keeps the
     * same rule.
     */
    protected HashMap<Integer, String> maps = new HashMap<>();

    public void setMaps(HashMap<Integer, String> maps){
        this.maps = maps;
    }

    protected HashMap<Integer, Integer> colorMaps = new HashMap<>();
    public ConfirmDialog setColorMaps(HashMap<Integer, Integer> colorMaps){
        this.colorMaps = colorMaps;
        return this;
    }

    protected HashMap<Integer, Drawable> drawableMaps = new HashMap<>();
    public ConfirmDialog setDrawableMaps(HashMap<Integer, Drawable> drawableMaps){
        this.drawableMaps = drawableMaps;
        return this;
    }

    protected boolean showButtons = true;
    protected boolean actionSelect = false;
    protected boolean showOk = false;
    protected boolean showError = false;
    protected boolean showErrorTitle = false;
    protected boolean showButtonCancel = true;

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
    }

    public ConfirmDialog setActionSelect(boolean actionSelect) {
        this.actionSelect = actionSelect;
        return this;
    }

    public ConfirmDialog setShowOk(boolean showOk){
        this.showOk = showOk;
        return this;
    }

    public ConfirmDialog setShowError(boolean showError){
        this.showError = showError;
        return this;
    }

    public ConfirmDialog setShowErrorTitle(boolean showErrorTitle){
        this.showErrorTitle = showErrorTitle;
        return this;
    }

    public void setShowButtonCancel(boolean showButtonCancel) {
        this.showButtonCancel = showButtonCancel;
    }

    public FrameLayout getDialog() {
        return dialog;
    }

    public boolean getCancelClick() {
        return cancelClick;
    }

    /**
     * Layout inflated by onCreate; subclasses replace it before super.onCreate runs, and it must
     * contain the title and description ids, which are used without null checks.
     */
    protected int res = R.layout.dialog_v3_confirm;

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Set only by the close button, so callers can tell it apart from the cancel button, which
     * also ends in onCancel.
     */
    protected boolean cancelClick = false;
    protected boolean fullScreen = false;

    protected Button buttonOk, buttonCancel, buttonClose;
    protected LinearLayout loadingSpinner;
    protected FrameLayout dialog;
    protected TextView process;


    public ConfirmDialog(EventsHandler handler) {
        super(handler, R.style.main_menu_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setter values are consumed from here on, so they must be set before the first show,
        // which creates the dialog.
        super.onCreate(savedInstanceState);
        setContentView(res);

        loadingSpinner =  findViewById(R.id.loader);
        dialog = findViewById(R.id.dialog);
        process = findViewById(R.id.process);

        initWindow();

        if (dialog != null && width != 0)
            dialog.getLayoutParams().width = GlobalVar.scaleVal(width);

        // Full-screen mode widens the content column to scaleVal(720) and fills the scrim with
        // background_base at full view alpha.
        if (fullScreen){
            LinearLayout content = findViewById(R.id.content);
            content.getLayoutParams().width = GlobalVar.scaleVal(720);

            FrameLayout scrim =  findViewById(R.id.scrim);
            scrim.setAlpha(1f);
            scrim.setBackground(null);
            scrim.setBackgroundColor(WinTools.getContext().getResources().getColor(R.color.background_base));
        }

        for (Map.Entry<Integer, String> m : maps.entrySet()) {
            TextView t = findViewById(m.getKey());
            t.setText(m.getValue());
        }

        for (Map.Entry<Integer, Drawable> m : drawableMaps.entrySet()) {
            View v = findViewById(m.getKey());
            v.setBackground(m.getValue());
        }

        for (Map.Entry<Integer, Integer> m : colorMaps.entrySet()) {
            TextView t = findViewById(m.getKey());
            t.setTextColor(m.getValue());
        }

        // Page active when the dialog was built; the focus handlers compare against it so no focus
        // events are logged once another page has been indexed.
        final String[] page = {Metrics.getCurrentPage()};
        if (findViewById(R.id.buttons) != null)
            findViewById(R.id.buttons).setVisibility( showButtons ? View.VISIBLE : View.GONE);


        // Without buttons the dialog behaves like a toast. It fades over 1000 ms starting at 1000
        // ms, then cancels at 2000 ms, which reports onCancel unless the dialog was closed before.
        if(! showButtons){
            new Handler().postDelayed(() -> {
                findViewById(R.id.main_view_window).animate().alpha(0.0f).setDuration( 1000 ).start();
            }, 1000);
            new Handler().postDelayed(() -> {
                if (isShowing()) cancel();
            }, 2000);
        }

        buttonClose = findViewById(R.id.button_close);
        if( buttonClose != null) {
            if (!showButtonCancel)
                buttonClose.setVisibility(View.GONE);

            buttonClose.setOnClickListener(v -> {
                cancelClick = true;
                cancel();
            });

            buttonClose.setOnFocusChangeListener((view, b) -> {
                if (b && page[0].equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_cancel");
            });
        }

        buttonOk = findViewById( R.id.button_ok ) ;
        buttonCancel = findViewById( R.id.button_cancel ) ;

        // A button_ok must exist in the layout when actionSelect is set, since buttonOk is used
        // here before its null check.
        if (actionSelect)
            buttonOk.setSelected(true);

        if( buttonCancel != null) {
            buttonCancel.setVisibility(showButtonCancel ? View.VISIBLE : View.GONE);
            buttonCancel.setOnClickListener(v -> cancel());
            buttonCancel.setOnFocusChangeListener((view, b) -> {
                if (b && page[0].equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_cancel");
            });
        }

        if(buttonOk != null) {
            // Reads the field at click time instead of installing the listener directly, so a
            // setOnClickListener call after onCreate still changes what OK does.
            buttonOk.setOnClickListener( v-> onClickListener.onClick(v));
            buttonOk.setOnFocusChangeListener((view, b) -> {
                if (b && page[0].equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_ok");
            });
        }

        // The icon reuses the error ImageView: when the URL for size 32 is non-empty, Picasso
        // loads it there at the icon's scaled TV width and height, stretched with FIT_XY.
        if(icon != null){
            String url = icon.getUrl(32);
            Log.i(TAG, "url: " + url);
            if(!url.isEmpty()) {
                ImageView errorIcon = findViewById(R.id.error);
                errorIcon.getLayoutParams().width = GlobalVar.scaleVal(icon.tvWidthPT);
                errorIcon.getLayoutParams().height = GlobalVar.scaleVal(icon.tvHeightPT);
                errorIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                errorIcon.setVisibility(View.VISIBLE);
                Picasso.get().load(url).into(errorIcon);
            }
        }

        // showError reveals the error image and colors the title; showErrorTitle below colors the
        // title alone.
        if(showError) {
            findViewById(R.id.error).setVisibility(View.VISIBLE);
            TextView title = findViewById(R.id.title);
            title.setTextColor(getContext().getResources().getColor(R.color.error));
        }
        if(showErrorTitle) {
            TextView title = findViewById(R.id.title);
            title.setTextColor(getContext().getResources().getColor(R.color.error));
        }
        // An empty title is hidden and the description gets a bottom margin of scaleVal(40)
        // instead, which needs the description to sit in a LinearLayout for the cast.
        if( ((TextView)findViewById(R.id.title)).getText().equals("")) {
            Log.i(TAG, "nw hide");
            findViewById(R.id.title).setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.description).getLayoutParams();
            params.setMargins(0, 0, 0,  GlobalVar.scaleVal(40));
        }

        if(showOk){
            findViewById(R.id.ok).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void hide(){
        // Only fades the frame to transparent over 500 ms; super.hide is not called, so the window
        // stays shown.
        dialog.animate().setDuration( 500 ).alpha(0.0f).start();
    }

    /**
     * Switches to a waiting state and needs onCreate to have run, since dialog and loadingSpinner
     * are found there; the frame fades out while the spinner fades in over the same 500 ms, and
     * the close button is relabelled and focused after 100 ms.
     */
    public void loader() {
        dialog.animate().setDuration(500).alpha(0.0f).start();

        loadingSpinner.setAlpha(0.0f);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingSpinner.animate().setDuration( 500 ).alpha(1.0f).start();

        if( buttonClose != null) {
            buttonClose.setVisibility(View.VISIBLE);
            buttonClose.setText(R.string.bt_close);

            new Handler().postDelayed(() -> buttonClose.requestFocus(), 100);
        }
    }

    /**
     * Hides the spinner at once without restoring the faded frame.
     */
    public void loaderHide() {
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Set by cancel() before super.cancel(), which ends in dismiss(); nothing resets it, so any
     * later dismiss of this instance also reports onCancel.
     */
    boolean isCancel = false;

    @Override
    public void cancel(){
        isCancel = true;
        super.cancel();
    }

    @Override
    public void dismiss() {
        // The window closes first, then at most one callback runs: onCancel after cancel(),
        // onAccept for other paths such as the default OK listener or a payment event.
        super.dismiss();

        Log.i( TAG, "dismiss:" + isCancel);

        if ( confirmAction != null)
            if(isCancel)
                confirmAction.onCancel();
            else
                confirmAction.onAccept();
    }

    @Override
    protected void onEvent(String event, long id, Intent data){
        super.onEvent(event, id, data);
        switch (event){
            // Both payment outcomes close with onAccept unless cancel() ran earlier; the callback
            // gets no hint of which event closed it.
            case "payment_success":
            case "payment_error":
                dismiss();
            break;

            case "transaction_info":
                // Shows the transaction's status text in the process view while the dialog stays
                // open.
                PurchaseOffer.TransactionInfo  info = (PurchaseOffer.TransactionInfo)data.getSerializableExtra("obj");
                if (info != null) {
                    process.setText(info.statusDescription);
                }
            break;
        }
    }

    @Override
    public void show(){
        // The first show runs onCreate, so buttonOk has been looked up by the time focus is
        // requested.
        super.show();
        if (buttonOk != null)
            buttonOk.requestFocus();
    }

    public void showDialog(){
        show();
    }
}
