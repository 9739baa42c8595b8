/*
 * Shows a full-screen connection error with three actions: retry closes the dialog, network opens
 * the system Wi-Fi settings, and exit closes it and finishes the activity with the exit_app
 * result. The button list is a fragment found through the activity's fragment manager and filled
 * from the network_error_action array, and a highlight frame follows the selected row. The metrics
 * page is connect_error while the dialog is open and network_error while settings are open;
 * dismiss removes the list fragment and restores the page that was current before.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ButtonsScrollList;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

public class ErrorDialog extends EventDialog {

    private static final String TAG = ErrorDialog.class.getSimpleName();
    protected ButtonsScrollList buttonsList;
    protected ImageView icon;
    protected FrameLayout focus;
    private String page;


    public ErrorDialog(EventsHandler handler) {
        super(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error);
        Log.i(TAG, "onCreate:");
        // Saved before the page switches to connect_error, so dismiss can go back to it.
        page = Metrics.getCurrentPage();
        Metrics.pageIndex("connect_error");

        if (getWindow() != null) {
            getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) ;
            getWindow().setBackgroundDrawableResource( R.color.MenuDialogThemeColor );
        }

        buttonsList = (ButtonsScrollList) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.buttonList);
        icon = findViewById(R.id.error_icon);
        focus = findViewById(R.id.focus);

        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        // The icon is drawn on a software layer, and on API 26 and later it gets a shadow 5 px
        // down in 25% black.
        icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            borderPaint.setShadowLayer(5.0f, 0.0f, 5.0f, Color.argb((float) .25, 0f, 0f, 0f));
            icon.setLayerPaint(borderPaint);
        }

        String[] net = getContext().getResources().getStringArray(R.array.network_error_action);
        // The handlers switch on ids 0, 1 and 2 (retry, network, exit), so the array must yield
        // those ids in that order.
        Name[] names = Name.fromStrings(net);
        ((DataObjectAdapter) buttonsList.getAdapter()).setData(names);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonsList.getVerticalGridView().getLayoutParams();
        // Three rows of 61 units, scaled as scaleVal(183), centered and scaleVal(408) wide.
        params.height = GlobalVar.scaleVal(61 * 3 );
        params.width = GlobalVar.scaleVal(408);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        buttonsList.getVerticalGridView().setLayoutParams(params);

       setup();

      focus(0);
    }

    /**
     * Tries to focus the first row and retries every 10 ms, because its view holder may not exist
     * yet; index counts the attempts and stops after 100, about one second. It returns as soon as
     * the row already has focus or accepts requestFocus.
     */
    protected void focus(int index){
        if (index >= 100) return;
        if ( buttonsList != null )
            if (buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0) instanceof RecyclerView.ViewHolder  ) {
                if(((RecyclerView.ViewHolder) buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0)).itemView.isFocused() || ((RecyclerView.ViewHolder) buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0)).itemView.requestFocus())
                    return;
        }
        new Handler().postDelayed( () -> focus( index + 1 ), 10  );
    }

    protected void setup() {
        if( buttonsList != null) {
            buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if( item instanceof Name){
                    Name obj = (Name)item;
                    int id = (int) obj.getId();
                    // Moves the highlight to the selected row: id 2 shifts it by scaleVal(106)
                    // over 300 ms.
                    this.focus.animate().translationY(GlobalVar.scaleVal(obj.getId() * 53L) ).setDuration( 300 ).start();

                    // Focus events are logged only while connect_error is the current page, not
                    // while network_error is indexed for settings.
                    if ("connect_error".equals(Metrics.getCurrentPage()))
                    switch ( id ) {
                        case 0:
                            Metrics.event("focus_retry");
                        break;
                        case 1:
                            Metrics.event("focus_network");
                        break;
                        case 2:
                            Metrics.event("focus_exit");
                        break;
                    }
                }
            });

            buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if( item instanceof Name ){
                    Name obj = (Name)item;

                    switch ( (int) obj.getId()) {
                        case 0:
                            Metrics.event("click_retry");
                            dismiss();
                        break;
                        case 1:
                            Metrics.event("click_network");
                            showNetwork();
                        break;
                        case 2:
                            Metrics.event("click_finish");
                            dismiss();
                            // The activity finishes 100 ms after the dialog closes, with the
                            // exit_app result.
                            new Handler().postDelayed( () -> {
                                activity.getActivity().setResult(ActivityResult.exit_app.index() );
                                activity.getActivity().finish();
                            }, 100 );
                        break;
                    }

                }
            });

            buttonsList.getVerticalGridView().requestFocus();
        }

    }

    @Override
    protected void onEvent(String event, long id, Intent data){
        super.onEvent(event, id, data);
        // Returning from settings brings on_activity_result, and while the dialog is showing, the
        // metrics page goes back to connect_error.
        if ("on_activity_result".equals(event) && isShowing() ){
            if (! "connect_error".equals( Metrics.getCurrentPage() ) )
                Metrics.back( "connect_error" );
        }
    }

    private void showNetwork() {
        try {
            Metrics.pageIndex( "network_error" );
            // If starting the settings activity throws, the page is put back to connect_error.
            Intent intent = new Intent( Settings.ACTION_WIFI_SETTINGS );
            ((Activity)activity).startActivityForResult( intent, 0 );
        } catch (Exception ex) {
            ex.printStackTrace();
            if (! "connect_error".equals( Metrics.getCurrentPage() ) )
                Metrics.back( "connect_error" );
        }
    }

    @Override
    public void dismiss() {
        try {
            // The list fragment lives in the activity's fragment manager, so it is removed here or
            // it stays attached after the dialog closes; commitAllowingStateLoss avoids the
            // exception when state is already saved, and a failed lookup is only printed.
            FragmentManager fm = ((FragmentActivity) getActivity()).getSupportFragmentManager();
            buttonsList = (ButtonsScrollList) fm.findFragmentById(R.id.buttonList);
            fm.beginTransaction().remove( buttonsList ).commitAllowingStateLoss();
        } catch (NullPointerException | ClassCastException ex) {
            ex.printStackTrace();
        }
        // Restores the page saved in onCreate only when another page is current.
        if( page != null && ! page.equals( Metrics.getCurrentPage() ) )
            Metrics.back(page);
        super.dismiss();
    }
}
