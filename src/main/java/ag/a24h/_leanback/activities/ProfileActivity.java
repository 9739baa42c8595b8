/*
 * Shows the profile-selection screen at startup. onCreate inflates the layout, hides the splash
 * and places a ProfilesFragment in MainView; if inflation runs out of memory, it frees memory and
 * retries itself a second later. Key presses go first to focused Common views whose ancestors are
 * all visible, then to any attached Base24hFragment. String actions arriving through call, and
 * results from child activities, pick the next step: rebuilding the profile list, starting the
 * application, reopening this screen with a settings flag, or finishing. The static startApp and
 * start flags are shared state, and start decides whether startApplication runs.
 */
package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.activities.system.ProfilesFragment;
import ag.a24h._leanback.system.InitAppActivity;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.Common;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.tools.DataMain;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ProfileActivity extends InitAppActivity
{
    protected static final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * Set after the first pass, so a delayed retry of onCreate skips super.onCreate, which must
     * run only once per activity instance.
     */
    private boolean isCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            if(!isCreate) {
                super.onCreate(savedInstanceState);
            }
            isCreate = true;

            startApp = true;
            // The metric separates a first entry from a return: a non-null static settingsDialog
            // in ProfilesFragment is treated as coming back to this page.
            if(ProfilesFragment.settingsDialog == null)
                Metrics.pageIndex("profile");
            else
                Metrics.back("profile");

            setContentView(R.layout.activity_profile);
            loadInfo = (TextView) findViewById(R.id.loadInfo);
            splash = findViewById(R.id.splash);
            splash.setVisibility(View.GONE);

            startProfile();
            if (Users.network != null)
                showVersion(Users.network.remote, (Users.network.provider == null) ? "" : Users.network.provider.name);
        } catch (OutOfMemoryError | InflateException e) {
            freeMemory();
            // On OutOfMemoryError or InflateException, memory is freed and the whole onCreate runs
            // again 1000 ms later with the same bundle; isCreate keeps the superclass call from
            // repeating.
            new Handler().postDelayed(() -> onCreate(savedInstanceState), 1000);
        }
    }

    private void startProfile() {
        try {
            initActively(false);
            ProfilesFragment profilesFragment = new ProfilesFragment();
            // commitAllowingStateLoss lets the replace proceed even when it is reached from call()
            // after state has been saved; loadMain is then called on the new instance at once, and
            // commit is asynchronous, so the transaction may not have run yet.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.MainView, profilesFragment)
                .commitAllowingStateLoss();
            profilesFragment.loadMain();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Enter keys bypass the custom routing, and every other key is swallowed while DataMain
        // reports loading.
        if(GlobalVar.isEnter(event))
            return super.dispatchKeyEvent(event);

        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode());
        if(DataMain.isLoading())
            return true;

        View v = getCurrentFocus();
        boolean dispatch = false;

        // Walks from the focused view up through its ancestors and offers the key to each Common
        // view whose ancestor chain has no GONE view; the walk stops at the first view that
        // handles it, or when a parent is no longer a View, such as the view root.
        if(v != null) {
            do {
                if (v instanceof Common) {
                    // Only dispatch to views none of whose ancestors are hidden
                    View p = v;
                    boolean visible = true;
                    while ((p = (View)p.getParent()) != null) {
                        if (p.getVisibility() == View.GONE) {
                            visible = false;
                            break;
                        }
                        if (!(p.getParent() instanceof View))
                            break;
                    }
                    if (visible) {
                        dispatch = v.dispatchKeyEvent(event);
                        if (dispatch)
                            break;
                    }
                }
            } while ((v.getParent() instanceof View) && ((v = (View) v.getParent()) != null));
        }
        for(Fragment fragment : getSupportFragmentManager().getFragments())
            if(fragment instanceof Base24hFragment) {
                // Because of the short-circuit, a fragment gets the key only while nothing has
                // handled it yet; once one returns true, later fragments are skipped.
                if(dispatch || ((Common)fragment).dispatchKeyEvent(event))
                    dispatch = true;
            }
        return dispatch || super.dispatchKeyEvent(event);
    }

    @Override
    public void call(String action, long id, JObject data) {
        super.call(action, id, data);
        switch (action) {
            case "ExitCreateProfile":
                GlobalVar.GlobalVars().hideError(4);
                startProfile();
                break;
            case "start":
                start();
                break;
            case "startApplication":
                startApp = false;
                startApplication();
                break;
            case "exitApp":
                finish();
                break;
        }
    }

    @Override
    protected void startApplication() {
        // The static start flag gates the launch; when start is false, the startApplication action
        // only clears startApp.
        if(start)
            super.startApplication();
    }

    public static boolean startApp;
    public static boolean start = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Metrics.back("profile");
        super.onActivityResult(requestCode, resultCode, data);
        // activity_result is broadcast first, then resultCode is mapped: exit_app closes this
        // screen, update_language relaunches this same class with settings=true under request code
        // 1 and calls filter(), and any other result does nothing more.
        ActivityResult result = ActivityResult.getValue(resultCode);
        action("activity_result", 0);
        switch (result) {
            case exit_app:
                finish();
                break;
            case update_language:
                Intent intentLangs = new Intent(this, getClass());
                intentLangs.putExtra("settings", true);
                startActivityForResult(intentLangs, 1);
                filter();
                break;
        }
    }
}
