/*
 * Callback that reports whether activating a uid succeeded, as one boolean.
 */
package com.miratix.nfc;

/**
 * 激活uid的返回结果
 */
public interface ActivationCallback {
    void onResult(boolean isActivateSuccess);
}
