/*
 * Stand-in for the heartbeat sender (main and TNS heartbeats) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.tracker.internal;

/** Sends nothing. */
public class HeartbeatTracker {
    public HeartbeatTracker(ValvoroStatisticTracker tracker) {
    }

    public void startHeartbeat() {
    }

    public void stopHeartbeat() {
    }

    public void startHeartbeatTns() {
    }

    public void stopHeartbeatTns() {
    }

    public void stopHeartbeats() {
    }

    public void sendSingleHeartbeatTns() {
    }
}
