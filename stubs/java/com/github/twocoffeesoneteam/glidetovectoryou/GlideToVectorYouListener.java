/*
 * Stand-in for the GlideToVectorYou library (not served by any package registry): a small
 * replacement written for this project from its callers. Result callback of one image load.
 */
package com.github.twocoffeesoneteam.glidetovectoryou;

public interface GlideToVectorYouListener {
    void onLoadFailed();

    void onResourceReady();
}
