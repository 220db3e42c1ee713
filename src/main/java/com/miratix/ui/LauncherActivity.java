/*
 * Runs the splash screen, keeping it up for at least 3 seconds and sending the user to
 * MainActivity when logged in or EntryActivity otherwise. For a logged-in user it also preloads
 * the account detail and card list into AccountManager. Two delayed runnables share the preload
 * flags. The early one, at 3 s, enters only if no preload was needed or both responses have
 * arrived. The late one, at 6 s, enters unconditionally, which caps the wait.
 */
package com.miratix.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.CardBaseInfoRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.ToastUtil;

import java.util.List;

public class LauncherActivity extends BaseActivity implements View.OnClickListener {

    private EnterTaskEarly enterTaskEarly;
    private EnterTaskLate enterTaskLate;

    /**
     * Each flag is set only by a successful response that arrives while the activity is not
     * finishing; both must be true for the early task to enter.
     */
    private boolean preloaded1 = false;
    private boolean preloaded2 = false;
    /**
     * True only when the user was logged in at creation; when false, the early task enters without
     * waiting and no late task exists.
     */
    private boolean doPreload = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_launch, false);
        initView();
        enterTaskEarly = new EnterTaskEarly();
        // Sets the minimum splash time to 3000 ms.
        ThreadManager.getUiThreadHandler().postDelayed(enterTaskEarly, 3000);

        if (AccountManager.isLoginedStatus()) {
            doPreload = true;
            preLoadHomeShareData();
            enterTaskLate = new EnterTaskLate();
            // Sets the longest wait for preloading to 6000 ms.
            ThreadManager.getUiThreadHandler().postDelayed(enterTaskLate, 6000);
        }
    }

    /**
     * The splash's tasks go with it: one that left (back, or a rotation that makes a new one)
     * opens no next screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThreadManager.getUiThreadHandler().removeCallbacks(enterTaskEarly);
        ThreadManager.getUiThreadHandler().removeCallbacks(enterTaskLate);
    }

    private void preLoadHomeShareData() {
        RequestAgent.getInstance().getAccountDetail(new SimpleRspHandler<AccountDetailRsp>() {
            @Override
            protected void onCorrectResult(BaseRsp<AccountDetailRsp> baseRsp, AccountDetailRsp result) {
                ToastUtil.showDBGToast(mContext, "获取账户信息成功");
                // Results that arrive after the activity starts finishing are dropped and their
                // flag stays false.
                if (isFinishing()) {
                    return;
                }
                AccountManager.getInstance().setPreloadAccountDetail(result);
                preloaded1 = true;
            }
        });

        RequestAgent.getInstance().getCardList(new SimpleRspHandler<List<CardBaseInfoRsp>>() {
            @Override
            protected void onCorrectResult(BaseRsp<List<CardBaseInfoRsp>> baseRsp, List<CardBaseInfoRsp> result) {
                ToastUtil.showDBGToast(mContext, "获取卡片信息成功");
                if (isFinishing()) {
                    return;
                }
                AccountManager.getInstance().setPreloadCardBaseInfo(result);
                preloaded2 = true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    private void initView() {

    }

    // Enters the next screen once preloading is done (or not needed); otherwise waits for EnterTaskLate
    private class EnterTaskEarly implements Runnable {
        @Override
        public void run() {
            // Example: logged in, account detail at 1 s and card list at 4 s. At 3 s preloaded2 is
            // still false, so this task only waits, and the late task enters at 6 s.
            if (!doPreload || (preloaded1 && preloaded2)) {
                ToastUtil.showDBGToast(mContext, "预加载已完成，进入");
                // Cancels the pending late task so the next screen is not started a second time.
                ThreadManager.getUiThreadHandler().removeCallbacks(enterTaskLate);
                if (AccountManager.isLoginedStatus()) {
                    Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK makes the new activity the root of a fresh task, so
                    // back never returns to the splash.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                    Intent startIntent = getIntent();
                    // Passes a VIEW intent's data URI on to MainActivity; without a URI,
                    // MainActivity starts plainly.
                    if (Intent.ACTION_VIEW.equals(startIntent.getAction())) {
                        final Uri uri = startIntent.getData();
                        if (uri != null) {
                            intent.setAction(startIntent.getAction());
                            intent.setData(uri);
                        }
                    }
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(LauncherActivity.this, EntryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }

            } else {
                ToastUtil.showDBGToast(mContext, "预加载未完成，继续等。。");
            }
        }
    }


    private class EnterTaskLate implements Runnable {
        @Override
        public void run() {
            ToastUtil.showDBGToast(mContext, "进入");
            // Login status is checked again when the task runs, and the task enters whether or not
            // preloading finished; a VIEW intent's data URI goes on to MainActivity as in the early
            // task.
            if (AccountManager.isLoginedStatus()) {
                Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(getIntent().getData());
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent(LauncherActivity.this, EntryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

}
