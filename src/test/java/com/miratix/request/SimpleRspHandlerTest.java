/*
 * Feeds raw reply strings to SimpleRspHandler.handleResponse and checks which callbacks fire and
 * in what order. onResultReady comes first, then onCorrectResult for a SUCCESS code or onBadResult
 * for any other code or an unparsable body, and onFinished with the outcome last. answer lets
 * idle() run before the recorded calls are read. An auth-expiry code also ends the stored session
 * and starts the entry screen.
 */
package com.miratix.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miratix.AppTestSupport;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.AccountManager;
import com.miratix.ui.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleRspHandlerTest extends AppTestSupport {

    /** Records its callbacks in the order they come. */
    private static class Recorder extends SimpleRspHandler<LoginRsp> {
        final List<String> calls = new ArrayList<>();
        LoginRsp data;

        @Override
        protected void onResultReady(BaseRsp<LoginRsp> resultData) {
            calls.add("ready");
        }

        @Override
        protected void onCorrectResult(BaseRsp<LoginRsp> response, LoginRsp data) {
            this.data = data;
            calls.add("correct");
        }

        @Override
        protected void onBadResult(String errCode, String errMsg) {
            calls.add("bad " + errCode + " " + errMsg);
            // Passes on to the base onBadResult, so the toast and log-out checked below stay part
            // of what is tested.
            super.onBadResult(errCode, errMsg);
        }

        @Override
        protected void onFinished(boolean success) {
            calls.add("finished " + success);
        }
    }

    private static List<String> answer(Recorder handler, String reply) {
        handler.handleResponse(reply);
        idle();
        return handler.calls;
    }

    @Test
    public void routesSuccessOtherCodesAuthCodesAndUnparsableReplies() {
        // A logged-in session, so the auth-expiry reply has a session to end.
        storedSession("Kim");

        Recorder ok = new Recorder();
        assertEquals(Arrays.asList("ready", "correct", "finished true"),
                answer(ok, "{\"code\":\"SUCCESS\",\"desc\":\"\",\"data\":{\"userId\":\"7\",\"nickname\":null}}"));
        assertEquals("7", ok.data.userId);
        // A null nickname in the JSON comes out as an empty string in the parsed data.
        assertEquals("", ok.data.nickname);

        assertEquals(Arrays.asList("ready", "bad User.WRONG_PASSWORD Wrong password", "finished false"),
                answer(new Recorder(), "{\"code\":\"User.WRONG_PASSWORD\",\"desc\":\"Wrong password\"}"));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A body that is not JSON is reported as code -3 with "Incorrect Response", and the
        // session stays logged in.
        assertEquals(Arrays.asList("ready", "bad -3 Incorrect Response", "finished false"),
                answer(new Recorder(), "<html>502 Bad Gateway</html>"));
        assertTrue(AccountManager.isLoginedStatus());

        // For Auth.TOKEN_EXPIRED, onBadResult gets a login-expired text with the code appended
        // instead of the backend's desc. The session ends and EntryActivity is started.
        assertEquals(Arrays.asList("ready", "bad Auth.TOKEN_EXPIRED Login expired! \nCode:Auth.TOKEN_EXPIRED", "finished false"),
                answer(new Recorder(), "{\"code\":\"Auth.TOKEN_EXPIRED\",\"desc\":\"Token expired\"}"));
        assertFalse(AccountManager.isLoginedStatus());
        assertTrue(startNext() instanceof EntryActivity);
    }
}
