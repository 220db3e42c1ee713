/*
 * Tests NFC tag activation, deactivation and reading under Robolectric, with ShadowNdef and
 * ShadowNfcHardware replacing the platform NFC classes and InMemoryTag objects presented to a
 * running MainActivity. Activation tests check both the popup's status text and the backend's tag
 * records. Reading tests check which activity or intent the app starts for a share URL held on a
 * tag or passed in a deep link. The fields near the end are filled by bobsDirectOnCard and read by
 * the direct-on tests, so that helper must run before those fields are used.
 */
package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Store;
import nfctag.InMemoryTag;
import nfctag.ShadowNdef;
import nfctag.ShadowNfcHardware;

/**
 * The Config applies both NFC shadows to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdef.class, ShadowNfcHardware.class})
public class NfcTagTest extends AppTestSupport {

    @Test
    public void activatingACardWritesItsShareUrlToTheTag() {
        LoginRsp me = storedSession("Ann");
        // card returns the new card's id, which is later compared with the card linked to the
        // written tag.
        String cardId = card(me, "LinkGroup", "Work", "PUBLIC");
        MainActivity main = startMain();
        // Tapping the status icon of a card without a tag opens the activation popup in its
        // initial state.
        cardPage(main).performClick();
        PopupWindow window = popup();
        assertTrue(texts(window.getContentView()).contains(main.getString(R.string.activate_status_initial)));

        String uid = uid();
        // The same uid must reappear on the backend record, tying the stored tag to the one
        // brought to the phone.
        InMemoryTag tag = new InMemoryTag(uid, 137, true);
        tag.bringTo(main);
        // bringTo presents the tag to the activity. Success needs both the backend record and the
        // URI written on the tag.
        waitFor("the success", () -> texts(window.getContentView()).contains(main.getString(R.string.activate_succeed)));
        Store.Tag stored = backend().tagsOf(me.userId).get(0);
        assertEquals("ACTIVE", stored.status);
        assertEquals(uid, stored.uid);
        assertEquals(cardId, stored.cardIds.get(0));
        // The URI written to the tag equals the share URL the backend gave the tag record.
        assertEquals(stored.shareUrl, tag.uri());

        // One second on the main looper lets the popup close itself after success; the card page
        // then shows the activated icon and hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the activated card", () -> !window.isShowing() && showsActivated(main, true));
        main.findViewById(R.id.iv_share_more).performClick();
        // Once the card is activated, the more menu offers delete in place of activate.
        assertTrue(texts(popup().getContentView()).contains(main.getString(R.string.delete_cheese)));
    }

    @Test
    public void aTagThatCannotTakeTheUrlOrABackendErrorFailsTheActivation() {
        LoginRsp me = storedSession("Ann");
        card(me, "LinkGroup", "Work", "PUBLIC");
        LoginRsp bob = registerUser("Bob", "secret1");
        String bobsTag = uid();
        // Bob already owns an active tag with this uid; bringing it to Ann's phone later draws the
        // backend's refusal.
        activatedTag(bob, card(bob, "LinkGroup", "Work", "PUBLIC"), bobsTag);
        MainActivity main = startMain();
        cardPage(main);
        main.findViewById(R.id.iv_share_more).performClick();
        // pick chooses the activate entry in the more menu, which opens the same activation popup
        // as the icon tap.
        pick(main.getString(R.string.activate_cheese));
        PopupWindow window = popup();

        InMemoryTag readOnly = new InMemoryTag(uid(), 137, false);
        InMemoryTag tooSmall = new InMemoryTag(uid(), 20, true);
        // The tag built with false and the one built with 20 in place of 137 both end in the
        // failed status, and neither holds a message afterwards.
        for (InMemoryTag tag : new InMemoryTag[]{readOnly, tooSmall}) {
            // the same toast shows again once 5 s have passed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Clearing the toasts makes the later assertion see only this attempt's toast.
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
        // Ann ends with two tag records, and the loop checks that none of them is active.
        assertEquals(2, backend().tagsOf(me.userId).size());
        for (Store.Tag tag : backend().tagsOf(me.userId)) {
            assertEquals("PENDING", tag.status);
        }

        // a phone without NFC
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // A MainActivity built after the hardware flag is cleared reports that NFC is not
        // supported when the icon is tapped.
        MainActivity noNfc = startMain();
        cardPage(noNfc).performClick();
        idle();
        assertEquals(main.getString(R.string.not_support_nfc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deactivatingAsksThenRemovesTheTag() {
        LoginRsp me = storedSession("Ann");
        String cardId = card(me, "LinkGroup", "Work", "PUBLIC");
        activatedTag(me, cardId, uid());
        MainActivity main = startMain();
        waitFor("the activated card", () -> showsActivated(main, true));
        cardPage(main).performClick();
        // confirm accepts the dialog with this message; the deactivation runs only after it.
        confirm(main.getString(R.string.deactivate_cheese_confirm));
        waitFor("the card without tag", () -> showsActivated(main, false));
        assertTrue(backend().tagsOf(me.userId).isEmpty());

        // the more menu's item, after a pull to refresh shows the tag activated again
        activatedTag(me, cardId, uid());
        ((HomeShareFragment) openTab(main, 0)).onRefresh();
        // The refresh on tab 0 re-reads the tag state that was added at the backend.
        waitFor("the activated card", () -> showsActivated(main, true));
        main.findViewById(R.id.iv_share_more).performClick();
        pick(main.getString(R.string.delete_cheese));
        confirm(main.getString(R.string.deactivate_cheese_confirm));
        waitFor("the card without tag", () -> backend().tagsOf(me.userId).isEmpty() && showsActivated(main, false));
    }

    @Test
    public void readingATagOpensTheUserPageBehindIt() {
        LoginRsp bob = registerUser("Bob", "secret1");
        String bobCard = card(bob, "LinkGroup", "Work", "PUBLIC");
        String uid = uid();
        String shareUrl = activatedTag(bob, bobCard, uid);
        storedSession("Ann");
        MainActivity main = startMain();

        // holding puts Bob's share URL on the tag, so Ann's phone reads it instead of offering to
        // write.
        new InMemoryTag(uid, 137, true).holding(shareUrl).bringTo(main);
        Activity page = nextPage(UserDetailActivity.class);
        assertTrue(texts(page.getWindow().getDecorView()).contains("Bob"));
        // Opening Bob's page counts one view on his card at the backend.
        assertEquals(1, backend().cardsOf(bob.userId).get(0).viewCount);
    }

    @Test
    public void aDirectOnCardOpensItsLinkAPendingTagItsRetryPageAndOtherTagsNothing() {
        // With one link saved and direct-on set, an active tag opens that link with ACTION_VIEW
        // instead of the user page.
        MainActivity main = bobsDirectOnCard("https://bob.example/");

        new InMemoryTag(activeId, 137, true).holding(active).bringTo(main);
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://bob.example/", link.getDataString());

        // A pending tag's URL starts the user page with the URL as an extra, and that page shows a
        // retry button.
        new InMemoryTag(pendingId, 137, true).holding(pending).bringTo(main);
        Intent retryPage = nextStarted();
        assertEquals(pending, retryPage.getStringExtra(UserDetailActivity.EXTRA_STR_SHARE_URL));
        // The retry page is built from the started intent so its content can be checked.
        Activity page = Robolectric.buildActivity(UserDetailActivity.class, retryPage).setup().get();
        assertTrue(texts(page.getWindow().getDecorView()).contains(page.getString(R.string.retry)));

        // A URL under another host and a tag with no message both start nothing within one second.
        new InMemoryTag(uid(), 137, true).holding("https://elsewhere.example/s/u/1").bringTo(main);
        new InMemoryTag(uid(), 137, true).bringTo(main);
        settle(1000, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDirectOnCardWithoutLinksShowsTheUserPageFromATagAndFromTheRetry() {
        // With no links saved, direct-on has nothing to open, so the active tag leads to Bob's
        // user page.
        MainActivity main = bobsDirectOnCard();

        new InMemoryTag(activeId, 137, true).holding(active).bringTo(main);
        assertTrue(texts(nextPage(UserDetailActivity.class).getWindow().getDecorView()).contains("Bob"));

        new InMemoryTag(pendingId, 137, true).holding(pending).bringTo(main);
        Activity page = nextPage(UserDetailActivity.class);
        // Confirming the pending tag at the backend before the retry tap lets the retry load the
        // profile.
        post(bob, "/tag/v2/active-confirm", "{\"uid\":\"" + pendingId + "\"}");
        page.findViewById(R.id.layout_empty).findViewById(R.id.button).performClick();
        waitFor("the profile", () -> texts(page.getWindow().getDecorView()).contains("Bob"));
    }

    @Test
    public void aShareLinkOpensTheUserPageFromTheLauncherOrTheRunningApp() {
        LoginRsp bob = registerUser("Bob", "secret1");
        card(bob, "LinkGroup", "Work", "PUBLIC");
        // The deep link carries the share URL, encoded, as its shareUrl query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example/open?shareUrl=" + Uri.encode(user(bob).shareUrl)));
        storedSession("Ann");

        // launch starts the app from the link, as a cold start would.
        MainActivity main = (MainActivity) launch(link);
        assertTrue(texts(nextPage(UserDetailActivity.class).getWindow().getDecorView()).contains("Bob"));

        // The running-app path needs the stored social domain, so the test waits until it is
        // non-empty.
        waitFor("the social domain", () -> !AppSp.getInstance(main).getSocialDomain().isEmpty());
        // onNewIntent on the existing activity delivers the same link to the running app.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(link).setClass(main, MainActivity.class));
        assertTrue(texts(nextPage(UserDetailActivity.class).getWindow().getDecorView()).contains("Bob"));
    }

    @Test
    public void aShareLinkOutsideTheSocialDomainOrWhileLoggedOutOpensNoUserPage() {
        LoginRsp bob = registerUser("Bob", "secret1");
        String bobUrl = user(bob).shareUrl;
        storedSession("Ann");
        MainActivity main = startMain();
        // the stand-in knows the same path under another host, so only the app's check stops it
        String elsewhere = bobUrl.replace("127.0.0.1", "localhost");
        // The rewritten URL differs from Bob's only in its host, and no page starts, so the app's
        // domain check rejects it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.example/open?shareUrl=" + Uri.encode(elsewhere))).setClass(main, MainActivity.class));
        settle(1000, false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // After logout, a launch with a valid link leads to the entry screen instead of the user
        // page.
        AccountManager.getInstance().logout(false);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.example/open?shareUrl=" + Uri.encode(bobUrl)))).setup();
        assertTrue(startNext() instanceof EntryActivity);
    }

    // ------------------------------------------------------------------ helpers

    private LoginRsp bob;
    // activeId and pendingId are the uids of Bob's two tags; active and pending are the share URLs
    // that activatedTag and pendingTag return for them.
    private String activeId;
    private String active;
    private String pendingId;
    private String pending;

    /**
     * Bob's LinkGroup card, direct-on, with the links (platform 9, sequences 1, 2, …), one active
     * and one pending tag; then Ann's home screen.
     */
    private MainActivity bobsDirectOnCard(String... links) {
        // Kept in the field so the direct-on tests can post as Bob afterwards.
        bob = registerUser("Bob", "secret1");
        String bobCard = card(bob, "LinkGroup", "Work", "PUBLIC");
        String group = backend().linkGroupOf(bobCard).id;
        // With no arguments no link is saved, which the no-links test relies on.
        for (int i = 0; i < links.length; i++) {
            post(bob, "/social-link/save-link-to-group", "{\"linkGroupId\":\"" + group + "\",\"platformId\":\"9\",\"link\":\""
                    + links[i] + "\",\"sequence\":" + (i + 1) + "}");
        }
        // Direct-on is switched on only after the links are saved.
        post(bob, "/link-group/update-group-direct-on", "{\"linkGroupId\":\"" + group + "\",\"directOn\":true}");
        activeId = uid();
        pendingId = uid();
        active = activatedTag(bob, bobCard, activeId);
        pending = pendingTag(bob, bobCard, pendingId);
        // Ann's session is stored last so MainActivity opens as Ann.
        storedSession("Ann");
        return startMain();
    }

    /** The card page's status icon and hint say activated (or not). */
    private static boolean showsActivated(MainActivity main, boolean activated) {
        // The icon and the hint must both match the requested state; if either differs, the result
        // is false.
        return icon(cardPage(main)) == (activated ? R.drawable.ic_card_activated : R.drawable.ic_card_unactivated)
                && text(main.findViewById(R.id.tv_status_hint))
                .equals(main.getString(activated ? R.string.touch_me_to_delete : R.string.touch_me_to_activate));
    }

    /** The card page's status icon, once the page has its card and shows its links. */
    private static View cardPage(MainActivity main) {
        // Waits until the status icon is shown with a drawable and the link list has at least one
        // row, so a card without links never satisfies this wait.
        waitFor("the card page", () -> {
            View status = main.findViewById(R.id.iv_group_status);
            return status != null && status.isShown() && ((ImageView) status).getDrawable() != null
                    && ((RecyclerView) main.findViewById(R.id.rcv_link)).getChildCount() > 0;
        });
        return main.findViewById(R.id.iv_group_status);
    }

    /** The page the app started next, built; it must be of the type. */
    private static Activity nextPage(Class<? extends Activity> type) {
        // openNext builds the activity the app started next; a page of another type fails the
        // test.
        Activity page = openNext();
        assertEquals(type, page.getClass());
        return page;
    }
}
