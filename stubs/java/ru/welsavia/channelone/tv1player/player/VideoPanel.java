/*
 * Stand-in for the player's control panel view of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.player;

import ru.welsavia.channelone.tv1player.widget.ValvoroPlayerToolbarListener;

public interface VideoPanel {
    void show();

    void hide();

    void enable();

    void disable();

    void showLoading();

    void hideLoading();

    void showPauseState();

    void showEmptyState();

    void setToolbarControl(ValvoroPlayerToolbarListener listener);
}
