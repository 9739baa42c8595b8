package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

import android.util.Log;
import android.view.View;

/**
 * PIN check before a protected action (age-restricted content, payment, profile, settings). The
 * lock icon is on unless the caller turns it off. A wrong code, besides clearing the slots, puts
 * the error text in place of the description until the next digit.
 */
public class PasswordAccessDialog extends PasswordDialog {
    private final static String TAG = PasswordAccessDialog.class.getSimpleName();
    protected int attempts = 0;
    protected boolean errorShown = false;
    private int descriptionColor = 0;

    public PasswordAccessDialog(EventsHandler activity) {
        super(activity);
        showIcon = true;
    }

    public int getAttempts() {
        return attempts;
    }

    @Override
    protected void onWrong() {
        super.onWrong();
        attempts++;
        Log.i(TAG, "wrong code: " + attempts);
        if (descriptionView != null) {
            if (!errorShown)
                descriptionColor = descriptionView.getCurrentTextColor();
            errorShown = true;
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(WinTools.getString(R.string.g_password_wrong));
            descriptionView.setTextColor(getContext().getResources().getColor(R.color.error));
        }
    }

    @Override
    protected void addChar(String c) {
        if (errorShown) {
            // back to the normal description
            errorShown = false;
            if (descriptionView != null)
                descriptionView.setTextColor(descriptionColor);
            setDescription(description);
        }
        super.addChar(c);
    }
}
