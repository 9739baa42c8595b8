/*
 * Base fragment that ties itself to a host activity implementing EventsHandler: on attach it
 * registers under a name built from its class and key, and on detach removes that name. Events
 * arriving through call are wrapped in an Intent and passed to the onEvent hook that subclasses
 * override. It also opens program and video screens, putting an age-restricted video behind a
 * parental-code dialog before choosing a single or multi-episode player.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.dialog.NumbersDialog;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import es.dmoral.toasty.Toasty;

public class Base24hFragment extends Fragment implements Common, EventsFrame{
    protected static final String TAG = Base24hFragment.class.getSimpleName();

    protected View mMainView;

    /**
     * Returns the host activity, so it is null whenever the fragment is not attached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public View getMainView() {
        return  mMainView;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean focus() {
        return false;
    }

    /**
     * Walks up the parent chain from item until it meets mMainView or a parent that is not a View;
     * a null item or a view outside this fragment gives false.
     */
    public boolean existView(View item) {
        View curView = item;
        while (curView != null) {
            if (curView == mMainView) {
                return true;
            }
            if (curView.getParent() instanceof View) {
                curView = (View) curView.getParent();
            } else {
                break;
            }
        }
        return false;
    }

    public void showProgram(long item_id){
        if (getContext() == null) return;
        Metrics.event("show_program", item_id);
        Intent intent = new Intent(getContext(), ActivityManager.programActivity);
        intent.putExtra("program_id", item_id);
        // The program activity is started for result from this fragment with request code 100.
        startActivityForResult(intent, 100);
    }
    protected void main(){
        Log.i(TAG, "main:" + getClass().getName());
    }

    /**
     * Makes this fragment the owner of the R.id.main view when that view is a FrameBaseLayout;
     * does nothing until mMainView is set.
     */
    protected void init() {
        if (mMainView != null && mMainView.findViewById(R.id.main) != null && mMainView.findViewById(R.id.main) instanceof FrameBaseLayout){
            ((FrameBaseLayout) mMainView.findViewById(R.id.main)).owner = this;
        }
    }

    protected EventsHandler eventsHandler;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof  EventsHandler){
            eventsHandler = (EventsHandler) getActivity();
            // This name must match the one detach builds; key is final, so both produce the same
            // string.
            String name = getClass().getSimpleName() + "_" + key;
            eventsHandler.addFrame(name, this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detach();
    }

    public void detach(){
        if (getActivity() instanceof EventsHandler){
            String name = getClass().getSimpleName() + "_" + key;
            ((EventsHandler) getActivity()).deleteFrame(name);
        }
    }

    /**
     * Goes through the host's callMain with no object, while the three-argument overload goes to
     * GlobalVar.runAction instead.
     */
    public void action(String action, long id){
        if (getActivity() instanceof EventsHandler){
            ((EventsHandler) getActivity()).callMain(action, id, null);
        }
    }

    protected void action(String action, long itemId, JObject obj){
        GlobalVar.GlobalVars().runAction(action, itemId, obj);
    }

    final private static  String mainEvent = "mainEvent";

    /**
     * The base onEvent ignores everything, so this only has an effect in subclasses that override
     * it.
     */
    @Override
    public void call(String event_id, long itemId, JObject obj) {
        Intent intent = new Intent(mainEvent);
        if (obj != null){
            intent.putExtra("obj", obj);
        }
        onEvent( event_id,  itemId, intent);
    }

    protected void onEvent(String event_id, long itemId, Intent intent) {

    }

    public void showContent(String hash){

    }

    protected final String key;
    /**
     * Static and incremented in every constructor, so each instance's key and frame name differ
     * even when getId() gives the same value.
     */
    private static int nKey = 0;

    public Base24hFragment(){
        nKey++;
        key = getId()+ "_" + nKey;
    }

    public void showVideo(long id){
        Video.one(id,  new Video.LoaderOne(){

            @Override
            public void onLoad(Video item) {
                playVideo(item);
            }
            @Override
            public void onError(int  errId, Message msg) {
                GlobalVar.GlobalVars().error(msg, 2L);
            }
        });
    }

    public void playVideo(Video item ) {
        playVideo(item,  0);
    }

    public void playVideo(Video item, long episodes_id ) {
        if (getActivity() == null) {
            return;
        }

        if (item.age >= 18 && AgeTime.notAccess()) {
            // The host must be an EventsActivity here; the cast fails otherwise.
            NumbersDialog.run((EventsActivity) getActivity(),


                    getActivity().getResources().getString(R.string.parent_control), new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(String text) {
                            // A match records the access time, so the age check passes when onHide
                            // reruns playVideo.
                            boolean res = text.equals(Users.user.parental_code);

                            if (res) {
                                AgeTime.setAccessTime();
                            }else {
                                if ( getActivity() !=  null) {
                                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                                    Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            return res;
                        }

                        @Override
                        public void onHide() {
                            // Runs playVideo again with the same episode when the dialog closes,
                            // and the age check decides again.
                            playVideo(item, episodes_id);
                        }
                    });
        } else {

            Intent intent = new Intent(WinTools.CurrentActivity(), ActivityManager.multiActivity);
            // Zero or one episode opens the single player; more opens the multi player.
            if (item.episodes.length <= 1) {
                intent = new Intent(WinTools.CurrentActivity(), ActivityManager.singleActivity);
            }
            intent.putExtra("video", item );
            intent.putExtra("episode_id", episodes_id);

            // The intent is built on and started from the current activity, not this fragment,
            // with request code 1000; nothing starts when there is none.
            Activity activity = WinTools.CurrentActivity();
            if (activity != null) activity.startActivityForResult(intent, 1000);


        }

    }

 }
