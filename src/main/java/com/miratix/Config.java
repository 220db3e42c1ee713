/*
 * Process-wide Observable singleton holding the current server environment, which starts as
 * ENV_PRODUCT. init() registers the RequestAgent instance as an observer, so each later changeEnv
 * call stores the new value and notifies it; getCurrentEnv reads the same shared field.
 */
package com.miratix;

import android.content.Context;

import com.miratix.base.BaseApplication;
import com.miratix.request.RequestAgent;

import java.util.Observable;

public class Config extends Observable {

    /**
     * Read once, at construction, so it is null if Config is first created before
     * BaseApplication.onCreate has set its instance.
     */
    private Context mContext = BaseApplication.getInstance();

    private static Config sInstance;

    public static final boolean DBG = false;

    public static final int ENV_DEV = 1;
    public static final int ENV_PRODUCT = 2;

    public static final String DEFAULT_CARD_PERMISSION = Constant.CARD_PERMISSION_TAG_ACCEPTABLE;

    private int mCurrentEnv = ENV_PRODUCT;

    public static synchronized Config getInstance() {
        if (sInstance == null) {
            sInstance = new Config();
        }
        return sInstance;
    }

    public void init() {
        addObserver(RequestAgent.getInstance());
    }

    public static int changeEnv(int env) {
        Config config = Config.getInstance();
        config.mCurrentEnv = env;
        // Without setChanged, Observable.notifyObservers returns without calling any observer.
        config.setChanged();
        config.notifyObservers();
        return config.mCurrentEnv;
    }

    public static int getCurrentEnv() {
        return Config.getInstance().mCurrentEnv;
    }
}
