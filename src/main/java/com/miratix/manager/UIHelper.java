package com.miratix.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.poha.publiclib.GlideApp;

/**
 * View helpers shared by the screens.
 */
public class UIHelper {

    /**
     * Loads an image URL into the view through Glide. A defaultRes of -1 means no default image;
     * otherwise it is shown while loading and on failure. An empty URL shows the default (or
     * nothing). A finishing or destroyed Activity is skipped, since Glide refuses those.
     */
    public static void loadPicSafely(Context context, String url, int defaultRes, ImageView imageView) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        if (TextUtils.isEmpty(url)) {
            // Cancels a load still pending for a recycled view, so it cannot overwrite the default.
            GlideApp.with(context).clear(imageView);
            if (defaultRes != -1) {
                imageView.setImageResource(defaultRes);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }
        RequestOptions options = new RequestOptions();
        if (defaultRes != -1) {
            options = options.placeholder(defaultRes).error(defaultRes);
        }
        GlideApp.with(context).load(url).apply(options).into(imageView);
    }
}
