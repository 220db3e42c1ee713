/*
 * Stand-in for the Glide API that the app maker's own library generates (it is not served by a
 * registry). Hands on to the real Glide, whose RequestManager carries the callers' load/into chain.
 */
package com.poha.publiclib;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public final class GlideApp {
    private GlideApp() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
