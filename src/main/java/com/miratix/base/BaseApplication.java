/*
 * Application subclass that stores itself as a static instance for code without a Context, such as
 * Config, and runs the app's one-time setup. onCreate runs thread, crash-handling,
 * social-platform, crash-report and router initialisation only in the process named com.miratix.
 * Any other process of the app gets the instance but none of that setup. The class also holds
 * in-memory prompt and binding flags for the rest of the app.
 */
package com.miratix.base;

import android.app.ActivityManager;
import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.alibaba.android.arouter.launcher.ARouter;
import com.miratix.Config;
import com.miratix.manager.ThreadManager;
import com.miratix.utils.CrashHandler;
import com.miratix.utils.SocialPlatformUtil;
import com.miratix.utils.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Iterator;
import java.util.List;

public class BaseApplication extends MultiDexApplication {

    /**
     * Set at the start of onCreate; getInstance returns null before then.
     */
    private static BaseApplication sInstance;
    private boolean needShowActivationPrompt = false;
    private boolean needShowReadingCheesePrompt = false;
    private boolean hasBindJPush=false;
    private boolean isBind=false;

    public boolean isBind() {
        return isBind;
    }

    public void setBind(boolean bind) {
        isBind = bind;
    }

    /**
     * Synchronized on the application instance, so reads and writes from different threads see
     * each other's values.
     */
    public synchronized boolean isHasBindJPush() {
        return hasBindJPush;
    }

    public synchronized void setHasBindJPush(boolean hasBindJPush) {
        this.hasBindJPush = hasBindJPush;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        String currentProcessName = getCurrentProcessName(sInstance);
        // Only the main process, whose name equals the package name, sets both prompt flags to
        // true and runs the library setup; in any other process both flags stay false.
        if ("com.miratix".equals(currentProcessName)) {
            needShowActivationPrompt = true;
            needShowReadingCheesePrompt = true;
            Config.getInstance().init();
            ThreadManager.initialize();
            CrashHandler.getInstance().initCrashHandler(this);
            SocialPlatformUtil.getInstance().startUpdateTask();
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
            initRouter();
        }
    }

    private void initRouter() {
        ARouter.init(this);
        // Builds and opens the /push/service route, which only works after ARouter.init on the
        // line above.
        ARouter.getInstance().build("/push/service").navigation();
    }

    public boolean isNeedShowActivationPrompt() {
        return needShowActivationPrompt;
    }

    public void setNeedShowActivationPrompt(boolean needShowActivationPrompt) {
        // Shows a toast through ToastUtil.showDBGToast before storing the new value.
        ToastUtil.showDBGToast(this, "needShowActivationPrompt set to:" + needShowActivationPrompt);
        this.needShowActivationPrompt = needShowActivationPrompt;
    }

    public boolean isNeedShowReadingCheesePrompt() {
        return needShowReadingCheesePrompt;
    }

    public void setNeedShowReadingCheesePrompt(boolean needShowReadingCheesePrompt) {
        this.needShowReadingCheesePrompt = needShowReadingCheesePrompt;
        ToastUtil.showDBGToast(this, "needShowReadingCheesePrompt set to:" + needShowReadingCheesePrompt);
    }

    public static BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * Scans the running app processes for the entry whose pid matches this process and returns its
     * name, or null when no entry matches.
     */
    private String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processInfoList.iterator();

        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            if (info.pid == pid) {
                processName = info.processName;
                break;
            }
        }
        return processName;
    }
}
