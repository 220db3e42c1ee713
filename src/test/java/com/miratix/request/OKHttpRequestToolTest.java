/*
 * Sends three requests through the OKHttpRequestTool singleton to the test backend, then inspects
 * each request as it left and the code of each answer. An interceptor is put into the tool's
 * private mOkClient field so that every outgoing Request is appended to sent. The recorder handler
 * appends each answer's code to answered. The test waits on answered's size before reading either
 * list, because answers arrive asynchronously.
 */
package com.miratix.request;

import static org.junit.Assert.assertEquals;

import com.miratix.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** How the requests go on the wire: what the backend stand-in reads the same either way. */
@RunWith(RobolectricTestRunner.class)
public class OKHttpRequestToolTest extends AppTestSupport {

    /**
     * Synchronized because the interceptor and the handlers can add from other threads while the
     * test thread reads.
     */
    private final List<Request> sent = Collections.synchronizedList(new ArrayList<>());
    private final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void anEmptyPostStaysAPostQueryValuesAreEncodedAndAFileGoesAsOnePart() throws Exception {
        storedSession("Ola");
        OKHttpRequestTool tool = OKHttpRequestTool.getInstance();
        OkHttpClient client = ReflectionHelpers.getField(tool, "mOkClient");
        // The rebuilt client keeps the original client's settings and adds an interceptor that
        // records the request and passes it on unchanged.
        ReflectionHelpers.setField(tool, "mOkClient", client.newBuilder().addInterceptor(chain -> {
            sent.add(chain.request());
            return chain.proceed(chain.request());
        }).build());
        String base = backend().baseUrl();

        // An empty parameter map must still go out as a POST, which the method check below
        // confirms.
        tool.requestByPost(base + "/social-platform/query", new HashMap<>(), recorder());
        waitFor("the answer", () -> answered.size() == 1);
        assertEquals("POST", sent.get(0).method());
        assertEquals("SUCCESS", answered.get(0));

        HashMap<String, Object> query = new HashMap<>();
        // The value holds &, =, #, + and a space, each of which has a meaning in a query; reading
        // it back whole as the one parameter q shows they were all encoded.
        query.put("q", "a&b=c#d+e f");
        tool.requestByGet(base + "/launch-properties", query, recorder());
        waitFor("the answer", () -> answered.size() == 2);
        assertEquals("a&b=c#d+e f", sent.get(1).url().queryParameter("q"));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        Files.write(photo.toPath(), png(8, 8));
        HashMap<String, Object> upload = new HashMap<>();
        upload.put("avatar", photo);
        tool.requestByMultipartPost(base + "/user/upload-avatar", upload, recorder());
        waitFor("the answer", () -> answered.size() == 3);
        // The File value under "avatar" is sent as a multipart body with exactly one part.
        assertEquals(1, ((MultipartBody) sent.get(2).body()).parts().size());
        assertEquals("SUCCESS", answered.get(2));
    }

    /** Notes the code of each answer. */
    private SimpleRspHandler<Object> recorder() {
        return new SimpleRspHandler<Object>() {
            @Override
            protected void onResultReady(BaseRsp<Object> response) {
                answered.add(response.code);
            }

            // Nothing to do here, since the code is already noted in onResultReady.
            @Override
            protected void onCorrectResult(BaseRsp<Object> response, Object data) {
            }
        };
    }
}
