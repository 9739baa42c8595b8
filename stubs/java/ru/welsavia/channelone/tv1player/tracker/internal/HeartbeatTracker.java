/*
 * Stand-in for the heartbeat sender (main and TNS heartbeats) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call.
 */
package ru.welsavia.channelone.tv1player.tracker.internal;

/** Sends nothing; remembers only whether each heartbeat runs. */
public class HeartbeatTracker {
    private boolean heartbeat;
    private boolean heartbeatTns;

    public HeartbeatTracker(ValvoroStatisticTracker tracker) {
    }

    public void startHeartbeat() {
        heartbeat = true;
    }

    public void stopHeartbeat() {
        heartbeat = false;
    }

    public void startHeartbeatTns() {
        heartbeatTns = true;
    }

    public void stopHeartbeatTns() {
        heartbeatTns = false;
    }

    public void stopHeartbeats() {
        heartbeat = false;
        heartbeatTns = false;
    }

    public void sendSingleHeartbeatTns() {
    }
}
