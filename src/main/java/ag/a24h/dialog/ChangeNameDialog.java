/*
 * Full-screen dialog for entering a profile name on an on-screen keyboard or by voice, then saving
 * it to a profile or handing it back to the caller. Keyboard and voice input arrive as named
 * events in onEvent, which edit the value string and redraw it through showValue. changeShift
 * keeps the keyboard's shift on only while the value is empty. show() and dismiss() stamp
 * startTime, which debounces the confirm button and swallows keys just after opening, and they
 * keep the static isShowNaw flag in step.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ChangeNameDialog extends EventDialog {
    /**
     * Static, so it tells whether any instance is between show() and dismiss(); other code reads
     * it through IsShowNaw().
     */
    static protected boolean isShowNaw=false;
    private static final String TAG = "ChangeNameDialog";

    protected Profiles profile;
    protected TextView valueView,placeholder;
    protected KeyboardFragment keyboardFragment;
    protected Button btnNext;
    protected boolean cancel = false;
    /**
     * Set in show() and dismiss() and compared against the clock, so input arriving within 200 or
     * 500 ms of either is ignored.
     */
    private long startTime = 0;
    protected String value="";
    /**
     * Never reset, so the add_char metric fires at most once per dialog instance.
     */
    protected boolean addChar = false;
    protected boolean showNew;
    protected String metrics_key;
    public static long change_name =0;
    public static boolean IsShowNaw(){ return  isShowNaw;}


    public ChangeNameDialog(String metrics_key, EventsActivity activity, boolean showNew) {
        super(activity);
        this.metrics_key = metrics_key;
        this.showNew = showNew;

    }

    public void setProfile(Profiles profile){
        this.profile = profile;
    }

    @Override
    public boolean isCancel() {
        return cancel;
    }

    /**
     * Time of the last accepted inputKey event, used to drop repeats that arrive less than 50 ms
     * apart.
     */
    protected long lastPress = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( this.showNew )  Metrics.pageIndex(metrics_key + "_name");
        setContentView(R.layout.dialog_change_name);
        setOnCancelListener(dialog -> cancel = true);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }


        btnNext = ((Button) findViewById(R.id.btnNext));
        placeholder = ((TextView) findViewById(R.id.placeholder));
        valueView = ((TextView) findViewById(R.id.value));
        // setProfile must be called before the first show(), since onCreate reads profile here to
        // choose the button label and seed the value.
        btnNext.setText( activity.getActivity().getString(profile==null? R.string.button_continue: R.string.button_save));

        if( profile != null) {
            // This overwrites any value set through setValue before the dialog was created.
            value = profile.name;
        }
        findViewById(R.id.btnExit).setOnClickListener((View view) -> cancel());

        // Pressing up from either button makes the exit button unfocusable, so the upward focus
        // search skips it; the keyboard_down event makes it focusable again.
        btnNext.setOnKeyListener((View view, int keyCode, KeyEvent keyEvent) -> {
            if( keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                findViewById(R.id.btnExit).setFocusable(false);
            }
            return false;
        });
        findViewById(R.id.btnExit).setOnKeyListener((View view, int keyCode, KeyEvent keyEvent) -> {
            if( keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                findViewById(R.id.btnExit).setFocusable(false);
            }
            return false;
        });
        btnNext.setOnClickListener((View view)->{
            // Ignores clicks within 200 ms of the last show() or dismiss().
            if( (System.currentTimeMillis() - startTime)< 200 ) return;

            // With a profile, the name goes to the server and the dialog closes only on success;
            // an error is reported and the dialog stays open. Without a profile it just closes,
            // and the caller reads getValue().
            if(profile != null) {
                profile.changeName(value, new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles value) {
                        dismiss();
                    }

                    @Override
                    public void onError(int status, Message message) {
                        GlobalVar.GlobalVars().error( message,2);
                    }
                });
            } else {
                dismiss();
            }
        });

        // changeShift and the inputKey handling below both rely on the keyboardFragment found
        // here.
        FragmentManager fm = ((EventsActivity)getActivity()).getSupportFragmentManager();
        Fragment obj = fm.findFragmentById(R.id.keyboard);
        if(obj instanceof KeyboardFragment) {
            keyboardFragment = (KeyboardFragment) obj;
            keyboardFragment.setTitle(WinTools.getString(R.string.profile_name));
        }
        Log.i(TAG, "ChangeNameDialog: "+ value);
        showValue();
        changeShift();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if( event.getAction() ==  KeyEvent.ACTION_DOWN){
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            // For 500 ms after show() or dismiss(), every key press is consumed, while the
            // matching key-up events still pass through.
            if((System.currentTimeMillis() - startTime) < 500) {
                handled = true;
            }
        }
        if( handled || super.dispatchKeyEvent(event)) return true;
        return false;
    }

    public void setValue(String value) {
        this.value = value;
    }
    public String getValue(){ return  value;}

    @Override
    protected void onEvent(String action, long id ,Intent intent) {
        super.onEvent(action, id ,intent);
        Name name;
        switch(action){
            // Voice input replaces the whole value rather than appending to it.
            case "voice_input_value":
                name = (Name)intent.getSerializableExtra("obj");
                if( name != null) {
                    this.value = name.name;
                    showValue();
                }
                break;
            case "longInputKey":
                KeyView longKey = (KeyView) intent.getSerializableExtra("obj");
                // A long press on delete clears the value and turns shift back on.
                if( longKey != null && longKey.code==KeyEvent.KEYCODE_DEL){
                    this.value = "";
                    showValue();
                    changeShift();
                }
                break;
            case "inputKey":
                // Events less than 50 ms after the last accepted one are dropped before the key is
                // read.
                if( (System.currentTimeMillis() - lastPress) < 50) break;
                lastPress = System.currentTimeMillis();
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if( key != null){
                    if( key.code == KeyEvent.KEYCODE_DEL){
                        if( value.length() > 0 ) {
                            value = value.substring(0, value.length() - 1);
                            changeShift();
                        }
                    } else {
                        // When shift is on, the key's shown text is uppercased. The result is kept
                        // only if it stays under 64 characters, so once the value has 63
                        // characters every further key is rejected and showValue just redraws it.
                        String val = value + (keyboardFragment.getShift()? key.showValue().toUpperCase():key.showValue());
                        if( val.length() < 64){
                            if(!addChar){
                                addChar = true;
                                Metrics.eventUnique("add_char");
                            }
                            value = val;
                            changeShift();
                        }
                    }
                    showValue();
                }
                break;
            // The voice states hide the value and show a prompt in the placeholder; stop_say
            // restores the typed value through showValue.
            case "start_say_begin":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say_bigin);
                valueView.setVisibility(View.GONE);
                break;
            case "start_say":
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setText(R.string.search_say);
                valueView.setVisibility(View.GONE);
                break;
            case "stop_say":
                showValue();
                break;

            // Restores the exit button's focusability that the up-key listeners removed, then
            // moves focus to the confirm button.
            case "keyboard_down":
                findViewById(R.id.btnExit).setFocusable(true);
                findViewById(R.id.btnNext).requestFocus();
                break;
        }
    }

    protected void changeShift() {
        // Shift is on only for an empty value, so the first letter comes out uppercase: typing a
        // into an empty value gives A, and then shift turns off.
        keyboardFragment.setShift(this.value.length() <= 0 );
    }

    @Override
    public void cancel() {
        // The flag is set before super.cancel() so cancel listeners and isCancel() already see it.
        cancel = true;
        super.cancel();
    }

    @Override
    public void show() {

        startTime = System.currentTimeMillis();

        isShowNaw=true;
        // Reset on every show, so a dialog reused after a cancel reports isCancel() as false until
        // it is cancelled again.
        cancel = false;
        super.show();
    }

    protected void showValue(){
        if( placeholder != null) {
            placeholder.setVisibility(View.GONE);
        }
        if( valueView != null) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value);
        }
    }
    @Override
    public void dismiss() {

        isShowNaw=false;

        startTime = System.currentTimeMillis();

        if(getActivity() != null) {
            // remove the keyboard fragment so it does not stay attached to the activity
            FragmentManager fm = ((EventsActivity) getActivity()).getSupportFragmentManager();
            Fragment frag = fm.findFragmentById(R.id.keyboard);
            if(frag != null) {
                FragmentTransaction ftx = fm.beginTransaction();
                ftx.remove(frag);
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where commit() would throw.
                ftx.commitAllowingStateLoss();
            }
        }
        super.dismiss();
    }
}
