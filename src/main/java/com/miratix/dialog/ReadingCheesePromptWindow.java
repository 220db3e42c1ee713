/*
 * Masked prompt with a tick box and a confirm button. Confirming while the box is ticked stores a
 * never-prompt flag in AppSp before the prompt is dismissed.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.manager.AppSp;

public class ReadingCheesePromptWindow extends BasePopupWindow implements View.OnClickListener {

    private ImageView ivTick;
    private TextView tvConfirm;

    public ReadingCheesePromptWindow(Context context) {
        super(context, R.layout.window_reading_cheese_prompt);
        initView(getContentView());
        setNeedMask(true);
    }

    /**
     * Starts false to match the unticked image set in initView; the flag and the image must stay
     * in step.
     */
    private boolean ticked;
    private void initView(View contentView) {
        tvConfirm = contentView.findViewById(R.id.tv_confirm);
        ivTick = contentView.findViewById(R.id.iv_tick);
        ivTick.setImageResource(R.drawable.ic_unticked);
        tvConfirm.setOnClickListener(this);
        ivTick.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_tick:
                ticked = !ticked;
                ivTick.setImageResource(ticked ? R.drawable.ic_ticked : R.drawable.ic_unticked);
                break;
            case R.id.tv_confirm:
                // An unticked confirm only dismisses and leaves the stored preference unchanged.
                if (ticked) {
                    AppSp.getInstance(context).setReadingCheeseNeverPrompt(true);
                }
                dismiss();
                break;
        }
    }
}
