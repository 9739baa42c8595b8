package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.widget.Button;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Factory of the app's alert and confirmation dialogs. Every factory only builds and configures a
 * dialog over the current activity; the caller shows it (texts and flags are read in onCreate, so
 * the caller may still change them before show).
 * Button texts: ok -> button_ok, cancel -> button_cancel, more -> button_more. In the three-button
 * variant the cancel text goes to button_close, so that ConfirmDialog.getCancelClick tells a click
 * on it from a back press.
 */
public class BaseDialog extends ConfirmDialog {
    private final static String TAG = BaseDialog.class.getSimpleName();

    public interface ConfirmAction {
        void onAccept();

        void onCancel();
    }

    public interface ConfirmMoreAction extends ConfirmAction {
        void onMore();
    }

    /**
     * An action that runs the same runnable on accept and on cancel.
     */
    public static ConfirmAction ConfirmOkAction(Runnable runnable) {
        return new ConfirmAction() {
            @Override
            public void onAccept() {
                if (runnable != null) runnable.run();
            }

            @Override
            public void onCancel() {
                if (runnable != null) runnable.run();
            }
        };
    }

    /**
     * Buttons laid out one under another instead of in a row.
     */
    protected boolean vertical = false;

    public BaseDialog(EventsHandler handler) {
        super(handler);
    }

    public BaseDialog setVertical(boolean vertical) {
        this.vertical = vertical;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (vertical) {
            View buttons = findViewById(R.id.buttons);
            if (buttons instanceof LinearLayout)
                ((LinearLayout) buttons).setOrientation(LinearLayout.VERTICAL);
        }
    }

    // тексты диалога: заголовок, описание и кнопки (пустая кнопка не попадает в карту)
    protected static HashMap<Integer, String> texts(String title, String message, String ok, String cancel) {
        HashMap<Integer, String> maps = new HashMap<>();
        maps.put(R.id.title, title == null ? "" : title);
        maps.put(R.id.description, message == null ? "" : message);
        if (ok != null)
            maps.put(R.id.button_ok, ok);
        if (cancel != null)
            maps.put(R.id.button_cancel, cancel);
        return maps;
    }

    protected static BaseDialog create(String title, String message, String ok, String cancel, ConfirmAction action) {
        Log.i(TAG, "create: " + title);
        BaseDialog dialog = new BaseDialog(WinTools.getActivity());
        dialog.setMaps(texts(title, message, ok, cancel));
        dialog.setConfirmAction(action);
        // Without a cancel text there is one button only.
        dialog.setShowButtonCancel(cancel != null);
        return dialog;
    }

    // ---- one button ----

    public static BaseDialog alert(String title, String message, String ok, ConfirmAction action) {
        return create(title, message, ok, null, action);
    }

    /**
     * Alert with the success mark.
     */
    public static BaseDialog alertOk(String title, String message, String ok, ConfirmAction action) {
        BaseDialog dialog = alert(title, message, ok, action);
        dialog.setShowOk(true);
        return dialog;
    }

    /**
     * Alert with the error mark and the title in the error color.
     */
    public static BaseDialog alertError(String title, String message, String ok, ConfirmAction action) {
        BaseDialog dialog = alert(title, message, ok, action);
        dialog.setShowError(true);
        return dialog;
    }

    // ---- two buttons ----

    public static BaseDialog confirm(String title, String message, String ok, String cancel, ConfirmAction action) {
        return create(title, message, ok, cancel, action);
    }

    public static BaseDialog confirm(int title, int message, int ok, int cancel, ConfirmAction action) {
        return confirm(WinTools.getString(title), WinTools.getString(message), WinTools.getString(ok),
                WinTools.getString(cancel), action);
    }

    public static BaseDialog confirmError(String title, String message, String ok, String cancel, ConfirmAction action) {
        BaseDialog dialog = confirm(title, message, ok, cancel, action);
        dialog.setShowError(true);
        return dialog;
    }

    public static BaseDialog confirmVertical(String title, String message, String ok, String cancel, ConfirmAction action) {
        return confirm(title, message, ok, cancel, action).setVertical(true);
    }

    public static BaseDialog confirmErrorVertical(String title, String message, String ok, String cancel, ConfirmAction action) {
        BaseDialog dialog = confirmVertical(title, message, ok, cancel, action);
        dialog.setShowError(true);
        return dialog;
    }

    // ---- three buttons ----

    /**
     * ok reports onAccept, more reports onMore, cancel (button_close) reports onCancel with
     * getCancelClick() true.
     */
    public static ConfirmMoreDialog confirm(String title, String message, String ok, String more, String cancel, ConfirmMoreAction action) {
        Log.i(TAG, "confirm more: " + title);
        ConfirmMoreDialog dialog = new ConfirmMoreDialog(WinTools.getActivity());
        HashMap<Integer, String> maps = texts(title, message, ok, null);
        maps.put(R.id.button_more, more == null ? "" : more);
        if (cancel != null)
            maps.put(R.id.button_close, cancel);
        dialog.setMaps(maps);
        dialog.setShowButtonCancel(cancel != null);
        dialog.setConfirmAction(action);
        return dialog;
    }

    public static ConfirmMoreDialog confirmError(String title, String message, String ok, String more, String cancel, ConfirmMoreAction action) {
        ConfirmMoreDialog dialog = confirm(title, message, ok, more, cancel, action);
        dialog.setShowError(true);
        return dialog;
    }

    // ---- list of buttons ----

    /**
     * One row per button; the click reports ConfirmListAction.onAccept(Button).
     */
    public static ConfirmListDialog confirmList(String title, String message, Button[] buttons, ConfirmListDialog.ConfirmListAction action) {
        Log.i(TAG, "confirmList: " + title);
        ConfirmListDialog dialog = new ConfirmListDialog(WinTools.getActivity());
        dialog.setMaps(texts(title, message, null, null));
        dialog.setButtons(buttons == null ? new Button[0] : buttons);
        dialog.setConfirmAction(action);
        return dialog;
    }

    // ---- wait ----

    /**
     * Spinner with a title and a description and no buttons, closed by the caller.
     */
    public static LoadingDialog loading(String title, String description, ConfirmMoreAction action) {
        Log.i(TAG, "loading: " + title);
        LoadingDialog dialog = new LoadingDialog(WinTools.getActivity());
        HashMap<Integer, String> maps = texts(title, description, null, null);
        maps.put(R.id.button_more, "");
        dialog.setMaps(maps);
        dialog.setConfirmAction(action);
        return dialog;
    }
}
