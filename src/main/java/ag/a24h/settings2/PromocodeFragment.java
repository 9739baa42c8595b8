/*
 * Lets the user type a promo code and activates it through the server. Characters arrive either
 * through an on-screen key view, handled in onEvent, or straight into an EditText when the layout
 * provides one. The next button runs promoCodeCheck, which first checks the code and then either
 * opens a confirmation page or activates it right away, moving to a result or error page and
 * closing this screen.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.PromoKeys;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class PromocodeFragment extends Base24hFragment {

    /**
     * Either an EditText that takes typing directly or a plain text view that is filled from
     * value.
     */
    private TextView valueShow;
    /**
     * Code built from on-screen keys; in the EditText case it is overwritten from the field when
     * the next button is pressed.
     */
    private String value = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promocode, container, false);
        init();
        valueShow = mMainView.findViewById(R.id.value);
        // A plain text view has no cursor of its own, so a separate cursor view is animated
        // instead.
        if (!(valueShow instanceof EditText)) {
            // Показываем анимацию курсора
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.tween);
            mMainView.findViewById(R.id.cursor).startAnimation(animation);
        }
        // Обработка событий
        mMainView.findViewById(R.id.btnExit).setOnClickListener(view -> {
            if (getActivity() != null) getActivity().finish();
        });
        mMainView.findViewById(R.id.btnNext).setOnClickListener(view -> promoCodeCheck());
        // Вводим только верхнем регистре
        if ((valueShow instanceof EditText) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)) {
            ((EditText) valueShow).setFilters(new InputFilter[]{new InputFilter.AllCaps(Locale.ENGLISH)});
            // Focus goes to the field only when the upper-case filter is available, that is on API
            // 27 and above.
            valueShow.requestFocus();
        }
        return mMainView;
    }

    /**
     * Обработка нажатие на кнопку
     */
    private void promoCodeCheck() {
        // For an EditText the typed text wins over anything collected from key events.
        if ((valueShow instanceof EditText)) value = ((EditText) valueShow).getText().toString();
        // An empty code is never sent to the server.
        if (value.length() == 0) return;
        // The code is sent in upper case in every case, even where the field filter was not
        // applied.
        PromoKeys.check(value.toUpperCase(), new PromoKeys.PromoKeysCheckResult.Result() {
                @Override
                public void onLoad(PromoKeys.PromoKeysCheckResult code) {
                    // When the check fails nothing happens and the user stays on this screen.
                    if (code.check) {
                        // Codes that need confirmation go to page 401 with the check result, and
                        // are not activated here.
                        if (code.is_need_confirm) {
                            // Переход на страничку подтвержде активации ключа
                            if (getActivity() == null) return;
                            Intent intent = new Intent(getActivity(), Settings2Activity.class);
                            intent.putExtra("page", 401);
                            intent.putExtra("value", value);
                            intent.putExtra("obj", code);
                            getActivity().startActivityForResult(intent, 1);
                            // This screen is closed after each page it starts, so going back does
                            // not return to code entry.
                            getActivity().finish();
                        } else {
                            // Codes that need no confirmation are activated at once; success opens
                            // page 411 with the key id, failure opens page 412 with the message.
                            PromoKeys.active(value.toUpperCase(), new PromoKeys.PromoKeysResult.Result() {
                                @Override
                                public void onLoad(PromoKeys.PromoKeysResult code) {
                                    if (getActivity() == null) return;
                                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                                    intent.putExtra("key_id", code.promo_key.id);
                                    intent.putExtra("page", 411);
                                    intent.putExtra("obj", code);
                                    intent.putExtra("value", value);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                                @Override
                                public void onError(int errCode, Message message) {
                                    // A failure without a message leaves the user on this screen.
                                    if (message == null) return;
                                    if (getActivity() == null) return;
                                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                                    intent.putExtra("page", 412);
                                    intent.putExtra("message", message);
                                    getActivity().startActivityForResult(intent, 1);
                                    getActivity().finish();
                                }
                            });
                        }
                    }
                }
                @Override
                public void onError(int errCode, Message message) {
                    // The check's error path matches the activation's: no message means no page
                    // change, otherwise page 412 shows it.
                    if (message == null) return;
                    if (getActivity() == null) return;
                    Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                    intent.putExtra("page", 412);
                    intent.putExtra("message", message);
                    getActivity().startActivityForResult(intent, 1);
                    getActivity().finish();
                }
            }
        );
    }

    /**
     * Обработка событий от детей
     *
     * @param nameAction Имя события
     * @param value      Значение
     * @param informer   Объект, который сгенерировал событие
     */
    @Override
    public void onEvent(String nameAction, long value, Intent informer) {
        // Only events from the on-screen keyboard change the code; other events are ignored.
        if ("inputKey".equals(nameAction)) {
            KeyView keyView = (KeyView) informer.getSerializableExtra("obj");
            if (keyView != null) {
                if (keyView.code == KeyEvent.KEYCODE_DEL) {
                    // Delete removes the last character and does nothing on an empty code.
                    if (this.value.length() > 0) this.value = this.value.substring(0, this.value.length() - 1);
                } else {
                    String checkValue = this.value + keyView.showValue();
                    // The code is capped at 15 characters: with 15 typed, adding one more gives 16
                    // and is rejected.
                    if (checkValue.length() < 16) this.value = checkValue;
                }
                showValue();
                Metrics.event("add_char");
            }
        }
    }

    /**
     * Показываем значение
     */
    private void showValue() {
        // Shown in upper case, matching what is sent to the server.
        valueShow.setText(this.value.toUpperCase());
    }

    /**
     * Перехват событий ввода с клавиатуры
     *
     * @param event The key event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            // Every key press is also passed on as a "pressCode" action with its key code before
            // normal handling.
            action("pressCode", event.getKeyCode());
        }
        return super.dispatchKeyEvent(event);
    }
}
