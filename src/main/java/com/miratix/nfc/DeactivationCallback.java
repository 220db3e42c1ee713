/*
 * Callback that reports whether unbinding a uid succeeded, as one boolean.
 */
package com.miratix.nfc;

/**
 * 解绑uid的返回结果
 */
public interface DeactivationCallback {
    void onResult(boolean isDeactivationSuccess);
}
