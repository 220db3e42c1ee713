/*
 * Shows a masked popup with a tick box and a confirm button. Tapping the tick flips a local flag
 * and swaps its icon. Confirming stores the never-prompt preference through AppSp only when the
 * box is ticked, and closes the popup either way.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.manager.AppSp;

public class ActivationPromptWindow extends BasePopupWindow implements View.OnClickListener {
    private ImageView ivTick;
    /**
     * Starts false, which matches the unticked icon set in initView, and lives only as long as
     * this window.
     */
    private boolean ticked;
    private TextView tvConfirm;

    public ActivationPromptWindow(Context context) {
        super(context, R.layout.window_activation_prompt);
        initView(getContentView());
        setNeedMask(true);
    }

    private void initView(View contentView) {
        tvConfirm = contentView.findViewById(R.id.tv_confirm);
        ivTick = contentView.findViewById(R.id.iv_tick);
        ivTick.setImageResource(R.drawable.ic_unticked);

        tvConfirm.setOnClickListener(this);
        ivTick.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_tick:
                ticked = !ticked;
                ivTick.setImageResource(ticked ? R.drawable.ic_ticked : R.drawable.ic_unticked);
                break;
            case R.id.tv_confirm:
                // An unticked confirm writes nothing, so any earlier stored value is left as it
                // was.
                if (ticked) {
                    AppSp.getInstance(context).setActivationNeverPrompt(true);
                }
                dismiss();
                break;
        }
    }
}
