/*
 * Opens a program preview from a URI whose last path segment is a numeric program id, e.g.
 * ".../12345" gives id 12345. It records the page, puts a ProgramFragment for that id in the
 * ArchiveProduct container, and makes sure an auth token is set before posting showProductDetail.
 * Commands coming back through callMain start the login or playback activity via startIntent.
 * startIntent first waits for DataMain to load and shows progress text in loadInfo meanwhile.
 * Back, both as a key and through onBackPressed, opens the exit dialog instead of closing.
 */
package ag.a24h;

import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.MoreExitDialog;
import ag.a24h.preview.ProgramFragment;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

public class PreviewActivity extends EventsActivity {
    private static final String TAG = PreviewActivity.class.getSimpleName();
    /**
     * True only when the user was already authenticated on arrival; playGuide uses it to choose
     * between playback and login.
     */
    private boolean isLogin = false;
    /**
     * Target for show_main, and for playGuide when not logged in.
     */
    public static Class<?> ActivityLogin = TvLoginActivity.class;
    /**
     * Cleared by show_main so that the activity finishes once the launched activity returns.
     */
    protected boolean start    = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Long.parseLong throws NumberFormatException, a RuntimeException, for a non-numeric
        // segment, so such a link finishes the activity. Without a URI the page is recorded with
        // id 0.
        try {
            long id = 0;
            if (getIntent() != null) {
                Uri    uri    = getIntent().getData();
                if(uri!=null) {
                    String  path   = uri.getLastPathSegment();
                    if (path != null){
                        id = Long.parseLong(path);
                    }
                }
            }
                Metrics.page("preview", id);
                setContentView(R.layout.activity_preview);
                setResult(2);
        }catch (RuntimeException e){
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent keyCode: "+event.getKeyCode());

            event.getKeyCode();
            if (GlobalVar.isBack(event)) {
                showExitDialog();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    protected void showExitDialog() {
        MoreExitDialog dlg = new MoreExitDialog(this);
        dlg.show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getIntent() != null) {
            Uri    uri    = getIntent().getData();
            if(uri!=null) {
                String path = uri.getLastPathSegment();
                if (path != null) {
                    long id = Long.parseLong(path);
                    ProgramFragment fr;
                    fr = ProgramFragment.newInstance(id, 0);
                    // commitAllowingStateLoss lets the replace go ahead even if the state has
                    // already been saved.
                    FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
                    fTrans.replace(R.id.ArchiveProduct, fr);
                    fTrans.commitAllowingStateLoss();

                    // Without a session, a fixed token is installed as the current token so the
                    // preview can still be loaded.
                    if(Auth.isAuth()){
                        isLogin = true;
                    }else {
                        Auth.Token token = new Auth.Token();
                        token.access_token = "c636021bcef50f70757c65ae92cb7f34193f3b29";
                        Auth.setCurrentToken(token);
                    }

                    final Handler handler = new Handler();
                    // Delayed 100 ms after the fragment commit so that the detail request is made
                    // once the fragment is in place.
                    handler.postDelayed(() -> action("showProductDetail", id), 100);
                }
            }
        }
    }

    @Override
    public void callMain(String command, long id, JObject obj) {
        switch (command) {
            case "show_main": {
                Metrics.event("start_main", 0L);
                Intent intent = new Intent(PreviewActivity.this, ActivityLogin);
                intent.putExtra("from_preview", true);
                // Must be set before startIntent, because onActivityResult reads it to decide
                // whether to finish.
                start  = false;
                startIntent(intent);
                super.callMain(command, id, obj);
                break;
            }
            case "playGuide": {
                Schedule program = (Schedule) obj;
                Class<?> activity;
                // Playback needs a login that existed on arrival; otherwise the login activity
                // receives the same PLAYBACK action and schedule id.
                if(isLogin) activity = PlayActivity.class; else
                    activity = ActivityLogin;
                Intent intent = new Intent(PreviewActivity.this, activity);
                intent.setAction("PLAYBACK");
                intent.putExtra("schedule", program.getStrId() );
                startIntent(intent);
                break;
            }
            default:
                super.callMain(command, id, obj);

        }
    }

    /**
     * Starts the given intent with request code 1, but only after DataMain has loaded. Loading
     * text is shown in loadInfo and hidden on success or on error.
     */
    protected void startIntent(Intent myIntent) {
        DataMain.instance().load(new DataMain.Loader() {
            @Override
            public void onLoad() {
                PreviewActivity.this.startActivityForResult(myIntent, 1);
                if (PreviewActivity.this.findViewById(R.id.loadInfo) != null)
                    PreviewActivity.this.findViewById(R.id.loadInfo).setVisibility(View.GONE);
            }

            @Override
            public void onInfo(String s) {
                // The text is wrapped in a Message.Error and shown through its message field.
                Message msg = new Message();
                msg.error = new Message.Error(s);
                PreviewActivity.this.findViewById(R.id.loadInfo).bringToFront();
                PreviewActivity.this.findViewById(R.id.loadInfo).setVisibility(View.VISIBLE);
                ((TextView)PreviewActivity.this.findViewById(R.id.loadInfo)).setText(msg.error.message);
            }

            @Override
            public void onError(int i, Message msg) {
                if (PreviewActivity.this.findViewById(R.id.loadInfo) != null)
                    PreviewActivity.this.findViewById(R.id.loadInfo).setVisibility(View.GONE);
                GlobalVar.GlobalVars().error(msg, 2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PreviewActivity.this.findViewById(R.id.loadInfo) != null)
            findViewById(R.id.loadInfo).setVisibility(View.GONE);

        Log.i(TAG, "result code:"+resultCode);

        // Only the show_main path clears start, so returning from playback leaves the preview
        // open.
        if(!start){
            finish();
        }
    }

    @Override
    public void onResume() {
        // An OutOfMemoryError or InflateException raised while resuming closes the activity
        // instead of crashing it.
        try {
            super.onResume();
        } catch (OutOfMemoryError | InflateException e) {
            e.printStackTrace();
            this.finish();
        }
    }
}
