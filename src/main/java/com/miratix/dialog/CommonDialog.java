/*
 * Two-button dialog with a title, a message and an optional text field, built from one inflated
 * layout in both constructors. Until setOnBtnClickListener is called, both buttons only dismiss.
 * That method replaces both click listeners, so each one passes the field's current text to
 * OnDialogFuncButtonClickListener and then dismisses. The other setters change only the text and
 * visibility of views found in initUI, so they work at any time after construction.
 */
package com.miratix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miratix.R;

public class CommonDialog extends Dialog {
    /**
     * Used to inflate the layout in initUI, which both constructors call after super so the views
     * exist before any setter runs.
     */
    private Context mContext;
    private TextView mTvContent;
    private TextView mTvConfirm;
    private TextView mTvCancel;
    private TextView mTvTitle;
    private EditText mEdtInput;
    private OnDialogFuncButtonClickListener mListener;

    public CommonDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
        mContext = context;
        initUI();
    }

    public CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        initUI();
    }

    public void setConfirmBtnStr(CharSequence str) {
        mTvConfirm.setText(str);
    }

    private void initUI() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_base_two_button, null);
        mTvTitle = view.findViewById(R.id.title);
        mTvContent = view.findViewById(R.id.content);
        mTvConfirm = view.findViewById(R.id.confirm);
        mTvCancel = view.findViewById(R.id.cancel);
        mEdtInput = view.findViewById(R.id.input);

        // Default handlers: both buttons close the dialog and report nothing until
        // setOnBtnClickListener replaces them.
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        // A touch outside closes the dialog without going through either button listener.
        setCanceledOnTouchOutside(true);
    }

    public void openInput() {
        mEdtInput.setVisibility(View.VISIBLE);
    }

    public void setInputText(String text) {
        mEdtInput.setText(text);
    }

    public void clearInput() {
        mEdtInput.setText("");
    }

    public void hideCancelButton() {
        mTvCancel.setVisibility(View.GONE);
    }

    public void setBtnText(int leftRes, int rightRes) {
        mTvCancel.setText(leftRes);
        mTvConfirm.setText(rightRes);
    }

    public void setBtnText(String left, String right) {
        mTvCancel.setText(left);
        mTvConfirm.setText(right);
    }

    /**
     * 需要输入框的对话框使用，需要的地方调用「openInput()」展示输入框，调用「setInputText(String text)」设置输入框的内容
     *
     * @param listener 左右按钮监听
     */
    public void setOnBtnClickListener(final OnDialogFuncButtonClickListener listener) {
        this.mListener = listener;
        // The field's text is read when the button is tapped, even if openInput was never called.
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the button then only dismisses.
                if (listener != null) {
                    listener.onLeftBtnClick(v, mEdtInput.getText().toString());
                }
                dismiss();
            }
        });

        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightBtnClick(v, mEdtInput.getText().toString());
                }
                dismiss();
            }
        });
    }

    /**
     * Deprecated，使用{@link #setOnBtnClickListener(OnDialogFuncButtonClickListener)}
     *
     * @param listener 只有确认键的监听
     */
    @Deprecated
    public void setOnConfirmClickListener(View.OnClickListener listener) {
        // Replaces only the confirm listener, so this button no longer dismisses unless the given
        // listener does; cancel keeps its current handler.
        mTvConfirm.setOnClickListener(listener);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both setTitle overrides write into the layout's title view instead of the window title.
        mTvTitle.setText(title);
    }

    public void setTitleVisible(boolean flag) {
        mTvTitle.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int resid) {
        mTvTitle.setText(resid);
    }

    public void setContent(CharSequence content) {
        // Setting content also makes it visible, so call setContentVisible(false) afterwards to
        // keep it hidden.
        mTvContent.setVisibility(View.VISIBLE);
        mTvContent.setText(content);
    }

    public void setContentVisible(boolean flag) {
        mTvContent.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public void setContent(int resid) {
        mTvContent.setVisibility(View.VISIBLE);
        mTvContent.setText(resid);
    }

    /**
     * 清除文本内容
     */
    public void clearInputAndDismiss() {
        // Clearing before dismissing means a reused dialog opens with an empty field.
        clearInput();
        dismiss();
    }

    public interface OnDialogFuncButtonClickListener {
        /**
         * Left.
         *
         * @param v    Left button
         * @param text Only for edittext
         */
        void onLeftBtnClick(View v, String text);

        /**
         * Right.
         *
         * @param v    Right button
         * @param text Only for edittext
         */
        void onRightBtnClick(View v, String text);
    }
}
