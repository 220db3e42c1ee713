/*
 * The application as the Robolectric host builds it for the tests and the start example: it starts
 * the backend stand-in once, points the development address at it, selects the development
 * environment, clears the process-wide singletons left by the previous test (Robolectric keeps the
 * app's static fields between tests, but gives each test a new application and new storage), then
 * runs BaseApplication's own start.
 */
package com.miratix;

import androidx.core.content.FileProvider;

import com.miratix.base.BaseApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Timer;

import backend.BackendServer;

public class HostApp extends BaseApplication {

    private static final String[] SINGLETONS = {
            "com.miratix.Config", "com.miratix.request.RequestAgent",
            "com.miratix.request.OKHttpRequestTool", "com.miratix.manager.AccountManager",
            "com.miratix.manager.AppSp", "com.miratix.manager.GreenDaoManager",
            "com.miratix.manager.ThreadManager", "com.miratix.utils.SocialPlatformUtil", "com.miratix.utils.ToastUtil",
            "com.alibaba.android.arouter.launcher.ARouter"};

    private static BackendServer backend;

    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        return backend;
    }

    @Override
    public void onCreate() {
        System.setProperty("miratix.devBaseUrl", backend().baseUrl());
        resetSingletons();
        clearFileProviderRoots();
        Config.changeEnv(Config.ENV_DEV);
        super.onCreate();
    }

    /** androidx FileProvider keeps the file roots of the first test in a static cache; each test has new folders. */
    private static void clearFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetSingletons() {
        try {
            for (String name : SINGLETONS) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Timer) {
                        ((Timer) value).cancel();
                    }
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
