/*
 * Alert that shows a done or error icon above a message text. setMessage and setState only store
 * their value and call update, and update writes only into views that exist. Values set before
 * onCreate are therefore applied by the update call at the end of onCreate.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.EventsHandler;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Result alert: an icon (done or error), the message text and one button that closes it. Message
 * and state may be set before or after show.
 */
public class AlertImageDialog extends EventDialog {
    private final static String TAG = AlertImageDialog.class.getSimpleName();

    protected Message message;
    protected boolean error = false;

    protected ImageView image;
    protected TextView messageView;
    protected View buttonOk;
    /**
     * The message view's own colors, captured in onCreate, so switching from error back to success
     * restores them.
     */
    private ColorStateList defaultTextColors;

    public AlertImageDialog(EventsHandler activity) {
        super(activity);
    }

    public void setMessage(Message message) {
        this.message = message;
        update();
    }

    /**
     * true - the error look, false - success.
     */
    public void setState(boolean error) {
        this.error = error;
        update();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert_image);
        initWindow();
        init();
        image = findViewById(R.id.image);
        messageView = findViewById(R.id.message);
        if (messageView != null)
            defaultTextColors = messageView.getTextColors();
        buttonOk = findViewById(R.id.button_ok);
        if (buttonOk != null)
            buttonOk.setOnClickListener(v -> dismiss());
        // Applies any message and state that were set before the dialog was created.
        update();
    }

    protected void update() {
        // A null message shows empty text rather than keeping old text.
        if (messageView != null)
            messageView.setText(message == null ? "" : message.getMessage());
        if (image != null)
            image.setImageResource(error ? R.drawable.alert_error : R.drawable.done);
        // The error color replaces the text color; in the success state the captured default is
        // put back, when it was captured.
        if (messageView != null && error)
            messageView.setTextColor(getContext().getResources().getColor(R.color.error));
        else if (messageView != null && defaultTextColors != null)
            messageView.setTextColor(defaultTextColors);
    }

    @Override
    public void show() {
        super.show();
        Log.i(TAG, "show error: " + error);
        // The focus goes to the button so the remote's OK key closes the alert straight away.
        if (buttonOk != null)
            buttonOk.requestFocus();
    }
}
