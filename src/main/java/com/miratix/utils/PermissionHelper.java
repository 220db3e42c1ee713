/*
 * Checks runtime permissions for an Activity. If all are held, it calls the listener's onGranted
 * at once; otherwise it asks the system for the missing ones. After a request, the answer goes to
 * the activity's own permission result callback rather than to the listener, and
 * onRequestButDenied is not called anywhere here.
 */
package com.miratix.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * 权限请求回调，分授权和拒绝
     */
    public interface OnPermissionResultListener {
        /**
         * 授权
         *
         * @param reqCode 请求码，用于区别业务请求
         */
        void onGranted(int reqCode);

        /**
         * 拒绝
         *
         * @param reqCode 请求码，用于区别业务请求
         */
        void onRequestButDenied(int reqCode);
    }

    public static void checkPermission(Activity activity, String permission, int reqCode, OnPermissionResultListener listener) {
        int hasPermission = ActivityCompat.checkSelfPermission(activity, permission);
        boolean granted = hasPermission == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            listener.onGranted(reqCode);
        } else {
            // The single-permission form asks for just that permission under the caller's request
            // code.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, reqCode);
        }
    }

    public static void checkPermission(Activity activity, String[] perArr, int reqCode, OnPermissionResultListener listener) {
        int hasPermission;
        List<String> noPerList = new ArrayList<>();
        // Only the missing permissions are collected; e.g. with storage granted and camera not,
        // only camera is requested, and an empty array goes straight to onGranted.
        for (String per : perArr) {
            hasPermission = ActivityCompat.checkSelfPermission(activity, per);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                noPerList.add(per);
            }
        }
        if (noPerList.isEmpty()) {
            listener.onGranted(reqCode);
        } else {
            ActivityCompat.requestPermissions(activity, noPerList.toArray(new String[noPerList.size()]), reqCode);
        }
    }
}
