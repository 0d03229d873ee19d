/*
 * Loads profile pictures through Glide and crops them to circles. One method puts the picture
 * straight into an ImageView. The other decodes it as a bitmap sized for the action bar and sets
 * it as the home button icon. Both use the same crop, with the person icon as placeholder and
 * error image, and both load through the application context, so the request is not bound to the
 * caller screen's lifecycle.
 */
package com.solsatro.pride;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class LoadImageUrl {

    /**
     * Shared by both loaders: the circle crop, plus the person icon while loading and when the
     * load fails.
     */
    private static RequestOptions circle() {
        return RequestOptions.circleCropTransform().placeholder(R.drawable.ic_person).error(R.drawable.ic_person);
    }

    /**
     * Shows the picture cut to a circle; an empty or failing url shows the placeholder.
     */
    public static void loadCircleImage(Context context, String url, ImageView imageView) {
        Glide.with(context.getApplicationContext()).load(url).apply(circle()).into(imageView);
    }

    /**
     * Shows the user's picture as the toolbar's home button.
     */
    public static void setToolBar(final Activity activity, String url, final ActionBar actionBar) {
        if (actionBar == null)
            return;
        // The bitmap is decoded at 40 dp in pixels, for example 40 × 2.0 = 80 px on a screen of
        // density 2.0.
        Glide.with(activity.getApplicationContext()).asBitmap().load(url).apply(circle().override((int) (40 * activity.getResources().getDisplayMetrics().density)))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        actionBar.setHomeAsUpIndicator(new BitmapDrawable(activity.getResources(), resource));
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // Until the picture arrives, the home button shows the person icon from
                        // circle().
                        actionBar.setHomeAsUpIndicator(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        actionBar.setHomeAsUpIndicator(errorDrawable);
                    }

                    // Nothing is undone when the request is cleared, so the last icon set stays as
                    // the home button.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }
}
