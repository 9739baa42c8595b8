/*
 * Runs a two-step sign-in dialog: the user enters a phone number, receives a one-time code, enters
 * it, and the dialog closes once the login and device check finish. Which fragment is active,
 * phone or code, acts as the current step, and the key and event handlers branch on it. Entering
 * the phone calls enterPhone, then sendPassword, then showCode. Entering the code calls enterCode,
 * then Device.deviceCheck, then ActiveUser, which either dismisses at once or, for a new user, may
 * show a gift dialog and load payment data first. Instances are meant to come from getAuthDialog,
 * which builds whatever class was registered with setAuthDialogClass.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.PhoneFragment;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.MainLoaderFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.common.data.ResponseObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationTargetException;

public class AuthDialog extends EventDialog {
	private final static String TAG = AuthDialog.class.getSimpleName();
	/**
	 * Class that getAuthDialog instantiates. It must be AuthDialog or a subclass with a public
	 * constructor taking an EventsHandler, because the result is cast to AuthDialog.
	 */
	protected static Class<?>    authDialogClass = AuthDialog.class;

	public AuthDialog(EventsHandler act) {
		super(act);
	}
	/**
	 * Shown as the phone step's title. prefixPage is prepended to every Metrics page name, so a
	 * prefix "x" reports pages such as "x_login_phone".
	 */
	private String phoneTitle = "";
	private String prefixPage = "";

	public void setPhoneTitle(String title) {phoneTitle = title;}

	public void setPrefixPage(String Page) {prefixPage = Page;}

	public static void setAuthDialogClass( Class<?> cls ) {
		authDialogClass =  cls;
	}

	/**
	 * Builds the dialog reflectively through the (EventsHandler) constructor of authDialogClass.
	 * Reflection failures are only printed, and the method then returns null, so callers must
	 * check for null.
	 */
	public static AuthDialog getAuthDialog(EventsHandler act) {
		AuthDialog auth = null;
		try { auth = (( AuthDialog ) authDialogClass.getConstructor( EventsHandler.class ).newInstance( act ) );
		} catch ( InvocationTargetException e ) { e.printStackTrace();
		} catch ( NoSuchMethodException e ) { e.printStackTrace();
		} catch ( IllegalAccessException e ) { e.printStackTrace();
		} catch ( InstantiationException e ) { e.printStackTrace();
		}
		return auth;
	}

	protected MainLoaderFragment authLoaderFragment;
	protected PhoneFragment phoneFragment;
	protected PhoneFragment codeFragment;
	protected FrameLayout frameLayoutPhone;
	protected FrameLayout frameLayoutCode;
	protected FrameLayout frameLayoutSendOk;
	protected FrameLayout authLoaderFragmentContainer;
	/**
	 * isNew is set by enterPhone from the outcome of updatePhone. It decides whether ActiveUser
	 * runs the new-user path and which sign-up or sign-in metrics are sent.
	 */
	protected boolean showGift = true;
	protected boolean isNew = false;

	/**
	 * Holds the full phone value after enterPhone. initPhone uses it to prefill the phone field
	 * when the dialog is rebuilt.
	 */
	protected String phone = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.dialog_auth );
		Window window = getWindow();
		if ( window != null ) {
			window.setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );
			window.setWindowAnimations(R.style.EpgDialogTheme2);
		}
		frameLayoutPhone = (FrameLayout) findViewById(R.id.phone_container);
		frameLayoutCode = findViewById(R.id.code_container);
		authLoaderFragmentContainer = findViewById(R.id.authLoaderFragmentContainer);
		frameLayoutSendOk = findViewById(R.id.send_ok);

		// The fragments are looked up in the host activity's support fragment manager, reached
		// through the handler's activity, not in the dialog itself. This is why dismiss must
		// remove them through that same manager.
		FragmentManager fm = ( ( EventsActivity ) getActivity().getActivity() ).getSupportFragmentManager();
		phoneFragment = (PhoneFragment) fm.findFragmentById(R.id.phone_view);
		codeFragment = (PhoneFragment) fm.findFragmentById(R.id.code_view);
		authLoaderFragment = (MainLoaderFragment) fm.findFragmentById(R.id.authLoaderFragment);

		// initPhone runs only when the phone fragment exists. The later step methods dereference
		// phoneFragment and codeFragment without checks.
		if (phoneFragment != null )
			initPhone();

	}

    /**
     * Sets up the phone step: page metric, titles, input mask, and a minimum length from
     * resources, then fills the field.
     */
    protected void initPhone() {
		Metrics.pageIndex( prefixPage + "_login_phone");
		phoneFragment.setTitleView( phoneTitle, WinTools.getString( R.string.settings_auth_phone_description ) );
		phoneFragment.setAcceptTitle( WinTools.getString( R.string.settings_auth_next ) );
		phoneFragment.setActive( true );
		phoneFragment.setMask(WinTools.getContext().getString(R.string.phone_mask_show));
		phoneFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_auth_len_min));
		phoneFragment.setValue( phone );
		if ( phone == null || phone.isEmpty() ) {
			// No phone entered yet: prefill from a registered (non-guest) user
			if ( Users.user != null && !Users.user.is_guest ) {
				String p = Users.user.phone;
				if ( p == null )
					p = "";
				// A stored number longer than 10 characters loses its first character, so an
				// 11-character value is cut to 10 before it goes into the field.
				if ( p.length() > 10 )
					p = p.substring( 1 );
				phoneFragment.setValue( p );
			}
		} else
			phoneFragment.setValue( phone );
	}

	/**
	 * For the phone auth type, the code title embeds the entered phone formatted with the display
	 * mask. The description always uses the phone field saved in enterPhone.
	 */
	protected void initCode() {
		String code = WinTools.getString( R.string.settings_auth_code );
		if ( Auth.getAuthType() == Auth.AuthType.phone ) {
			String phone = GlobalVar.maskedText2(WinTools.getContext().getString(R.string.phone_mask_show), phoneFragment.getValue());
			code = WinTools.getContext().getResources().getString(R.string.settings_auth_code_sms, phone );
		}
		codeFragment.setTitleView(code, WinTools.getContext().getResources()
				.getString(R.string.settings_auth_code_description, phone ));
		codeFragment.setAcceptTitle( WinTools.getString( R.string.settings_auth_next ) );
		codeFragment.setActive( true );
		// Activation is repeated 50 ms later, after the UI work already queued on this thread has
		// run.
		new Handler().postDelayed( ()-> codeFragment.setActive( true ), 50 );
		codeFragment.setMask(WinTools.getContext().getString(R.string.code_mask_show));
		codeFragment.setValue("");
	}

	@Override
	protected void onEvent( String nameEvent, long valueEvent, Intent data ) {
		super.onEvent( nameEvent, valueEvent, data );

		// inputKey is a no-op hook here. phone_cancel and phone_send act on whichever step is
		// active, so the same event can cancel the dialog or go back a step.
		switch ( nameEvent ) {
			case "inputKey":
				Metrics.eventUnique("add_char");
				inputKey();
				break;

			case "phone_cancel":
				if ( phoneFragment.isActive() ) {
					phoneFragment.setActive( false );
					cancel();
				} else {
					backPhone();
				}
				break;
			case "phone_send":
				if ( phoneFragment.isActive() ) {
					Metrics.event("next");
					enterPhone();
				} else if ( codeFragment.isActive() ) {
					enterCode();
					Metrics.event("next");
				}
				break;

			case "on_activity_result":
				// After a device start or add activity returns, the device is checked again and
				// ActiveUser continues the flow. exit_app finishes the host activity.
				switch ( ActivityResult.getValue( ( int ) valueEvent ) ) {
					case start_app_device:
					case device_add:
						Device.deviceCheck( this::ActiveUser );
						break;
					case exit_app:
						if ( activity != null )
							activity.getActivity().finish();
						break;
				}
				break;
		}
	}

	/**
	 * Hides the code panel behind the loader and sends the full phone and the code to
	 * Auth.loginAll. Success hands off to the device check. Failure restores the code panel and
	 * reports the server message through loginError.
	 */
	protected void enterCode() {
		Log.i(TAG, prefixPage + "_enterCode");
		codeFragment.setActive( false );
		String phone = phoneFragment.getFullValue();
		String code = codeFragment.getValue();
		frameLayoutCode.setVisibility(View.GONE );
		authLoaderFragmentContainer.setVisibility(View.VISIBLE );
		Auth.loginAll( phone, code, new Auth.accessToken() {
			@Override
			public void onLoad( Auth.Token result ) {
				Log.i(TAG, "enterCode-ok");
				Metrics.event("loginOk", 0);
				if (isNew)
					Metrics.event("sign_up_guest", 0);
				else
					Metrics.event("sign_in_guest", 0);
				// ActiveUser runs only after the device check completes, so the dialog stays open
				// until then.
				Device.deviceCheck( () -> AuthDialog.this.ActiveUser() );
				FabricWrapper.auth(isNew, true, "phone");
			}

			@Override
			public void onError( int statusCode, Message error ) {
				frameLayoutCode.setVisibility(View.VISIBLE );
				authLoaderFragmentContainer.setVisibility(View.GONE );
				// The message stays empty when the error or its inner error object is missing.
				String s = "";
				if ( error != null && error.error != null )
					s = error.error.message;
				Log.i(TAG, "Error Message:" + s);
				Metrics.event("loginFailed", loginFailed++);
				String finalS = s;
				new Handler().postDelayed(()->loginError(finalS), 50);
				FabricWrapper.auth(isNew, false, "phone");
			}
		} );
	}

	/**
	 * Static counter shared by every AuthDialog instance. Its value is sent with each loginFailed
	 * metric.
	 */
	public static int loginFailed = 0;

	/**
	 * Deactivates the code step and offers a choice. Accept returns to the phone step after 100
	 * ms. Cancel reactivates the code step so the user can retry the same number.
	 */
	protected void loginError( String s ) {
		Metrics.pageIndex( prefixPage + "_login_error" );
		codeFragment.setActive( false );

		// When there is no current activity, nothing is shown and the code fragment stays
		// inactive.
		if (WinTools.CurrentActivity() != null) BaseDialog.confirmError( WinTools.getString( R.string.auth_error_title ), s,
				WinTools.getString( R.string.auth_error_continue ), WinTools.getString( R.string.dialog_cancel ), new BaseDialog.ConfirmAction() {
					@Override
					public void onAccept() {
						Metrics.event("login_error_repeat");
						new Handler().postDelayed( () -> backPhone(), 100 );
					}

					@Override
					public void onCancel() {
						codeFragment.setActive( true );
						Metrics.event("login_error_cancel");
						new Handler().postDelayed( () ->{Metrics.back(prefixPage + "_login_code");}, 10 );
					}
				} ).show();
	}

	/**
	 * Only a back-key press is consumed. On the phone step it cancels the dialog; on any other
	 * step it returns to the phone step. All other keys go to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		if (event.getAction()==KeyEvent.ACTION_DOWN) {
			Log.i(TAG, "dispatchKeyEvent keyCode:" + event.getKeyCode());
			if (GlobalVar.isBack(event)) {
				if ( phoneFragment.isActive() ) {
					cancel();
				} else {
					backPhone();
				}
				res = true;
			}
		}
		return res || super.dispatchKeyEvent(event);
	}


	/**
	 * Existing users just dismiss. New users hide the code panel and run the gift check, and every
	 * branch of that check ends in newUser.
	 */
	protected void ActiveUser() {
		Log.i(TAG, "ActiveUser");

		if ( isNew() ) {
			frameLayoutCode.setVisibility( View.GONE );
// авторизоваться юзер автоматом, дальше нужно проверку гифт сделать
			GiftManager.getInstance("main").check((result, subscription, task) -> {
				// The gift dialog appears only when gifts are allowed, the check succeeds, and the
				// task asks to be shown. newUser then waits until that dialog is dismissed.
				if (showGift && result && task.isShow()) {
					GiftDialog dialog = new GiftDialog(getActivity());
					dialog.setGiftTask(task);
					dialog.setSubscription(subscription);
					dialog.setOnDismissListener(dialogInterface -> {
						newUser();
					});
					dialog.show();
				}
				else
					newUser();
			});
		} else
			dismiss();
	}

	/**
	 * Shows the loader while payment data loads through the global loader. The dialog dismisses
	 * whether the load succeeds or fails, and info callbacks are ignored.
	 */
	protected void newUser() {
			authLoaderFragmentContainer.setVisibility( View.VISIBLE );
			GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
				@Override
				public void onLoad() {
					authLoaderFragmentContainer.setVisibility(View.GONE);
					dismiss();
				}

				@Override
				public void onError(int statusCode, Message error) {
					authLoaderFragmentContainer.setVisibility(View.GONE);
					dismiss();
				}

				@Override
				public void onInfo(String info) {

				}
			});
	}

	public void setShowGift(boolean showGift) {
		this.showGift = showGift;
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * Cross-fades back to the phone step over 500 ms. The code container is removed from layout
	 * only once its fade has finished, and the phone fragment is activated again at that point.
	 */
	protected void backPhone() {
		Metrics.back(prefixPage + "_login_phone");
		codeFragment.setActive( false );
		phoneFragment.setActive( true );
		frameLayoutPhone.setVisibility( View.VISIBLE );
		new Handler().postDelayed( ()->{
			frameLayoutCode.setVisibility( View.GONE );
			phoneFragment.setActive( true );
		}, 500 );
		frameLayoutCode.animate().setDuration(500).alpha(0).start();
		frameLayoutPhone.animate().setDuration(500).alpha(1).start();
	}

	/**
	 * Switches to the code step. goneView is true only after a successful code request, and then
	 * the send_ok panel fades in over 500 ms and starts fading out at 600 ms. The code panel
	 * starts fading in at 200 ms.
	 */
	protected void showCode( final boolean goneView ) {
		Metrics.pageIndex( prefixPage + "_login_code" );
		authLoaderFragmentContainer.setVisibility( View.GONE );
		frameLayoutPhone.setAlpha( 0 );
		phoneFragment.setActive( false );
		if ( goneView ) {
			frameLayoutSendOk.animate().setDuration( 500 ).alpha( 1 ).start();
		}

		codeFragment.setValue( "" );
		initCode();
		frameLayoutCode.setVisibility( View.VISIBLE );

		new Handler().postDelayed( () -> frameLayoutCode.animate().setDuration( 500 ).alpha( 1 ).start(), 200 );
		new Handler().postDelayed( ()-> frameLayoutSendOk.animate().setDuration( 300 ).alpha( 0 ).start(), 600 );
	}

	/**
	 * Saves the phone under the "phone" preference, clears error slot 4, and asks Auth.otps to
	 * send a code. The errors permission_denied, invalid_format and account_inactive show an alert
	 * that leads back to the phone step. Every other error still moves on to the code step.
	 */
	protected void sendPassword( String phone ) {
		GlobalVar.GlobalVars().setPrefStr("phone", phone);
		GlobalVar.GlobalVars().hideError(4);
		Auth.otps( phone, new ResponseObject.LoaderAll() {
			@Override
			public void onLoad( String result ) {
				showCode(true);
				Log.i(TAG, "otps:" + result);
				Metrics.eventGlobal( "send_password" );
			}

			@Override
			public void onError( int statusCode, Message error ) {

				if ( error != null && ( error.error_code != null ) && ( error.error_code.equals( "permission_denied" ) || error.error_code.equals( "invalid_format" ) || error.error_code.equals( "account_inactive" ) ) ) {

					Metrics.pageIndex( prefixPage + "_phone_error" );
					BaseDialog.alertError( "",  error.getMessage(), WinTools.getString( R.string.dialog_close ), new BaseDialog.ConfirmAction() {
						@Override
						public void onAccept() {
							backPhone();
						}

						@Override
						public void onCancel() {
							backPhone();
						}
					} ).show();

				} else if ( statusCode == 403 ) {
					showCode( false );
				} else {
					showCode( false );
				}

			}

		} );
	}

	protected void inputKey() {}
	/**
	 * In login auth type, no request is made and the code step opens after 100 ms. Otherwise,
	 * updatePhone decides isNew: success marks a new user, failure marks an existing user and
	 * posts the error to slot 4. sendPassword runs in both cases.
	 */
	protected void enterPhone() {
		GlobalVar.GlobalVars().hideError(4);
		if ( phoneFragment != null ) {
			phoneFragment.setActive( false );


			if ( Auth.getAuthType() == Auth.AuthType.login ) {
				new Handler().postDelayed( () -> showCode( false ), 100 );
			} else {
				authLoaderFragmentContainer.setVisibility( View.VISIBLE );
				phone = phoneFragment.getFullValue();
				Users.user.updatePhone(phone, new Users.UserLoad() {
					@Override
					public void onLoad(Users result) {
						isNew = true;
						sendPassword(phone);
					}

					@Override
					public void onError(int statusCode, Message error) {
						isNew = false;
						sendPassword(phone);
						GlobalVar.GlobalVars().error(error, 4);
					}
				});
			}
		}
	}

	/**
	 * After 100 ms, the phone panel is set transparent and fades in over 500 ms, starting another
	 * 100 ms later. If phone_container was not found, settings_container is used instead.
	 */
	public void show() {
		Metrics.pageIndex( prefixPage + "_auth_dialog");
		super.show();
		new Handler().postDelayed( ()-> {
			if ( frameLayoutPhone == null )
				frameLayoutPhone = (FrameLayout) findViewById(R.id.settings_container);
			if ( frameLayoutPhone != null ) {
				frameLayoutPhone.setAlpha( 0 );
				new Handler().postDelayed( () -> frameLayoutPhone.animate().alpha( 1 ).setDuration( 500 ).start(), 100 );
				Log.i( TAG, "Start" );
			} else
				Log.i( TAG, "Empty" );
		}, 100 );
	}

	/**
	 * Fades both panels and removes the loader fragment at once. After 600 ms it removes the phone
	 * and code fragments, unless the manager is destroyed, and then performs the real dismiss.
	 * State loss is allowed, so the removals still go through after the activity has saved its
	 * state.
	 */
	public void dismiss() {
		Log.i(TAG, "dismiss");
		FragmentActivity Activity = ( FragmentActivity ) getActivity();
		FragmentManager fm = Activity.getSupportFragmentManager();
		if ( frameLayoutPhone != null )
			frameLayoutPhone.animate().alpha( 0 ).setDuration( 500 ).start();
		if ( frameLayoutCode != null )
			frameLayoutCode.animate().alpha( 0 ).setDuration( 500 ).start();
		if ( authLoaderFragment != null )
			fm.beginTransaction().remove( authLoaderFragment ).commitAllowingStateLoss();
		new Handler().postDelayed( ()->{
				if ( !fm.isDestroyed() ) {
					if ( phoneFragment == null )
						phoneFragment = (PhoneFragment) ( fm.findFragmentById( R.id.phone_view ) );
					if ( phoneFragment != null )
						fm.beginTransaction().remove( phoneFragment ).commitAllowingStateLoss();
					if ( codeFragment != null )
						fm.beginTransaction().remove( codeFragment ).commitAllowingStateLoss();
				}
				super.dismiss();
			}, 600 );
	}
}
