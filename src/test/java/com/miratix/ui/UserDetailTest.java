/*
 * Robolectric tests of another user's page, reached from MainActivity through a share URL. Each
 * test registers users and sets their profile, cards and follow relations by posting to the
 * backend, then opens the page through openPage or a deep link. The tests check what the page
 * renders: profile fields, counts, and only the cards whose permission lets the viewer see them.
 * They then click the follow button or card items and compare the button text, the backend
 * relation and the started intents. Relations are read back with backend().relation(viewer,
 * owner), with the viewer first.
 */
package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.BizUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest extends AppTestSupport {

    /** Opens the user's page the way a member row or a scanned link does. */
    private static Activity openPage(MainActivity main, LoginRsp user) {
        // The boolean passed is false, as for a member row. openNext returns the activity this
        // starts.
        BizUtils.enterContentByShareUrl(main, user(user).shareUrl, false);
        return openNext();
    }

    @Test
    public void pageFromALinkShowsProfileAndVisibleCardsAndFollowsThenUnfollows() {
        LoginRsp alice = storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        post(bob, "/user/edit", "{\"biography\":\"Hi, I am Bob\"}");
        // Three cards with different permissions and one follower, Carol, set what a non-follower
        // may see.
        card(bob, "LinkGroup", "Socials", "PUBLIC");
        card(bob, "File", "Fans only", "FOLLOWER_ACCEPTABLE");
        card(bob, "Image", "Mine", "ONLY_ME");
        follow(registerUser("Carol", "secret1"), bob);
        String url = user(bob).shareUrl;
        // MainActivity is built with a custom-scheme deep link that carries the encoded share URL,
        // instead of going through openPage.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("miratix://open?shareUrl=" + Uri.encode(url)))).setup();
        Activity page = openNext();
        assertEquals(R.drawable.ic_default_avatar, icon(page.findViewById(R.id.iv_avatar)));
        assertEquals("Bob", text(page.findViewById(R.id.tv_username)));
        assertEquals("My link:" + url, text(page.findViewById(R.id.tv_link)));
        assertEquals("Hi, I am Bob", text(page.findViewById(R.id.tv_bio)));
        // Bob follows nobody and has Carol as his only follower.
        assertEquals("0", text(page.findViewById(R.id.tv_following_cnt)));
        assertEquals("1", text(page.findViewById(R.id.tv_follower_cnt)));
        ViewPager cards = page.findViewById(R.id.vpg_main);
        // Only the PUBLIC card is visible to a viewer who does not follow Bob.
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("Socials", text(page.findViewById(R.id.tv_card_name)));
        // Idling lets the card page build its list before its empty text is read.
        idle();
        assertTrue(texts(page(cards, 0).getView()).contains("This card is empty"));

        TextView button = page.findViewById(R.id.tv_follow);
        assertEquals("Follow", button.getText().toString());
        button.performClick();
        // Following reveals the follower-only card as a second page; the ONLY_ME card stays
        // hidden.
        waitFor("the follow", () -> cards.getAdapter().getCount() == 2 && "Following".equals(button.getText().toString()));
        assertEquals("I_FOLLOWED", backend().relation(alice.userId, bob.userId));
        assertEquals("2", text(page.findViewById(R.id.tv_follower_cnt)));

        button.performClick();
        // Unfollowing first asks for confirmation in a dialog naming the user.
        confirm("Unfollow Bob");
        waitFor("the unfollow", () -> "Follow".equals(button.getText().toString()));
        assertEquals("NONE", backend().relation(alice.userId, bob.userId));
    }

    @Test
    public void followButtonFollowsTheRelationAndOwnPageDisablesIt() {
        LoginRsp alice = storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        // Bob requires consent, so following him yields Requested and the relation APPLIED, not
        // I_FOLLOWED.
        post(bob, "/user/edit", "{\"followRequireConsent\":true}");
        LoginRsp carol = registerUser("Carol", "secret1");
        follow(carol, alice);
        LoginRsp dave = registerUser("Dave", "secret1");
        follow(dave, alice);
        follow(alice, dave);
        MainActivity main = startMain();

        TextView toBob = openPage(main, bob).findViewById(R.id.tv_follow);
        assertEquals("Follow", toBob.getText().toString());
        toBob.performClick();
        waitFor("the request", () -> "Requested".equals(toBob.getText().toString()));
        assertEquals("APPLIED", backend().relation(alice.userId, bob.userId));
        // Once requested, the button has no click listener, so it cannot send a second request.
        assertFalse(toBob.hasOnClickListeners());

        // Carol follows Alice but not the other way round, so Alice's button for Carol still reads
        // Follow.
        assertEquals("Follow", text(openPage(main, carol).findViewById(R.id.tv_follow)));

        TextView toDave = openPage(main, dave).findViewById(R.id.tv_follow);
        assertEquals("Following", toDave.getText().toString());
        toDave.performClick();
        confirm("Unfollow Dave");
        waitFor("the unfollow", () -> "Follow".equals(toDave.getText().toString()));
        // Alice and Dave followed each other; after the unfollow only Dave's side remains, seen
        // from Alice as FOLLOWED_ME.
        assertEquals("FOLLOWED_ME", backend().relation(alice.userId, dave.userId));

        TextView own = openPage(main, alice).findViewById(R.id.tv_follow);
        assertEquals("Follow", own.getText().toString());
        // On her own page the button keeps its Follow text but is disabled.
        assertFalse(own.isEnabled());
    }

    @Test
    public void autoFollowFollowsAPageNotYetFollowed() {
        LoginRsp alice = storedSession("Alice");
        // With autoFollow set, opening a page the user does not yet follow sends the follow with
        // no click.
        post(alice, "/user/edit", "{\"autoFollow\":true}");
        LoginRsp bob = registerUser("Bob", "secret1");
        TextView button = openPage(startMain(), bob).findViewById(R.id.tv_follow);
        waitFor("the auto follow", () -> "Following".equals(button.getText().toString()));
        assertEquals("I_FOLLOWED", backend().relation(alice.userId, bob.userId));
    }

    @Test
    public void cardLinksFilesAndImagesOpenFromTheUserPage() throws IOException {
        storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        // linkGroupOf finds the link group behind the card, which the save-link request needs.
        String groupId = backend().linkGroupOf(card(bob, "LinkGroup", "Socials", "PUBLIC")).id;
        post(bob, "/social-link/save-link-to-group", "{\"linkGroupId\":\"" + groupId
                + "\",\"platformId\":\"1\",\"link\":\"https://www.instagram.com/bob\",\"sequence\":1}");
        String docs = card(bob, "File", "Docs", "PUBLIC");
        post(bob, "/card/save-files-to-card", "{\"cardId\":\"" + docs + "\",\"files\":[{\"id\":\""
                + upload(bob, "cv.pdf") + "\",\"sequence\":1}]}");
        String photos = card(bob, "Image", "Photos", "PUBLIC");
        post(bob, "/card/save-images-to-card", "{\"cardId\":\"" + photos + "\",\"images\":[{\"id\":\""
                + upload(bob, "sea.png") + "\",\"sequence\":1}]}");
        Activity page = openPage(startMain(), bob);
        ViewPager cards = page.findViewById(R.id.vpg_main);
        // The third page is built last, so its single list child shows every page has loaded.
        waitFor("three card pages", () -> page(cards, 2).getView() != null
                && ((RecyclerView) page(cards, 2).getView().findViewById(R.id.rcv_main)).getChildCount() == 1);

        // newest first: Photos, Docs, Socials; swiping names the card shown
        assertEquals("Photos", text(page.findViewById(R.id.tv_card_name)));
        // Pages run newest first, so index 2 is Socials, and changing the page updates the name
        // label.
        cards.setCurrentItem(2);
        assertEquals("Socials", text(page.findViewById(R.id.tv_card_name)));
        View link = ((RecyclerView) page(cards, 2).getView().findViewById(R.id.rcv_main)).getChildAt(0);
        assertEquals("Instagram", text(link, R.id.name));
        // Clicking the link row's icon starts an ACTION_VIEW intent for the saved link.
        link.findViewById(R.id.icon).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.instagram.com/bob", browser.getDataString());

        View file = ((RecyclerView) page(cards, 1).getView().findViewById(R.id.rcv_main)).getChildAt(0);
        assertEquals("cv.pdf", text(file, R.id.name));
        // A PDF row shows the PDF icon next to its name.
        assertEquals(R.drawable.ic_file_pdf, icon(file.findViewById(R.id.icon)));

        ((RecyclerView) page(cards, 0).getView().findViewById(R.id.rcv_main)).getChildAt(0).findViewById(R.id.image).performClick();
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        // Tapping the photo opens ImageActivity with a URL ending in the uploaded file's name.
        assertTrue(image.getStringExtra(ImageActivity.EXTRA_STR_URL).endsWith("/sea.png"));
    }
}
