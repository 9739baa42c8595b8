/*
 * Stand-in for the SberDevices device SDK, which exists only on Sber smart screens and is not
 * available to this build. Written for this project from its one caller (SberWrapper), with only
 * the members it calls, in the form Java sees them. Makes the microphone state repository.
 * Without the device service the state lives in this object: setMicEnabled changes it and every
 * collector of getMicState hears the change. Collectors are called directly; like a hot flow the
 * collection never ends (collect answers COROUTINE_SUSPENDED).
 */
package ru.sberdevices.services.mic.camera.state;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import ru.sberdevices.common.coroutines.CoroutineDispatchers;

public class MicCameraStateRepositoryFactory {
    private final static String TAG = MicCameraStateRepositoryFactory.class.getSimpleName();

    public MicCameraStateRepositoryFactory(Context context, CoroutineDispatchers dispatchers) {
    }

    public MicCameraStateRepository create() {
        return new LocalRepository();
    }

    private static class LocalRepository implements MicCameraStateRepository {
        private volatile State state = State.ENABLED;
        private final CopyOnWriteArrayList<Collector> collectors = new CopyOnWriteArrayList<>();

        private static class Collector {
            final FlowCollector<? super State> collector;
            final Continuation<? super Unit> continuation;

            Collector(FlowCollector<? super State> collector, Continuation<? super Unit> continuation) {
                this.collector = collector;
                this.continuation = continuation;
            }
        }

        @Override
        public String getVersion() {
            return null;
        }

        @Override
        public void setMicEnabled(boolean enabled) {
            Log.i(TAG, "setMicEnabled: " + enabled);
            state = enabled ? State.ENABLED : State.DISABLED;
            for (Collector c : collectors) {
                c.collector.emit(state, c.continuation);
            }
        }

        @Override
        public Flow<State> getMicState() {
            return (collector, continuation) -> {
                collectors.add(new Collector(collector, continuation));
                collector.emit(state, continuation);
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            };
        }
    }
}
