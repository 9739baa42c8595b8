/*
 * Links a Leanback rows fragment to the activity's event bus. On attach it registers under a
 * per-instance frame name with an EventsHandler activity, and on detach it removes that name; in
 * between, events delivered through call reach onEvent as an Intent. A static counter, bumped at
 * construction, makes each name unique within the process: the third instance created, if it is a
 * ProfilesListFragment, registers as "ProfilesListFragment_atv_3". Subclasses call init once their
 * view exists and override onEvent and focus.
 */
package ag.a24h._leanback.common;

import ag.a24h.R;
import ag.a24h.common.Common;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.app.RowsSupportFragment;

/**
 * Leanback rows fragment that takes part in the event bus like Base24hFragment: it registers with
 * its EventsHandler activity on attach and receives the bus events in onEvent.
 */
public class AtvFragment extends RowsSupportFragment implements Common, EventsFrame {
    private final static String TAG = AtvFragment.class.getSimpleName();

    protected View mMainView;
    protected EventsHandler eventsHandler;

    /**
     * The counter is shared by all instances and only ever incremented, so keys are not reused
     * while the process lives.
     */
    private static int nKey = 0;
    protected final String key;

    public AtvFragment() {
        nKey++;
        key = "atv_" + nKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        return mMainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps the view passed here when onCreateView did not store one.
        if (mMainView == null) mMainView = view;
    }

    /**
     * Lets a FrameBaseLayout root hand its focus requests to this fragment.
     */
    protected void init() {
        // Falls back to getView, so init also works when called after onCreateView.
        if (mMainView == null) mMainView = getView();
        if (mMainView instanceof FrameBaseLayout) {
            ((FrameBaseLayout) mMainView).owner = this;
        } else if (mMainView != null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) {
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
        }
    }

    protected String frameName() {
        return getClass().getSimpleName() + "_" + key;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // An activity that is not an EventsHandler gets no registration, and eventsHandler stays
        // null.
        if (getActivity() instanceof EventsHandler) {
            eventsHandler = (EventsHandler) getActivity();
            eventsHandler.addFrame(frameName(), this);
        }
    }

    @Override
    public void onDetach() {
        if (eventsHandler != null) {
            // Unregisters before super.onDetach, under the same frameName used in onAttach.
            eventsHandler.deleteFrame(frameName());
            eventsHandler = null;
        }
        super.onDetach();
    }

    // <editor-fold desc="events">

    public void action(String action, long id) {
        // Without an obj this goes through the activity's callMain, while the three-argument form
        // goes through GlobalVar.runAction instead.
        if (getActivity() instanceof EventsHandler) {
            ((EventsHandler) getActivity()).callMain(action, id, null);
        }
    }

    public void action(String action, long id, JObject obj) {
        GlobalVar.GlobalVars().runAction(action, id, obj);
    }

    @Override
    public void call(String event, long value, JObject obj) {
        // The object rides in the "obj" extra, where onEvent handlers read it back; with no obj
        // the Intent carries no extra.
        Intent intent = new Intent("mainEvent");
        if (obj != null) {
            intent.putExtra("obj", obj);
        }
        onEvent(event, value, intent);
    }

    protected void onEvent(String event, long value, Intent intent) {
    }

    // </editor-fold>

    // <editor-fold desc="Common">

    @Override
    public View getMainView() {
        return mMainView;
    }

    /**
     * Puts the focus on the rows.
     */
    @Override
    public boolean focus() {
        if (getVerticalGridView() != null) {
            Log.i(TAG, "focus: " + getClass().getSimpleName());
            return getVerticalGridView().requestFocus();
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns false so the key is not consumed here.
        return false;
    }

    // </editor-fold>
}
