/*
 * Stand-in for the TVIS (non-linear interactive ads) module of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.tvis;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.valvoro.tvis.interfaces.TvisEventsListener;
import ru.valvoro.tvis.views.TvisContainerView;

/** Shows nothing: no ad ever plays. */
public class TvisSDK {
    public static class Builder {
        public Builder setContainer(TvisContainerView container) {
            return this;
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Builder setEventsListener(TvisEventsListener listener) {
            return this;
        }

        public Builder setOnUrlClickListener(Function1<String, Unit> listener) {
            return this;
        }

        public Builder setDisplayAtMaxGapSec(int seconds) {
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            return this;
        }

        public TvisSDK build() {
            return new TvisSDK();
        }
    }

    public void start(long timestampMs) {
    }

    public void cancel() {
    }

    public void setStreamTimestamp(long timestampMs) {
    }

    public boolean adIsPlayingNow() {
        return false;
    }
}
