package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonParser;
import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.dialog.CommonOptionWindow;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import backend.Store;
import nfctag.InMemoryTag;
import nfctag.ShadowNdef;
import nfctag.ShadowNfcHardware;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdef.class, ShadowNfcHardware.class})
public class NfcTagTest extends AppTestSupport {

    @Test
    public void activatingACardWritesItsShareUrlToTheTag() {
        LoginRsp me = storedSession("Ann");
        String cardId = card(me);
        MainActivity main = startMain();
        cardPage(main).performClick();
        PopupWindow window = popup();
        assertTrue(texts(window.getContentView()).contains(main.getString(R.string.activate_status_initial)));

        String uid = uid();
        InMemoryTag tag = new InMemoryTag(uid, 137, true);
        tag.bringTo(main);
        waitFor("the success", () -> texts(window.getContentView()).contains(main.getString(R.string.activate_succeed)));
        Store.Tag stored = backend().tagsOf(me.userId).get(0);
        assertEquals("ACTIVE", stored.status);
        assertEquals(uid, stored.uid);
        assertEquals(cardId, stored.cardIds.get(0));
        assertEquals(stored.shareUrl, tag.uri());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the activated card", () -> !window.isShowing() && showsActivated(main, true));
        main.findViewById(R.id.iv_share_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(popup().getContentView()).contains(main.getString(R.string.delete_cheese)));
    }

    @Test
    public void aTagThatCannotTakeTheUrlOrABackendErrorFailsTheActivation() {
        LoginRsp me = storedSession("Ann");
        card(me);
        LoginRsp bob = registerUser("Bob", "secret1");
        String bobsTag = uid();
        activatedTag(bob, card(bob), bobsTag);
        MainActivity main = startMain();
        cardPage(main);
        pick(main, R.string.activate_cheese);
        PopupWindow window = popup();

        InMemoryTag readOnly = new InMemoryTag(uid(), 137, false);
        InMemoryTag tooSmall = new InMemoryTag(uid(), 20, true);
        for (InMemoryTag tag : new InMemoryTag[]{readOnly, tooSmall}) {
            ShadowToast.reset();
            tag.bringTo(main);
            waitFor("the failed status", () -> texts(window.getContentView()).contains(main.getString(R.string.activate_failed)));
            assertEquals(main.getString(R.string.move_away_and_retry), ShadowToast.getTextOfLatestToast());
            assertNull(tag.message());
        }
        ShadowToast.reset();
        new InMemoryTag(bobsTag, 137, true).bringTo(main);
        waitFor("the backend's error", () -> "This tag is activated by another user".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(window.getContentView()).contains(main.getString(R.string.activate_failed)));
        assertEquals(2, backend().tagsOf(me.userId).size());
        for (Store.Tag tag : backend().tagsOf(me.userId)) {
            assertEquals("PENDING", tag.status);
        }

        // a phone without NFC
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity noNfc = startMain();
        cardPage(noNfc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.not_support_nfc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deactivatingAsksThenRemovesTheTag() {
        LoginRsp me = storedSession("Ann");
        String cardId = card(me);
        activatedTag(me, cardId, uid());
        MainActivity main = startMain();
        waitFor("the activated card", () -> showsActivated(main, true));
        cardPage(main).performClick();
        confirm(main.getString(R.string.deactivate_cheese_confirm));
        waitFor("the card without tag", () -> showsActivated(main, false));
        assertTrue(backend().tagsOf(me.userId).isEmpty());

        // the more menu's item, after a pull to refresh shows the tag activated again
        activatedTag(me, cardId, uid());
        ((HomeShareFragment) openTab(main, 0)).onRefresh();
        waitFor("the activated card", () -> showsActivated(main, true));
        pick(main, R.string.delete_cheese);
        confirm(main.getString(R.string.deactivate_cheese_confirm));
        waitFor("the card without tag", () -> backend().tagsOf(me.userId).isEmpty() && showsActivated(main, false));
    }

    @Test
    public void readingATagOpensTheUserPageBehindIt() {
        LoginRsp bob = registerUser("Bob", "secret1");
        String bobCard = card(bob);
        String uid = uid();
        String shareUrl = activatedTag(bob, bobCard, uid);
        storedSession("Ann");
        MainActivity main = startMain();

        new InMemoryTag(uid, 137, true).holding(shareUrl).bringTo(main);
        Activity page = nextPage(UserDetailActivity.class);
        assertTrue(texts(page.getWindow().getDecorView()).contains("Bob"));
        assertEquals(1, backend().cardsOf(bob.userId).get(0).viewCount);
    }

    @Test
    public void aDirectOnCardOpensItsLinkAPendingTagItsRetryPageAndOtherTagsNothing() {
        LoginRsp bob = registerUser("Bob", "secret1");
        String bobCard = card(bob);
        String group = backend().linkGroupOf(bobCard).id;
        backend().request("POST", "/social-link/save-link-to-group", bob.token,
                "{\"linkGroupId\":\"" + group + "\",\"platformId\":\"9\",\"link\":\"https://bob.example/\",\"sequence\":1}");
        backend().request("POST", "/link-group/update-group-direct-on", bob.token, "{\"linkGroupId\":\"" + group + "\",\"directOn\":true}");
        String activeId = uid();
        String pendingId = uid();
        String active = activatedTag(bob, bobCard, activeId);
        String pending = pendingTag(bob, bobCard, pendingId);
        storedSession("Ann");
        MainActivity main = startMain();

        new InMemoryTag(activeId, 137, true).holding(active).bringTo(main);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://bob.example/", link.getDataString());

        new InMemoryTag(pendingId, 137, true).holding(pending).bringTo(main);
        Intent retryPage = nextStarted();
        assertEquals(pending, retryPage.getStringExtra(UserDetailActivity.EXTRA_STR_SHARE_URL));
        Activity page = Robolectric.buildActivity(UserDetailActivity.class, retryPage).setup().get();
        assertTrue(texts(page.getWindow().getDecorView()).contains(page.getString(R.string.retry)));

        new InMemoryTag(uid(), 137, true).holding("https://elsewhere.example/s/u/1").bringTo(main);
        new InMemoryTag(uid(), 137, true).bringTo(main);
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aShareLinkOpensTheUserPageFromTheLauncherOrTheRunningApp() {
        LoginRsp bob = registerUser("Bob", "secret1");
        card(bob);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example/open?shareUrl=" + Uri.encode(userShareUrl(bob))));
        storedSession("Ann");

        Robolectric.buildActivity(LauncherActivity.class, link).setup();
        waitFor("the preload", () -> AccountManager.getInstance().getPreloadCardBaseInfo() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = (MainActivity) startNext();
        assertTrue(texts(nextPage(UserDetailActivity.class).getWindow().getDecorView()).contains("Bob"));

        waitFor("the social domain", () -> !AppSp.getInstance(main).getSocialDomain().isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(link).setClass(main, MainActivity.class));
        assertTrue(texts(nextPage(UserDetailActivity.class).getWindow().getDecorView()).contains("Bob"));
    }

    @Test
    public void aShareLinkOutsideTheSocialDomainOrWhileLoggedOutOpensNoUserPage() {
        LoginRsp bob = registerUser("Bob", "secret1");
        String bobUrl = userShareUrl(bob);
        storedSession("Ann");
        MainActivity main = startMain();
        // the stand-in knows the same path under another host, so only the app's check stops it
        String elsewhere = bobUrl.replace("127.0.0.1", "localhost");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.example/open?shareUrl=" + Uri.encode(elsewhere))).setClass(main, MainActivity.class));
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        AccountManager.getInstance().logout(false);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.example/open?shareUrl=" + Uri.encode(bobUrl)))).setup();
        assertTrue(startNext() instanceof EntryActivity);
    }

    // ------------------------------------------------------------------ helpers

    /** A new tag id: the backend stand-in keeps the tags of earlier tests. */
    private static String uid() {
        return "04" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /** A new PUBLIC LinkGroup card of the user; its id. */
    private static String card(LoginRsp user) {
        backend().request("POST", "/card/save", user.token, "{\"type\":\"LinkGroup\",\"name\":\"Work\",\"permission\":\"PUBLIC\"}");
        return backend().cardsOf(user.userId).get(0).id;
    }

    /** A tag activated for the card over HTTP but not confirmed; its share URL. */
    private static String pendingTag(LoginRsp user, String cardId, String uid) {
        String json = backend().request("POST", "/tag/v2/active", user.token, "{\"uid\":\"" + uid + "\",\"cardIds\":[\"" + cardId + "\"]}");
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data").get("shareUrl").getAsString();
    }

    private static String activatedTag(LoginRsp user, String cardId, String uid) {
        String shareUrl = pendingTag(user, cardId, uid);
        backend().request("POST", "/tag/v2/active-confirm", user.token, "{\"uid\":\"" + uid + "\"}");
        return shareUrl;
    }

    private static String userShareUrl(LoginRsp user) {
        String json = backend().request("GET", "/user/me", user.token, null);
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("user").get("shareUrl").getAsString();
    }

    /** The card page's status icon and hint say activated (or not). */
    private static boolean showsActivated(MainActivity main, boolean activated) {
        ImageView icon = (ImageView) cardPage(main);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == (activated ? R.drawable.ic_card_activated : R.drawable.ic_card_unactivated)
                && ((TextView) main.findViewById(R.id.tv_status_hint)).getText().toString()
                .equals(main.getString(activated ? R.string.touch_me_to_delete : R.string.touch_me_to_activate));
    }

    /** The card page's status icon, once the page has its card and shows its links. */
    private static View cardPage(MainActivity main) {
        waitFor("the card page", () -> {
            View status = main.findViewById(R.id.iv_group_status);
            return status != null && status.isShown() && ((ImageView) status).getDrawable() != null
                    && ((RecyclerView) main.findViewById(R.id.rcv_link)).getChildCount() > 0;
        });
        return main.findViewById(R.id.iv_group_status);
    }

    private static PopupWindow popup() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the share tab's more menu and taps the item with the text. */
    private static void pick(MainActivity main, int textRes) {
        main.findViewById(R.id.iv_share_more).performClick();
        ListView list = popup().getContentView().findViewById(R.id.lv_main);
        for (int i = 0; i < list.getCount(); i++) {
            if (main.getString(textRes).equals(((CommonOptionWindow.Item) list.getItemAtPosition(i)).text)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + main.getString(textRes) + " in " + texts(list));
    }

    private static void confirm(String question) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(question));
        dialog.findViewById(R.id.confirm).performClick();
    }

    private static Intent nextStarted() {
        waitFor("a started activity", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The page the app started next, built; it must be of the type. */
    private static Activity nextPage(Class<? extends Activity> type) {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Gives the answers to what was asked time to come. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
