/*
 * Runs the password reset screen: the user enters an email, asks for a verification code, then
 * submits the code with a new password typed twice. Focus changes highlight the frame and icon of
 * the focused field. The eye icons show or hide each password by switching its input type. onClick
 * handles sending the code, with a 5-second lock on the button, and the confirm button, which
 * checks the fields locally before calling findPsw and closes the screen on success.
 */
package com.miratix.ui;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;

public class FindPswActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private EditText edtEmail;
    private EditText edtVeriCode;
    private EditText edtPsw;
    private EditText edtPsw2;
    private LinearLayout layoutEmail, layoutVeriCode, layoutPsw, layoutPsw2, layoutSendCode;
    private ImageView ivEmail, ivVeriCode, ivPsw, ivPsw2, ivPswStatus, ivPswStatus2;
    private TextView tvConfirm;

    /**
     * True means that password field shows its characters; both start false to match the hidden
     * input type set in initView.
     */
    private boolean psw1Open = false;
    private boolean psw2Open = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_find_psw, false);
        initView();
    }

    private void initView() {
        layoutEmail = findViewById(R.id.layoutEmail);
        ivEmail = findViewById(R.id.ivEmail);
        layoutVeriCode = findViewById(R.id.layoutVeriCode);
        ivVeriCode = findViewById(R.id.ivVeriCode);
        layoutSendCode = findViewById(R.id.layoutSendCode);
        layoutPsw = findViewById(R.id.layoutPsw);
        ivPsw = findViewById(R.id.ivPsw);
        ivPswStatus = findViewById(R.id.ivPswStatus);
        layoutPsw2 = findViewById(R.id.layoutPsw2);
        ivPsw2 = findViewById(R.id.ivPsw2);
        ivPswStatus2 = findViewById(R.id.ivPswStatus2);
        tvConfirm = findViewById(R.id.tvConfirm);

        edtEmail = findViewById(R.id.edtEmail);
        edtVeriCode = findViewById(R.id.edtVeriCode);
        edtPsw = findViewById(R.id.edtPsw);
        edtPsw2 = findViewById(R.id.edtPsw2);

        edtEmail.setOnFocusChangeListener(this);
        edtVeriCode.setOnFocusChangeListener(this);
        edtPsw.setOnFocusChangeListener(this);
        edtPsw2.setOnFocusChangeListener(this);
        layoutSendCode.setOnClickListener(this);
        ivPswStatus.setOnClickListener(this);
        ivPswStatus2.setOnClickListener(this);
        // Both password fields start hidden, matching psw1Open and psw2Open being false.
        edtPsw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        edtPsw2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final String email;
        switch (v.getId()) {
            case R.id.ivPswStatus:
                // Switches between the password input type and plain TYPE_CLASS_TEXT, which shows
                // the characters, and flips the flag to match.
                if (psw1Open) {
                    psw1Open = false;
                    edtPsw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    psw1Open = true;
                    edtPsw.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // The icon uses its "selected" variant only while the field itself has focus.
                updatePswSelectedStatusUI(ivPswStatus, psw1Open, edtPsw.isFocused());
                break;
            case R.id.ivPswStatus2:
                if (psw2Open) {
                    psw2Open = false;
                    edtPsw2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    psw2Open = true;
                    edtPsw2.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                updatePswSelectedStatusUI(ivPswStatus2, psw2Open, edtPsw2.isFocused());
                break;
            case R.id.layoutSendCode:
                email = edtEmail.getText().toString();

                // The button is disabled and dimmed before the email is checked, so even a tap
                // with an empty email locks it for 5000 ms.
                layoutSendCode.setEnabled(false);
                layoutSendCode.setAlpha(0.5f);
                ThreadManager.executeOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        layoutSendCode.setEnabled(true);
                        layoutSendCode.setAlpha(1f);
                    }
                }, 5000);

                if (TextUtils.isEmpty(email)) {
                    ToastUtil.showShortToast(mContext, getString(R.string.regist_miss_mandatory_paras));
                    return;
                }
                // Success only shows a toast; the code is typed into the code field by hand.
                RequestAgent.getInstance().sendCodeForReset(email, new SimpleRspHandler<LoginRsp>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<LoginRsp> rsp, LoginRsp data) {
                        ToastUtil.showShortToast(mContext, getString(R.string.sms_code_sent));
                    }
                });
                break;

            case R.id.tvConfirm:
                email = edtEmail.getText().toString();
                String psw = edtPsw.getText().toString();
                String psw2 = edtPsw2.getText().toString();
                String code = edtVeriCode.getText().toString();

                if (TextUtils.isEmpty(email)) {
                    ToastUtil.showShortToast(mContext, getString(R.string.regist_miss_mandatory_paras));
                    return;
                }

                // An empty code stops the request without any toast, unlike an empty email.
                if (TextUtils.isEmpty(code)) {
                    return;
                }

                // The two passwords are compared as strings only, so two empty fields pass this
                // check.
                if (!psw.equals(psw2)) {
                    ToastUtil.showShortToast(mContext, getString(R.string.enter_same_password));
                    return;
                }
                RequestAgent.getInstance().findPsw(email, code, psw, new SimpleRspHandler<Void>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<Void> rsp, Void data) {
                        ToastUtil.showShortToast(mContext, getString(R.string.success));
                        // Closes the screen only after the server accepts the reset.
                        finish();
                    }
                });
                break;

        }
    }

    /**
     * Chooses one of four eye icons from two flags: shown or hidden, and focused or not.
     */
    private void updatePswSelectedStatusUI(ImageView view, boolean openStatus, boolean isEdtSelected) {
        if (isEdtSelected) {
            view.setImageResource(openStatus ? R.drawable.ic_psw_open_selected : R.drawable.ic_psw_closed_selected);
        } else {
            view.setImageResource(openStatus ? R.drawable.ic_psw_open : R.drawable.ic_psw_closed);
        }
    }

    /**
     * Always uses the unfocused eye icons, whatever field has focus.
     */
    private void updatePswOpenStatusUI() {
        if (psw1Open) {
            ivPswStatus.setImageResource(R.drawable.ic_psw_open);
        } else {
            ivPswStatus.setImageResource(R.drawable.ic_psw_closed);
        }
        if (psw2Open) {
            ivPswStatus2.setImageResource(R.drawable.ic_psw_open);
        } else {
            ivPswStatus2.setImageResource(R.drawable.ic_psw_closed);
        }
    }

    /**
     * Resets every field frame and icon to the plain style, then highlights the one whose id is
     * passed; View.NO_ID matches no case and leaves all of them plain.
     */
    private void updateLayoutStatus(int viewId) {
        layoutEmail.setBackgroundResource(R.drawable.bg_entry_edit);
        ivEmail.setImageResource(R.drawable.ic_email);

        layoutVeriCode.setBackgroundResource(R.drawable.bg_entry_edit);
        ivVeriCode.setImageResource(R.drawable.ic_veri);

        layoutPsw.setBackgroundResource(R.drawable.bg_entry_edit);
        ivPsw.setImageResource(R.drawable.ic_psw);

        layoutPsw2.setBackgroundResource(R.drawable.bg_entry_edit);
        ivPsw2.setImageResource(R.drawable.ic_psw);

        // The eye icons are reset to their unfocused variants on every focus change, including for
        // a password field that is gaining focus, until they are tapped again.
        updatePswOpenStatusUI();

        switch (viewId) {
            case R.id.edtEmail:
                layoutEmail.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivEmail.setImageResource(R.drawable.ic_email_selected);
                break;

            case R.id.edtVeriCode:
                layoutVeriCode.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivVeriCode.setImageResource(R.drawable.ic_veri_selected);
                break;

            case R.id.edtPsw:
                layoutPsw.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivPsw.setImageResource(R.drawable.ic_psw_selected);
                break;

            case R.id.edtPsw2:
                layoutPsw2.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivPsw2.setImageResource(R.drawable.ic_psw_selected);
                break;

            default:
                break;
        }
    }


    private void changeToUnselectedStatus() {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edtUsername:
            case R.id.edtPsw:
            case R.id.edtEmail:
            case R.id.edtVeriCode:
            case R.id.edtPsw2:
                // Losing focus passes View.NO_ID, which clears every highlight, while gaining
                // focus highlights that field.
                updateLayoutStatus(hasFocus ? v.getId() : View.NO_ID);
                break;

        }
    }

}
