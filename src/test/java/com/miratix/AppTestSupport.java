/*
 * What the tests share: the backend stand-in that HostApp started, a user with a stored session,
 * waiting for the answers that OkHttp posts back to the paused main looper, the activity that a
 * screen started, the texts a screen shows, the gestures and popups the screens take, and the
 * state other users set up at the backend over HTTP.
 */
package com.miratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miratix.entity.rsp.AccountDetailRsp;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;
import com.miratix.request.BaseRsp;
import com.miratix.request.OKHttpRequestTool;
import com.miratix.ui.LauncherActivity;
import com.miratix.ui.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Store;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class AppTestSupport {

    /**
     * An answer still in flight when a test ends reaches the next test's app (its handler posts to
     * the main looper after Robolectric cleared it): a log-out answer would end the next session.
     * So the app's requests finish first; their posted handlers are then cleared with the looper.
     */
    @After
    public void endRequestsInFlight() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (requestsInFlight() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** How many of the app's requests are running or waiting to run. */
    protected static int requestsInFlight() {
        OKHttpRequestTool tool = ReflectionHelpers.getStaticField(OKHttpRequestTool.class, "mInstance");
        if (tool == null) {
            return 0;
        }
        Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getField(tool, "mOkClient")).dispatcher();
        return calls.runningCallsCount() + calls.queuedCallsCount();
    }

    protected static BackendServer backend() {
        return HostApp.backend();
    }

    /** A new email for the nickname: "<nickname>-<random>@test". */
    protected static String newEmail(String nickname) {
        return nickname.toLowerCase() + "-" + UUID.randomUUID().toString().substring(0, 8) + "@test";
    }

    /** Registers a new user at the backend and returns the answer: email is newEmail(nickname). */
    protected static LoginRsp registerUser(String nickname, String password) {
        return registerUser(newEmail(nickname), nickname, password);
    }

    /** Registers a new user with the email at the backend and returns the answer. */
    protected static LoginRsp registerUser(String email, String nickname, String password) {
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

    /**
     * The launcher as Android starts it (intent: the one it is opened with, or null), with the
     * preload of a stored session in and its splash over; the screen it opened, built.
     */
    protected static Activity launch(Intent intent) {
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        if (AccountManager.isLoginedStatus()) {
            waitFor("the preload", () -> AccountManager.getInstance().getPreloadAccountDetail() != null
                    && AccountManager.getInstance().getPreloadCardBaseInfo() != null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return startNext();
    }

    /** Switches the home screen to tab 0 Share, 1 Drive, 2 Friends or 3 Me and returns its fragment. */
    protected static Fragment openTab(MainActivity main, int index) {
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(index);
        idle();
        return main.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    /** From now on each request of the app reaches no endpoint of the backend, and fails. */
    protected static void requestsFail() {
        System.setProperty("miratix.devBaseUrl", backend().baseUrl() + "/gone");
        Config.changeEnv(Config.ENV_DEV);
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, giving the network threads time to answer. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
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

    /**
     * Lets the answers in flight come in: runs the main looper for millis of real time, its clock
     * moving along (frames, animations, delayed work) or standing still (only what is due now runs).
     */
    protected static void settle(long millis, boolean clockMoves) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (clockMoves) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            } else {
                idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the toast with the text. */
    protected static void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Builds and shows the activity that the last startActivity of the app asked for. */
    protected static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return build(next);
    }

    /** Waits for the app to start an activity and returns what it asked for. */
    protected static Intent nextStarted() {
        waitFor("a started activity", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the screen the app starts next and builds it. */
    protected static Activity openNext() {
        return build(nextStarted());
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent next) {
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

    /** The text of the TextView. */
    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The text of the TextView with the id under root. */
    protected static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /** The drawable resource the ImageView shows. */
    protected static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The fragment of the pager's page at the index. */
    protected static Fragment page(ViewPager pager, int index) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** The text of the QR code the view shows. */
    protected static String qrText(ImageView view) throws ReaderException {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** The popup window shown last, once what is due on the main looper has run. */
    protected static PopupWindow popup() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The first text of each row of the shown popup's list. */
    protected static List<String> rowTitles() {
        ListView list = popup().getContentView().findViewById(R.id.lv_main);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return out;
    }

    /** Taps the row of the shown popup's list that shows the text. */
    protected static void pick(String text) {
        assertTrue(popup().isShowing());
        int row = rowTitles().indexOf(text);
        assertTrue(text + " in " + rowTitles(), row >= 0);
        ((ListView) popup().getContentView().findViewById(R.id.lv_main)).performItemClick(null, row, row);
        settle(50, true);
    }

    /** The latest dialog is shown and asks the question; taps its confirm button. */
    protected static void confirm(String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(question));
        dialog.findViewById(R.id.confirm).performClick();
    }

    /**
     * A pull down on the refresh layout, far enough to refresh. The host draws no frames, so the end
     * of the spinner's animation, which hands the refresh on to the listener, is called as drawing would.
     */
    protected static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 460; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 460, 0));
        assertTrue(layout.isRefreshing());
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
        settle(100, true);
    }

    /** A black PNG of the size. */
    protected static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ the backend over HTTP

    /** Posts the JSON to the backend as the user; the answer, which must be a success. */
    protected static JsonObject post(LoginRsp who, String path, String json) {
        return succeeded(backend().request("POST", path, who.token, json));
    }

    private static JsonObject succeeded(String json) {
        JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
        assertEquals(answer.toString(), "SUCCESS", answer.get("code").getAsString());
        return answer;
    }

    private static String dataString(JsonObject answer, String name) {
        return answer.getAsJsonObject("data").get(name).getAsString();
    }

    protected static void follow(LoginRsp who, LoginRsp whom) {
        post(who, "/user-relation/v2/follow", "{\"followUserId\":\"" + whom.userId + "\"}");
    }

    /** A new card of the owner; its id. */
    protected static String card(LoginRsp owner, String type, String name, String permission) {
        return dataString(post(owner, "/card/save", "{\"type\":\"" + type + "\",\"name\":\"" + name
                + "\",\"permission\":\"" + permission + "\"}"), "id");
    }

    /** A new tag id: the backend stand-in keeps the tags of earlier tests. */
    protected static String uid() {
        return "04" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /** A tag activated for the card over HTTP but not confirmed; its share URL. */
    protected static String pendingTag(LoginRsp owner, String cardId, String uid) {
        return dataString(post(owner, "/tag/v2/active", "{\"uid\":\"" + uid + "\",\"cardIds\":[\"" + cardId + "\"]}"), "shareUrl");
    }

    /** A tag activated for the card over HTTP (active, then active-confirm); its share URL. */
    protected static String activatedTag(LoginRsp owner, String cardId, String uid) {
        String shareUrl = pendingTag(owner, cardId, uid);
        post(owner, "/tag/v2/active-confirm", "{\"uid\":\"" + uid + "\"}");
        return shareUrl;
    }

    /** Uploads a file holding "bytes of <name>" to the owner's drive and returns its id. */
    protected static String upload(LoginRsp owner, String name) throws IOException {
        return upload(owner, name, ("bytes of " + name).getBytes());
    }

    /** Uploads a file to the owner's drive and returns its id. */
    protected static String upload(LoginRsp owner, String name, byte[] bytes) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build();
        Request request = new Request.Builder().url(backend().baseUrl() + "/file/upload")
                .header("Authorization", "Bearer " + owner.token).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return dataString(succeeded(response.body().string()), "id");
        }
    }

    /** The URL the backend gives for the owner's file. */
    protected static String fileUrl(LoginRsp owner, String fileId) {
        for (JsonElement file : JsonParser.parseString(backend().request("GET", "/user/my-files", owner.token, null))
                .getAsJsonObject().getAsJsonArray("data")) {
            if (fileId.equals(file.getAsJsonObject().get("id").getAsString())) {
                return file.getAsJsonObject().get("url").getAsString();
            }
        }
        fail("no file " + fileId);
        return null;
    }

    /** The user as the backend keeps it. */
    protected static Store.User user(LoginRsp login) {
        BaseRsp<AccountDetailRsp> me = new Gson().fromJson(backend().request("GET", "/user/me", login.token, null),
                new TypeToken<BaseRsp<AccountDetailRsp>>() {
                }.getType());
        return backend().findUserByEmail(me.data.user.email);
    }

    /** A platform of the catalogue as the backend describes it. */
    protected static SocialPlatformDetail platform(String id, String name, String webPattern, String appPattern) {
        SocialPlatformDetail p = new SocialPlatformDetail();
        p.id = id;
        p.name = name;
        p.webPattern = webPattern;
        p.appPattern = appPattern;
        return p;
    }
}
