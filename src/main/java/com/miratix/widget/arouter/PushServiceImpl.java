/*
 * Runs as an ARouter-registered init service that starts the JPush SDK. When the user is logged in
 * and the application has not yet started a binding, it asks the server to bind the push token. A
 * response with code "SUCCESS" marks the application as bound.
 */
package com.miratix.widget.arouter;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.miratix.base.BaseApplication;
import com.miratix.base.arouter.InitService;
import com.miratix.manager.AccountManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.RequestAgent;
import com.miratix.request.SimpleRspHandler;

@Route(path = "/push/service")
public class PushServiceImpl implements InitService {
    private static final String TAG = "PushServiceImpl";

    @Override
    public void init(Context context) {
        Log.i(TAG, "PushServiceImpl init");
        JPushInterface.init(context);
        if (!BaseApplication.getInstance().isHasBindJPush() && AccountManager.isLoginedStatus()) {
            // Marked before the request is sent, so a later init call while the request is pending
            // skips this block.
            BaseApplication.getInstance().setHasBindJPush(true);
            RequestAgent.getInstance().bindJGPushToken(new SimpleRspHandler<Void>() {
                @Override
                protected void onCorrectResult(BaseRsp<Void> rsp, Void data) {
                    if ("SUCCESS".equals(rsp.code)) {
                        Log.i(TAG, "Bind JPush Success!!!!!!!");
                        BaseApplication.getInstance().setBind(true);
                    }
                }
            });
        }
    }
}
