/*
 * Full-screen dialog that tells the user about a debt or a pending payment and offers actions such
 * as paying, being reminded later or closing. onCreate picks one of four texts based on the
 * Users.Debt passed through setDebt. Each text builder fills the title and description and hands a
 * list of action names to action(), which builds the list adapter and routes clicks. Paying opens
 * the settings screen, behind the parental code when restrictions are on; reminding sets an alarm
 * that later broadcasts to AutoStartReceiver.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Partner;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.holders.SelectHolder;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;
import ag.service.AutoStartReceiver;
import ag.system.ActivityManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import es.dmoral.toasty.Toasty;

public class DebtDialog extends EventDialog {
    private static final String TAG = "DebtDialog";

    private Users.Debt debt;
    private ListVertical listVertical;
    private ApiViewAdapter<?> mApiViewAdapter;
    /**
     * Captured at construction so that the password callback can still show a toast.
     */
    private final Activity eventsActivity;
    /**
     * Page name used for metrics; it stays debt when no Users.Debt was set, and action() logs
     * click events only while this page is the current one.
     */
    String page_name="debt";

    public void setDebt(Users.Debt debt) {
        this.debt = debt;
    }


    public DebtDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
        this.eventsActivity = activity.getActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dept);
        init();

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }

        listVertical = ((ListVertical)findViewById(R.id.listView));
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(mLayoutManager);

        // The checks run in order: guest first, then a zero time, then a zero sum, else the
        // next-payment text. setDebt must be called before the first show() for any text to
        // appear.
        if (debt != null) {
            if (Users.isGuest()){
                page_name="debt_guest";
                debtGuest();
            } else if (debt.time == 0) {
                page_name="debt_empty";
                debtEmpty();
            } else if (debt.sum == 0) {
                page_name="debt_promo";
                debtPromo();
            } else {
                page_name="debt_next_pay";
                debtNext();
            }
        }

        Metrics.pageIndex(page_name);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void debtGuest() {
        Partner partner = Partner.getActive();

        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_guest_title, partner.period.timeString()));
        Spanned html = Html.fromHtml(getContext().getResources().getString(R.string.dept_guest_description));
        ((TextView) findViewById(R.id.description)).setText(html);
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_guest)));
    }

    private void debtPromo() {
        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_promo_title));
        Log.i(TAG, "time:"+(debt.time/3600)*1000);
        // debt.time is treated as milliseconds: under 36 hours it is rounded to hours, otherwise
        // to days, and under one hour the minute form below replaces it. For example, 7,200,000
        // gives 2 hours, 172,800,000 gives 2 days, and 1,800,000 gives 30 minutes, each passed to
        // GlobalVar.decline with its unit key.
        String time = (debt.time / 3600000L < 36 ? GlobalVar.decline(Math.round((float) debt.time / (60f * 60f * 1000f)), "hour") : GlobalVar.decline(Math.round((float) debt.time / (60f * 60f * 24f * 1000f)), "days"));
        if( (float)debt.time / (60f * 60f * 1000f) < 1f) {
            time = GlobalVar.decline(Math.round(((float)debt.time * 60f) / (60f * 60f * 1000f)),"min4");
        }

        Spanned html = Html.fromHtml(getContext().getResources().getString(R.string.dept_promo_description,
            time));
        ((TextView) findViewById(R.id.description)).setText(html);
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }

    private void debtEmpty() {
        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_empty_title));
        Spanned html = Html.fromHtml(getContext().getResources().getString(R.string.dept_empty_description));
        ((TextView) findViewById(R.id.description)).setText(html);
        action(Name.fromStrings(getContext().getResources().getStringArray(R.array.debt_action_empty)));
    }

    private void debtNext() {
        Log.i( TAG,"time:"+debt.time+" h:"+(debt.time/3600)*1000);
        // Same time formatting as in debtPromo.
        String time = (debt.time / 3600000L < 36 ? GlobalVar.decline(Math.round((float) debt.time / (60f * 60f * 1000f)), "hour") : GlobalVar.decline(Math.round((float) debt.time / (60f * 60f * 24f * 1000f)), "days"));
        if( (float)debt.time / (60f * 60f * 1000f) < 1f) {
            time = GlobalVar.decline(Math.round(((float)debt.time * 60f) / (60f * 60f * 1000f)),"min4");
        }

        ((TextView) findViewById(R.id.title)).setText(getContext().getResources().getString(R.string.dept_title));
        // A fractional sum is rounded after adding one, so 99.4 is shown, and later passed to
        // settings, as 100.
        if(Math.round(debt.sum)!=debt.sum) debt.sum = Math.round(debt.sum+1f); //Доработка если сумма больше либо меньше чем округление
        String price = GlobalVar.decline(Math.round(debt.sum),"rub");

        Spanned html = Html.fromHtml(getContext().getResources().getString(R.string.dept_description,
                time, price));
        ((TextView) findViewById(R.id.description)).setText(html);
        actions(price);
    }

    /**
     * Replaces the first action label with the submit text that carries the price. An existing
     * adapter receives the new data set; otherwise a new adapter is built.
     */
    private void actions(String price){
        String[] array = getContext().getResources().getStringArray(R.array.notification_action);
        array[0] = getContext().getResources().getString(R.string.dept_submit, price);
        Name[] _actions = Name.fromStrings(array);

        if( mApiViewAdapter != null){
            mApiViewAdapter.setDataSet( _actions);
        } else {
            action(_actions);
        }
    }

    private void action(JObject[] _actions){
        // Only clicks are handled. The clicked item's id is compared with the last position, 1 and
        // 0, which lead to cancel, remind-then-cancel and run respectively. The adapter starts
        // with the first action's id selected.
        mApiViewAdapter = new ApiViewAdapter<>( _actions, (view, value, eventType)->{
            if( eventType != FocusType.click) return;
            if(value.getId() == (_actions.length - 1) ) {
            if(page_name.equals(Metrics.getCurrentPage())) Metrics.event("cancel");
                cancel();
            }
            if(value.getId() == 1 ) {
                if(page_name.equals(Metrics.getCurrentPage())) Metrics.event("remind");
                remind();
                cancel();
            }
            if( value.getId() == 0 ) {
                if(page_name.equals(Metrics.getCurrentPage())) Metrics.event("run");
                run();
            }
        }, SelectHolder.class, _actions[0].getId(), true);
        listVertical.setAdapter(mApiViewAdapter);
    }

    protected void remind() {
        // The alarm fires remind_min minutes from now; for instance, 30 gives 1,800,000 ms. With
        // request code 0 and an equal intent, the same PendingIntent is returned each time, so a
        // new reminder replaces the earlier one.
        int minutes = getContext().getResources().getInteger(R.integer.remind_min);
        Intent mServiceIntent = new Intent(WinTools.getContext(), AutoStartReceiver.class);
        mServiceIntent.setAction("DEBT");
        mServiceIntent.setData(Uri.parse("content://" + WinTools.getContext().getPackageName() + "/debt/0"));
        mServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If there is no current activity, no alarm is set.
        Activity activity = WinTools.CurrentActivity();
        if( activity != null) {
            AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pmAlarmIntent = PendingIntent.getBroadcast(activity, 0, mServiceIntent, 0);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60000, pmAlarmIntent);
        }
    }

    private void run() {
        // Guest users go through runGuest, and the dialog then closes.
        if( Users.isGuest() ){
            runGuest();
            dismiss();
        }else if( GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls") &&
                GlobalVar.GlobalVars().getPrefBoolean("settingsAccess")) {

            // onSubmit compares the entry with the user's parental code and reports an error and a
            // toast on a mismatch; onHide then opens the settings screen.
            NumbersDialog.run( getActivity(),
                    getContext().getResources().getString(R.string.password_enter_title_dialog),
                new NumbersDialog.Result(){
                    @Override
                    public boolean onSubmit(String password) {
                        boolean result = password.equals(Users.user.parental_code);
                        if (!result) {
                            GlobalVar.GlobalVars().error(new Message(getContext().getResources().getString(R.string.settings_password_error)), 4);
                            if (DebtDialog.this.eventsActivity != null) {
                                Toasty.error(DebtDialog.this.eventsActivity,
                                        getContext().getResources().getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                        return result;
                    }

                    @Override
                    public void onHide() {
                        DebtDialog.this.runSettings();
                    }
                });
            // Unlike the other branches, this one does not dismiss the debt dialog, and cancelling
            // the password dialog shows the debt dialog again.
            DialogTools.getAlertDialog().setOnCancelListener(dialog -> {
                DebtDialog.this.show();
            });

        } else {
            runSettings();
            dismiss();
        }
    }


    private void runSettings(){
        Intent intent = new Intent( getContext(), ActivityManager.settingsActivity);
        // Opens page 3 with the price when both time and sum are non-zero, otherwise page 2;
        // request code 102 identifies the result.
        intent.putExtra("page", debt.time != 0 && debt.sum != 0 ? 3 : 2);
        if(debt.time != 0 && debt.sum != 0) intent.putExtra("price", debt.sum);
        Activity activity = WinTools.CurrentActivity();
        if( activity != null) {
            activity.startActivityForResult(intent, 102);
        }
    }

    private void runGuest() {
    }


}
