/*
 * Shows a vertical grid of avatar categories that slides in from the right and is filled from
 * AvatarCategorie.load. When the fragment raises a select_avatar event, the chosen avatar is
 * stored, and if a profile was set its icon is changed on the server before the dialog closes. Key
 * presses are swallowed for one second after show or dismiss starts. Up and down scroll the grid
 * one row at a time, and left near the start closes the dialog. Dismissal slides the panel out and
 * then removes the fragment and closes the dialog 500 ms later.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.AvatarCategorie;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Avatar;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AbstractDialog;
import ag.a24h.dialog.fragment.AvatarFragment;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.BaseGridView;

public class AvatarCategoriesDialog extends AbstractDialog {
    private final static String TAG = AvatarCategoriesDialog.class.getSimpleName();

    /**
     * showNew only controls whether the category page metric is sent. metrics_key is the prefix
     * for that page name.
     */
    protected final boolean showNew;
    protected final String metrics_key;
    protected Profiles profile;
    /**
     * Set by both show and dismiss. Keys arriving within 1000 ms of either time are consumed
     * unhandled.
     */
    private long startTime = 0;
    /**
     * Filled from the select_avatar event. It stays readable through getCurrentAvatar after the
     * dialog closes.
     */
    protected Avatar currentAvatar;

    public AvatarCategoriesDialog(String metrics_key, EventsActivity act, boolean showNew) {
        super(act);
        this.metrics_key = metrics_key;
        this.showNew = showNew;
    }

    public Profiles getProfile() {
        return profile;
    }

    public void setProfile(Profiles profile) {
        this.profile = profile;
    }

    protected AvatarFragment avatarFragment;
    protected FrameLayout frameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (showNew)
            Metrics.pageIndex(metrics_key + "_avatar_category");
        setContentView( R.layout.dialog_activity_categories);
        // The grid fragment belongs to the host activity's fragment manager, so dismiss removes it
        // there.
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        avatarFragment = (AvatarFragment) fm.findFragmentById(R.id.avatars_fragment);

        frameLayout = findViewById(R.id.main_avatar);
        frameLayout.setAlpha( 0 );
        // Slide in from the right
        frameLayout.setTranslationX( GlobalVar.scaleVal(720 ));
        frameLayout.animate().alpha( 1 ).translationX( 0 ).setDuration( 500 ).start();
        Log.i(TAG, "create");
        // Keeps the selected row aligned within both edges of the window while scrolling.
        avatarFragment.getVerticalGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE);
        setupDialog();
        Log.i(TAG, "start_load");
        // A null result leaves the grid empty. A load error is posted to error slot 2, and the
        // dialog stays open.
        AvatarCategorie.load(new AvatarCategorie.Loader () {

            @Override
            public void onLoad(AvatarCategorie[] avatarCategories) {
                if ( avatarCategories != null ) {
                        Log.i(TAG, "data_load: " + avatarCategories.length);
                        avatarFragment.setData(avatarCategories);
                        Log.i(TAG, "data_show");
                }
            }

            @Override
            public void onError(int statusCode, Message error) {
                GlobalVar.GlobalVars().error(error, 2);
            }
        });
    }

    @Override
    public void show() {
        startTime = System.currentTimeMillis();
        super.show();
    }

    @Override
    protected void onEvent( String nameEvent, long valueEvent, Intent data ) {
        super.onEvent( nameEvent, valueEvent, data );
        if ("select_avatar".equals(nameEvent)) {
            // The event's "obj" extra must carry a serialized Avatar.
            currentAvatar = (Avatar) data.getSerializableExtra("obj");
            change();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            // Ignore keys right after show/dismiss started
            if (System.currentTimeMillis() - startTime < 1000)
                return true;
            if (avatarFragment.getVerticalGridView() != null) {
                int p = avatarFragment.getVerticalGridView().getSelectedPosition();
                if (avatarFragment.getAdapter() != null)
                    Log.i(TAG, "position: " + p + " size: " + avatarFragment.getAdapter().size());
                // Up and down are always consumed, even when no scroll happens. Down moves only
                // while p is below size minus 2, so with 5 rows it moves from rows 0 to 2 and
                // stops at row 3.
                switch ( event.getKeyCode() ) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        res = true;
                        if ( p > 0 ) {
                            Log.i(TAG, "position: " + p + " up");
                            avatarFragment.getVerticalGridView().smoothScrollToPosition( p - 1 );
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        res = true;
                        if ( p < ( avatarFragment.getAdapter().size() - 2 ) ) {
                            Log.i(TAG, "position: " + p + " down");
                            avatarFragment.getVerticalGridView().smoothScrollToPosition( p + 1 );
                        }
                        break;
                    // When the fragment's data position is 1 or less, left cancels the dialog, but
                    // the key still reaches the superclass because res stays false. Without a data
                    // view, the dialog dismisses and the key is consumed.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if ( avatarFragment != null && avatarFragment.dataView != null ) {
                            Log.i(TAG, "position: " + avatarFragment.dataView.position);
                            if ( avatarFragment.dataView.position <= 1 ) {
                                cancel();
                            }
                        } else {
                            dismiss();
                            res = true;
                        }
                        break;
                }
            }
        }
        return res || super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        // Restarting the timer here also blocks keys during the exit animation.
        startTime = System.currentTimeMillis();
        if (frameLayout != null) {
            frameLayout.animate().translationX( GlobalVar.scaleVal(720 )).alpha( 0 ).setDuration( 500 ).start();
            new Handler().postDelayed(() -> {
                FragmentActivity Activity = ( FragmentActivity ) activity;
                Activity.getSupportFragmentManager().beginTransaction().remove(avatarFragment).commitAllowingStateLoss();
            }, 500 );
        }
        // The real dismiss runs through dismissFinal after 500 ms, on the same delay as the
        // fragment removal.
        new Handler().postDelayed(this::dismissFinal, 500 );
    }

    protected void dismissFinal() {
        super.dismiss();
    }

    /**
     * Requires currentAvatar to be set. Without a profile, the dialog just closes. On success the
     * returned profile replaces the stored one, while on error the dialog stays open and
     * unchanged.
     */
    protected void change () {
        if ( profile != null ) {
            profile.changeAvatarIcon( currentAvatar.id, new Profiles.LoadProfile() {
                @Override
                public void onLoad( Profiles result ) {
                    profile = result;
                    dismiss();
                }

                @Override
                public void onError( int statusCode, Message error ) {
                    GlobalVar.GlobalVars().error(error, 2);
                }
            } );
        } else
            dismiss();
    }

    public Avatar getCurrentAvatar() {
        return this.currentAvatar;
    }
}
