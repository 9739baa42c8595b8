/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Makes the environment repository.
 * Without a device there is no device user: the settings are those of an adult user (children's
 * mode off), given to each collector once; like a hot flow the collection never ends (collect
 * answers COROUTINE_SUSPENDED).
 */
package ru.sberdevices.services.published.environment.info;

import android.content.Context;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;

import ru.sberdevices.common.binderhelper.BinderHelperFactory2Impl;
import ru.sberdevices.common.coroutines.CoroutineDispatchers;
import ru.sberdevices.services.published.environment.info.models.UserSettingsInfo;

public class EnvironmentInfoRepositoryFactory {

    public EnvironmentInfoRepositoryFactory(Context context, CoroutineDispatchers dispatchers, BinderHelperFactory2Impl binderHelperFactory) {
    }

    public EnvironmentInfoRepository create() {
        final UserSettingsInfo settings = new UserSettingsInfo(false);
        return new EnvironmentInfoRepository() {
            @Override
            public String getVersion() {
                return null;
            }

            @Override
            public Flow<UserSettingsInfo> getUserSettingsInfo() {
                return (collector, continuation) -> {
                    collector.emit(settings, continuation);
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                };
            }
        };
    }
}
