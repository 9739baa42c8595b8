package ag.a24h.common;

/**
 * State of the player, sent as the value of the "playState" event (2 is playing).
 */
public enum PlayState {
    STOPPED(0),
    PAUSED(1),
    PLAYING(2);

    private final long text;

    PlayState(long text) {
        this.text = text;
    }

    public long getText() {
        return text;
    }
}
