/*
 * Retrofit declarations for two POST endpoints under `v1/user`. Each emits the server's BaseRsp
 * envelope through an RxJava Observable: login sends form fields from a map, and the avatar change
 * sends multipart parts.
 */
package com.miratix.request;

import com.miratix.entity.rsp.LoginRsp;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface TestService {

    @FormUrlEncoded
    @POST("v1/user/login")
    Observable<BaseRsp<LoginRsp>> login(@FieldMap Map<String, Object> params);

    @Multipart
    @POST("v1/user/modify/avatar")
    Observable<BaseRsp<String>> modifyUserAvatar(
            @Part List<MultipartBody.Part> params);

}
