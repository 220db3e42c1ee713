/*
 * Sends HTTP requests asynchronously through OkHttp, using one lazily created shared instance. The
 * three public entry points send a GET with a query string, a POST with a JSON body, or a
 * multipart POST that can carry files. Each one builds a Request, adds the common headers through
 * putCommonHeaderParam and enqueues the call on a client derived from the shared one with per-call
 * timeouts. The response body text goes to handler.handleResponse on OkHttp's callback thread.
 * Network failures go to handleRequestFail through ThreadManager.executeOnUiThread.
 */
package com.miratix.request;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.miratix.AppLogger;
import com.miratix.base.BaseApplication;
import com.miratix.manager.AppSp;
import com.miratix.manager.ThreadManager;
import com.miratix.utils.DeviceUtil;
import com.miratix.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OKHttpRequestTool {

    private static final String TAG = "OKHttpRequestTool";
    /**
     * These device, app and language values are read once in the constructor and then sent as
     * headers on every request by putCommonHeaderParam.
     */
    protected String UUID = "";
    protected final String PLATFORM = "Android";
    protected String version = "";
    protected String language = "";
    protected String packageName = "";
    private static OKHttpRequestTool mInstance;
    /**
     * Application instance from BaseApplication, held for the instance's lifetime; it is used to
     * read the token on each request.
     */
    private final Context mContext;
    /**
     * Base client. Each call derives a new client from it with newBuilder(), which in OkHttp
     * shares the connection pool and dispatcher and changes only the timeouts.
     */
    private OkHttpClient mOkClient;


    /**
     * 随机生成6位随机验证码
     *
     * @return 6位数字字符串
     */

    private static String generateRandomStr() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int randomValIndex = random.nextInt(10);
            sb.append(randomValIndex);
        }
        return sb.toString();
    }

    /**
     * 构造函数
     *
     */
    private OKHttpRequestTool() {
        mContext = BaseApplication.getInstance();
        UUID = DeviceUtil.getMac(mContext);
        version = Utils.getVersion(mContext);
        language = DeviceUtil.getLanguage(mContext);
        packageName = mContext.getPackageName();
        mOkClient = new OkHttpClient();
    }

    /**
     * 向服务器请求数据，以Get方式
     *
     * @param url     地址
     * @param param   请求参数
     * @param handler 响应处理器
     */
    public void requestByGet(String url, Map<String, Object> param, @NonNull SimpleRspHandler handler) {
        // The map becomes the query string; a null or empty map sends the bare url.
        requestJson(url, param, false, handler);
    }

    /**
     * 向服务器请求数据，以Post方式
     *
     * @param url     地址
     * @param param   请求参数
     * @param handler 响应处理器
     */
    public void requestByPost(String url, Map<String, Object> param, @NonNull SimpleRspHandler handler) {
        requestJson(url, param, true, handler);
    }

    /**
     * Multipart POST; requestJsonByMultipart falls back to GET when param is empty.
     */
    public void requestByMultipartPost(String url, Map<String, Object> param, @NonNull SimpleRspHandler handler) {
        requestJsonByMultipart(url, param, true, handler);
    }

    /**
     * 向服务器请求数据，以Post或Get方式
     *
     * @param url     地址
     * @param param   请求参数
     * @param isPost  是否是POST方式请求，如果为false，则以Get方式请求
     * @param handler 响应处理器
     */
    private void requestJson(String url, Map<String, Object> param, boolean isPost,
                             @NonNull SimpleRspHandler handler) {
        Request request;
        // A POST always goes as POST, its map (even an empty one) as the JSON body.
        if (isPost) {
            // The same JSON text is both the request body and the logged line, so every parameter
            // value appears in the log.
            JSONObject jsonObject = new JSONObject(param);
            MediaType JSON = MediaType.parse("application/json");
            RequestBody requestBody = FormBody.create(JSON, jsonObject.toString());
            AppLogger.i(TAG, "(Post): " + url + " post param : " + jsonObject.toString());
            Request.Builder builder = new Request.Builder().url(url);
            putCommonHeaderParam(builder, param);
            request = builder.post(requestBody).build();
        } else {
            // Keys and values are URL-encoded, so & or = in them stay inside their pair.
            String urlStr = url + generateMapString(param);
            Request.Builder builder = new Request.Builder().url(urlStr);
            putCommonHeaderParam(builder, param);
            request = builder.get().build();
            AppLogger.i(TAG, "(Get) : " + urlStr);
        }
        // The handler gets the base url without the query string, set before enqueue so it is
        // already present when either callback runs.
        handler.setUrl(url);
        // Read, connect and write timeouts are each 15 * 1000 ms = 15 s. retryOnConnectionFailure
        // lets OkHttp retry connection-level failures.
        mOkClient.newBuilder()
                .retryOnConnectionFailure(true)
                .readTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(15 * 1000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.d(TAG, "request fail: " + e.getMessage());
                ThreadManager.executeOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleRequestFail(SimpleRspHandler.BAD_RESULT_FAIL_TO_REQUEST,
                                "Request error:" + e.getMessage());
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and closes it. The text is passed to
                // handleResponse whatever the HTTP status, directly on the OkHttp callback thread
                // rather than through ThreadManager.
                String result = response.body().string();
                AppLogger.i(TAG, "onResponse: " + "\n" + result);
                handler.handleResponse(result);
            }
        });
    }

    private void requestJsonByMultipart(String url, Map<String, Object> param, boolean isPost,
                             @NonNull SimpleRspHandler handler) {
        Request request;
        boolean containsFile = false;
        // Only a POST with a non-empty map builds a multipart body. Otherwise the request goes out
        // as a GET; with an empty map that is the url with no query.
        if (isPost && !param.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (param != null) {
                for (Map.Entry<String, Object> entry : param.entrySet()) {
                    // A File goes as a file part alone; every other value as a text part.
                    if (entry.getValue() instanceof File) {
                        containsFile = true;
                        File file = (File) entry.getValue();
                        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), file);
                        builder.addFormDataPart(String.valueOf(entry.getKey()), file.getName(), fileBody);
                        continue;
                    }
                    // String.valueOf turns a null value into the text null.
                    builder.addFormDataPart(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            // Logged in query-string form, so a File value shows as its path.
            AppLogger.i(TAG, "(Post): " + url + " post param : " + generateMapString(param));
            Request.Builder requestBuilder = new Request.Builder().url(url);
            putCommonHeaderParam(requestBuilder, param);
            request = requestBuilder.post(builder.build()).build();
        } else {
            String urlStr = url + generateMapString(param);
            Request.Builder builder = new Request.Builder().url(urlStr);
            putCommonHeaderParam(builder, param);
            request = builder.get().build();
            AppLogger.i(TAG, "(Get) : " + urlStr);
        }
        handler.setUrl(url);
        // 上传文件时使用更长的超时时间
        mOkClient.newBuilder()
                .retryOnConnectionFailure(true)
                .readTimeout((containsFile ? 45 : 15) * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout((containsFile ? 45 : 15) * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout((containsFile ? 45 : 15) * 1000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.d(TAG, "request fail: " + e.getMessage());
                ThreadManager.executeOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleRequestFail(SimpleRspHandler.BAD_RESULT_FAIL_TO_REQUEST,
                                "Request error:" + e.getMessage());
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Handled as in requestJson: the body text goes to handleResponse on the OkHttp
                // thread, while failures go through ThreadManager.
                String result = response.body().string();
                AppLogger.i(TAG, "onResponse: " + "\n" + result);
                handler.handleResponse(result);
            }
        });
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance, and device and app
     * values are read once.
     */
    public static synchronized OKHttpRequestTool getInstance() {
        if (mInstance == null) {
            mInstance = new OKHttpRequestTool();
        }
        return mInstance;
    }

    // 用来生成请求参数(url传参)
    public static String generateMapString(Map<String, Object> map) {
        // A null or empty map yields an empty string, so the url is used unchanged.
        if (map == null || map.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("?");
        Set<String> keys = map.keySet();
        int i = 0;
        // Pairs follow the map's key iteration order, and i puts & before every pair but the
        // first. Example: {a=1, b=x y} gives ?a=1&b=x%20y.
        for (String key : keys) {
            if (i > 0) {
                sb.append("&");
            }
            sb.append(Uri.encode(key) + "=" + Uri.encode(String.valueOf(map.get(key))));
            i++;
        }
        return sb.toString();
    }

    private void putCommonHeaderParam(Request.Builder builder, Map<String, Object> serviceParam) {
        builder.addHeader("content-type", "application/json");
        // The token is read from AppSp on each request, so a changed token applies from the next
        // call on.
        builder.addHeader("Authorization","Bearer " + AppSp.getInstance(mContext).getToken());
        builder.addHeader("x-cheese-appPlatform", PLATFORM);
        builder.addHeader("x-cheese-appBundleId", packageName);
        builder.addHeader("x-cheese-appVersion", version);
        builder.addHeader("x-cheese-appLanguage", language);
        // This header carries the value DeviceUtil.getMac returned when the instance was built.
        builder.addHeader("x-cheese-tid", UUID);
    }
}
