/*
 * Stand-in for the view that holds TVIS ads of the external player/ad SDK (not available to this build).
 * Written for this project from the bundled Kotlin player files (src/main/java/ru/...), with only
 * the members they call or override.
 */
package ru.valvoro.tvis.views;

import android.content.Context;
import android.widget.FrameLayout;

public class TvisContainerView extends FrameLayout {
    public TvisContainerView(Context context) {
        super(context);
    }

    public void setVideoResolution(int width, int height, int mode) {
    }
}
