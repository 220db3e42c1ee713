/*
 * Tests the home screen's friends tab (tab index 2) and the follow-request screen under
 * Robolectric. Each UI test first sets up users, follows and settings over requests to the test
 * backend, then opens the tab and checks what the views show. waitFor polls until asynchronous
 * loads land, and idle flushes the main looper after clicks and searches. The tab's ViewPager
 * holds the following list at page 0, with its count in tv_count_left, and the followers list at
 * page 1, with its count in tv_count_right. The last test calls the static day-name helper
 * directly, without opening any screen.
 */
package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.manager.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest extends AppTestSupport {

    /** The tabs' count badges (Robolectric's TabHost keeps the tab indicators as its own children). */
    private static List<TextView> tabBadges(MainActivity main) {
        // Walks each direct child of the tab host and keeps those that contain a tab_msg_count
        // view. The result follows the host's child order and skips children without a badge, so
        // callers index it by that order.
        ViewGroup host = main.findViewById(android.R.id.tabhost);
        List<TextView> badges = new ArrayList<>();
        for (int i = 0; i < host.getChildCount(); i++) {
            TextView badge = host.getChildAt(i).findViewById(R.id.tab_msg_count);
            if (badge != null) {
                badges.add(badge);
            }
        }
        return badges;
    }

    /**
     * Firing IME_ACTION_SEARCH on the box acts like pressing the keyboard's search key after
     * typing. The idle afterwards runs pending main-looper work, so the caller reads rows that are
     * already filtered.
     */
    private static void search(View root, String key) {
        EditText box = root.findViewById(R.id.edt_search);
        box.setText(key);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Alice follows two users and one of them follows back, so the tab should settle at 2 on the
     * left and 1 on the right. The test then searches, clears the search, changes the relations on
     * the backend and pulls to refresh.
     */
    @Test
    public void followingAndFollowersPagesCountSearchClearAndPullToRefresh() throws ReflectiveOperationException {
        LoginRsp alice = storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        LoginRsp carol = registerUser("Carol", "secret1");
        follow(alice, bob);
        follow(alice, carol);
        follow(bob, alice);
        HomeFriendFragment friends = (HomeFriendFragment) openTab(startMain(), 2);
        View root = friends.getView();
        ViewPager pages = root.findViewById(R.id.vpg_main);
        // Both counts are polled in one condition because they arrive asynchronously, and
        // asserting either one earlier would race the load.
        waitFor("both pages", () -> text(root, R.id.tv_count_left).equals("2") && text(root, R.id.tv_count_right).equals("1"));
        assertEquals(Arrays.asList("Following", "Followers"), texts(root.findViewById(R.id.tab_layout)));
        assertTrue(texts(page(pages, 0).getView()).containsAll(Arrays.asList("Bob", "Carol")));
        // The followers page holds Bob alone, so its flat text list is his name, the default
        // introduction line and the Remove action, in that order.
        assertEquals(Arrays.asList("Bob", "No introduction yet", "Remove"), texts(page(pages, 1).getView()));

        // The lowercase key "car" must still match Carol, and the following page then shows her
        // row alone.
        search(root, "car");
        assertEquals(Arrays.asList("Carol", "No introduction yet"), texts(page(pages, 0).getView()));
        // Clearing must empty the box and hide the clear icon as INVISIBLE rather than GONE, and
        // the unfiltered following list must come back.
        root.findViewById(R.id.iv_clear).performClick();
        idle();
        assertEquals("", text(root, R.id.edt_search));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.iv_clear).getVisibility());
        assertTrue(texts(page(pages, 0).getView()).containsAll(Arrays.asList("Bob", "Carol")));

        // meanwhile: Dave follows Alice, Alice follows Dave, and Erin applies to follow Alice
        LoginRsp dave = registerUser("Dave", "secret1");
        follow(dave, alice);
        follow(alice, dave);
        // Consent is switched on before Erin follows, so her follow becomes a pending request.
        // That is why the reload expects 3 following (Bob, Carol, Dave), 2 followers (Bob, Dave)
        // and a request badge of 1.
        post(alice, "/user/edit", "{\"followRequireConsent\":true}");
        follow(registerUser("Erin", "secret1"), alice);
        SwipeRefreshLayout refresh = root.findViewById(R.id.refresh_layout);
        // The pull starts a reload. The wait covers the two counts and the badge together, and
        // after that the spinner must have stopped.
        pull(refresh);
        waitFor("the reload", () -> text(root, R.id.tv_count_left).equals("3") && text(root, R.id.tv_count_right).equals("2")
                && root.findViewById(R.id.tv_appl_count).getVisibility() == View.VISIBLE);
        assertFalse(refresh.isRefreshing());
        assertEquals("1", text(root, R.id.tv_appl_count));
        assertTrue(texts(page(pages, 1).getView()).contains("Dave"));
    }

    /**
     * Two users apply while consent is on, and both the fragment badge and the tab indicator read
     * 2. On the request screen the test opens one applicant, accepts one request and refuses the
     * other. The badges must disappear once the home activity resumes.
     */
    @Test
    public void followApplicationsBadgeListAcceptRefuseAndEmptyState() {
        LoginRsp alice = storedSession("Alice");
        post(alice, "/user/edit", "{\"followRequireConsent\":true}");
        LoginRsp bob = registerUser("Bob", "secret1");
        LoginRsp carol = registerUser("Carol", "secret1");
        follow(bob, alice);
        follow(carol, alice);
        // The activity is built through its controller so the same instance can be paused and
        // resumed near the end of the test.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        HomeFriendFragment friends = (HomeFriendFragment) openTab(main, 2);
        View root = friends.getView();
        waitFor("the badge", () -> root.findViewById(R.id.tv_appl_count).getVisibility() == View.VISIBLE);
        assertEquals("2", text(root, R.id.tv_appl_count));
        // Index 2 of the badge list is the friends tab's indicator, the same position the tab has
        // in openTab.
        TextView tabBadge = tabBadges(main).get(2);
        assertEquals(View.VISIBLE, tabBadge.getVisibility());
        assertEquals("2", tabBadge.getText().toString());

        root.findViewById(R.id.iv_friend_appl).performClick();
        Activity appl = startNext();
        RecyclerView rows = appl.findViewById(R.id.rcv_main);
        // Carol applied after Bob, yet she is expected in the first row, so the list shows the
        // latest request first.
        waitFor("two requests", () -> rows.getChildCount() == 2);
        View carolRow = rows.getChildAt(0), bobRow = rows.getChildAt(1);
        assertEquals("Carol", text(carolRow, R.id.tv_name));
        // The time line should read today's full English day name followed by dd/dd/yyyy hh:mm.
        // Passing the text as the assertion message prints the actual value when the match fails.
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        assertTrue(text(carolRow, R.id.tv_time), text(carolRow, R.id.tv_time).matches(today + " \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertEquals(R.drawable.ic_default_avatar, icon(carolRow.findViewById(R.id.iv_avatar)));

        carolRow.performClick();
        Activity page = openNext();
        assertTrue(page instanceof UserDetailActivity);
        assertEquals("Carol", text(page.getWindow().getDecorView(), R.id.tv_username));

        // Accepting turns Bob's pending request into a follow, which the backend reports as
        // I_FOLLOWED from Bob toward Alice.
        bobRow.findViewById(R.id.tv_accept).performClick();
        waitFor("one request left", () -> rows.getAdapter().getItemCount() == 1);
        assertEquals("I_FOLLOWED", backend().relation(bob.userId, alice.userId));
        // The idle lets the list rebind after the accepted row is removed, so child 0 is Carol's
        // row when the refuse button is clicked.
        idle();
        rows.getChildAt(0).findViewById(R.id.tv_refuse).performClick();
        View nothing = appl.findViewById(R.id.layout_nothing);
        waitFor("the empty state", () -> nothing.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("No new requests", "Follow requests show up here"), texts(nothing));
        // Refusing leaves no relation at all, and the account manager's cached request count falls
        // to 0.
        assertEquals("NONE", backend().relation(carol.userId, alice.userId));
        assertEquals(0, AccountManager.getInstance().getFollowApplyCount());
        // Pausing and resuming the home activity is the point where the test expects both the
        // fragment badge and the tab badge to become GONE.
        home.pause().resume();
        waitFor("the badges to go", () -> root.findViewById(R.id.tv_appl_count).getVisibility() == View.GONE
                && tabBadge.getVisibility() == View.GONE);

        // the Me tab's follower count opens the same screen
        openTab(main, 3).getView().findViewById(R.id.tv_follower_cnt).performClick();
        // Only the class of the started intent is compared. The request screen itself is not
        // launched here.
        assertEquals(FollowerApplicationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Bob follows Alice and Alice follows Carol, so each page has exactly one row. Tapping the
     * following row opens Carol's page, and removing the follower needs a confirm dialog that
     * names him.
     */
    @Test
    public void memberRowOpensTheirPageAndAFollowerIsRemovedAfterConfirm() {
        LoginRsp alice = storedSession("Alice");
        LoginRsp bob = registerUser("Bob", "secret1");
        follow(bob, alice);
        follow(alice, registerUser("Carol", "secret1"));
        HomeFriendFragment friends = (HomeFriendFragment) openTab(startMain(), 2);
        View root = friends.getView();
        ViewPager pages = root.findViewById(R.id.vpg_main);
        waitFor("both pages", () -> text(root, R.id.tv_count_left).equals("1") && text(root, R.id.tv_count_right).equals("1"));

        ((RecyclerView) page(pages, 0).getView().findViewById(R.id.rcv_main)).getChildAt(0).performClick();
        assertEquals("Carol", text(openNext().getWindow().getDecorView(), R.id.tv_username));

        View followers = page(pages, 1).getView();
        ((RecyclerView) followers.findViewById(R.id.rcv_main)).getChildAt(0).findViewById(R.id.tv_remove).performClick();
        // confirm finds the dialog by its message text, which must name the follower being
        // removed.
        confirm("Be sure to remove the follower Bob");
        // Waiting for the right count to reach 0 shows that the followers list was reloaded after
        // the removal.
        waitFor("the reload", () -> text(root, R.id.tv_count_right).equals("0"));
        assertEquals("NONE", backend().relation(bob.userId, alice.userId));
        // With no followers left, the followers page shows its empty-state line.
        assertTrue(texts(followers).contains("No followers yet"));
    }

    /**
     * Two different users are both registered as Bob, one followed by Alice and one following her,
     * together with Dora. This makes the same name appear on both pages while the search acts on
     * the followers page only.
     */
    @Test
    public void searchFiltersOnlyTheSelectedPageIgnoringCaseAndShowsTheEmptyState() {
        LoginRsp alice = storedSession("Alice");
        follow(alice, registerUser("Bob", "secret1"));
        follow(alice, registerUser("Carol", "secret1"));
        follow(registerUser("Bob", "secret1"), alice);
        follow(registerUser("Dora", "secret1"), alice);
        HomeFriendFragment friends = (HomeFriendFragment) openTab(startMain(), 2);
        View root = friends.getView();
        ViewPager pages = root.findViewById(R.id.vpg_main);
        waitFor("both pages", () -> text(root, R.id.tv_count_left).equals("2") && text(root, R.id.tv_count_right).equals("2"));
        // Selecting page 1 makes the followers list the target of the search.
        pages.setCurrentItem(1);

        // The key "O" must match both Bob and Dora, so the match ignores case.
        search(root, "O");
        assertTrue(texts(page(pages, 1).getView()).containsAll(Arrays.asList("Bob", "Dora")));
        search(root, "bO");
        assertFalse(texts(page(pages, 1).getView()).contains("Dora"));
        assertTrue(texts(page(pages, 1).getView()).contains("Bob"));
        // The following page keeps both its rows while a key is active, which shows the key
        // reaches only the selected page.
        assertTrue(texts(page(pages, 0).getView()).containsAll(Arrays.asList("Bob", "Carol")));
        // A key that matches no one shows the followers empty-state line, and an empty key brings
        // back the full list.
        search(root, "zz");
        assertTrue(texts(page(pages, 1).getView()).contains("No followers yet"));
        search(root, "");
        assertTrue(texts(page(pages, 1).getView()).containsAll(Arrays.asList("Bob", "Dora")));
    }

    @Test
    public void weekOfDateNamesEachDayFromSundayToSaturday() {
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.JANUARY, 7, 23, 59); // a Sunday, late in the day
        for (DayOfWeek expected : Arrays.asList(DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY,
                DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY)) {
            assertEquals(expected.getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                    FollowerApplicationActivity.getWeekOfDate(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
