/*
 * Tests SocialPlatformUtil's lookups and link opening under Robolectric, reading the intents it
 * starts from the application's shadow. The go tests check which intent goes out for a bare
 * handle, a web link, another scheme and map text, and what happens when no activity can take the
 * intent. The last test checks where the platform list comes from on each call, resetting the
 * private singleton by reflection to act as a fresh process.
 */
package com.miratix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.SocialPlatformDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialPlatformUtilTest extends AppTestSupport {

    private static final SocialPlatformDetail INSTAGRAM = platform("1", "Instagram", "https://www.instagram.com/", "instagram://user?username=");
    private static final SocialPlatformDetail PHONE = platform("6", "Phone", "tel:", "tel:");
    private static final SocialPlatformDetail MAP = platform("22", "Google Map", "https://maps.google.com/?q=", "geo:0,0?q=");

    @Test
    public void pickGoogleMapHttpContentKeepsTheLastHttpPart() {
        // The second case holds two links and expects the later one, cut before the words that
        // follow it; text with no link gives null.
        assertEquals("https://maps.test/x1", SocialPlatformUtil.pickGoogleMapHttpContent("Corner Shop\nhttps://maps.test/x1"));
        assertEquals("http://b.test", SocialPlatformUtil.pickGoogleMapHttpContent("https://a.test or\nhttp://b.test here"));
        assertNull(SocialPlatformUtil.pickGoogleMapHttpContent("12 Main Street"));
    }

    @Test
    public void findPlatformInfoByIdGivesTheFirstMatchOrNull() {
        // This shares id 1 with INSTAGRAM but comes later, so the lookup must return the first
        // match.
        SocialPlatformDetail other = platform("1", "Other", "", "");
        List<SocialPlatformDetail> list = Arrays.asList(PHONE, INSTAGRAM, other);
        assertSame(INSTAGRAM, SocialPlatformUtil.findPlatformInfoById("1", list));
        assertNull(SocialPlatformUtil.findPlatformInfoById("9", list));
        // Empty or null ids, and an empty or null list, all give null rather than throwing.
        assertNull(SocialPlatformUtil.findPlatformInfoById("", list));
        assertNull(SocialPlatformUtil.findPlatformInfoById(null, list));
        assertNull(SocialPlatformUtil.findPlatformInfoById("1", Collections.emptyList()));
        assertNull(SocialPlatformUtil.findPlatformInfoById("1", null));
    }

    @Test
    public void platformDefaultImageResMatchesTheNameExactly() {
        assertEquals(R.drawable.ic_platform_instagram, SocialPlatformUtil.getPlatformDefaultImageRes("Instagram"));
        // Contact and Custom Link share one image.
        assertEquals(R.drawable.ic_platform_custom_link, SocialPlatformUtil.getPlatformDefaultImageRes("Contact"));
        assertEquals(R.drawable.ic_platform_custom_link, SocialPlatformUtil.getPlatformDefaultImageRes("Custom Link"));
        assertEquals(R.drawable.ic_platform_file, SocialPlatformUtil.getPlatformDefaultImageRes("File"));
        // Matching is case sensitive: lower-case and unknown names give -1, as do empty and null.
        assertEquals(-1, SocialPlatformUtil.getPlatformDefaultImageRes("instagram"));
        assertEquals(-1, SocialPlatformUtil.getPlatformDefaultImageRes("Line"));
        assertEquals(-1, SocialPlatformUtil.getPlatformDefaultImageRes(""));
        assertEquals(-1, SocialPlatformUtil.getPlatformDefaultImageRes(null));
    }

    @Test
    public void goSendsHttpToTheBrowserOtherSchemesToTheAppAndBareHandlesThroughTheAppPattern() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialPlatformUtil util = SocialPlatformUtil.getInstance();

        // A bare handle is appended to the app prefix and sent to the Instagram package as a
        // browsable intent.
        util.go(activity, INSTAGRAM, "ann");
        Intent app = next();
        assertEquals("instagram://user?username=ann", app.getDataString());
        assertEquals("com.instagram.android", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A full http link goes out as a plain ACTION_VIEW with no package, so any browser may
        // take it.
        util.go(activity, INSTAGRAM, "https://www.instagram.com/ann");
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertNull(browser.getPackage());
        assertEquals("https://www.instagram.com/ann", browser.getDataString());

        // A link with another scheme is sent as is to that scheme's app, here the dialer package.
        util.go(activity, PHONE, "tel:5550100");
        Intent dial = next();
        assertEquals("tel:5550100", dial.getDataString());
        assertEquals("com.android.dialer", dial.getPackage());

        // Only the link in the map text is opened, and nothing else is started after it.
        util.go(activity, MAP, "Corner Shop https://maps.test/x1");
        assertEquals("https://maps.test/x1", next().getDataString());
        assertNull(next());
    }

    @Test
    public void goFallsBackToTheWebPatternThenTellsTheUserWhenNothingOpensTheLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent that no registered activity resolves fails,
        // so the fallbacks run.
        shadowOf(app).checkActivities(true);
        // a browser, but not the old built-in one
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // This browser only takes https views, so a tel: link finds no activity at all.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        // no Instagram app: the bare handle opens the platform's web page in the browser
        SocialPlatformUtil.getInstance().go(activity, INSTAGRAM, "ann");
        assertEquals("https://www.instagram.com/ann", next().getDataString());
        // no dialer and no browser for tel: a toast
        SocialPlatformUtil.getInstance().go(activity, PHONE, "5550100");
        idle();
        assertNull(next());
        assertEquals("Failed to load", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void platformsComeFromTheBackendOnAFirstStartThenFromMemoryThenFromTheDatabaseRow() throws Exception {
        List<List<SocialPlatformDetail>> answers = new ArrayList<>();
        SocialPlatformUtil.getInstance().getSocialPlatforms(answers::add);
        // The first answer arrives asynchronously, so the test waits for the callback instead of
        // asserting at once.
        waitFor("the backend's platforms", () -> !answers.isEmpty());
        assertEquals("Instagram", answers.get(0).get(0).name);
        // The backend's list starts with Instagram and holds 22 platforms; Google Map is the 22nd.
        assertEquals(22, answers.get(0).size());

        SocialPlatformUtil.getInstance().getSocialPlatforms(answers::add);
        // The second answer is counted straight after the call, with no waiting, so it must come
        // synchronously from memory.
        assertEquals(2, answers.size());

        // a new process: the singleton is gone, the database row stays
        Field instance = SocialPlatformUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static field makes getInstance build a new object, which must then answer
        // synchronously from the stored row.
        instance.set(null, null);
        SocialPlatformUtil.getInstance().getSocialPlatforms(answers::add);
        assertEquals(3, answers.size());
        assertEquals("Google Map", answers.get(2).get(21).name);
    }

    /**
     * Removes and returns the oldest started intent not read yet, or null when none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
