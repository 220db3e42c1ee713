/*
 * Static helpers: log a message and show it as a debug toast; close dialogs, popup windows and
 * timer tasks while skipping null arrays and null entries; and read a class's first superclass
 * type argument by reflection. The closing helpers remove the cancel and dismiss listeners first,
 * so closing something this way does not run those callbacks.
 */
package com.miratix.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.PopupWindow;

import com.miratix.AppLogger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.TimerTask;

/**
 * 工具类
 */
public class PohaSUtils {

    private final static String TAG = "PohaSUtils";

    /**
     * 打印重要日志并弹出显示提示
     */
    public static void logAndToastForDebug(Context ctx, String msg) {
        AppLogger.i(TAG, msg);
        ToastUtil.showDBGToast(ctx, msg);
    }

    /**
     * 安全关闭弹窗
     */
    public static void closeDialogSafely(Dialog... dialogs) {
        if (dialogs == null) {
            return;
        }
        for (Dialog dialog : dialogs) {
            if (dialog != null) {
                // Listeners are cleared before cancel, because cancel would otherwise call the
                // cancel listener and then the dismiss listener.
                dialog.setOnCancelListener(null);
                dialog.setOnDismissListener(null);
                dialog.cancel();
            }
        }
    }

    /**
     * 安全关闭弹窗
     */
    public static void closePpWindowSafely(PopupWindow... popupWindows) {
        if (popupWindows == null) {
            return;
        }
        for (PopupWindow popWin : popupWindows) {
            if (popWin != null) {
                // Cleared before dismiss so that this dismiss does not call the popup's own
                // listener.
                popWin.setOnDismissListener(null);
                popWin.dismiss();
            }
        }
    }

    /**
     * 停止定时器
     */
    public static void cancelTimerTaskSafely(TimerTask... tasks) {
        if (tasks == null) {
            return;
        }
        for (TimerTask task : tasks) {
            if (task != null) {
                // Cancelling a TimerTask stops only its future runs; the Timer it was scheduled on
                // keeps running.
                task.cancel();
            }
        }
    }


    /**
     * 通用方法，通过clz获取其父类泛型定义的第一个类型参数
     *
     * @return 如果父类带有泛型参数则返回第一个类型参数，否则返回null
     */
    public static Type getParameterizedTypeClass(Class<?> clz) {
        // Only the direct superclass is looked at; e.g. for A extends Base<User> it returns User,
        // while a subclass of A gets null because A is not parameterized.
        Type genType = clz.getGenericSuperclass();
        if (genType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = ((ParameterizedType) genType);
            Type[] params = parameterizedType.getActualTypeArguments();
            if (params != null && params.length > 0) {
                // The argument is cast to Class, so a type argument that is itself generic, such
                // as List<String>, raises ClassCastException instead of being returned.
                return (Class) params[0];
            }
        }
        return null;
    }
}
