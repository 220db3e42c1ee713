/*
 * AlertDialog base using BaseDialogStyle that inflates the given layout and passes it to initView.
 * initView runs from this constructor, before subclass fields are initialised.
 */
package com.miratix.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.miratix.R;

public abstract class BaseDialog extends AlertDialog {

    protected Context mContext;

    public BaseDialog(Context context, int resId) {
        super(context, R.style.BaseDialogStyle);
        mContext = context;
        View view = LayoutInflater.from(mContext).inflate(resId, null);
        setView(view);
        initView(view);
    }

    protected void initView(View view) {

    }
}
