/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Makes the message channel. Without an
 * assistant on the device the channel stays in this process: actions are logged, and a server
 * action that asks to pay (action_id "ACTION_FROM_NATIVE_APP") is answered on the main thread
 * with {"command":"buy_fail"}, since no payment can be made here.
 */
package ru.sberdevices.messaging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public final class MessagingFactory {
    private final static String TAG = MessagingFactory.class.getSimpleName();

    private MessagingFactory() {
    }

    public static Messaging create(Context context) {
        return new LocalMessaging();
    }

    private static class LocalMessaging implements Messaging {
        private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void addListener(Listener listener) {
            if (listener != null) listeners.add(listener);
        }

        @Override
        public void sendAction(MessageName name, Payload payload, StateLevel stateLevel, ServerActionMode mode) {
            String data = payload == null ? null : payload.getData();
            Log.i(TAG, "sendAction: " + name + " " + stateLevel + " " + mode + " " + data);
            if (name == MessageName.SERVER_ACTION && data != null && data.contains("ACTION_FROM_NATIVE_APP")) {
                final MessageId id = MessageId.random();
                final Payload answer = new Payload("{\"command\":\"buy_fail\"}");
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (Listener listener : listeners) {
                        listener.onMessage(id, answer);
                    }
                });
            }
        }
    }
}
