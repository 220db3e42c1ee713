package com.miratix.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentTabHost;

import com.miratix.AppTestSupport;
import com.miratix.utils.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void loggedOutStartRunsTheAppSetupAndLandsOnTheEntryScreen() {
        // BaseApplication's start: the crash handler and, through the router, PushServiceImpl's JPush init
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertFalse(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()).isEmpty());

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
        Class<?>[] pages = {HomeShareFragment.class, HomeSpaceFragment.class, HomeFriendFragment.class, HomeMeFragment.class};
        for (int i = 0; i < pages.length; i++) {
            assertTrue(pages[i].isInstance(openTab((MainActivity) next, i)));
        }
    }
}
