/*
 * Keeps a stack of fragments shown in the activity's home_view container, held in a list whose
 * last entry is the top. changePage swaps the whole stack for one fragment chosen by the menu
 * template. addFragment and addRowSet push on top and hide the main views of the fragments
 * beneath, and removeTopFragment pops and shows the new top again. Some steps are delayed with
 * Handler.postDelayed, because commitAllowingStateLoss only schedules a transaction, so data and
 * focus are applied on a later message.
 */
package ag.a24h._leanback.activities.home;

import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.activities.fragments.ChannelsFragment;
import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h._leanback.activities.fragments.RowFragment;
import ag.a24h._leanback.activities.fragments.RowSetFragment;
import ag.a24h._leanback.activities.fragments.SearchFragment;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Common;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class StackManager {

    protected static final String TAG = "StackManager";
    private final BaseActivity baseActivity;
    /**
     * The last element is the top. It can hold null, because setMainFragment stores its argument
     * even when that is null.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public StackManager(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * Does nothing without a current row set. "tvchannels" and "tvchannels20" go to startChannel
     * and leave the stack alone. "tvchannels30" and "search" get fragments bound to the current
     * row set. Any other template gets a MainV3Fragment for the row set found by menuId, or null
     * if none is found.
     */
    public void changePage(long menuId, RowSets menuTmp) {
        if (RowSets.getCurrentRowSet() == null) return;
        baseActivity.freeMemory();
        switch (menuTmp.template){
            case "tvchannels20":
            case "tvchannels":
                startChannel();
                break;
            case "tvchannels30":
                ChannelsFragment channelsFragment = new ChannelsFragment();
                channelsFragment.setRowSets(RowSets.getCurrentRowSet());
                setMainFragment( channelsFragment );
                break;
            case "search":
                SearchFragment searchFragment = new SearchFragment();
                searchFragment.setRowSets(RowSets.getCurrentRowSet());
                setMainFragment( searchFragment );
                break;
            default:
                setMainFragment(getBaseFragment(RowSets.getRowSet(menuId)));
                break;
        }
    }

    /**
     * Clears the current channel list, then after 100 ms sends "show_epg_main" with 2L.
     */
    protected void startChannel(){
        ChannelList.setCurrent(null);
        Handler handler = new Handler();
        handler.postDelayed(()->{
            GlobalVar.GlobalVars().action("show_epg_main", 2L);
        }, 100);

    }

    /**
     * Pushes an empty RowSetFragment first and gives it data and focus only 50 ms later, after the
     * add has been scheduled.
     */
    public void addRowSet(RowSets rowSets){
        RowSetFragment rowFragment = new RowSetFragment();
        addFragment(rowFragment);
        Log.i(TAG, "count: " + fragments.size());

        Handler handler = new Handler();
        handler.postDelayed(()-> {
            rowFragment.setRowSets( rowSets );
            rowFragment.focus();
        },50);

    }

    /**
     * Returns null when the stack is empty, and the top entry itself may also be null.
     */
    public Fragment getCurrentFragment(){
        if (fragments.size() > 0) {
            return fragments.get(fragments.size() - 1);
        }
        return null;
    }


    /**
     * Returns null for null data, and changePage passes that straight to setMainFragment.
     */
    public MainV3Fragment getBaseFragment(RowSets data){
        if (data != null) {
            MainV3Fragment mainFragment = new MainV3Fragment();
            mainFragment.setRowSets( data );
            return mainFragment;
        }
        return null;
    }

    /**
     * Removes every tracked fragment, replaces the container content, and resets the list to this
     * one entry. For a null fragment nothing is replaced, yet the list becomes [null] and getCount
     * returns 1. Focus for Common fragments is delayed 100 ms.
     */
    public void setMainFragment(Fragment fragment) {
        try {
            if ( baseActivity != null) {
                FragmentTransaction fragmentTransaction = baseActivity.getSupportFragmentManager().beginTransaction();
                for (Fragment f : fragments) {
                    if (f != null) fragmentTransaction.remove(f);
                }
                if (fragment != null) {
                    Log.i(TAG, "fragmentTransaction:" + fragment.getClass().getName());
                    fragmentTransaction.replace(R.id.home_view, fragment, fragment.getClass().getName());
                }

                // Clearing before adding leaves the new fragment as the only entry.
                fragments.clear();
                fragments.add(fragment);
                fragmentTransaction.commitAllowingStateLoss();

                if (fragment instanceof Common) {
                    Handler handler = new Handler();
                    handler.postDelayed(((Common)fragment)::focus,100);
                }
            }

        } catch (NullPointerException e){
            e.printStackTrace();
        }

    }


    /**
     * Both the push and setRow wait 100 ms. setRow runs right after the add transaction is
     * scheduled.
     */
    public void row(RowSetsDetail.Row row){
        RowFragment rowFragment = new RowFragment();
        Handler handler = new Handler();
        handler.postDelayed(()->{
            addFragment(rowFragment);
            rowFragment.setRow(row);
        }, 100);
    }

    public int getCount(){
        return fragments.size();
    }

    /**
     * Pops only when the top is non-null. A null top stays in place, and the empty transaction is
     * still committed.
     */
    public void removeTopFragment(){
        FragmentTransaction fragmentTransaction = baseActivity.getSupportFragmentManager().beginTransaction();
        if (fragments.size() > 0) {
            Fragment fragment = fragments.get(fragments.size() - 1);
            if (fragment != null) {
                Log.i(TAG, "removeTopFragment: " + fragment.getClass() + " size: " + fragments.size() );
                fragmentTransaction.remove(fragment);
                fragments.remove(fragments.size() - 1);
            }
        }
        fragmentTransaction.commitAllowingStateLoss();

        // Undoes the hiding done by addFragment. The new top must be a Common, or the cast throws.
        if (fragments.size() > 0 && fragments.get(fragments.size() - 1) != null) {
            View view = ((Common) fragments.get(fragments.size() - 1)).getMainView();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        Log.i(TAG, "removeFragment count: " + fragments.size() );
    }

    /**
     * Adds on top without removing the fragments below. Every other non-null entry is cast to
     * Common and its main view set GONE, so only the new fragment shows, and its focus call waits
     * 100 ms.
     */
    public void addFragment(Fragment fragment){

        Log.i(TAG, "addRowSet: " + fragment.getClass() );

        FragmentTransaction fragmentTransaction = baseActivity.getSupportFragmentManager().beginTransaction();
        fragments.add(fragment);
        fragmentTransaction
                .add(R.id.home_view, fragment, fragment.getClass().getName())
                .commitAllowingStateLoss();
        Log.i(TAG, "fragmentTransaction:" + fragment.getClass().getName());
        for (Fragment f: fragments) {
            if( f != fragment && f != null ) {
                View view = ((Common) f).getMainView();
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        if (fragment instanceof Common) {
            Handler handler = new Handler();
            handler.postDelayed(((Common)fragment)::focus,100);
        }

        Log.i(TAG, "addRowSet: " + fragment.getClass() );
        Log.i(TAG, "addFragment count: " + fragments.size() );

    }


}
