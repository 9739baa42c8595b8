/*
 * Stand-in for the GlideToVectorYou library (not served by any package registry): a small
 * replacement written for this project from its callers. It hands the load on to Glide 4.12:
 * init().with(context).withListener(listener).getRequestBuilder() gives a Glide RequestBuilder
 * whose result is reported to the listener. There is no SVG decoder on the class path, so the
 * images must be in a format Glide itself decodes (PNG, JPEG, WebP, GIF); anything else ends in
 * onLoadFailed.
 */
package com.github.twocoffeesoneteam.glidetovectoryou;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class GlideToVectorYou {
    private final static String TAG = GlideToVectorYou.class.getSimpleName();

    private Context context;
    private GlideToVectorYouListener listener;

    private GlideToVectorYou() {
    }

    public static GlideToVectorYou init() {
        return new GlideToVectorYou();
    }

    public GlideToVectorYou with(Context context) {
        this.context = context;
        return this;
    }

    public GlideToVectorYou withListener(GlideToVectorYouListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * A drawable request for the context given to with(); the caller adds the source (load) and
     * the target (into). The listener, if any, hears whether the load worked.
     */
    public RequestBuilder<Drawable> getRequestBuilder() {
        if (context == null)
            throw new IllegalStateException("GlideToVectorYou: with(context) was not called");
        return Glide.with(context).asDrawable().listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.i(TAG, "onLoadFailed: " + model + " " + (e == null ? "" : e.getMessage()));
                if (listener != null) listener.onLoadFailed();
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (listener != null) listener.onResourceReady();
                return false;
            }
        });
    }
}
