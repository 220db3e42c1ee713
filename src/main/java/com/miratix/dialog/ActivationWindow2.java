/*
 * Drives a masked popup through an NFC tag activation. handleNfcIntent asks the server to activate
 * the current tag for one share id, writes the returned share URL to the tag through NfcHelper,
 * then confirms the activation with the server. Each step calls updateStatus, which swaps the
 * status text and icon among five states. A confirmed activation shows success, then after one
 * second dismisses the window and notifies the Callback. A rejected activate request or a failed
 * tag write leaves the failed state on screen, and cancel simply dismisses.
 */
package com.miratix.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.miratix.R;
import com.miratix.entity.rsp.ActivateRsp;
import com.miratix.manager.NfcHelper;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;

public class ActivationWindow2 extends BasePopupWindow implements View.OnClickListener {
    /**
     * Status codes passed to updateStatus; any other value leaves the views unchanged.
     */
    private static final int STATUS_INITIAL = 0;
    private static final int STATUS_PREPARING = 1;
    private static final int STATUS_ACTIVATING = 2;
    private static final int STATUS_SUCCESSFUL = 3;
    private static final int STATUS_FAILED = 4;

    private ImageView ivStatus;
    private TextView tvTitle;
    private TextView tvStatus;
    private TextView tvCancel;

    private Callback callback;
    /**
     * Kept from the latest handleNfcIntent call so that the response handler writes with the same
     * helper that supplied the tag id.
     */
    private NfcHelper nfcHelper;

    public ActivationWindow2(Context context) {
        super(context, R.layout.window_activation2);
        initView(getContentView());
        setNeedMask(true);
    }

    private void initView(View contentView) {
        ivStatus = contentView.findViewById(R.id.iv_status);
        tvTitle = contentView.findViewById(R.id.tv_title);
        tvStatus = contentView.findViewById(R.id.tv_status);
        tvCancel = contentView.findViewById(R.id.tv_cancel);

        tvCancel.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Puts the initial text and icon back, so a window left in the failed or successful state can
     * be shown again from the start.
     */
    public void resetStatus() {
        updateStatus(STATUS_INITIAL);
    }

    /**
     * Returns false without sending any request when the window is hidden, leaving the intent to
     * the caller. Otherwise it starts the asynchronous chain and returns true at once, before any
     * result arrives.
     */
    public boolean handleNfcIntent(String shareId, @NonNull NfcHelper nfcHelper) {
        this.nfcHelper = nfcHelper;
        if (!isShowing()) return false;
        updateStatus(STATUS_PREPARING);
        // Read once and captured, so the debug toast below can compare it with the tag id from the
        // write and with the uid in the response.
        String currentTagId = this.nfcHelper.getCurrentTagId();
        RequestAgent.getInstance().activate(currentTagId, new String[]{shareId}, new SimpleRspHandler<ActivateRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<ActivateRsp> rsp, ActivateRsp data) {
                updateStatus(STATUS_ACTIVATING);

                // 准备写入通知
                NfcHelper.Result result = ActivationWindow2.this.nfcHelper.writeContent(data.shareUrl);

                ToastUtil.showDBGToast(context, "准备确认! 当前标签:" + currentTagId + "写入Result的标签:" + result.nfcId + "Rsp的标签" + data.uid);

                // Only a successful write leads to the confirm call, and that call uses the uid
                // the server returned, not the locally read tag id.
                if (result.success) {
                    // 通知激活服务成功
                    RequestAgent.getInstance().activationConfirm(data.uid, new SimpleRspHandler<ActivateRsp>() {
                        @Override
                        protected void onCorrectResult(BaseRsp<ActivateRsp> rsp, ActivateRsp data) {
                            updateStatus(STATUS_SUCCESSFUL);
                            // The one-second delay keeps the success state visible before the
                            // window closes; the callback runs after dismiss.
                            ThreadManager.executeOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                    if (callback != null) {
                                        callback.onActivatedAndDismiss();
                                    }
                                }
                            }, 1000);
                        }
                    });
                } else {
                    // A failed write shows a retry hint and marks failure without calling the
                    // confirm endpoint.
                    ToastUtil.showShortToast(context, context.getString(R.string.move_away_and_retry));
                    updateStatus(STATUS_FAILED);
                }
            }

            @Override
            protected void onBadResult(String code, String message) {
                // super keeps the base handler's reaction to the error code and message before the
                // failed state is shown.
                super.onBadResult(code, message);
                updateStatus(STATUS_FAILED);
            }
        });
        return true;
    }

    private void updateStatus(int status) {
        switch (status) {
            case STATUS_INITIAL:
                tvStatus.setText(R.string.activate_status_initial);
                ivStatus.setImageResource(R.drawable.ic_activation_activating);
                break;
            case STATUS_PREPARING:
                tvStatus.setText(R.string.preparing_activate);
                ivStatus.setImageResource(R.drawable.ic_activation_activating);
                break;
            case STATUS_ACTIVATING:
                tvStatus.setText(R.string.activating_tip);
                ivStatus.setImageResource(R.drawable.ic_activation_activating);
                break;
            case STATUS_SUCCESSFUL:
                tvStatus.setText(R.string.activate_succeed);
                ivStatus.setImageResource(R.drawable.ic_activation_successful);
                break;
            case STATUS_FAILED:
                tvStatus.setText(R.string.activate_failed);
                ivStatus.setImageResource(R.drawable.ic_activation_failed);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    public interface Callback {
        void onActivatedAndDismiss();
    }
}
