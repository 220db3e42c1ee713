/*
 * Stand-in for imagepicker's image loader interface: the library is not served by a registry. The
 * methods the app's GlideImageLoader implements; Serializable, as a loader is handed to a picker.
 */
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);

    void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height);

    void clearMemoryCache();
}
