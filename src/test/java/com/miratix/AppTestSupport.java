/*
 * What the tests share: the backend stand-in that HostApp started, a user with a stored session,
 * waiting for the answers that OkHttp posts back to the paused main looper, the activity that a
 * screen started, and the texts a screen shows.
 */
package com.miratix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;
import com.miratix.request.BaseRsp;
import com.miratix.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

public abstract class AppTestSupport {

    protected static BackendServer backend() {
        return HostApp.backend();
    }

    /** Registers a new user at the backend and returns the answer: email is "<nickname>-<random>@test". */
    protected static LoginRsp registerUser(String nickname, String password) {
        String email = nickname.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@test";
        String json = backend().request("POST", "/register", null, "{\"email\":\"" + email
                + "\",\"password\":\"" + password + "\",\"nickname\":\"" + nickname + "\"}");
        BaseRsp<LoginRsp> rsp = new Gson().fromJson(json, new TypeToken<BaseRsp<LoginRsp>>() {
        }.getType());
        assertNotNull(json, rsp.data);
        return rsp.data;
    }

    /** A new user whose session the app has stored, as after a log-in. */
    protected static LoginRsp storedSession(String nickname) {
        LoginRsp login = registerUser(nickname, "secret1");
        AccountManager.getInstance().saveAct(login);
        return login;
    }

    /** The home screen as the launcher opens it for a stored session, with its first answers in. */
    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the home screen's first answers", () -> !AppSp.getInstance(main).getSocialDomain().isEmpty());
        return main;
    }

    /** Switches the home screen to tab 0 Share, 1 Drive, 2 Friends or 3 Me and returns its fragment. */
    protected static Fragment openTab(MainActivity main, int index) {
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(index);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    /** Runs the main looper until the condition holds, giving the network threads time to answer. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Builds and shows the activity that the last startActivity of the app asked for. */
    @SuppressWarnings("unchecked")
    protected static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown TextViews (and their subclasses) under the view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
