/*
 * Stand-in for a subtitle track (label, language) of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.welsavia.channelone.tv1player.entities;

import java.util.Objects;

public class Subtitle {
    private final String label;
    private final String language;

    public Subtitle(String label, String language) {
        this.label = label;
        this.language = language;
    }

    public String getLabel() {
        return label;
    }

    /** Valid when it has a label. */
    public boolean isValid() {
        return label != null && !label.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Subtitle)) return false;
        Subtitle s = (Subtitle) o;
        return Objects.equals(label, s.label) && Objects.equals(language, s.language);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, language);
    }
}
