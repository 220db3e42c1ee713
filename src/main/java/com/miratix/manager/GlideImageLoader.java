/*
 * Image loader for the image picker. It hands each local file path to Glide as a file URI and lets
 * Glide draw it into the given view; previews load the same way.
 */
package com.miratix.manager;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;
import com.poha.publiclib.GlideApp;

import java.io.File;

/**
 * 图片加载器
 */

public class GlideImageLoader implements ImageLoader
{
    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height)
    {
        // The width and height arguments are not passed on to Glide.
        GlideApp.with(activity)
                .load(Uri.fromFile(new File(path)))
                .into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height)
    {
        GlideApp.with(activity)
                .load(Uri.fromFile(new File(path)))
                .into(imageView);
    }

    @Override
    public void clearMemoryCache()
    {

    }
}
