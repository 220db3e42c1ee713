/*
 * Robolectric tests of app start-up. One checks what is already set up once the application
 * exists, then that a logged-out launch lands on EntryActivity. Another checks that a stored
 * session lands on MainActivity with its four tabs in order. The last covers splash timing: a
 * splash closed early starts nothing, and one whose preload gets no answer opens the home screen
 * later while still carrying the incoming link.
 */
package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentTabHost;

import com.miratix.AppTestSupport;
import com.miratix.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void loggedOutStartRunsTheAppSetupAndLandsOnTheEntryScreen() {
        // BaseApplication's start: the crash handler and, through the router, PushServiceImpl's JPush init
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertFalse(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()).isEmpty());

        // launch(null) starts without an incoming intent and returns the activity opened next.
        Activity next = launch(null);
        assertTrue(next instanceof EntryActivity);
        assertTrue(texts(next.getWindow().getDecorView()).contains("Register"));
    }

    @Test
    public void storedSessionPreloadsAndLandsOnTheFourTabs() {
        storedSession("Bob");
        Activity next = launch(null);
        assertTrue(next instanceof MainActivity);
        FragmentTabHost tabs = next.findViewById(android.R.id.tabhost);
        assertTrue(texts(tabs).containsAll(Arrays.asList("Share", "Drive", "Friends", "Me")));
        // The fragment classes in tab order, so openTab at index i must return pages[i].
        Class<?>[] pages = {HomeShareFragment.class, HomeSpaceFragment.class, HomeFriendFragment.class, HomeMeFragment.class};
        for (int i = 0; i < pages.length; i++) {
            assertTrue(pages[i].isInstance(openTab((MainActivity) next, i)));
        }
    }

    @Test
    public void aSplashLeftEarlyOpensNothingAndALatePreloadStillPassesTheLinkOn() {
        storedSession("Cy");
        // The splash is torn down before its timers fire; seven seconds of idling then show
        // nothing was started.
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // no preload answer within 3 s: the home screen opens at 6 s, with the link
        requestsFail();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(backend().socialDomain() + "u/cy"));
        Robolectric.buildActivity(LauncherActivity.class, link).setup();
        // settle with false, before the fixed three-second steps, pins down when the home screen
        // opens.
        settle(300, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The home intent keeps the link's data, so the link is handed on to MainActivity.
        assertEquals(link.getData(), home.getData());
    }
}
