/*
 * Base popup that inflates a layout as its wrap-content, focusable content and can optionally mask
 * the host screen. When setNeedMask(true) is set and the context is an Activity, both show methods
 * schedule a delayed task that passes 0.4f to DisplayUtil.setBackgroundAlpha, and dismiss passes
 * 1.0f back. The mask flag and the context are the only state these methods share. Subclasses pass
 * their layout id to the constructor and call setNeedMask after setting up their views.
 */
package com.miratix.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;

import com.miratix.R;
import com.miratix.manager.ThreadManager;
import com.miratix.utils.DisplayUtil;

public class BasePopupWindow extends PopupWindow {
    protected Context context;
    /**
     * Read at each show and again at dismiss, so set it before showing if the alpha calls on both
     * sides should run.
     */
    private boolean mNeedMask = false;

    public BasePopupWindow(Context context, @LayoutRes int layoutId) {
        super(context);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(contentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popupwindow_style);
        // A ColorDrawable of TRANSPARENT draws nothing, so only the inflated layout's own
        // background shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);
    }

    public void setNeedMask(boolean flag) {
        mNeedMask = flag;
    }

    @Override
    public void dismiss() {
        // Alpha is passed back to 1.0f before super.dismiss, and only under the same Activity and
        // flag check that allowed the dim.
        if (context instanceof Activity && mNeedMask) {
            DisplayUtil.setBackgroundAlpha((Activity) context, 1.0f);
        }
        super.dismiss();
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (context instanceof Activity && mNeedMask) {
            // The dim to 40% opacity runs 200 ms after showing, and only if the popup is still
            // shown then: a dismiss within that window has already restored full opacity.
            ThreadManager.executeOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        DisplayUtil.setBackgroundAlpha((Activity) context, 0.4f);
                    }
                }
            }, 200L);
        }
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // Same delayed dim as showAtLocation; it is scheduled before super shows the popup, which
        // is why the task checks isShowing when it runs.
        if (context instanceof Activity && mNeedMask) {
            ThreadManager.executeOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    if (isShowing()) {
                        DisplayUtil.setBackgroundAlpha((Activity) context, 0.4f);
                    }
                }
            }, 200L);
        }
        super.showAsDropDown(anchor, xoff, yoff);
    }
}
