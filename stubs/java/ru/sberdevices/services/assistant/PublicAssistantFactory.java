/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Makes the assistant interface. There is
 * no assistant here: the version is null and cancelling speech is only logged.
 */
package ru.sberdevices.services.assistant;

import android.content.Context;
import android.util.Log;

import ru.sberdevices.common.binderhelper.BinderHelperFactory2Impl;
import ru.sberdevices.common.coroutines.CoroutineDispatchers;

public class PublicAssistantFactory {
    private final static String TAG = PublicAssistantFactory.class.getSimpleName();

    public PublicAssistantFactory(Context context, CoroutineDispatchers dispatchers, BinderHelperFactory2Impl binderHelperFactory) {
    }

    public PublicAssistantLib create() {
        return new PublicAssistantLib() {
            @Override
            public String getVersion() {
                return null;
            }

            @Override
            public void cancelAssistantSpeech(String reason) {
                Log.i(TAG, "cancelAssistantSpeech: " + reason);
            }
        };
    }
}
