/*
 * Provides the sign-in screen: two input rows, a toggle that shows or masks the password, and
 * links to registration and password recovery. A focus change on either field restyles both rows
 * so that only the focused one is highlighted. pswOpen tracks whether the password is currently
 * shown in clear text. Confirm reads both fields, locks the button for a while and sends them to
 * RequestAgent.login. On success the account is stored through AccountManager and MainActivity
 * replaces the whole task.
 */
package com.miratix.ui;

import android.content.Intent;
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
import com.miratix.manager.AccountManager;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Masked text. The toggle swaps between this and plain TYPE_CLASS_TEXT, so every change must
     * go through setInputType to stay in step with pswOpen.
     */
    private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private LinearLayout layoutInputName;
    private ImageView ivPsw , ivName;
    private LinearLayout layoutInputPsw;
    private EditText edtName;
    private EditText edtPsw;
    private ImageView ivPswStatus;
    private TextView tvRegister;
    private TextView tvForgetPsw;
    private TextView tvConfirm;

    /**
     * True while the password is shown in clear text; starts false to match the masked input type
     * applied in initView.
     */
    private boolean pswOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_login, false);
        initView();
    }

    private void initView() {
        layoutInputName = findViewById(R.id.layoutInputName);
        ivName = findViewById(R.id.ivName);
        layoutInputPsw = findViewById(R.id.layoutInputPsw);
        ivPsw = findViewById(R.id.ivPsw);
        ivPswStatus = findViewById(R.id.ivPswStatus);
        tvForgetPsw = findViewById(R.id.tvForgetPsw);
        tvConfirm = findViewById(R.id.tvConfirm);
        edtName = findViewById(R.id.edtName);
        edtPsw = findViewById(R.id.edtPsw);
        tvRegister = findViewById(R.id.tvRegister);

        // Set in code so the field starts masked whatever the layout declares, matching pswOpen
        // being false.
        edtPsw.setInputType(PASSWORD_INPUT_TYPE);

        edtName.setOnFocusChangeListener(this);
        edtPsw.setOnFocusChangeListener(this);
        ivPswStatus.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        tvForgetPsw.setOnClickListener(this);
    }

    /**
     * Picks one of four icons: the selected variant when focused is true, and within that the open
     * or closed image according to pswOpen.
     */
    private void updatePswSelectedStatusUI(ImageView ivPswStatus, boolean pswOpen, boolean focused) {
        if (focused) {
            ivPswStatus.setImageResource(pswOpen ? R.drawable.ic_psw_open_selected : R.drawable.ic_psw_closed_selected);
        } else {
            ivPswStatus.setImageResource(pswOpen ? R.drawable.ic_psw_open : R.drawable.ic_psw_closed);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivPswStatus: {
                if (pswOpen) {
                    pswOpen = false;
                    edtPsw.setInputType(PASSWORD_INPUT_TYPE);
                } else {
                    pswOpen = true;
                    edtPsw.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // Uses the focus-aware icon, unlike updatePswOpenStatusUI, which focus changes
                // call and which always sets the plain variant.
                updatePswSelectedStatusUI(ivPswStatus, pswOpen, edtPsw.isFocused());
            } break;

            case R.id.tvForgetPsw :
                startActivity(new Intent(mContext, FindPswActivity.class));
                break;
            case R.id.tvRegister :
                startActivity(new Intent(mContext, RegisterActivity.class));
                break;
            case R.id.tvConfirm : {
                String name = edtName.getText().toString();
                String psw = edtPsw.getText().toString();
                // An empty name or password returns silently, with no message and without locking
                // the button.
                if (TextUtils.isEmpty(name)) return;
                if (TextUtils.isEmpty(psw)) return;

                // Dims and disables the button to block repeated submits. The delayed runnable
                // restores it after 5000 ms whether or not the request has finished or succeeded.
                tvConfirm.setEnabled(false);
                tvConfirm.setAlpha(0.5f);
                ThreadManager.executeOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        tvConfirm.setEnabled(true);
                        tvConfirm.setAlpha(1f);
                    }
                }, 5000);

               RequestAgent.getInstance().login(name, psw, new SimpleRspHandler<LoginRsp>(){
                   @Override
                   protected void onCorrectResult(BaseRsp<LoginRsp> rsp, LoginRsp result) {
                        AccountManager.getInstance().saveAct(result);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes this screen and everything
                        // under it, so Back from MainActivity does not return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                   }
               });
            } break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The field gaining focus is highlighted; one losing it leaves every row plain, so focus
        // that moves elsewhere or is cleared leaves no highlight behind.
        switch (v.getId()) {
            case R.id.edtName:
            case R.id.edtPsw:
                updateLayoutStatus(hasFocus ? v.getId() : View.NO_ID);
                break;
        }
    }

    /**
     * Resets both rows and the password status icon to their plain look first, then highlights
     * only the row for selectedViewId; any other id leaves everything plain.
     */
    private void updateLayoutStatus(int selectedViewId) {
        layoutInputName.setBackgroundResource(R.drawable.bg_entry_edit);
        ivName.setImageResource(R.drawable.ic_name);
        layoutInputPsw.setBackgroundResource(R.drawable.bg_entry_edit);
        ivPsw.setImageResource(R.drawable.ic_psw);
        updatePswOpenStatusUI();

        switch (selectedViewId) {
            case R.id.edtName:
                layoutInputName.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivName.setImageResource(R.drawable.ic_name_selected);
                break;
            case R.id.edtPsw:
                layoutInputPsw.setBackgroundResource(R.drawable.bg_entry_edit_selected);
                ivPsw.setImageResource(R.drawable.ic_psw_selected);
                break;
        }
    }

    private void updatePswOpenStatusUI() {
        if (pswOpen) {
            ivPswStatus.setImageResource(R.drawable.ic_psw_open);
        } else {
            ivPswStatus.setImageResource(R.drawable.ic_psw_closed);
        }
    }
}
