/*
 * Tests the link-group card page on the home screen's Share tab (tab index 0). It covers the order
 * and icons of the links, adding, editing, opening, deleting and dragging links, direct-on mode
 * and the preview button. Each test calls card(...) to create a session, a LinkGroup card and its
 * links over HTTP, then openCard to start the home screen and wait until the card's list has one
 * row per stored link plus the add row. Checks run on both sides: rowTexts and rowIcons read the
 * screen, stored reads the backend's links by sequence, and started drains launched intents.
 */
package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.entity.rsp.UserDetailRsp;
import com.miratix.manager.GreenDaoManager;
import com.miratix.utils.SocialPlatformUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import backend.Store;

/**
 * The tall window set by the qualifier leaves room to lay out every link row, and the child-index
 * lookups below depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class LinkGroupFragmentTest extends AppTestSupport {

    /**
     * card sets login and cardId. openCard replaces rows with the list of the page it finds, so
     * after reopening, earlier row views no longer belong to the screen.
     */
    private LoginRsp login;
    private String cardId;
    private RecyclerView rows;

    // ------------------------------------------------------------------ the jobs

    @Test
    public void pageShowsLinksInSequenceWithIconsTapsActivationAndTheAddRowLast() {
        // The first link is moved to sequence 4, so it sorts after the other two links and its
        // Contact row comes third. A visitor opening the card through the activated tag's share
        // URL with from TAG should make the tap count 1.
        card("7:a", "1:ann", "5:ann@mail.test");
        post(login, "/social-link/edit-link", "{\"linkGroupId\":\"" + groupId() + "\",\"linkId\":\"" + linkId("7") + "\",\"platformId\":\"7\",\"link\":\"a\",\"sequence\":4}");
        String shareUrl = activatedTag(login, cardId, uid());
        LoginRsp visitor = registerUser("Vic", "secret1");
        post(visitor, "/user/v2/get-by-share-url", "{\"shareUrl\":\"" + shareUrl + "\",\"from\":\"TAG\"}");

        LinkGroupFragment page = openCard();
        assertEquals(Arrays.asList("ann", "ann@mail.test", "Contact", ""), rowTexts());
        assertEquals(Arrays.asList(R.drawable.ic_platform_instagram, R.drawable.ic_platform_email,
                R.drawable.ic_platform_custom_link, R.drawable.ic_platform_add), rowIcons());
        // The last row is the add row. It has no edit icon, and its content text is empty.
        assertEquals(View.GONE, rows.getChildAt(3).findViewById(R.id.iv_edit).getVisibility());
        assertEquals("1", text(page.getView(), R.id.tv_tap_count));
        assertEquals("Tap to deactivate the tag", text(page.getView(), R.id.tv_status_hint));
        assertEquals(R.drawable.ic_card_activated, icon(page.getView().findViewById(R.id.iv_group_status)));
    }

    /**
     * Empties the platform list the app holds after start, and the local database's cached
     * responses, before the card opens. The rows then render without platforms, and their links
     * must still appear once the list comes back.
     */
    @Test
    public void rowsShowTheirLinksWhenThePlatformListComesAfterThem() {
        card("1:ann", "5:ann@mail.test");
        List<?> platforms = ReflectionHelpers.getField(SocialPlatformUtil.getInstance(), "socialPlatforms");
        // The wait for the first platform list comes before clearing it, so a load still in flight
        // cannot refill the list afterwards.
        waitFor("the start's platform list", () -> !platforms.isEmpty());
        platforms.clear();
        GreenDaoManager.getInstance().getCommonDbSession().getSimpleRspStrCacheDao().deleteAll();
        openCard();
        waitFor("the rows' links", () -> rowTexts().equals(Arrays.asList("ann", "ann@mail.test", "")));
    }

    /**
     * With one link stored, row 1 is the add row. The test adds a typed map link through a dialog
     * and then a Contact link straight from the grid, each with the next sequence.
     */
    @Test
    public void addRowAddsATypedLinkWithTheNextSequenceAndContactAtOnce() {
        card("1:ann");
        openCard();
        rows.getChildAt(1).performClick();
        PopupWindow window = popup();
        List<String> offered = texts(window.getContentView());
        assertFalse(offered.contains("Instagram"));
        assertFalse(offered.contains("File"));
        assertTrue(offered.containsAll(Arrays.asList("Contact", "Twitter", "Google Map")));

        cell(window, "Google Map").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(window.isShowing());
        assertEquals("Google Map", text(dialog.getWindow().getDecorView(), R.id.tv_username));
        assertEquals("Paste a shared map link or an address", text(dialog.getWindow().getDecorView(), R.id.tv_hint));
        assertEquals("Address or map link", ((TextView) dialog.findViewById(R.id.edt_link)).getHint().toString());
        assertEquals(R.drawable.ic_platform_map, icon(dialog.findViewById(R.id.iv_platform_icon)));
        // Submitting an empty input stores nothing: the backend still holds only the first link,
        // and the dialog stays usable.
        dialog.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals(Arrays.asList("1:ann@1"), stored());

        ((TextView) dialog.findViewById(R.id.edt_link)).setText("Corner Shop https://maps.test/x1");
        dialog.findViewById(R.id.tv_submit).performClick();
        waitFor("the new row", () -> rowTexts().size() == 3);
        assertEquals(Arrays.asList("1:ann@1", "22:https://maps.test/x1@2"), stored());
        assertEquals(Arrays.asList("ann", "https://maps.test/x1", ""), rowTexts());
        assertFalse(dialog.isShowing());

        // Row 2 is now the add row. Picking Contact needs no dialog step in this test, and the new
        // link gets sequence 3.
        rows.getChildAt(2).performClick();
        cell(popup(), "Contact").performClick();
        waitFor("the Contact row", () -> rowTexts().size() == 4);
        assertEquals(Arrays.asList("1:ann@1", "22:https://maps.test/x1@2", "7:a@3"), stored());
        assertEquals("Contact", rowTexts().get(2));
    }

    /**
     * Tapping a link row opens its dialog with the current value. The same dialog saves an edit,
     * opens the link in its app and deletes the link.
     */
    @Test
    public void tapOnALinkEditsOpensAndDeletesIt() {
        card("1:ann", "3:bob");
        openCard();
        rows.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView input = dialog.findViewById(R.id.edt_link);
        assertEquals("bob", input.getText().toString());
        assertEquals("Twitter", text(dialog.getWindow().getDecorView(), R.id.tv_username));

        input.setText("bobby");
        dialog.findViewById(R.id.tv_submit).performClick();
        waitFor("the edited row", () -> rowTexts().contains("bobby"));
        assertEquals(Arrays.asList("1:ann@1", "3:bobby@2"), stored());
        assertEquals(Arrays.asList("ann", "bobby", ""), rowTexts());

        rows.getChildAt(1).performClick();
        // The first started() call only empties the queue, so the next call returns just what
        // tv_open launched.
        started();
        dialog.findViewById(R.id.tv_open).performClick();
        List<Intent> opened = started();
        assertEquals(1, opened.size());
        // The Twitter link opens through an app scheme built from the edited name and is aimed at
        // the Twitter package.
        assertEquals("twitter://user?screen_name=bobby", opened.get(0).getDataString());
        assertEquals("com.twitter.android", opened.get(0).getPackage());

        dialog.findViewById(R.id.iv_delete).performClick();
        waitFor("the row gone", () -> rowTexts().size() == 2);
        // After the delete, the first link keeps sequence 1 and the dialog closes.
        assertEquals(Arrays.asList("1:ann@1"), stored());
        assertFalse(dialog.isShowing());
    }

    /**
     * The edit icon on a row opens a popup menu with a single Delete item that removes only that
     * row's link.
     */
    @Test
    public void editMenuDeletesItsRowsLink() {
        card("1:ann", "3:bob");
        openCard();
        rows.getChildAt(0).findViewById(R.id.iv_edit).performClick();
        PopupWindow menu = popup();
        ListView items = menu.getContentView().findViewById(R.id.lv_main);
        // The idle lets the menu's ListView lay out its rows before they are read and clicked.
        idle();
        assertEquals(Arrays.asList("Delete"), texts(items));
        items.performItemClick(items.getChildAt(0), 0, 0);
        waitFor("the row gone", () -> rowTexts().size() == 2);
        // The remaining link keeps sequence 2, so deleting a link does not renumber the others.
        assertEquals(Arrays.asList("3:bob@2"), stored());
        assertEquals(Arrays.asList("bob", ""), rowTexts());
        assertFalse(menu.isShowing());
    }

    /**
     * Dragging the first row onto the second swaps the two. The backend then stores all three
     * links with sequences 1 to 3 in the new order.
     */
    @Test
    public void draggingALinkDownSendsTheNewOrderAndReloads() {
        card("1:ann", "3:bob", "5:ann@mail.test");
        openCard();
        drag(0, 1);
        waitFor("the new order", () -> stored().get(0).startsWith("3:"));
        assertEquals(Arrays.asList("3:bob@1", "1:ann@2", "5:ann@mail.test@3"), stored());
        assertEquals(Arrays.asList("bob", "ann", "ann@mail.test", ""), rowTexts());
    }

    /**
     * Switching direct-on from the page dims every row after the first to alpha 0.3. Switching
     * back to share-all restores full alpha, and the hint text changes with the mode.
     */
    @Test
    public void directOnSwitchesTheModeAndDimsAllButTheFirstLink() {
        card("1:ann", "3:bob");
        LinkGroupFragment page = openCard();
        page.getView().findViewById(R.id.tv_first_link_status).performClick();
        // The wait needs both the backend flag and the dimmed second row, because the two update
        // at different times.
        waitFor("direct-on", () -> backend().linkGroupOf(cardId).directOn && rows.getChildAt(1).findViewById(R.id.tv_content).getAlpha() < 1f);
        assertEquals(1f, rows.getChildAt(0).findViewById(R.id.tv_content).getAlpha(), 0f);
        assertEquals(0.3f, rows.getChildAt(1).findViewById(R.id.iv_icon).getAlpha(), 0f);
        assertEquals("A tap on the tag opens the first link", text(page.getView(), R.id.tv_hint2));

        page.getView().findViewById(R.id.tv_link_group_status).performClick();
        waitFor("share all", () -> !backend().linkGroupOf(cardId).directOn && rows.getChildAt(1).findViewById(R.id.tv_content).getAlpha() == 1f);
        assertEquals("A tap on the tag shows all the links", text(page.getView(), R.id.tv_hint2));
    }

    /**
     * Row 1 holds the Contact link. Its dialog lists the card's other links, each with an
     * add-to-contact switch, and also opens and deletes the Contact link.
     */
    @Test
    public void contactWindowListsTheOtherLinksFlipsAddToContactOpensAndDeletes() {
        card("1:ann", "7:a", "5:ann@mail.test");
        openCard();
        rows.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView others = dialog.findViewById(R.id.rcv_main);
        idle();
        assertEquals(Arrays.asList("ann", "ann@mail.test"), texts(others));
        ImageView toggle = others.getChildAt(1).findViewById(R.id.iv_status);
        assertEquals(R.drawable.ic_setting_off, icon(toggle));
        toggle.performClick();
        waitFor("the switch on", () -> icon(others.getChildAt(1).findViewById(R.id.iv_status)) == R.drawable.ic_setting_on);
        // Only the switched link gets addToContact at the backend, and its neighbour stays off.
        assertTrue(storedLink("5").addToContact);
        assertFalse(storedLink("1").addToContact);

        started();
        dialog.findViewById(R.id.tv_open).performClick();
        List<Intent> opened = started();
        assertEquals(1, opened.size());
        assertEquals(Intent.ACTION_VIEW, opened.get(0).getAction());
        // The opened data is compared with the link value the backend stores for the Contact
        // entry, not with the literal typed in card().
        assertEquals(storedLink("7").link, opened.get(0).getDataString());

        dialog.findViewById(R.id.iv_delete).performClick();
        waitFor("the Contact row gone", () -> rowTexts().size() == 3);
        // The links left after the delete keep their sequences 1 and 3, with no renumbering.
        assertEquals(Arrays.asList("1:ann@1", "5:ann@mail.test@3"), stored());
        assertFalse(dialog.isShowing());
    }

    /**
     * Without a tag, preview only shows a toast. After a tag is activated and direct-on is set,
     * one preview starts both the owner's detail page and the first link.
     */
    @Test
    public void previewAsksForATagThenOpensTheOwnPageAndWithDirectOnTheFirstLinkOnce() {
        card("1:ann", "3:bob");
        // direct-on, but no tag yet: only the toast, no page and no link
        post(login, "/link-group/update-group-direct-on", "{\"linkGroupId\":\"" + groupId() + "\",\"directOn\":true}");
        LinkGroupFragment page = openCard();
        started();
        // Preview is pressed while the card has no tag, so the test expects a toast and no started
        // activity.
        page.getView().findViewById(R.id.iv_preview).performClick();
        idle();
        assertEquals("Activate a tag for this card first", ShadowToast.getTextOfLatestToast());
        assertTrue(started().isEmpty());

        // The page is reopened so it loads the new tag. Direct-on is then set again from the
        // screen, and the wait ends when the hint mentions the first link.
        activatedTag(login, cardId, uid());
        page = openCard();
        page.getView().findViewById(R.id.tv_first_link_status).performClick();
        // shown is an effectively final copy of page for the lambda, since page is reassigned
        // above.
        LinkGroupFragment shown = page;
        waitFor("direct-on", () -> text(shown.getView(), R.id.tv_hint2).contains("first link"));
        started();
        page.getView().findViewById(R.id.iv_preview).performClick();
        idle();
        List<Intent> opened = started();
        assertEquals(2, opened.size());
        // The detail page is the intent with a component and the link is the other one, so the
        // test does not assume their order.
        Intent own = opened.get(0).getComponent() != null ? opened.get(0) : opened.get(1);
        assertEquals(UserDetailActivity.class.getName(), own.getComponent().getClassName());
        assertEquals(login.userId, ((UserDetailRsp) own.getSerializableExtra(UserDetailActivity.EXTRA_SERI_USER_DETAIL)).user.id);
        // 1 minus the detail intent's index picks the other intent, for example index 0 gives 1.
        assertEquals("instagram://user?username=ann", opened.get(1 - opened.indexOf(own)).getDataString());
    }

    // ------------------------------------------------------------------ set-up and reading

    /** A stored session whose LinkGroup card holds the links ("platformId:link", sequences 1, 2, …), made over HTTP. */
    private void card(String... links) {
        // Each call stores a new session as Ann, so a test calls card once, before openCard.
        login = storedSession("Ann");
        cardId = card(login, "LinkGroup", "Links", "PUBLIC");
        for (int i = 0; i < links.length; i++) {
            // Splitting with limit 2 keeps any later colons inside the link, for example "5:a:b"
            // gives "5" and "a:b".
            String[] link = links[i].split(":", 2);
            // The JSON is built by concatenation, so a link value must not contain quotes or
            // backslashes.
            post(login, "/social-link/save-link-to-group", "{\"linkGroupId\":\"" + groupId() + "\",\"platformId\":\"" + link[0]
                    + "\",\"link\":\"" + link[1] + "\",\"sequence\":" + (i + 1) + "}");
        }
    }

    /** The app's start for the stored session, on the Share tab, once the card's rows are in. */
    private LinkGroupFragment openCard() {
        HomeShareFragment share = (HomeShareFragment) openTab(startMain(), 0);
        // A one-element array lets the lambda pass out the fragment it finds, because captured
        // locals must be effectively final.
        LinkGroupFragment[] page = new LinkGroupFragment[1];
        waitFor("the card's rows", () -> {
            // The card's page is a child fragment of the Share tab. Only a child with a created
            // view is used.
            for (Fragment f : share.getChildFragmentManager().getFragments()) {
                if (f instanceof LinkGroupFragment && f.getView() != null) {
                    page[0] = (LinkGroupFragment) f;
                    rows = f.getView().findViewById(R.id.rcv_link);
                    // The wait ends when the rows equal the stored links plus the add row. rows is
                    // reassigned on every poll, so it ends up pointing at this page's list.
                    return rows.getChildCount() == backend().linkGroupOf(cardId).links.size() + 1;
                }
            }
            return false;
        });
        return page[0];
    }

    private String groupId() {
        return backend().linkGroupOf(cardId).id;
    }

    private String linkId(String platformId) {
        // Throws a NullPointerException when no link with that platform id exists, because
        // storedLink then returns null.
        return storedLink(platformId).id;
    }

    private Store.Link storedLink(String platformId) {
        // Returns the first link with a matching platform id in the backend's list order, or null
        // if there is none.
        for (Store.Link l : backend().linkGroupOf(cardId).links) {
            if (l.platformId.equals(platformId)) {
                return l;
            }
        }
        return null;
    }

    /** The card's links at the backend in sequence order, as "platformId:link@sequence". */
    private List<String> stored() {
        // The links are copied before sorting, so the backend's own list keeps its order. For
        // example, sequences 2 and 1 are printed with the sequence-1 link first.
        List<Store.Link> links = new ArrayList<>(backend().linkGroupOf(cardId).links);
        links.sort(Comparator.comparingInt(l -> l.sequence));
        List<String> out = new ArrayList<>();
        for (Store.Link l : links) {
            out.add(l.platformId + ":" + l.link + "@" + l.sequence);
        }
        return out;
    }

    private List<String> rowTexts() {
        // The idle binds pending adapter updates before reading. The add row contributes an empty
        // string.
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(text(rows.getChildAt(i), R.id.tv_content));
        }
        return out;
    }

    private List<Integer> rowIcons() {
        // Unlike rowTexts, this method does not idle, so it reads rows as last laid out.
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(icon(rows.getChildAt(i).findViewById(R.id.iv_icon)));
        }
        return out;
    }

    /** The cell of the platform window's grid that shows the platform's name. */
    private static View cell(PopupWindow window, String name) {
        // Matches each laid-out cell by its tv_username text. On failure, the message lists every
        // name the grid shows.
        ViewGroup grid = window.getContentView().findViewById(R.id.rcvMain);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(text(grid.getChildAt(i), R.id.tv_username))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + texts(grid));
    }

    /** Long-presses row `from` and drags it down onto row `to`, as a finger would. */
    private void drag(int from, int to) {
        // Coordinates are relative to the list: x is the middle of the row's width, y is the row's
        // vertical middle, and endY is three quarters down the target row so the dragged row
        // passes the target's midpoint. For example, with rows 100 px tall at tops 0 and 100, y is
        // 50 and endY is 175.
        View row = rows.getChildAt(from);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float endY = rows.getChildAt(to).getTop() + rows.getChildAt(to).getHeight() * 0.75f;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second on the paused main looper turns the down event into a long press,
        // which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Ten equal moves with 20 ms between them, for example 12.5 px per step from 50 to 175.
        for (int step = 1; step <= 10; step++) {
            float at = y + (endY - y) * step / 10;
            rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, at, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, endY, 0));
        // The second of idling after the up event lets the drop finish and the new order be sent
        // before the test polls the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The activities started since the last call (drained). */
    private static List<Intent> started() {
        // The idle first lets any start that is still posted reach the record.
        idle();
        List<Intent> out = new ArrayList<>();
        // Pulls from the application shadow until it returns null, so every recorded start is
        // taken and the next call begins empty.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            out.add(next);
        }
        return out;
    }
}
