/*
 * Screen for changing the account password through three masked fields: the current password, then
 * the new one entered twice. Tapping confirm checks the fields locally and, if they pass, hands
 * the current and new password to RequestAgent, closing the screen on a correct reply. Each field
 * has an eye icon that flips a per-field flag and switches the field between masked and plain
 * text. Focus changes repaint all three field frames and lock icons so only the focused field is
 * highlighted, and reset the eye icons to their unselected images.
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
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;

/**
 * Registered as the click listener for the confirm button and the three eye icons, and as the
 * focus listener for the three fields; both callbacks dispatch on the view id.
 */
public class ResetPswActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private TextView tvConfirm;

    /**
     * True while the matching field shows its text in plain form; all start false to match the
     * masked input type set in initView. Suffix 0 is the current password, 1 the new one, 2 the
     * repeat, and the same suffixes pair the layouts, icons and fields below.
     */
    private boolean psw0Open = false;
    private boolean psw1Open = false;
    private boolean psw2Open = false;

    private LinearLayout layoutPsw0;
    private LinearLayout layoutPsw1;
    private LinearLayout layoutPsw2;
    private ImageView ivPsw0;
    private ImageView ivPsw1;
    private ImageView ivPsw2;
    private ImageView ivPswStatus0;
    private ImageView ivPswStatus1;
    private ImageView ivPswStatus2;
    private EditText edtPsw0;
    private EditText edtPsw1;
    private EditText edtPsw2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_reset, false);
        initView();
    }

    private void initView() {
        layoutPsw0 = findViewById(R.id.layout_old_password);
        layoutPsw1 = findViewById(R.id.layout_new_password);
        layoutPsw2 = findViewById(R.id.layout_new_password2);
        ivPsw0 = findViewById(R.id.iv_old_password);
        ivPsw1 = findViewById(R.id.iv_new_password);
        ivPsw2 = findViewById(R.id.iv_new_password2);
        ivPswStatus0 = findViewById(R.id.iv_old_password_status);
        ivPswStatus1 = findViewById(R.id.iv_new_password_status);
        ivPswStatus2 = findViewById(R.id.iv_new_password2_status);
        edtPsw0 = findViewById(R.id.edt_old_password);
        edtPsw1 = findViewById(R.id.edt_new_password);
        edtPsw2 = findViewById(R.id.edt_new_password2);

        tvConfirm = findViewById(R.id.tv_confirm);

        // Masked input is set in code so the fields start in the state the false open flags
        // describe.
        edtPsw0.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                .TYPE_TEXT_VARIATION_PASSWORD);
        edtPsw1.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                .TYPE_TEXT_VARIATION_PASSWORD);
        edtPsw2.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                .TYPE_TEXT_VARIATION_PASSWORD);

        // Every listener is this activity, so onClick and onFocusChange must handle each of these
        // ids.
        tvConfirm.setOnClickListener(this);
        edtPsw0.setOnFocusChangeListener(this);
        edtPsw1.setOnFocusChangeListener(this);
        edtPsw2.setOnFocusChangeListener(this);
        ivPswStatus0.setOnClickListener(this);
        ivPswStatus1.setOnClickListener(this);
        ivPswStatus2.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                String oldPsw = edtPsw0.getText().toString();
                String newPsw = edtPsw1.getText().toString();
                String newPsw2 = edtPsw2.getText().toString();

                // Checks run in order and stop at the first failure: empty current password, then
                // an empty new or repeated password with the same message, then a mismatch. For
                // example current "abc", new "x1", repeat "x2" passes the first two checks and
                // shows the enter_same_password toast without sending anything.
                if (TextUtils.isEmpty(oldPsw)) {
                    ToastUtil.showShortToast(mContext,
                            getString(R.string.find_pwd_miss_mandatory_paras));
                    return;
                }

                if (TextUtils.isEmpty(newPsw) || TextUtils.isEmpty(newPsw2)) {
                    ToastUtil.showShortToast(mContext,
                            getString(R.string.find_pwd_miss_mandatory_paras));
                    return;
                }

                if (!newPsw.equals(newPsw2)) {
                    ToastUtil.showShortToast(mContext, getString(R.string
                            .enter_same_password));
                    return;
                }
                // Sending newPsw2 is the same as sending newPsw, because the check above has
                // already passed. The screen closes only on a correct result; on any other result
                // it stays open with the user's input kept.
                RequestAgent.getInstance().resetPsw(oldPsw, newPsw2, new SimpleRspHandler<Void>() {
                    @Override
                    protected void onCorrectResult(BaseRsp<Void> rsp, Void data) {
                        ToastUtil.showShortToast(mContext, getString(R.string.success));
                        finish();
                    }
                });
                break;
            // Each eye case flips its flag and swaps the input type: TYPE_CLASS_TEXT alone shows
            // plain text, adding TYPE_TEXT_VARIATION_PASSWORD masks it. The icon is then redrawn
            // with the field's current focus, so tapping the eye of the focused field gives the
            // selected image.
            case R.id.iv_old_password_status:
                if (psw0Open) {
                    psw0Open = false;
                    edtPsw0.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                            .TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    psw0Open = true;
                    edtPsw0.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                updatePswSelectedStatusUI(ivPswStatus0, psw0Open, edtPsw0.isFocused());
                break;
            case R.id.iv_new_password_status:
                if (psw1Open) {
                    psw1Open = false;
                    edtPsw1.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                            .TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    psw1Open = true;
                    edtPsw1.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                updatePswSelectedStatusUI(ivPswStatus1, psw1Open, edtPsw1.isFocused());
                break;
            case R.id.iv_new_password2_status:
                if (psw2Open) {
                    psw2Open = false;
                    edtPsw2.setInputType(InputType.TYPE_CLASS_TEXT | InputType
                            .TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    psw2Open = true;
                    edtPsw2.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                updatePswSelectedStatusUI(ivPswStatus2, psw2Open, edtPsw2.isFocused());
                break;
            default:
                break;
        }
    }

    /**
     * Picks one of four eye images from two flags: focus chooses the selected or plain set, and
     * the open flag chooses open or closed. For example an open, unfocused field gets ic_psw_open.
     */
    private void updatePswSelectedStatusUI(ImageView imageView, boolean isPswOpen, boolean
            hasFocus) {
        if (hasFocus) {
            imageView.setImageResource(
                    isPswOpen ? R.drawable.ic_psw_open_selected : R.drawable.ic_psw_closed_selected);
        } else {
            imageView.setImageResource(isPswOpen ? R.drawable.ic_psw_open : R.drawable
                    .ic_psw_closed);
        }
    }

    /**
     * Draws all three eye icons from their open flags using only the unselected images, whichever
     * field has focus.
     */
    private void updatePswOpenStatusUI() {
        if (psw0Open) {
            ivPswStatus0.setImageResource(R.drawable.ic_psw_open);
        } else {
            ivPswStatus0.setImageResource(R.drawable.ic_psw_closed);
        }

        if (psw1Open) {
            ivPswStatus1.setImageResource(R.drawable.ic_psw_open);
        } else {
            ivPswStatus1.setImageResource(R.drawable.ic_psw_closed);
        }

        if (psw2Open) {
            ivPswStatus2.setImageResource(R.drawable.ic_psw_open);
        } else {
            ivPswStatus2.setImageResource(R.drawable.ic_psw_closed);
        }

    }

    /**
     * Repaints all three fields from scratch: every frame and lock icon goes back to its default,
     * the eye icons are redrawn, and only the field whose id is passed gets the selected images.
     * View.NO_ID matches no case, leaving all three plain; for example edt_new_password leaves
     * fields 0 and 2 plain and highlights field 1.
     */
    private void updateLayoutStatus(int focusViewId) {
        layoutPsw0.setBackgroundResource(R.drawable.bg_entry_edit);
        ivPsw0.setImageResource(R.drawable.ic_psw);
        layoutPsw1.setBackgroundResource(R.drawable.bg_entry_edit);
        ivPsw1.setImageResource(R.drawable.ic_psw);
        layoutPsw2.setBackgroundResource(R.drawable.bg_entry_edit);
        ivPsw2.setImageResource(R.drawable.ic_psw);

        updatePswOpenStatusUI();

        switch (focusViewId) {
            case R.id.edt_old_password:
                layoutPsw0.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivPsw0.setImageResource(R.drawable.ic_psw_selected);
                break;
            case R.id.edt_new_password:
                layoutPsw1.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivPsw1.setImageResource(R.drawable.ic_psw_selected);
                break;
            case R.id.edt_new_password2:
                layoutPsw2.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivPsw2.setImageResource(R.drawable.ic_psw_selected);
                break;
        }
    }

    /**
     * Gaining focus passes the field's own id and losing it passes View.NO_ID; since
     * updateLayoutStatus resets every field each time, the last call decides which field, if any,
     * stays highlighted.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edt_old_password:
            case R.id.edt_new_password:
            case R.id.edt_new_password2:
                updateLayoutStatus(hasFocus ? v.getId() : View.NO_ID);
                break;
            default:
                break;
        }
    }
}
