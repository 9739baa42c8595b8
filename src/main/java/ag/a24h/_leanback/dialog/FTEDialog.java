/*
 * Runs a step-by-step intro tour of full-screen images taken from
 * Resources.getResources().getHotfixFTE(). onCreate wires the buttons and keys, then loadSteps()
 * builds one stacked ImageView per image and starts loading them. next() and prev() move the step
 * index up and down through imageViews, and next() checks isLoads before showing a step. The OK
 * button, the right key and a failed first image go through next(), the back key through prev(),
 * and the cancel button through reg(). The dialog dismisses itself past the last step or through
 * reg(), and cancels itself when there is nothing to show.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.FullScaleImage;
import ag.a24h.api.platform.Resources;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class FTEDialog extends EventDialog {
    private static final String TAG = "FTEDialog";
    protected FrameLayout images;
    protected LinearLayout buttons;
    protected Button buttonOk;
    protected Button buttonCancel;

    /**
     * Keys are strings, so the TreeMap iterates in natural string order, and that order decides
     * which image becomes step 0, 1 and so on; for example key "10" sorts before "2".
     */
    protected TreeMap<String, FullScaleImage> steps;
    protected boolean startEnter = false;
    /**
     * Records which step indexes have finished loading their image; next() treats a missing entry
     * as not loaded. Indexes match positions in imageViews.
     */
    protected final TreeMap<Integer, Boolean> isLoads = new TreeMap<>();
    protected final ArrayList<ImageView> imageViews = new ArrayList<>();
    /**
     * Index of the image currently on top: 0 is the first image, and reaching imageViews.size()
     * ends the dialog.
     */
    protected int step = 0;

    /**
     * True only after the cancel button ran reg(), which tells that exit apart from running past
     * the last step.
     */
    public boolean isStartEnter() {
        return startEnter;
    }

    public FTEDialog(EventsHandler context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fte);
        android.util.Log.i(TAG, "onCreate");

        images = findViewById(R.id.images);
        buttons = findViewById(R.id.buttons);
        buttonCancel = findViewById(R.id.button_cancel);
        buttonOk = findViewById(R.id.button_ok);

        buttonOk.setOnClickListener(view -> {
            Metrics.event("click_next");
            next();
        });

        buttonCancel.setOnClickListener(view -> {
            Metrics.event("click_reg");
            reg();
        });

        buttonCancel.setOnFocusChangeListener((view, b) -> {
            if (b) Metrics.event("focus_reg");
        });

        // Pressing right on the OK button advances like a click but without the click metric, and
        // consuming the key keeps focus from moving.
        buttonOk.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                next();
                return true;
            }
            return false;
        });

        // steps must be set before loadSteps() below, which builds the views from it; a null
        // result makes the dialog cancel itself.
        steps = Resources.getResources().getHotfixFTE();
        Metrics.pageIndex("fte");

        buttonOk.setOnFocusChangeListener((view, b) -> {
            if (b) Metrics.event("focus_next");
        });

        initWindow();

        loadSteps();

    }

    /**
     * Builds one full-size ImageView per step with a non-null image, stacked in the FrameLayout so
     * that later views sit above earlier ones. Only the first view is visible and loads at high
     * priority; the rest stay GONE and load at low priority in the background. z counts only steps
     * that got a view, so entries without an image leave no gap in the indexes.
     */
    protected void loadSteps() {
        if (steps != null) {
            int z=0;
            for (Map.Entry<String, FullScaleImage> entry : steps.entrySet()) {
                if (entry.getValue().getImage() != null) {
                    final int finalZ = z;
                    final ImageView i = new ImageView(getContext());
                    i.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    i.setVisibility(z==0 ? View.VISIBLE: View.GONE);
                    if (z==0) {
                        Log.i(TAG, "img: " + entry.getValue().getImage());
                        Picasso.get().load(entry.getValue().getImage()).noFade().priority(Picasso.Priority.HIGH).into(i, new Callback() {
                            @Override
                            public void onSuccess() {
                                isLoads.put(finalZ, true);
                                Log.i(TAG, "img: " + entry.getValue().getImage() + " - ok ");
                                // The buttons stay hidden until the first image is on screen, so
                                // the user cannot advance over a blank dialog.
                                buttons.setVisibility(View.VISIBLE);
                                buttonOk.requestFocus();
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(TAG, "error img: " + entry.getValue().getImage(), e);
                                // If the first image fails, the dialog moves to the next step
                                // after one second and shows the buttons then.
                                new Handler().postDelayed(() -> {
                                    buttons.setVisibility(View.VISIBLE);
                                    buttonOk.requestFocus();
                                    next();
                                }, 1000);
                            }
                        });
                    } else {
                        Picasso.get().load(entry.getValue().getImage()).noFade().priority(Picasso.Priority.LOW).into(i, new Callback() {
                            @Override
                            public void onSuccess() {
                                isLoads.put(finalZ, true);
                                Log.i(TAG, "img: " + entry.getValue().getImage() + " - ok ");
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(TAG, "error image: " + entry.getValue().getImage(), e);
                            }
                        });
                    }
                    imageViews.add(i);
                    images.addView(i);
                    z++;
                }
            }
            // With no usable images nothing could be shown, so the dialog cancels at once.
            if (z == 0) cancel();
        } else cancel();
    }

    /**
     * Only the down event of a back key is consumed, turning it into a step back; every other
     * event goes to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.i(TAG, "dispatchKeyEvent keyCode:"+keyCode);
            if (GlobalVar.isBack(event)) {
                prev();
                handled = true;
            }

        }
        return handled || super.dispatchKeyEvent(event);

    }

    /**
     * Advances one step and reveals that view by sliding it 300 scaled units in from the right
     * while fading alpha from 0 to 1 over 200 ms. Earlier views are left visible underneath, which
     * is what lets prev() uncover them. Running past the last index dismisses the dialog.
     */
    protected synchronized void next() {
        Log.i(TAG, "next: " +step + " size: "+imageViews.size());
            step++;
            if (step < imageViews.size()) {
                // image not loaded yet: skip to the next step
                if (isLoads.get(step)==null) {
                    Metrics.event("fte_skip", step);
                    new Handler().postDelayed(this::next, 10);
                }
                else {
                    Metrics.pageIndex("fte_"+step);
                    ImageView i = imageViews.get(step);
                    i.setTranslationX(GlobalVar.scaleVal(300));
                    i.setAlpha(0);
                    i.setVisibility(View.VISIBLE);
                    i.animate().setDuration(200).alpha(1).translationX(0).start();
                }
            } else {
                Log.i(TAG, "dismiss");
                dismiss();
            }

    }

    /**
     * At step 0 it asks for exit confirmation instead of closing the dialog. Otherwise it slides
     * and fades the top image out to the right, which uncovers the one below, and records the back
     * metric for the new step.
     */
    protected void prev() {
        if (step == 0) WinTools.exitConfirm();
        else {
            ImageView i = imageViews.get(step);
            i.animate().setDuration(300).alpha(0).translationX(GlobalVar.scaleVal(300)).start();
            step--;
            Metrics.back(step == 0 ? "fte" : "fte_" + step);
        }
    }

    /**
     * Leaving through the cancel button sets startEnter before dismissing, unlike reaching the end
     * through next().
     */
    protected void reg() {
        Metrics.event("reg");
        startEnter = true;
        dismiss();
    }

}
