/*
 * Callback set for one request: the raw response text, parsed data on success, a server error code
 * with its description, and transport failure.
 */
package com.miratix.request;

import androidx.annotation.NonNull;

public interface CommonResponseHandler<T> {
    void handleResponse(String responseString);
    /**
     * 返回结果正确情况下解析
     */
    void handleResultCorrect(@NonNull T data);
    /**
     * 返回结果有误
     */
    void handleResultError(String code, String desc);
    void handleRequestFail(String code, String message);
}
