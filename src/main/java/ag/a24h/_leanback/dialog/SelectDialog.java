/*
 * Full-screen selection dialog that hosts a VerticalGrid fragment from its layout, slides a focus
 * frame to the highlighted row and forwards highlight and click events to hooks that subclasses
 * override. onCreate inflates viewId, finds the grid and the focus frame, then calls setup and
 * initData. show calls initData again before it sizes the grid from the values list. dismiss fades
 * the main view, then removes the grid fragment from the host activity and closes the window, both
 * after 500 ms so the fade can finish.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class SelectDialog extends EventDialog {
    private final static String TAG = SelectDialog.class.getSimpleName();
    /**
     * onCreate reads this layout, so a subclass must change it before the dialog is created.
     */
    protected int viewId = R.layout.dialog_player_more;

    protected VerticalGrid valueList;
    protected FrameLayout listFocus;
    /**
     * Only cancel sets this and nothing resets it, so getCancel tells a cancel apart from a plain
     * dismiss.
     */
    private boolean cancel = false;
    /**
     * Items the dialog lists; subclasses fill it in initData, and its size sets the grid height in
     * show.
     */
    protected final ArrayList<Name> values = new ArrayList<>();
    public boolean getCancel() {
        return cancel;
    }

    @Override
    public void cancel() {
        cancel = true;
        super.cancel();
    }


    public SelectDialog(final EventsHandler activity) {
        super(activity, R.style.main_menu_dialog);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(viewId);
        Log.i(TAG, "Create");


        // The grid fragment is looked up through the host activity's fragment manager, so activity
        // must be a FragmentActivity or this cast throws.
        valueList = (VerticalGrid) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.valueList);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.PlayDialogAnimation);
        }
        listFocus = (FrameLayout) findViewById(R.id.list_focus);

        // setup uses valueList and listFocus, so it runs only after both have been looked up.
        setup();
        initData();
    }

    protected void setup() {
        if(valueList != null) {
            valueList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (itemViewHolder != null) {
                    DataObject i = (DataObject) item;
                    int pos = ((DataObjectAdapter)valueList.getAdapter()).getPosition(i.getId());
                    // The adapter finds the row index by item id. With rows 60 px high, position 3
                    // moves the frame down by 180 px.
                    int height = itemViewHolder.view.getLayoutParams().height;
                    // move the focus frame to the selected row
                    listFocus.animate().translationY(pos * height);
                    focus(i);
                }
            });

            valueList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    Name f = (Name) item;
                    select(f);
                }
            });
        }
    }

    /**
     * These hooks are empty here; subclasses override them to react to a highlighted row, to a
     * clicked Name and to load values.
     */
    protected  void focus(final DataObject select){}

    protected  void select(final Name select){}

    protected  void initData(){}



    public void show() {
        // initData runs on every show, so the list is rebuilt before the grid is sized.
        initData();
        super.show();

        if(valueList != null) {
            // The grid gets 60 units per value, scaled by GlobalVar.scaleVal: 4 values ask for
            // scaleVal(240), and an empty list asks for scaleVal(0).
            valueList.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(values.size() * 60);
        }

    }

    @Override
    public void dismiss() {
        Log.i(TAG, "dismiss");
        // The host activity is read now so that the delayed removal below keeps a reference to it.
        final EventsActivity activity = (EventsActivity) getActivity().getActivity();

        // The grid fragment belongs to the host activity, so it must be removed there explicitly.
        // commitAllowingStateLoss lets this run even after the activity state is saved, and any
        // NullPointerException is only printed.
        new Handler().postDelayed(() -> {
            if(activity != null)
                try {
                    activity.getSupportFragmentManager()
                            .beginTransaction()
                            .remove(valueList)
                            .commitAllowingStateLoss();
                }
                catch(NullPointerException e) {
                    e.printStackTrace();
                }
            },500);

        Log.i(TAG, "R.id.main1");
        if(findViewById(R.id.main1) != null) {
            // Fades the main view to transparent over 500 ms; the listener adds nothing beyond the
            // base behaviour.
            findViewById(R.id.main1).animate().setDuration(500).alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).start();
        }
        Log.i(TAG, "Handler().postDelayed");

        // The real dismiss waits the same 500 ms, so the window closes only after the fade.
        new Handler().postDelayed(SelectDialog.super::dismiss,500);
    }


}
