/*
 * Stand-in for a parsed VAST ad (InLine or Wrapper) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.models;

public abstract class Ad {
    private final String id;

    private Ad(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static final class InLine extends Ad {
        public InLine(String id) {
            super(id);
        }
    }

    public static final class Wrapper extends Ad {
        public Wrapper(String id) {
            super(id);
        }
    }
}
