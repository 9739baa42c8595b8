/*
 * Stand-in for an EPG program of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.epg.model;

public class Program {
    private final boolean advertsAllowed;

    public Program(boolean advertsAllowed) {
        this.advertsAllowed = advertsAllowed;
    }

    /** A program with no data; adverts allowed. */
    public static Program emptyProgram() {
        return new Program(true);
    }

    public boolean isAdvertsAllowed() {
        return advertsAllowed;
    }

    @Override
    public String toString() {
        return "Program(advertsAllowed=" + advertsAllowed + ")";
    }
}
