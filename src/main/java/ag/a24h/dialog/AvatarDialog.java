/*
 * Lets the user pick an avatar from a horizontal grid, then either saves it to a profile or simply
 * closes so the caller can read the choice. onCreate wires the exit and confirm buttons and starts
 * an asynchronous avatar load. Only when that load returns does setup find the grid fragment and
 * attach its listeners, before the items are set. The selection and click listeners both write
 * currentAvatar, which change() and getCurrentAvatar() then read.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.Avatar;
import ag.a24h.common.EventsActivity;
import ag.a24h.widgets.HorizontalGrid;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

public class AvatarDialog extends AbstractDialog {

    public FrameLayout frameLayout;
    private static final String TAG = "AvatarDialog";

    protected HorizontalGrid AvatarList;
    protected Profiles profile;
    protected Avatar currentAvatar;
    public AvatarDialog(EventsActivity activity) {
        super(activity);

    }
    /**
     * Must be set before change() runs; without a profile, change() only dismisses and the caller
     * reads the choice through getCurrentAvatar().
     */
    public void setProfile(Profiles profile){
        this.profile = profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_avatar);

        setupDialog();
        findViewById(R.id.btnExit).setOnClickListener((View view)->{
            cancel();
        });

        findViewById(R.id.btnNext).setOnClickListener((View view)->{
            change();
        });
        // Load errors are ignored, so on failure the grid stays empty and the dialog stays open.
        Avatar.load(new Avatar.Loader() {
            @Override
            public void onLoad(Avatar[] items) {
                setup();
                if( items!= null) {
                    AvatarList.getDataAdapter().setData(items);
                }
            }
            @Override
            public void onError(int status, Message message){ }
        });

    }

    /**
     * With a profile, the dialog closes only after the server reports success; onError does
     * nothing, leaving the dialog open for another try.
     */
    protected void change() {
        if(profile!= null) {
            if (currentAvatar == null) return;
            profile.changeAvatarIcon(currentAvatar.id, new Profiles.LoadProfile() {
                @Override
                public void onLoad(Profiles value) {
                    dismiss();
                }
                @Override
                public void onError(int status, Message message) { }
            });
        }else {
            dismiss();
        }
    }

    public Avatar getCurrentAvatar(){
        return currentAvatar;
    }

    /**
     * Looks the grid up in the activity's fragment manager; if the fragment is not a
     * HorizontalGrid, no listeners are attached and AvatarList is left as it was.
     */
    protected void setup(){
        if( getActivity() == null) return;
        FragmentManager fm = ((EventsActivity) getActivity()).getSupportFragmentManager();
        Fragment object = fm.findFragmentById(R.id.avatarList);
        if(object instanceof  HorizontalGrid) {
            AvatarList = (HorizontalGrid) object;
            // Moving focus alone updates currentAvatar, so the confirm button saves whichever
            // avatar was last highlighted.
            AvatarList.setOnItemViewSelectedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                if( item instanceof Avatar){
                    currentAvatar = (Avatar) item;
                }
            });
            // A click both selects and confirms in one step.
            AvatarList.setOnItemViewClickedListenerCustom((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                if( item instanceof Avatar){
                    currentAvatar = (Avatar) item;
                    change();
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only the press half is consumed: DPAD_DOWN always jumps to the confirm button, and every
        // other key goes to the default handling.
        if( event.getAction() == KeyEvent.ACTION_DOWN) {
            if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                // move focus from the avatar list to the confirm button
                View btn = findViewById(R.id.btnNext);
                btn.requestFocus();
                handled = true;
            }
        }
        if( handled || super.dispatchKeyEvent(event)) return true;
        return false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
