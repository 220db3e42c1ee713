package com.miratix.ui;

import static com.miratix.ui.FriendsTabTest.follow;
import static com.miratix.ui.FriendsTabTest.openNext;
import static com.miratix.ui.FriendsTabTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.BizUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class UserDetailTest extends AppTestSupport {

    private static String shareUrlOf(LoginRsp user) {
        return JsonParser.parseString(backend().request("GET", "/user/me", user.token, null)).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonObject("user").get("shareUrl").getAsString();
    }

    private static JsonObject card(LoginRsp owner, String type, String name, String permission) {
        return post(owner, "/card/save", "{\"type\":\"" + type + "\",\"name\":\"" + name
                + "\",\"permission\":\"" + permission + "\"}").getAsJsonObject("data");
    }

    /** Uploads a small file to the owner's drive and returns its id. */
    private static String upload(LoginRsp owner, String name) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", name,
                RequestBody.create(MediaType.parse("application/octet-stream"), new byte[]{1, 2, 3})).build();
        Request request = new Request.Builder().url(backend().baseUrl() + "/file/upload")
                .header("Authorization", "Bearer " + owner.token).post(body).build();
        try (Response rsp = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(rsp.body().string()).getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        }
    }

    /** Opens the user's page the way a member row or a scanned link does. */
    private static Activity openPage(MainActivity main, LoginRsp user) {
        BizUtils.enterContentByShareUrl(main, shareUrlOf(user), false);
        return openNext();
    }

    private static TextView view(Activity page, int id) {
        return page.findViewById(id);
    }

    private static View cardPage(Activity page, int index) {
        ViewPager pager = page.findViewById(R.id.vpg_main);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static void confirmLatestDialog(String content) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(content));
        dialog.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void pageFromALinkShowsProfileAndVisibleCardsAndFollowsThenUnfollows() {
        LoginRsp alice = storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        post(bob, "/user/edit", "{\"biography\":\"Hi, I am Bob\"}");
        card(bob, "LinkGroup", "Socials", "PUBLIC");
        card(bob, "File", "Fans only", "FOLLOWER_ACCEPTABLE");
        card(bob, "Image", "Mine", "ONLY_ME");
        follow(registerUser("Carol", "secret1"), bob);
        String url = shareUrlOf(bob);
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("miratix://open?shareUrl=" + Uri.encode(url)))).setup();
        Activity page = openNext();
        assertEquals(R.drawable.ic_default_avatar,
                shadowOf(((ImageView) page.findViewById(R.id.iv_avatar)).getDrawable()).getCreatedFromResId());
        assertEquals("Bob", view(page, R.id.tv_username).getText().toString());
        assertEquals("My link:" + url, view(page, R.id.tv_link).getText().toString());
        assertEquals("Hi, I am Bob", view(page, R.id.tv_bio).getText().toString());
        assertEquals("0", view(page, R.id.tv_following_cnt).getText().toString());
        assertEquals("1", view(page, R.id.tv_follower_cnt).getText().toString());
        ViewPager cards = page.findViewById(R.id.vpg_main);
        assertEquals(1, cards.getAdapter().getCount());
        assertEquals("Socials", view(page, R.id.tv_card_name).getText().toString());
        FriendsTabTest.idle();
        assertTrue(texts(cardPage(page, 0)).contains("No cards yet"));

        TextView button = view(page, R.id.tv_follow);
        assertEquals("Follow", button.getText().toString());
        button.performClick();
        waitFor("the follow", () -> cards.getAdapter().getCount() == 2 && "Following".equals(button.getText().toString()));
        assertEquals("I_FOLLOWED", backend().relation(alice.userId, bob.userId));
        assertEquals("2", view(page, R.id.tv_follower_cnt).getText().toString());

        button.performClick();
        confirmLatestDialog("Unfollow Bob");
        waitFor("the unfollow", () -> "Follow".equals(button.getText().toString()));
        assertEquals("NONE", backend().relation(alice.userId, bob.userId));
    }

    @Test
    public void followButtonFollowsTheRelationAndOwnPageDisablesIt() {
        LoginRsp alice = storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        post(bob, "/user/edit", "{\"followRequireConsent\":true}");
        LoginRsp carol = registerUser("Carol", "secret1");
        follow(carol, alice);
        LoginRsp dave = registerUser("Dave", "secret1");
        follow(dave, alice);
        follow(alice, dave);
        MainActivity main = startMain();

        TextView toBob = view(openPage(main, bob), R.id.tv_follow);
        assertEquals("Follow", toBob.getText().toString());
        toBob.performClick();
        waitFor("the request", () -> "Requested".equals(toBob.getText().toString()));
        assertEquals("APPLIED", backend().relation(alice.userId, bob.userId));
        assertFalse(toBob.hasOnClickListeners());

        assertEquals("Follow", view(openPage(main, carol), R.id.tv_follow).getText().toString());

        TextView toDave = view(openPage(main, dave), R.id.tv_follow);
        assertEquals("Following", toDave.getText().toString());
        toDave.performClick();
        confirmLatestDialog("Unfollow Dave");
        waitFor("the unfollow", () -> "Follow".equals(toDave.getText().toString()));
        assertEquals("FOLLOWED_ME", backend().relation(alice.userId, dave.userId));

        TextView own = view(openPage(main, alice), R.id.tv_follow);
        assertEquals("Follow", own.getText().toString());
        assertFalse(own.isEnabled());
    }

    @Test
    public void autoFollowFollowsAPageNotYetFollowed() {
        LoginRsp alice = storedSession("Alice");
        post(alice, "/user/edit", "{\"autoFollow\":true}");
        LoginRsp bob = registerUser("Bob", "secret1");
        TextView button = view(openPage(startMain(), bob), R.id.tv_follow);
        waitFor("the auto follow", () -> "Following".equals(button.getText().toString()));
        assertEquals("I_FOLLOWED", backend().relation(alice.userId, bob.userId));
    }

    @Test
    public void cardLinksFilesAndImagesOpenFromTheUserPage() throws IOException {
        storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        String groupId = card(bob, "LinkGroup", "Socials", "PUBLIC").getAsJsonObject("content")
                .getAsJsonArray("linkGroups").get(0).getAsJsonObject().get("id").getAsString();
        post(bob, "/social-link/save-link-to-group", "{\"linkGroupId\":\"" + groupId
                + "\",\"platformId\":\"1\",\"link\":\"https://www.instagram.com/bob\",\"sequence\":1}");
        String docs = card(bob, "File", "Docs", "PUBLIC").get("id").getAsString();
        post(bob, "/card/save-files-to-card", "{\"cardId\":\"" + docs + "\",\"files\":[{\"id\":\""
                + upload(bob, "cv.pdf") + "\",\"sequence\":1}]}");
        String photos = card(bob, "Image", "Photos", "PUBLIC").get("id").getAsString();
        post(bob, "/card/save-images-to-card", "{\"cardId\":\"" + photos + "\",\"images\":[{\"id\":\""
                + upload(bob, "sea.png") + "\",\"sequence\":1}]}");
        Activity page = openPage(startMain(), bob);
        waitFor("three card pages", () -> cardPage(page, 2) != null
                && ((RecyclerView) cardPage(page, 2).findViewById(R.id.rcv_main)).getChildCount() == 1);

        // newest first: Photos, Docs, Socials; swiping names the card shown
        assertEquals("Photos", view(page, R.id.tv_card_name).getText().toString());
        ((ViewPager) page.findViewById(R.id.vpg_main)).setCurrentItem(2);
        assertEquals("Socials", view(page, R.id.tv_card_name).getText().toString());
        View link = ((RecyclerView) cardPage(page, 2).findViewById(R.id.rcv_main)).getChildAt(0);
        assertEquals("Instagram", ((TextView) link.findViewById(R.id.name)).getText().toString());
        link.findViewById(R.id.icon).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.instagram.com/bob", browser.getDataString());

        View file = ((RecyclerView) cardPage(page, 1).findViewById(R.id.rcv_main)).getChildAt(0);
        assertEquals("cv.pdf", ((TextView) file.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.ic_file_pdf,
                shadowOf(((ImageView) file.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        ((RecyclerView) cardPage(page, 0).findViewById(R.id.rcv_main)).getChildAt(0).findViewById(R.id.image).performClick();
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra(ImageActivity.EXTRA_STR_URL).endsWith("/sea.png"));
    }
}
