/*
 * The README's start command (not part of the test run): starts the app in its host as Android
 * would, once logged out and once with a stored session, and prints the screen reached and its
 * texts, and with a stored session also the Me tab's. HostApp starts the backend stand-in and
 * points the app at it.
 */
package com.miratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.miratix.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestSupport {

    @Test
    public void start() {
        System.out.println("backend stand-in at " + backend().baseUrl());
        show("logged out", launch());
        storedSession("Alice");
        MainActivity home = (MainActivity) launch();
        show("with a stored session", home);
        openTab(home, 3);
        show("its Me tab", home);
    }

    private static Activity launch() {
        Activity next = launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the screen", () -> true);
        return next;
    }

    private static void show(String when, Activity screen) {
        System.out.println("== " + when + ": " + screen.getClass().getSimpleName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
