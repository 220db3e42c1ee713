/*
 * Parses a server reply whose JSON holds `code`, `desc` and `data` into a BaseRsp, turning `data`
 * into the type that the concrete subclass gives as its generic argument. It then moves to the UI
 * thread to pick an outcome. `onResultReady` always runs first. Then comes `onCorrectResult` for
 * "SUCCESS", or `onBadResult` for every other case, where codes containing "Auth" also log the
 * account out. `onFinished` closes every path. The `result` and `exceptionOccured` fields carry
 * the parse outcome from the calling thread into the posted Runnable. A Gson factory turns JSON
 * null strings into "" while decoding.
 */
package com.miratix.request;

import androidx.annotation.NonNull;

import com.miratix.base.BaseApplication;
import com.miratix.manager.AccountManager;
import com.miratix.manager.ThreadManager;
import com.miratix.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONObject;

public abstract class SimpleRspHandler<InnerData> implements CommonResponseHandler<BaseRsp<InnerData>> {

    /**
     * Codes passed as `errCode`. `handleResponse` uses BAD_RESULT_INVALID when the reply cannot be
     * parsed.
     */
    public static String BAD_RESULT_FAIL_TO_REQUEST = "-1";
    public static String BAD_RESULT_RETURN_ERROR = "-2";
    public static String BAD_RESULT_INVALID = "-3";

    private BaseRsp<InnerData> result;
    private String requestUrl = "";
    private String originRsp = "";
    /**
     * Written on the thread that calls `handleResponse` and read inside the Runnable it posts to
     * the UI thread.
     */
    private boolean exceptionOccured = false;

    public String getOriginRsp() {
        return originRsp;
    }

    public void setOriginRsp(String originRsp) {
        this.originRsp = originRsp;
    }

    public String getUrl() {
        return requestUrl;
    }

    public void setUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @Override
    public void handleRequestFail(String errCode, String errMsg) {
        // `onFinished(false)` follows `onBadResult`, so subclasses get a final signal for failed
        // requests as well as successful ones.
        onBadResult(errCode, errMsg);
        onFinished(false);
    }

    @Override
    public void handleResultCorrect(@NonNull BaseRsp<InnerData> result) {
        onCorrectResult(result, result.data);
        onFinished(true);
    }

    @Override
    public void handleResultError(String code, String errMsg) {
        onBadResult(code, errMsg);
        onFinished(false);
    }

    /**
     * By default this shows a short toast of `errMsg` through the application context, so it needs
     * no live Activity. Subclasses override it to change or silence the message.
     */
    protected void onBadResult(String errCode, String errMsg) {
        ToastUtil.showShortToast(BaseApplication.getInstance(), errMsg);
    }

    /**
     * 按给定的Type解析响应 解析失败返回null
     */
    public static <InnerData> BaseRsp<InnerData> parseResponse(String originString, Type type) {
        JSONObject originJson;
        try {
            originJson = new JSONObject(originString);
            BaseRsp<InnerData> result = new BaseRsp<>();
            // `getString` throws when `code` is missing, so such replies return null. `desc` and
            // `data` are optional, and `optString` yields "" for absent keys. A nested `data`
            // object comes back as its JSON text for Gson to decode.
            result.code = originJson.getString("code");
            result.desc = originJson.optString("desc");
            String dataJson = originJson.optString("data");
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory())
                    .create();
            // With the null-to-empty factory, `data` {"name":null} decoded into a type with a
            // String `name` gives `name` "".
            result.data = gson.fromJson(dataJson, type);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void handleResponse(String jsonStr) {
        try {
            JSONObject originJson = new JSONObject(jsonStr);
            result = new BaseRsp<>();
            result.code = originJson.getString("code");
            result.desc = originJson.optString("desc");
            String dataJson = originJson.optString("data");
            Gson gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory())
                    .create();
            // The target type is read from the handler's own class. For example, `new
            // SimpleRspHandler<Void>(){}` decodes `data` as Void.
            result.data = gson.fromJson(dataJson, getSuperclassTypeParameter(getClass()));
            // The raw text is kept only when parsing did not throw.
            setOriginRsp(jsonStr);
        } catch (Exception e) {
            exceptionOccured = true;
        }
        // Parsing runs on the calling thread, and every callback below runs on the UI thread.
        ThreadManager.executeOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs before any outcome callback. If parsing threw partway, it receives
                // whatever had been filled in.
                onResultReady(result);
                if (exceptionOccured) {
                    handleResultError(BAD_RESULT_INVALID, "Incorrect Response");
                } else {
                    // The match on "SUCCESS" is exact and case-sensitive. Any other code
                    // containing "Auth", such as "AuthExpired", logs out before being reported as
                    // an error.
                    if (BaseRsp.CODE_SUCCESS.equals(result.code)) {
                        handleResultCorrect(result);
                    } else if (result.code.contains("Auth")) {
                        AccountManager.getInstance().logout(true);
                        handleResultError(result.code, "Login expired! \nCode:" + result.code);
                    } else {
                        handleResultError(result.code, result.desc);
                    }
                }
            }
        });
    }

    protected void onResultReady(BaseRsp<InnerData> resultData) {
    }

    protected void onFinished(boolean success) {
    }

    /**
     * 取当前类直接父类的第一个泛型参数的Type
     *
     * @param clazz 当前Class
     * @return 父类第一个泛型参数的Type
     */
    public static Type getSuperclassTypeParameter(Class<?> clazz) {
        // `clazz` must directly extend a parameterized SimpleRspHandler. A subclass written
        // without type arguments has a plain Class superclass and ends in the exception below.
        Type superclass = clazz.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        // Index 0 is InnerData. `canonicalize` converts the reflected Type into Gson's own
        // equivalent form before `fromJson` uses it.
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    protected abstract void onCorrectResult(BaseRsp<InnerData> response, InnerData data);

    /**
     * On reading, a JSON null becomes "", and `nextString` also returns numbers as their text. On
     * writing, a null value goes out as JSON null.
     */
    public static class StringNullAdapter extends TypeAdapter<String> {
        @Override
        public String read(JsonReader reader) throws IOException {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return "";
            }
            return reader.nextString();
        }

        @Override
        public void write(JsonWriter writer, String value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.value(value);
        }
    }

    public static class NullStringToEmptyAdapterFactory<T> implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null for every other type hands it back to Gson's usual adapters, so only
            // String values get the null-to-empty rule.
            Class<T> rawType = (Class<T>) type.getRawType();
            if (rawType != String.class) {
                return null;
            }
            return (TypeAdapter<T>) new StringNullAdapter();
        }
    }

}
