/*
 * Hosts a Leanback browse screen and routes user choices to the right screen: videos, programs,
 * filters and TV channels. Each instance registers itself with an EventsHandler host while
 * attached, under a key built from the class name and a per-instance counter, and removes the same
 * key on detach. Channel playback passes an access check and a schedule load before it starts,
 * either in place when PlayActivity is already current or by launching PlayActivity. Adult videos
 * pass a parental PIN dialog before the archive screen opens.
 */
package ag.a24h.widgets;

import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Filter;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Common;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.NumbersDialog;
import ag.a24h.filters.BrowserFilterActivity;
import ag.a24h.v5.archive.MultiActivity;
import ag.a24h.v5.archive.SingleActivity;
import ag.a24h.v5.program.ProgramActivity;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.widget.FrameBaseLayout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.app.BrowseSupportFragment;

import es.dmoral.toasty.Toasty;

public class AtvBrowserFragment extends BrowseSupportFragment implements Common, EventsFrame {
    private static final String TAG= "AtvFragment";
    /**
     * Counts every instance ever built; each constructor bumps it, so every instance gets a
     * distinct registration key.
     */
    private static int nKey=0;

    private View mMainView;
    private final String key;

    public AtvBrowserFragment() {
        super();
        nKey++;
        // Computed once in the constructor and reused by onAttach and onDetach, so deleteFrame
        // always removes the entry that addFrame added.
        key = getId()+"_"+nKey;
    }

    public View getMainView() {
        return mMainView;
    }

    private void onEvent(String action, long id, Intent intent){
        Log.i(TAG, "onEvent:"+action+" value:"+id+" intent:"+intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler)getActivity()).addFrame(this.getClass().getSimpleName()+"_"+key, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof EventsHandler)
            ((EventsHandler)getActivity()).deleteFrame(this.getClass().getSimpleName()+"_"+key);
    }

    /**
     * Forwards the action to the host's callMain with no payload; does nothing when the host is
     * not an EventsHandler.
     */
    public void action(String action, long id){
        if (getActivity() instanceof EventsHandler){
            ((EventsHandler)getActivity()).callMain(action, id, null);
        }
    }

    /**
     * Packs v under "obj" in a "mainEvent" intent and hands it to onEvent, which only logs it.
     */
    public void call(String act, long id, JObject v){
        Intent intent = new Intent("mainEvent");
        if (v!= null)
            intent.putExtra("obj", v );
        onEvent(act, id, intent);
    }

    /**
     * Loads the video by id asynchronously; on success playVideo applies the age check and opens
     * the archive screen, and on failure the message goes to the global error reporter at level 2.
     */
    public void showVideo(long id){
        Video.one(id, new Video.LoaderOne() {
            @Override
            public void onLoad(Video video) {
                playVideo(video);
            }

            @Override
            public void onError(int error, Message message) {
                GlobalVar.GlobalVars().error( message, 2);
            }
        });
    }

    public void startActivityForResult(Intent intent, int result){
        super.startActivityForResult(intent, result);
    }

    /**
     * Opens the program screen with request code 100; does nothing before the fragment has a
     * context.
     */
    public void showProduct(int id){
        if (getContext()!=null ) {
            Intent intent = new Intent(getContext(), ProgramActivity.class);
            intent.putExtra("program_id", id);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * Program filters are tried first: when the id belongs to a child filter, searchParent returns
     * its parent, whose id goes in "filter_id" with the requested id as "filter_sub_id". Only when
     * no program filter matches are video filters searched.
     */
    public void showFilter(long filter_id){
        Filter filter = Filter.searchParent(filter_id );
        if (filter!=null) {
            if (getContext()!=null){
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                if (filter.getId()!=filter_id)
                    intent.putExtra("filter_sub_id", filter_id);
                intent.putExtra("filter_type", "program");
                startActivityForResult(intent, 0);
            }
        } else {
            filter = Filter.searchVideo(filter_id );
            if (filter!=null) {
                Intent intent = new Intent(getContext(), BrowserFilterActivity.class);
                intent.putExtra("filter_id", filter.getId());
                intent.putExtra("filter_id", filter_id);
                intent.putExtra("filter_type", "video");
                startActivityForResult(intent, 0);
            }
        }

    }

    /**
     * timestamp is in seconds (it is multiplied by 1000 below) and 0 means live, which is replaced
     * by the current time.
     */
    public void playChannel(final ChannelList channel, final long timestamp){
        // Without access, the request is saved as a Destination with this fragment as its base
        // before the access message is shown, so it can be taken up again later.
        if (!channel.access(timestamp)) {
            if (WinTools.getActivity() != null) {
                Destination.baseFragment = AtvBrowserFragment.this;
                WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
            }
            Channel.accessMessage((int) channel.id, timestamp);
            return;
        }

        // A second gate for archive times only: a nonzero timestamp the channel reports as not
        // available is handled like missing access.
        if (timestamp!=0 && channel.NotAvailable(timestamp) ){
            Destination.baseFragment = AtvBrowserFragment.this;
            WinTools.getActivity().setDestination(new Destination(channel.id, "channel", timestamp));
            Channel.accessMessage((int) channel.id, timestamp);
            return;
        }

        TimeFunc.sysDayFormat().format(timestamp==0?System.currentTimeMillis():timestamp*1000);
        // Playback waits for the full schedule to load; on error nothing is played and nothing is
        // reported.
        channel.scheduleContentAll(new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent ... scheduleContent) {
                internalPlayChannel(channel, timestamp);
            }

            @Override
            public void onError(int error, Message message) {
            }
        });
    }

    private void internalPlayChannel(final ChannelList channel, final long timestamp){
        // When the player is already the current activity, playback switches in place instead of
        // stacking a second PlayActivity.
        if (WinTools.getActivity() instanceof PlayActivity){
            channel.startPlayBack(timestamp, true, null, null, null);
            return;
        }
        if (getActivity()==null)
            return;
        Intent intent = new Intent(getActivity(), PlayActivity.class);
        intent.setAction("PLAYBACK_CHANNEL");
        intent.putExtra("channel_id", channel.id);
        intent.putExtra("timestamp", timestamp );
        startActivityForResult(intent, 100);
    }

    public View main(){ return mMainView; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init must run after the base class has built the view, because it looks up R.id.main
        // inside that view.
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        init();
        return mMainView;
    }

    /**
     * Both return false, meaning this fragment takes neither focus nor key events by default.
     */
    public boolean focus(){
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event){
        return false;
    }

    /**
     * Sets this fragment as owner of the R.id.main view, only when that view exists and is a
     * FrameBaseLayout; otherwise it is left alone.
     */
    private void init(){
        if (mMainView==null || mMainView.findViewById(R.id.main) == null ||
                !(mMainView.findViewById(R.id.main) instanceof FrameBaseLayout) )
            return;
        ((FrameBaseLayout)mMainView.findViewById(R.id.main)).owner = this;
    }

    private void playVideo(final Video product){
        // Ages 18 and up are gated only while AgeTime reports no current access.
        if (product.age>=18 && AgeTime.notAccess()) {
            if (getActivity() == null)
                return;

            NumbersDialog.run((EventsActivity)getActivity(), getActivity().getResources().getString(R.string.parent_control),
                    new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(String result) {
                            // The entered code is compared with the current user's parental code;
                            // a match records the access time so the age check can pass on the
                            // next attempt.
                            boolean res = result.equals(Users.user.parental_code);
                            if (res) {
                                AgeTime.setAccessTime();
                            } else {
                                GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4);
                                if (getActivity() != null)
                                    Toasty.error(getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            }
                            return res;
                        }

                        @Override
                        public void onHide() {
                            // Re-enters playVideo when the dialog closes, so the age check runs
                            // again with whatever AgeTime now reports.
                            playVideo(product);
                        }
                    });
            return;
        }

        // Videos with zero or one episode open SingleActivity, and longer series open
        // MultiActivity; both start at episode 0.
        Intent intent = new Intent(WinTools.CurrentActivity(), MultiActivity.class);
        if (product.episodes.length <= 1)
            intent = new Intent(WinTools.CurrentActivity(), SingleActivity.class);
        intent.putExtra("video", product);
        intent.putExtra("episode_id", 0L);
        // Started from the current activity with request code 1000, so that activity gets the
        // result, not this fragment.
        WinTools.CurrentActivity().startActivityForResult(intent, 1000);
    }
}
