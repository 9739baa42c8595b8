/*
 * Runs profile creation as a chain of dialogs (name, then avatar, then age) that ends in a server
 * create call. Each step is opened from the previous dialog's dismiss listener after a 100 ms
 * delay. Cancelling the avatar step reopens the name dialog with the entered name, and cancelling
 * the age step reopens the avatar dialog. The outcome goes to the callback stored by
 * createProfile(Callback), which gets the new profile on success and null on a name-step cancel or
 * a create error. Without that entry point the field stays null and no outcome is reported.
 */
package ag.a24h.Managers;

import ag.a24h._leanback.dialog.AvatarCategoriesDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AgeDialog;
import ag.a24h.dialog.ChangeNameDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.os.Handler;

public class ProfileManager extends Manager{
    protected EventsActivity activity;
    protected String metrics_key;
    /**
     * Read at every exit of the chain; null means outcomes are silently dropped.
     */
    protected Callback cancelRunnable;

    public static ProfileManager instance(String metrics_key, EventsActivity activity) {
        return new ProfileManager(metrics_key, activity);
    }

    ProfileManager(String metrics_key, EventsActivity activity) {
        this.activity = activity;
        this.metrics_key = metrics_key;
    }

    public void createProfile(Callback cancelRunnable) {
        this.cancelRunnable = cancelRunnable;
        createProfile("", true);
    }

    /**
     * Posts the next step 100 ms later on a Handler bound to the calling thread's looper, so the
     * next dialog is opened outside the dismiss listener that triggered it.
     */
    protected void call(Runnable runnable) {
        new Handler().postDelayed(runnable, 100);
    }

    /**
     * is_new is true only on the first entry; when returning from the avatar step it is false and
     * name holds the value typed earlier.
     */
    public void createProfile(String name, boolean is_new) {
        ChangeNameDialog nameDialog = new ChangeNameDialog(metrics_key, activity, is_new);
        nameDialog.setValue(name);
        nameDialog.show();
        nameDialog.setOnDismissListener(
                dialogInterface -> {
                    // Cancelling at the name step ends the whole chain with a null profile.
                    if (nameDialog.isCancel()) {
                        if (cancelRunnable != null) {
                            cancelRunnable.run(null);
                        }
                    } else {
                        call(()-> {
                            createProfileImage(nameDialog.getValue(), true);
                        });
                    }
                });
    }

    /**
     * is_create is true when reached forward from the name step and false when returning from the
     * age step.
     */
    protected void createProfileImage(String name, boolean is_create) {
        AvatarCategoriesDialog dialogAvatar = new AvatarCategoriesDialog(metrics_key, activity, is_create);
        dialogAvatar.show();
        dialogAvatar.setOnDismissListener(
                dialogInterface -> {
                    // A dismiss without a chosen avatar counts as going back, the same as an
                    // explicit cancel, so the name dialog reopens with the same name.
                    if (dialogAvatar.isCancel() || dialogAvatar.getCurrentAvatar() == null) {
                        Metrics.back(metrics_key + "_name", ChangeNameDialog.change_name);

                        call(()->{
                                createProfile(name, false);
                        });
                    } else {
                        call(()->{
                            createProfileAdult(name, dialogAvatar.getCurrentAvatar().id);
                        });
                    }
                });
    }

    protected void createProfileAdult(String name, long id) {
        // On the Sber vendor build with child mode on, the age question is skipped and the profile
        // is always created as not adult.
        if (Vendor.isSberValue() && SberWrapper.isChildModeEnabled) {
            call(()-> {
                create(name, id, false);
            });
        } else {
            AgeDialog ageDialog = new AgeDialog(metrics_key, activity);
            ageDialog.setOnDismissListener(
                    dialogInterface -> {
                        // Cancelling the age question goes back to avatar choice with is_create
                        // false, keeping the name.
                        if (ageDialog.isCancel()) {
                            Metrics.back(metrics_key + "_avatar_category");
                            call(()-> {
                                createProfileImage(name, false);
                            });
                        } else {
                            call(()->{
                                create(name, id, ageDialog.getValue());
                            });
                        }
                    });
            ageDialog.show();
        }
    }

    /**
     * On success the callback gets the new profile; on error it gets null first, and then the
     * server message is passed to GlobalVar's error display with the value 2.
     */
    protected void create(String name, long id, boolean is_adult) {
        Profiles.create(name, id, is_adult, new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles profile) {
                if (cancelRunnable != null) {
                    cancelRunnable.run(profile);
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (cancelRunnable != null) {
                    cancelRunnable.run(null);
                }
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * Receives the resulting profile, or null when creation was cancelled or failed.
     */
    public interface Callback {
        void run(Profiles profile);
    }
}
