/*
 * Drives the Me tab of the home screen under Robolectric and the screens it opens, starting each
 * test from a stored session. Each test opens tab index 3 of MainActivity, taps one entry, follows
 * the started activity with startNext, and uses waitFor for loads that finish asynchronously.
 * Backend edits made through post or backend(), and events on the default EventBus, trigger
 * reloads. The main looper is advanced with idleFor, so time-based rules such as toast
 * suppression, the delayed dim and the resume reload are checked without real waiting.
 */
package com.miratix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.evnt.SimpleContentEvent;
import com.miratix.entity.rsp.LoginRsp;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The Me tab and the screens it opens, from a stored session on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest extends AppTestSupport {

    @Test
    // the fragment's clock follows Robolectric's, so "resumed more than 10 s later" needs no sleep
    @Config(instrumentedPackages = "com.miratix.ui.HomeMeFragment")
    public void profileShowsCopiesShowsTheQrAndRefreshes() throws Exception {
        // Alice is the session MainActivity opens with; Fan follows her, so her follower count
        // becomes 1 while her following count stays 0.
        LoginRsp alice = storedSession("Alice");
        LoginRsp fan = registerUser("Fan", "secret1");
        follow(fan, alice);
        // setup() runs create, start and resume. The controller is kept so the same activity can
        // later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 3 selects the Me tab. Its root view is captured once and reused through every
        // reload below, so all checks read the same fragment's widgets.
        View root = openTab(controller.get(), 3).getView();
        waitFor("the profile", () -> "Alice".equals(text(root, R.id.tv_username)));
        // The expected URL comes from the backend's user record rather than a literal, and the
        // hint line must show the same value.
        String shareUrl = user(alice).shareUrl;
        assertEquals("0", text(root, R.id.tv_following_cnt));
        assertEquals("1", text(root, R.id.tv_follower_cnt));
        assertEquals(shareUrl, text(root, R.id.tv_hint));
        // An empty biography is shown as placeholder text rather than left blank.
        assertEquals("No introduction yet", text(root, R.id.tv_bio));

        root.findViewById(R.id.iv_copy).performClick();
        // idle() runs the main looper so the click's clipboard write and toast are posted before
        // the assertions read them.
        idle();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(shareUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // the same toast again within 5 s is not shown twice
        int toasts = ShadowToast.shownToastCount();
        root.findViewById(R.id.iv_copy).performClick();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        root.findViewById(R.id.iv_qr).performClick();
        // popup() returns the latest popup window the application showed.
        PopupWindow popup = popup();
        assertTrue(popup.isShowing());
        ImageView qr = popup.getContentView().findViewById(R.id.iv_qr);
        // The QR bitmap is produced asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable before decoding it.
        waitFor("the QR code", () -> qr.getDrawable() instanceof BitmapDrawable);
        // qrText decodes the bitmap back to text; a match proves the code encodes exactly the
        // share URL.
        assertEquals(shareUrl, qrText(qr));
        popup.dismiss();
        // the screen's dim, due 200 ms after the popup showed, stays away once it is closed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Window alpha 1 means no dim was applied after dismissal; 300 ms of idling passes the 200
        // ms point where the delayed dim would otherwise have run.
        assertEquals(1f, controller.get().getWindow().getAttributes().alpha, 0f);

        // an account-change event reloads the profile
        post(alice, "/user/edit", "{\"nickname\":\"Alicia\"}");
        EventBus.getDefault().post(new SimpleContentEvent(1, null));
        waitFor("the reload on the event", () -> "Alicia".equals(text(root, R.id.tv_username)));

        // a resume within 10 s keeps what is shown; one later than that reloads
        post(alice, "/user/edit", "{\"biography\":\"Hello\"}");
        // This pause and resume comes right after the last load, inside the 10 s window, so the
        // new biography must not appear yet.
        controller.pause().resume();
        // The real sleep plus idle give any reload that wrongly started time to finish, so the
        // unchanged placeholder means something.
        Thread.sleep(300);
        idle();
        assertEquals("No introduction yet", text(root, R.id.tv_bio));
        // Advancing the looper clock by 11 s crosses the 10 s threshold, which the instrumented
        // fragment measures on Robolectric's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        controller.pause().resume();
        waitFor("the reload on a late resume", () -> "Hello".equals(text(root, R.id.tv_bio)));
    }

    @Test
    public void copyQrViewAsAndSaveDoNothingWithoutTheLoadedProfile() {
        // requestsFail is called after MainActivity starts but before the tab opens, so the
        // profile load fails and the tab holds no profile.
        storedSession("Abe");
        MainActivity main = startMain();
        requestsFail();
        View root = openTab(main, 3).getView();
        root.findViewById(R.id.iv_copy).performClick();
        root.findViewById(R.id.iv_qr).performClick();
        root.findViewById(R.id.layout_view_as).performClick();
        // settle lets the three taps run; each assertion then checks that nothing happened: no
        // Copied toast, no popup and no started activity.
        settle(300, false);
        assertNotEquals("Copied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The edit screen still opens, but without a loaded profile the Done tap neither finishes
        // it nor leaves a request pending.
        root.findViewById(R.id.iv_edit).performClick();
        Activity edit = startNext();
        ((EditText) edit.findViewById(R.id.edt_name)).setText("Abel");
        edit.findViewById(R.id.tv_done).performClick();
        settle(300, false);
        assertFalse(edit.isFinishing());
        assertEquals(0, requestsInFlight());
    }

    @Test
    public void editProfileNeedsANicknameSavesAndTheMeTabShowsIt() {
        LoginRsp bob = storedSession("Bob");
        View root = openTab(startMain(), 3).getView();
        root.findViewById(R.id.iv_edit).performClick();
        Activity edit = startNext();
        EditText name = edit.findViewById(R.id.edt_name);
        EditText bio = edit.findViewById(R.id.edt_bio);
        // The edit screen loads the profile itself; the name field reading Bob signals that this
        // load has finished.
        waitFor("the loaded profile", () -> "Bob".equals(name.getText().toString()));
        assertEquals(user(bob).shareUrl, text(edit.getWindow().getDecorView(), R.id.tv_link));

        // An empty nickname is rejected locally with a toast before any save is sent.
        name.setText("");
        edit.findViewById(R.id.tv_done).performClick();
        idle();
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());

        name.setText("Bobby");
        bio.setText("Likes cards");
        edit.findViewById(R.id.tv_done).performClick();
        // The edit activity finishing marks a completed save; the backend record is then checked
        // for both fields.
        waitFor("the save", edit::isFinishing);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals("Bobby", user(bob).nickname);
        assertEquals("Likes cards", user(bob).biography);
        // The Me tab behind the edit screen must show the saved values without a manual refresh.
        waitFor("the Me tab's reload", () -> "Bobby".equals(text(root, R.id.tv_username))
                && "Likes cards".equals(text(root, R.id.tv_bio)));
    }

    @Test
    public void avatarAsksThePermissionsPicksFromTheAlbumAndUploads() throws Exception {
        LoginRsp carol = storedSession("Carol");
        openTab(startMain(), 3).getView().findViewById(R.id.iv_edit).performClick();
        UserEditActivity edit = (UserEditActivity) startNext();
        waitFor("the loaded profile", () -> "Carol".equals(((EditText) edit.findViewById(R.id.edt_name)).getText().toString()));

        edit.findViewById(R.id.iv_avatar).performClick();
        // The avatar tap requests three permissions, and the list comparison also fails if their
        // order changes.
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[3] holds three zeros, and 0 is PERMISSION_GRANTED, matching the grant made on
        // the shadow application.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
        // Item 1 of the chooser dialog leads to the album, as the ACTION_PICK intent that follows
        // shows.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());

        // the photo the album hands back
        byte[] png = png(40, 30);
        // Registering the PNG bytes behind this URI makes the activity read exactly those bytes
        // when it opens the picked photo.
        Uri photo = Uri.parse("content://gallery.example/photos/7");
        shadowOf(edit.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png));
        // Delivering RESULT_OK with the URI as data acts as the user choosing that photo in the
        // album.
        shadowOf(edit).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));

        waitForToast("Success");
        // The avatar URL the backend now holds is fetched and compared byte for byte, so any
        // re-encoding before upload fails the test.
        try (InputStream uploaded = new URL(user(carol).avatar).openStream()) {
            assertArrayEquals(png, uploaded.readAllBytes());
        }
        ImageView avatar = edit.findViewById(R.id.iv_avatar);
        // Glide crops the loaded photo to the view's 88 px; the default avatar is 48 px
        waitFor("the new avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 88);
    }

    @Test
    public void settingsShowTheBackendsSwitchesAndEachTapFlipsOne() {
        LoginRsp dave = storedSession("Dave");
        // Consent is switched on at the backend before the screen opens, so an initial on icon
        // proves the screen reads the backend's values.
        backend().setFollowRequireConsent(user(dave).email, true);
        openTab(startMain(), 3).getView().findViewById(R.id.layout_setting).performClick();
        Activity settings = startNext();
        ImageView consent = settings.findViewById(R.id.iv_need_consent);
        ImageView autoFollow = settings.findViewById(R.id.iv_auto_follow);
        // icon returns the drawable resource the ImageView currently shows, which is how each
        // switch's state is read.
        waitFor("the switches", () -> icon(consent) == R.drawable.ic_setting_on);
        assertEquals(R.drawable.ic_setting_off, icon(autoFollow));

        // Each tap must flip only its own switch; after each, the other flag and the nickname are
        // checked unchanged.
        consent.performClick();
        waitFor("the consent switch", () -> icon(consent) == R.drawable.ic_setting_off);
        assertFalse(user(dave).followRequireConsent);
        assertFalse(user(dave).autoFollow);
        autoFollow.performClick();
        waitFor("the auto-follow switch", () -> icon(autoFollow) == R.drawable.ic_setting_on);
        assertTrue(user(dave).autoFollow);
        assertFalse(user(dave).followRequireConsent);
        assertEquals("Dave", user(dave).nickname);
    }

    @Test
    public void aboutShowsTheVersionAndTheTermsPageLoadsInTheWebView() {
        storedSession("Erin");
        openTab(startMain(), 3).getView().findViewById(R.id.layout_about).performClick();
        Activity about = startNext();
        assertEquals("1.0.0", text(about.getWindow().getDecorView(), R.id.tv_version));

        about.findViewById(R.id.layout_t_and_p).performClick();
        Activity web = startNext();
        WebView page = web.findViewById(R.id.wbvMain);
        ProgressBar progress = web.findViewById(R.id.pgbLoading);
        // The terms entry opens a web screen whose WebView loads the privacy page URL.
        assertEquals("https://app.example/privacy", shadowOf(page).getLastLoadedUrl());
        // Calling the WebChromeClient directly drives the progress bar: below 100 it is visible
        // with that progress, and at 100 it is hidden.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // Back finishes the web screen here rather than staying on the page.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void guideShowsItsFivePagesInTurnThenCloses() {
        storedSession("Finn");
        openTab(startMain(), 3).getView().findViewById(R.id.layout_guide).performClick();
        Activity guide = startNext();
        FrameLayout pages = guide.findViewById(R.id.container);
        List<String> seen = new ArrayList<>();
        // Each of the five rounds expects exactly one page in the container, records its first
        // text and taps next. Five distinct texts mean no page repeats, and the fifth tap closes
        // the guide.
        for (int i = 0; i < 5; i++) {
            assertEquals(1, pages.getChildCount());
            seen.add(texts(pages).get(0));
            assertFalse(guide.isFinishing());
            pages.findViewById(R.id.next).performClick();
        }
        assertEquals(5, new HashSet<>(seen).size());
        assertTrue(guide.isFinishing());
    }
}
