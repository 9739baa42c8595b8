/*
 * Stand-in for the buffering listener of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

public interface BufferingPlayerListener {
    void bufferingStart();

    void bufferingEnd();

    void initBufferingStart();

    void initBufferingEnd();

    BufferingPlayerListener Empty = new BufferingPlayerListener() {
        @Override public void bufferingStart() { }
        @Override public void bufferingEnd() { }
        @Override public void initBufferingStart() { }
        @Override public void initBufferingEnd() { }
    };
}
