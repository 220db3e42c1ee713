package com.miratix.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratix.R;

/**
 * @describe: 激活弹窗
 */
public class ActivationWindow extends BasePopupWindow implements View.OnClickListener {
    private ImageView ivClose;
    private TextView tvActivate;

    /**
     * Close and activate views are looked up but get no listeners here, so tapping them does
     * nothing.
     */
    public ActivationWindow(Context context) {
        super(context, R.layout.window_activation);
        initView(getContentView());
        setNeedMask(true);
    }

    private void initView(View contentView) {
        ivClose = contentView.findViewById(R.id.ivClose);
        tvActivate = contentView.findViewById(R.id.tvActivate);
    }

    @Override
    public void onClick(View v) {
    }
}
