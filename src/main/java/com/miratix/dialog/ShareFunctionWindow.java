/*
 * Masked popup that inflates its layout and sets the function-list animation; initView here binds
 * no views or listeners.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.View;

import com.miratix.R;

public class ShareFunctionWindow extends BasePopupWindow {

    private final static String TAG = "ShareFunctionWindow";

    public ShareFunctionWindow(Context context) {
        super(context, R.layout.window_share_function);
        setAnimationStyle(R.style.popupwindow_style_function_list);
        initView(getContentView());
        setNeedMask(true);
    }

    private void initView(View contentView) {
    }
}
