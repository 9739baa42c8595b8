/*
 * Shows a full-screen age-restriction dialog whose switch is checked when restrictions are on, and
 * reports the choice through getValue and isCancel once it closes. onCreate reads the profile from
 * setProfile once to seed value, and the select row then flips value and the switch together. show
 * and dismiss stamp a shared time and a static flag, which dispatchKeyEvent and IsShow read.
 * Metrics events are sent only while the current metrics page is metrics_key plus "_age".
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class AgeDialog extends EventDialog {

    private static final String TAG = "AgeDialog";
    protected Profiles profile;
    protected boolean cancel = false;
    /**
     * True for an unrestricted profile; the switch shows the inverse, and metrics encode it as 0
     * for true and 1 for false.
     */
    protected boolean value = true;
    protected boolean changed = false;
    protected SwitchMaterial switchView;
    /**
     * Static, so it reflects the last show or dismiss of any AgeDialog instance, not only this
     * one.
     */
    protected static boolean isShow = false;
    /**
     * Time of the last show or dismiss, which dispatchKeyEvent compares key presses against.
     */
    private long startTime = 0;

    protected String metrics_key;

    public AgeDialog(String _metrics_key, EventsActivity activity) {
        super(activity);
        metrics_key = _metrics_key;
    }

    /**
     * Must be set before the first show, because onCreate reads the role only once.
     */
    public void setProfile(Profiles profile) {
        this.profile = profile;
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    public boolean getValue() {
        return value;
    }

    public static boolean IsShow() {
        return isShow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_age);

        Metrics.pageIndex(metrics_key + "_age");
        this.setOnCancelListener(v -> {
            cancel = true;
        });
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        // Without a profile, value stays true; a null role or the role "adult" gives true, and any
        // other role gives false.
        if (profile != null)
            value = profile.profile.role == null || profile.profile.role.equals("adult");
        switchView = findViewById(R.id.checkbox);
        switchView.setChecked(!value);


        findViewById(R.id.btnNext).setOnClickListener(v -> {
            if ((metrics_key + "_age").equals(Metrics.getCurrentPage())) {
                Metrics.event("next", value ? 0L : 1L);
            }

            dismiss();
        });

        findViewById(R.id.select).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    String current_page = metrics_key + "_age";
                    if (current_page.equals(Metrics.getCurrentPage())) {
                        Metrics.event("focus_changed", value ? 0L : 1L);
                    }
                }
            }
        });

        // Flipping value and toggling the switch in the same step keeps them inverse; the changed
        // event is sent only for the first flip of this instance.
        findViewById(R.id.select).setOnClickListener(v -> {
            value = !value;
            switchView.toggle();

            if (!changed) {
                changed = true;
                if ((metrics_key + "_age").equals(Metrics.getCurrentPage())) {
                    Metrics.event("changed", value ? 0L : 1L);
                }
            }
        });

        findViewById(R.id.btnNext).requestFocus();
    }

    @Override
    public void show() {
        startTime = System.currentTimeMillis();
        isShow = true;
        super.show();
    }

    @Override
    public void dismiss() {
        startTime = System.currentTimeMillis();
        isShow = false;
        super.dismiss();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            // With startTime at 1000 ms, a key-down at 1099 ms is consumed here, and one at 1100
            // ms passes on to the dialog.
            handled = System.currentTimeMillis() - startTime < 100;// игнорировать клавиши сразу после показа или закрытия
        }

        return handled || super.dispatchKeyEvent(event);
    }
}
