/*
 * WebView that forwards each scroll change to one optional callback after the base class has
 * handled it. Setting a new callback replaces the old one, and null stops forwarding.
 */
package com.miratix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 监听Scroll事件
 */
public class HcWebView extends WebView {

    private onScrollChangeCallback callback;

    public HcWebView(Context context) {
        super(context);
    }

    public HcWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HcWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback != null) {
            // Passes the values in the framework's order: new x, new y, old x, old y.
            callback.onScroll(l,t,oldl,oldt);
        }
    }

    public onScrollChangeCallback getOnScrollChangeCallback() {
        return callback;
    }

    public void setScrollChangeCallback(onScrollChangeCallback onScrollChangeCallback) {
        this.callback = onScrollChangeCallback;
    }

    public interface onScrollChangeCallback{
        void onScroll(int l, int t, int oldl, int oldt);
    }
}
