/*
 * Runs the account flows end to end against the test backend: registering, logging in, resetting a
 * forgotten password, changing it from the Me tab, logging out, an expired session, and a start
 * from preloaded data. Each test drives real activities with clicks and typed text and waits on
 * the asynchronous requests with waitFor or waitForToast. Each then checks the app side
 * (AccountManager, AppSp, started intents) and the backend's own record of the user. The helpers
 * at the end sign users up or log them in directly at the backend, so a test can start from a
 * known account.
 */
package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;
import com.miratix.request.BaseRsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

    /**
     * Together the two flags start the next screen in a fresh task; assertions mask the intent's
     * flags with this value, so other flags don't matter.
     */
    private static final int NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void registerStoresTheSessionAndOpensHomeATakenEmailShowsTheBackendsMessage() {
        Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.tvRegister).performClick();
        Activity register = startNext();
        String email = newEmail("Dana");
        type(register, R.id.edtEmail, email);
        type(register, R.id.edtUsername, "Dana");
        type(register, R.id.edtPsw, "secret1");
        register.findViewById(R.id.tvConfirm).performClick();
        // Registration is asynchronous, and a stored session is the sign that it finished.
        waitFor("the session", AccountManager::isLoginedStatus);

        // Home must open with the task cleared, so Back cannot return to the register screen.
        assertHomeAsNewTask();
        AppSp sp = AppSp.getInstance(register);
        // The stored uid is the backend's id for the new email, and the stored token is the
        // current account's token and is accepted by the backend for /user/me.
        assertEquals(backend().findUserByEmail(email).id, sp.getUid());
        assertEquals("Dana", AccountManager.getInstance().getCurrentAccount().nickname);
        assertEquals(sp.getToken(), AccountManager.getInstance().getCurrentAccount().token);
        assertTrue(backend().request("GET", "/user/me", sp.getToken(), null).contains("\"SUCCESS\""));

        // A second registration with the same email shows the backend's message as a toast, starts
        // no screen and leaves the first user's nickname as it was.
        Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.edtEmail, email);
        type(again, R.id.edtUsername, "Dana2");
        type(again, R.id.edtPsw, "secret2");
        again.findViewById(R.id.tvConfirm).performClick();
        waitForToast("An account with this email already exists");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Dana", backend().findUserByEmail(email).nickname);
    }

    @Test
    public void logInIgnoresAnEmptyFieldShowsAWrongPasswordAndLocksTheButtonFor5s() {
        String email = signUp("Erin", "secret1");
        Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        entry.findViewById(R.id.tvLogin).performClick();
        Activity login = startNext();
        TextView confirm = login.findViewById(R.id.tvConfirm);

        type(login, R.id.edtName, email);
        // With the password empty, the click does nothing and the button stays enabled.
        confirm.performClick();
        assertTrue(confirm.isEnabled());

        type(login, R.id.edtPsw, "wrong");
        // A log-in attempt disables the button at once, and a wrong password leaves the user
        // logged out.
        confirm.performClick();
        assertFalse(confirm.isEnabled());
        waitForToast("Wrong password");
        assertFalse(AccountManager.isLoginedStatus());
        // The button unlocks again once 5 seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(confirm.isEnabled());

        type(login, R.id.edtPsw, "secret1");
        confirm.performClick();
        waitFor("the session", AccountManager::isLoginedStatus);
        assertHomeAsNewTask();
        assertEquals(backend().findUserByEmail(email).id, AppSp.getInstance(login).getUid());
        assertTrue(backend().request("GET", "/user/me", AppSp.getInstance(login).getToken(), null).contains("\"SUCCESS\""));
    }

    @Test
    public void forgotPasswordSendsTheCodeAndTheNewPasswordLogsIn() {
        String email = signUp("Finn", "secret1");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tvForgetPsw).performClick();
        Activity find = startNext();

        find.findViewById(R.id.layoutSendCode).performClick();
        // Asking for a code without an email gives the missing-parameter toast.
        waitForToast(find.getString(R.string.regist_miss_mandatory_paras));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        type(find, R.id.edtEmail, email);
        find.findViewById(R.id.layoutSendCode).performClick();
        waitForToast(find.getString(R.string.sms_code_sent));
        // The backend's outbox holds lines of the form "<email> <code>"; the first line for this
        // email carries the code after the space.
        String mail = backend().outbox().stream().filter(line -> line.startsWith(email + " ")).findFirst().get();

        // substring(email.length() + 1) skips the email and its space, leaving only the code.
        type(find, R.id.edtVeriCode, mail.substring(email.length() + 1));
        type(find, R.id.edtPsw, "newpass1");
        type(find, R.id.edtPsw2, "newpass2");
        find.findViewById(R.id.tvConfirm).performClick();
        // The two new passwords differ, so the screen shows the same-password toast.
        waitForToast(find.getString(R.string.enter_same_password));

        type(find, R.id.edtPsw2, "newpass1");
        find.findViewById(R.id.tvConfirm).performClick();
        waitFor("the screen to close", find::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // At the backend the new password now works and the old one is refused.
        assertTrue(backendLogin(email, "newpass1").contains("\"SUCCESS\""));
        assertTrue(backendLogin(email, "secret1").contains("User.WRONG_PASSWORD"));
    }

    @Test
    public void changePasswordFromTheMeTab() {
        String email = storedSessionWithEmail("Gus", "secret1");
        MainActivity main = startMain();
        // Tab 3 is the Me tab, whose view holds the reset-password row.
        openTab(main, 3).getView().findViewById(R.id.layoutResetPsw).performClick();
        Activity reset = startNext();
        assertTrue(reset instanceof ResetPswActivity);

        reset.findViewById(R.id.tv_confirm).performClick();
        // All fields empty gives the missing-parameter toast.
        waitForToast(reset.getString(R.string.find_pwd_miss_mandatory_paras));
        type(reset, R.id.edt_old_password, "secret1");
        type(reset, R.id.edt_new_password, "newpass1");
        type(reset, R.id.edt_new_password2, "newpass2");
        reset.findViewById(R.id.tv_confirm).performClick();
        waitForToast(reset.getString(R.string.enter_same_password));

        type(reset, R.id.edt_old_password, "wrong");
        type(reset, R.id.edt_new_password2, "newpass1");
        reset.findViewById(R.id.tv_confirm).performClick();
        // The new passwords match but the old one is wrong: the backend's message shows and the
        // screen stays open.
        waitForToast("The old password is wrong");
        assertFalse(reset.isFinishing());

        type(reset, R.id.edt_old_password, "secret1");
        reset.findViewById(R.id.tv_confirm).performClick();
        waitFor("the screen to close", reset::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The backend now stores newpass1 for this user.
        assertEquals("newpass1", backend().findUserByEmail(email).password);
    }

    @Test
    public void logOutFromTheMeTabEndsTheSessionAndOpensTheEntryScreen() {
        storedSession("Hana");
        String token = AppSp.getInstance(RuntimeEnvironment.getApplication()).getToken();
        MainActivity main = startMain();
        TextView name = openTab(main, 3).getView().findViewById(R.id.tv_username);
        // Waits until the account detail has loaded and shows the name, which the log-out dialog
        // text also carries.
        waitFor("the account detail", () -> "Hana".equals(name.getText().toString()));

        main.findViewById(R.id.layout_logout).performClick();
        // Confirms the dialog whose text names the user.
        confirm("Log out Hana");
        waitFor("the log-out", () -> !AccountManager.isLoginedStatus());

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
        // The entry screen opens with the task cleared, and the old token is refused by the
        // backend afterwards.
        assertEquals(NEW_TASK, next.getFlags() & NEW_TASK);
        assertTrue(backend().request("GET", "/user/me", token, null).contains("Auth.USER_NOT_LOGIN"));
    }

    @Test
    public void anExpiredSessionLogsOutToTheEntryScreen() {
        LoginRsp session = storedSession("Ivan");
        // Logging out directly at the backend leaves the app holding a token the backend no longer
        // accepts.
        post(session, "/logout", "{}");

        // MainActivity's requests then fail with Auth.USER_NOT_LOGIN, which ends the session and
        // starts the entry screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the log-out", () -> !AccountManager.isLoginedStatus());
        waitForToast("Login expired! \nCode:Auth.USER_NOT_LOGIN");
        assertTrue(startNext() instanceof EntryActivity);
    }

    @Test
    public void theLoggedInStartShowsThePreloadedAccountAndCards() {
        LoginRsp session = storedSession("Jade");
        // One public link-group card named Work exists before the launcher's preload runs.
        card(session, "LinkGroup", "Work", "PUBLIC");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitFor("the preload", () -> AccountManager.getInstance().getPreloadAccountDetail() != null
                && AccountManager.getInstance().getPreloadCardBaseInfo() != null);
        // what changes at the backend after the preload does not show: the tabs use the preloaded data
        post(session, "/user/edit", "{\"nickname\":\"Later\"}");
        card(session, "LinkGroup", "Later", "PUBLIC");
        // 3 seconds of looper time let the launcher go on to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = (MainActivity) startNext();

        ViewPager cards = openTab(main, 0).getView().findViewById(R.id.pagerGroup);
        waitFor("the card pages", () -> cards.getAdapter().getCount() > 0);
        // Only the preloaded card shows, not the one added later, and the Me tab shows Jade rather
        // than Later.
        assertEquals(1, cards.getAdapter().getCount());
        assertTrue(texts(main.findViewById(R.id.tvGroupName)).contains("Work"));
        assertEquals("Jade", text(openTab(main, 3).getView(), R.id.tv_username));
    }

    private static void assertHomeAsNewTask() {
        // Takes the next intent started from the application and checks that it targets
        // MainActivity with both task flags set.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NEW_TASK, next.getFlags() & NEW_TASK);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Registers at the backend and returns the email. */
    private static String signUp(String nickname, String password) {
        String email = newEmail(nickname);
        registerUser(email, nickname, password);
        return email;
    }

    private static String backendLogin(String email, String password) {
        // Logs in at the backend directly, not through the app, and returns its raw JSON reply;
        // email and password are put into the body as they are, without JSON escaping.
        return backend().request("POST", "/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
    }

    /** A stored session as after a log-in, of a user whose email the test knows. */
    private static String storedSessionWithEmail(String nickname, String password) {
        String email = signUp(nickname, password);
        // The anonymous TypeToken keeps the generic type, so Gson builds the same
        // BaseRsp<LoginRsp> the app gets.
        BaseRsp<LoginRsp> login = new Gson().fromJson(backendLogin(email, password), new TypeToken<BaseRsp<LoginRsp>>() {
        }.getType());
        // Saving the log-in data leaves the app in the same state as after a log-in in the app.
        AccountManager.getInstance().saveAct(login.data);
        return email;
    }
}
