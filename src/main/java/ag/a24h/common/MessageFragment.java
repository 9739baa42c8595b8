/*
 * Displays one message banner over the screen for alert events, coloured either as an error or as
 * info. onEvent picks the colour and records network and API error flags in static fields, which
 * any code can read through isErrorNetwork and isErrorApi. It shows the text of a Message carried
 * in the intent's "obj" extra. Info messages, and errors sent with data 4, are hidden three
 * seconds later by hideRunnable. hideRunnable checks infoApi, so an older timer does not remove a
 * later plain error.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.models.JObject;
import ag.common.tools.WinTools;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class MessageFragment extends Base24hFragment {
    private TextView mMessageText;
    /**
     * True while the shown message may be removed by the auto-hide timer.
     */
    private boolean infoApi = false;
    private Handler infoHandler;
    /**
     * Static, so both flags outlive this fragment and are shared by every instance.
     */
    private static boolean errorNetworkSate;
    private static boolean errorApi;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_message, container, false);
        mMainView.setVisibility(View.INVISIBLE);
        mMessageText = mMainView.findViewById(R.id.message);
        init();
        return mMainView;
    }

    public View getMain() {
        return mMainView;
    }

    /**
     * Guarded by mMessageText, so this does nothing before onCreateView.
     */
    private void hideView() {
        if (mMessageText != null) {
            mMessageText.setText(null);
            mMainView.setVisibility(View.INVISIBLE);
        }
    }

    private void showView(String text) {
        mMessageText.setText(text);
        mMainView.setVisibility(View.VISIBLE);
        mMainView.bringToFront();
        mMessageText.bringToFront();
    }

    @Override
    protected void onEvent(final String action, final long data, final Intent intent) {
        super.onEvent(action, data, intent);
        // Read for every action before the switch, so intent must not be null here.
        JObject obj = (JObject) intent.getSerializableExtra("obj");
        switch (action) {
            case "showAlertError": {
                // Cleared first so a pending timer from an earlier info message won't remove this
                // error; data 4 sets it again below.
                infoApi = false;
                mMainView.findViewById(R.id.backGround).setBackgroundColor(WinTools.getContext().getResources().getColor(R.color.alert_button));
                if (data == 1L) errorNetworkSate = true;
                if (data == 2L) errorApi = true;
                // Text changes only when obj is a Message with an error; otherwise the old text
                // stays and only the background changes.
                if (obj instanceof Message && ((Message) obj).error != null) {
                    showView(((Message) obj).error.message);
                }
                if (data == 4L) {
                    infoApi = true;
                    initAutoHide();
                }
                mMainView.bringToFront();
                break;
            }
            case "showAlertInfo": {
                mMainView.findViewById(R.id.backGround).setBackgroundColor(WinTools.getContext().getResources().getColor(R.color.active_button_background));
                infoApi = true;
                if (obj instanceof Message && ((Message) obj).error != null) {
                    showView(((Message) obj).error.message);
                }
                initAutoHide();
                break;
            }
            case "hideAlertError":
                // Each code clears only its own flag, but the banner is hidden for any code.
                if (data == 1L && errorNetworkSate)
                    errorNetworkSate = false;
                if (data == 2L && errorApi)
                    errorApi = false;
                hideView();
                break;
        }
    }

    /**
     * сообщение отсутствия соединения
     */
    public static boolean isErrorNetwork() {
        return errorNetworkSate;
    }

    /**
     * сообщение ошибки API
     */
    public static boolean isErrorApi() {
        return errorApi;
    }

    private void initAutoHide() {
        // Cancels a pending hide so the three seconds count from the latest message; the handler
        // is created on first use.
        if (infoHandler != null) infoHandler.removeCallbacks(hideRunnable);
        else infoHandler = new Handler();
        infoHandler.postDelayed(hideRunnable, 3000);
    }

    private final Runnable hideRunnable = () -> {
        if (infoApi) hideView();
    };
}
