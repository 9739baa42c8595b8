package ag.common.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * A Glide target for a background bitmap: the user overrides onResourceReady and puts the
 * bitmap where it belongs; nothing is held when the load is cleared.
 */
public abstract class Background extends CustomTarget<Bitmap> {
    private final static String TAG = Background.class.getSimpleName();

    @Override
    public abstract void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition);

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
    }
}
