/*
 * Robolectric tests that drive the Share tab of MainActivity against the in-process backend Store
 * reached through AppTestSupport helpers. Each test seeds a session and cards with helper calls,
 * opens the tab with openShare, then clicks views and picks menu rows. Between steps, until moves
 * the main looper forward in 10 ms passes so requests and animations can finish. Checks cover both
 * the widgets and the backend state, which is read back through stored and content. The fields me,
 * main and share are set per test and read by the view, cardName and page helpers, so openShare or
 * an equivalent must run before any of those. seenGuide sets the guided flag before the activity
 * starts, so the first-run overlay shows only where a test leaves it unset.
 */
package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.dialog.CommonDialog;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.entity.rsp.UserDetailRsp;
import com.miratix.manager.AccountManager;
import com.miratix.manager.AppSp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ShareTabTest extends AppTestSupport {

    /**
     * Index i is the permission expected at spinner position i. For example, position 3 maps to
     * ONLY_ME and position 0 to PUBLIC, and the mapping tests walk these positions in order.
     */
    private static final String[] PERMISSIONS = {"PUBLIC", "FOLLOWER_ACCEPTABLE", "TAG_ACCEPTABLE", "ONLY_ME"};

    /**
     * The current test's session; its userId and token address every backend read made by stored
     * and content.
     */
    private LoginRsp me;
    /**
     * Set by openShare or by startNext; mainView and openTab read it.
     */
    private MainActivity main;
    /**
     * The Share tab fragment; view() looks ids up inside its view, so it must be set before any
     * view helper runs.
     */
    private HomeShareFragment share;

    @Test
    public void pagerShowsTheEmptyStateThenAfterPullToRefreshTheCardsNewestFirstWithDots() throws Exception {
        me = storedSession("Ann");
        openShare();
        // With no card, the more button stays hidden, and the empty layout's add button opens the
        // same three-row type menu as iv_add.
        until("the empty state", () -> view(R.id.layout_no_card).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.iv_share_more).getVisibility());
        view(R.id.iv_nocard_add).performClick();
        assertEquals(Arrays.asList("Social card", "File card", "Photo card"), rowTitles());
        popup().dismiss();

        // These cards reach the backend after the tab has already loaded, so they only appear
        // after a pull-to-refresh.
        card(me, "Image", "Photos", "TAG_ACCEPTABLE");
        card(me, "File", "Docs", "TAG_ACCEPTABLE");
        pull(view(R.id.refresh_layout));
        // Docs was added last and shows first, so the pager lists cards newest first:
        // FileCardFragment at 0, ImageCardFragment at 1.
        until("the two cards", () -> "Docs".equals(cardName()));
        assertEquals(View.GONE, view(R.id.layout_no_card).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.iv_add).getVisibility());
        assertTrue(page(0) instanceof FileCardFragment);
        assertTrue(page(1) instanceof ImageCardFragment);
        // The indicator root's first child holds one dot per card, which is two here.
        ViewGroup dots = (ViewGroup) ((ViewGroup) view(R.id.layout_indicator_root)).getChildAt(0);
        assertEquals(2, dots.getChildCount());

        // Switching pages without animation updates the name label at once, so the next assertion
        // needs no wait.
        this.<ViewPager>view(R.id.pagerGroup).setCurrentItem(1, false);
        assertEquals("Photos", cardName());
    }

    @Test
    public void addButtonCreatesACardOfTheChosenTypeAndThePagerJumpsToIt() {
        me = seenGuide(storedSession("Ben"));
        card(me, "File", "Docs", "TAG_ACCEPTABLE");
        card(me, "Image", "Photos", "TAG_ACCEPTABLE");
        openShare();
        until("the cards", () -> "Photos".equals(cardName()));
        // The test moves to page 1 before adding, so the later check at 0 shows the pager jumps to
        // the new card rather than staying where it was.
        this.<ViewPager>view(R.id.pagerGroup).setCurrentItem(1, false);

        view(R.id.iv_add).performClick();
        assertEquals(Arrays.asList("Social card", "File card", "Photo card"), rowTitles());
        pick("Photo card");
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add a photo card", text(dialog.findViewById(R.id.title)));
        // Confirming with an empty input only shows a toast; the backend count of three checked
        // later proves no card was made here.
        dialog.findViewById(R.id.confirm).performClick();
        waitForToast("Please input name");

        view(R.id.iv_add).performClick();
        // The test keeps the dialog object fetched for the first attempt and types into it again,
        // so it relies on the same CommonDialog instance being shown for the second pick.
        pick("Photo card");
        ((EditText) dialog.findViewById(R.id.input)).setText("Trip");
        dialog.findViewById(R.id.confirm).performClick();
        until("the new card", () -> "Trip".equals(cardName()));
        assertEquals(0, this.<ViewPager>view(R.id.pagerGroup).getCurrentItem());
        // The new card is first in cardsOf, matching pager position 0. The count of three is the
        // two seeded cards plus Trip.
        Store.Card created = backend().cardsOf(me.userId).get(0);
        assertEquals(Arrays.asList("Trip", "Image", 3), Arrays.asList(created.name, created.type, backend().cardsOf(me.userId).size()));
    }

    @Test
    public void moreMenuRenamesTheCardAndItsSpinnerChangesThePermission() {
        me = seenGuide(storedSession("Cid"));
        String id = card(me, "File", "Docs", "TAG_ACCEPTABLE");
        openShare();
        until("the card", () -> "Docs".equals(cardName()));

        view(R.id.iv_share_more).performClick();
        pick("Rename");
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input);
        // The rename dialog opens with the current name already in its input.
        assertEquals("Docs", input.getText().toString());
        input.setText("Papers");
        dialog.findViewById(R.id.confirm).performClick();
        until("the new name", () -> "Papers".equals(cardName()));
        assertEquals("Papers", stored(id).name);

        // loadedSpinner waits until the page's own first selection has gone through and no request
        // is in flight, so the setSelection below comes after it.
        Spinner spinner = loadedSpinner(page(0));
        // Position 3 is ONLY_ME in PERMISSIONS order.
        spinner.setSelection(3);
        until("the new permission", () -> "ONLY_ME".equals(stored(id).permission));
        // The settle lets the save round trip and any reload finish. The position is then read
        // again to show the spinner keeps the chosen entry and its label.
        settle(500, true);
        assertEquals(3, spinner.getSelectedItemPosition());
        assertTrue(texts(spinner.getSelectedView()).contains("Only me"));
    }

    @Test
    public void permissionSpinnerPositionsAndPermissionsMapBothWays() throws Exception {
        me = seenGuide(storedSession("Dee"));
        String id = card(me, "File", "Docs", "TAG_ACCEPTABLE");
        openShare();
        until("the card", () -> "Docs".equals(cardName()));
        // Waits out the first page's load before the loop starts changing the permission behind
        // it.
        loadedSpinner(page(0));
        for (int i = 0; i < 4; i++) {
            // Each round writes the permission straight to the backend, so the reloaded page must
            // map it to a spinner position. The round then picks the next position, which checks
            // the other direction. For example, at i = 3 the round writes ONLY_ME, expects
            // position 3, selects (3 + 1) % 4 = 0 and waits for PUBLIC.
            post(me, "/card/edit", "{\"cardId\":\"" + id + "\",\"permission\":\"" + PERMISSIONS[i] + "\"}");
            // Keeping the old fragment lets the wait tell when the pull has rebuilt the page, so
            // the spinner read next belongs to the fresh one.
            Fragment before = page(0);
            pull(view(R.id.refresh_layout));
            until("the reloaded page", () -> page(0) != before);
            Spinner spinner = loadedSpinner(page(0));
            // The permission name is the assertion message, so a failing round names itself.
            assertEquals(PERMISSIONS[i], i, spinner.getSelectedItemPosition());
            String next = PERMISSIONS[(i + 1) % 4];
            spinner.setSelection((i + 1) % 4);
            until(next, () -> next.equals(stored(id).permission));
        }
    }

    @Test
    public void moreMenuDeletesTheCardWithTheMessageForATaggedOrUntaggedCard() {
        me = seenGuide(storedSession("Eve"));
        String photos = card(me, "Image", "Photos", "TAG_ACCEPTABLE");
        // Docs gets an activated tag, which changes the delete confirmation's wording; Photos has
        // none.
        activatedTag(me, card(me, "File", "Docs", "TAG_ACCEPTABLE"), uid());
        openShare();
        until("the cards", () -> "Docs".equals(cardName()));

        view(R.id.iv_share_more).performClick();
        pick("Delete card");
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this card? Its tag will be deactivated too.", text(dialog.findViewById(R.id.content)));
        dialog.findViewById(R.id.confirm).performClick();
        // The wait checks both the label and the backend count, because the delete request and the
        // pager reload finish separately.
        until("the rest", () -> "Photos".equals(cardName()) && backend().cardsOf(me.userId).size() == 1);
        assertEquals(photos, backend().cardsOf(me.userId).get(0).id);
        // Deleting the tagged card also leaves the user with no tags.
        assertTrue(backend().tagsOf(me.userId).isEmpty());
        assertEquals(1, this.<ViewPager>view(R.id.pagerGroup).getAdapter().getCount());

        view(R.id.iv_share_more).performClick();
        pick("Delete card");
        // The same dialog object is reused. Photos is untagged, so the shorter message appears.
        assertEquals("Delete this card?", text(dialog.findViewById(R.id.content)));
        dialog.findViewById(R.id.confirm).performClick();
        until("the empty state", () -> view(R.id.layout_no_card).getVisibility() == View.VISIBLE);
        assertTrue(backend().cardsOf(me.userId).isEmpty());
        // With no card left, the name label is empty, the dot indicator is not shown and the
        // adapter is empty.
        assertEquals("", cardName());
        assertTrue(!view(R.id.layout_indicator_root).isShown());
        assertEquals(0, this.<ViewPager>view(R.id.pagerGroup).getAdapter().getCount());
    }

    @Test
    public void theStatusIconDoesNothingBeforeTheCardsDetailIsIn() {
        me = seenGuide(storedSession("Ida"));
        card(me, "Image", "Photos", "TAG_ACCEPTABLE");
        // The launcher runs first so AccountManager's preloaded detail and card info are filled
        // before requestsFail is called.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitFor("the preload", () -> AccountManager.getInstance().getPreloadAccountDetail() != null
                && AccountManager.getInstance().getPreloadCardBaseInfo() != null);
        requestsFail();
        // Three seconds of looper time let the launcher start the next activity, which startNext
        // then picks up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main = (MainActivity) startNext();
        share = (HomeShareFragment) openTab(main, 0);
        // Photos is shown from the preloaded data while later requests go through requestsFail.
        until("the card page", () -> "Photos".equals(cardName()) && page(0).getView() != null);
        page(0).getView().findViewById(R.id.iv_group_status).performClick();
        settle(300, true);
        // No request in flight after the tap means the status icon sent nothing while the card's
        // detail was missing.
        assertEquals(0, requestsInFlight());
    }

    @Test
    public void qrCodeEncodesTheTagShareUrlAndViewAsOpensTheUserPage() throws Exception {
        me = seenGuide(storedSession("Fay"));
        card(me, "Image", "Photos", "TAG_ACCEPTABLE");
        // activatedTag returns the share URL, and the QR code for Docs must encode exactly this.
        String shareUrl = activatedTag(me, card(me, "File", "Docs", "TAG_ACCEPTABLE"), uid());
        openShare();
        until("the cards", () -> "Docs".equals(cardName()));

        view(R.id.iv_share_more).performClick();
        pick("QR code");
        View qrWindow = popup().getContentView();
        ImageView qr = qrWindow.findViewById(R.id.iv_qr);
        // The QR image is set asynchronously; once it holds a bitmap, qrText reads its encoded
        // text back.
        until("the QR bitmap", () -> qr.getDrawable() instanceof BitmapDrawable);
        assertTrue(texts(qrWindow).contains("Docs"));
        assertEquals(shareUrl, qrText(qr));

        view(R.id.iv_share_more).performClick();
        pick("View as");
        // View as starts UserDetailActivity with the user's own detail passed as a serializable
        // extra.
        Intent next = nextStarted();
        assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(me.userId, ((UserDetailRsp) next.getSerializableExtra(UserDetailActivity.EXTRA_SERI_USER_DETAIL)).user.id);

        // Page 1 is Photos, which has no tag, so QR code gives a toast instead of a popup.
        this.<ViewPager>view(R.id.pagerGroup).setCurrentItem(1, false);
        view(R.id.iv_share_more).performClick();
        pick("QR code");
        waitForToast("Activate a tag for this card first");
    }

    @Test
    public void imageCardAddsPhotosFromTheDriveDeletesSortsAndOpensThem() throws Exception {
        me = seenGuide(storedSession("Gus"));
        // A PDF is already on the drive, yet the first photo chooser lists nothing, so only images
        // are offered.
        upload(me, "notes.pdf");
        String id = card(me, "Image", "Photos", "TAG_ACCEPTABLE");
        openShare();
        until("the card", () -> "Photos".equals(cardName()));
        View card = page(0).getView();
        RecyclerView grid = card.findViewById(R.id.rcv_main);
        // An image card with no photos shows one add tile.
        until("the add tile", () -> grid.getChildCount() == 1);

        // no photo on the drive yet: the chooser's upload button leads to the Drive tab
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        RecyclerView choices = chooser();
        assertEquals(0, choices.getAdapter().getItemCount());
        popup().getContentView().findViewById(R.id.button).performClick();
        // Tab index 1 is the Drive tab; openTab then returns to the Share tab at 0.
        assertEquals(1, this.<FragmentTabHost>mainView(android.R.id.tabhost).getCurrentTab());
        openTab(main, 0);

        // The files are uploaded as a, b, c. Ticking rows 0 to 2 later yields c, b, a on the card,
        // so the chooser lists newest first and the card keeps the order of the ticks.
        String a = upload(me, "a.png");
        String b = upload(me, "b.jpg");
        String c = upload(me, "c.png");
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        until("three photos to choose", () -> chooser().getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            chooser().getChildAt(i).findViewById(R.id.root).performClick();
            // A short settle after each tick lets the checkbox update before the next row is
            // clicked.
            settle(50, true);
        }
        popup().getContentView().findViewById(R.id.tv_confirm).performClick();
        // Four items are the three photos plus the add tile.
        until("three photos on the card", () -> grid.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList(c, b, a), content(id, "images"));

        // the chooser filled again, with one more photo, starts with nothing ticked
        String d = upload(me, "d.png");
        // The add tile follows the photos, so with three photos it sits at position 3.
        grid.getChildAt(3).findViewById(R.id.image).performClick();
        until("four photos to choose", () -> chooser().getChildCount() == 4);
        // ticked counts checked boxes among the attached rows; zero shows the earlier picks are
        // not carried over.
        assertEquals(0, ticked(chooser()));
        chooser().getChildAt(0).findViewById(R.id.root).performClick();
        popup().getContentView().findViewById(R.id.tv_confirm).performClick();
        until("four photos on the card", () -> grid.getAdapter().getItemCount() == 5);
        // d is appended after the existing photos instead of going first.
        assertEquals(Arrays.asList(c, b, a, d), content(id, "images"));

        card.findViewById(R.id.iv_edit).performClick();
        pick("Delete");
        settle(50, true);
        // In delete mode, photo tiles show a delete mark but the add tile, at adapter position 4,
        // does not.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, grid.getLayoutManager().findViewByPosition(4).findViewById(R.id.delete).getVisibility());
        grid.getChildAt(0).findViewById(R.id.delete).performClick();
        until("three photos", () -> grid.getAdapter().getItemCount() == 4);
        // Removing tile 0, which is c, leaves b, a, d.
        assertEquals(Arrays.asList(b, a, d), content(id, "images"));

        card.findViewById(R.id.iv_edit).performClick();
        pick("Sort");
        // Dragging tile 0 just past tile 1 swaps them: b, a, d becomes a, b, d. The new order is
        // saved when sort mode is exited.
        drag(grid, 0, 1);
        card.findViewById(R.id.tv_exit).performClick();
        until("the new order", () -> content(id, "images").equals(Arrays.asList(a, b, d)));
        // the reload that follows it comes in before the backend's order changes again
        until("the reload", () -> {
            boolean quiet = requestsInFlight() == 0;
            idle();
            return quiet && requestsInFlight() == 0;
        });
        // the order is sent once: a later exit from delete mode sends it no more
        post(me, "/card/update-content-sequence", "{\"cardId\":\"" + id + "\",\"contents\":[{\"id\":\"" + d
                + "\",\"sequence\":1},{\"id\":\"" + a + "\",\"sequence\":2},{\"id\":\"" + b + "\",\"sequence\":3}]}");
        card.findViewById(R.id.iv_edit).performClick();
        pick("Delete");
        card.findViewById(R.id.tv_exit).performClick();
        settle(500, true);
        assertEquals(Arrays.asList(d, a, b), content(id, "images"));

        settle(500, true);
        // The grid was not reloaded after the direct change, so tile 0 is still a, and the
        // viewer's download and share both carry a's file URL.
        grid.getChildAt(0).findViewById(R.id.image).performClick();
        ImageActivity viewer = (ImageActivity) startNext();
        viewer.findViewById(R.id.iv_download).performClick();
        // The download goes through DownloadManager; the share button starts a chooser whose
        // wrapped intent has the URL as its text.
        DownloadManager.Request request = shadowOf((DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(fileUrl(me, a), shadowOf(request).getUri().toString());
        viewer.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(fileUrl(me, a), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileCardAddsFilesFromTheDriveDeletesReordersAndOpensThem() throws Exception {
        me = seenGuide(storedSession("Hal"));
        String id = card(me, "File", "Docs", "TAG_ACCEPTABLE");
        openShare();
        until("the card", () -> "Docs".equals(cardName()));
        RecyclerView list = page(0).getView().findViewById(R.id.rcv_main);
        // A file card with no files shows one add row, and the whole row, not an inner view, opens
        // the chooser.
        until("the add row", () -> list.getChildCount() == 1);

        // an empty drive: the chooser's upload button leads to the Drive tab
        list.getChildAt(0).performClick();
        until("the chooser", () -> popup() != null && popup().isShowing());
        // On an empty drive the chooser shows its nothing layout, whose button leads to the Drive
        // tab.
        assertEquals(View.VISIBLE, popup().getContentView().findViewById(R.id.layout_nothing).getVisibility());
        popup().getContentView().findViewById(R.id.button).performClick();
        assertEquals(1, this.<FragmentTabHost>mainView(android.R.id.tabhost).getCurrentTab());
        openTab(main, 0);

        String report = upload(me, "report.pdf");
        String photo = upload(me, "photo.png");
        list.getChildAt(0).performClick();
        until("two files to choose", () -> chooser().getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            chooser().getChildAt(i).findViewById(R.id.root).performClick();
            settle(50, true);
        }
        popup().getContentView().findViewById(R.id.tv_confirm).performClick();
        // Three children are the two files plus the add row. report then photo were uploaded, so
        // ticking rows 0 and 1 gives photo, report, newest first.
        until("two files on the card", () -> list.getChildCount() == 3);
        assertEquals(Arrays.asList(photo, report), content(id, "files"));

        // the chooser filled again, with one more file, starts with nothing ticked
        String notes = upload(me, "notes.txt");
        // The add row follows the two files at index 2.
        list.getChildAt(2).performClick();
        until("three files to choose", () -> chooser().getChildCount() == 3);
        // Rows show each file's name and a size label.
        assertTrue(texts(chooser()).containsAll(Arrays.asList("notes.txt", "photo.png", "report.pdf", "18 B")));
        assertEquals(0, ticked(chooser()));
        chooser().getChildAt(0).findViewById(R.id.root).performClick();
        popup().getContentView().findViewById(R.id.tv_confirm).performClick();
        until("three files on the card", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList(photo, report, notes), content(id, "files"));

        // Each file row has its own edit button. Row 2 is notes, and its Delete removes it without
        // a confirmation dialog.
        list.getChildAt(2).findViewById(R.id.iv_edit).performClick();
        pick("Delete");
        until("two files", () -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList(photo, report), content(id, "files"));

        // Unlike the image card, a file card takes a drag without a sort mode, and the new order
        // is saved with no exit step.
        drag(list, 0, 1);
        until("the new order", () -> content(id, "files").equals(Arrays.asList(report, photo)));
        settle(500, true);
        // After the settle, the first two rows' texts follow the saved order.
        assertEquals(Arrays.asList("report.pdf", "photo.png"), texts(list).subList(0, 2));

        // Row 1, a PNG, opens the in-app ImageActivity with its URL. Row 0, a PDF, starts an
        // ACTION_VIEW intent whose data is the file URL.
        list.getChildAt(1).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fileUrl(me, photo), next.getStringExtra(ImageActivity.EXTRA_STR_URL));
        list.getChildAt(0).performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(fileUrl(me, report), next.getDataString());
    }

    @Test
    public void firstRunGuideWalksItsStepsOverTheCardPageAndIsMarkedSeen() {
        // No seenGuide here, so the first-run guide overlay appears over the card page.
        me = storedSession("Ivy");
        card(me, "Image", "Photos", "TAG_ACCEPTABLE");
        openShare();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The eight step texts in the order the overlay shows them.
        String[] steps = {"Click here to add a card.", "Click here to activate or delete Cheese.",
                "You can also click here to activate the card.", "You can choose to share with public,followers,or only me.",
                "Add what you want to share.", "<-   Slide to another card.   ->",
                "Files and photos are uploaded here and can be quickly share with others.",
                "Follow others by tapping their Cheese,\nIncrease followers by sharing your Cheese."};
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            until(step, () -> texts(decor).contains(step));
            View operation = decor.findViewById(R.id.tv_operation);
            // Every step's button reads Next except the last one, which reads Done; the click goes
            // to the button label's parent view.
            assertEquals(i == steps.length - 1 ? "Done" : "Next", text(operation));
            ((View) operation.getParent()).performClick();
        }
        settle(500, true);
        // After Done, the overlay's button is gone and AppSp records the guide as seen.
        assertNull(decor.findViewById(R.id.tv_operation));
        assertTrue(AppSp.getInstance(main).getIsGuided());
    }

    @Test
    public void cardOfAnUnknownTypeShowsATextCard() {
        me = seenGuide(storedSession("Joe"));
        String id = card(me, "Image", "Notes", "TAG_ACCEPTABLE");
        // The stored card's type is changed in the Store before the tab opens, so the load returns
        // it that way.
        stored(id).type = "Text"; // a type this app does not know, as a later backend may send
        openShare();
        until("the card", () -> "Notes".equals(cardName()));
        // The pager falls back to TextCardFragment, which still carries the four-entry permission
        // spinner.
        assertTrue(page(0) instanceof TextCardFragment);
        Spinner spinner = page(0).getView().findViewById(R.id.spn_permission);
        assertEquals(4, spinner.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ the app

    private void openShare() {
        // Tab 0 is Share; both main and share are set here before any view helper runs.
        main = startMain();
        share = (HomeShareFragment) openTab(main, 0);
    }

    /**
     * The cast is unchecked, so a wrong T only fails with a ClassCastException where the result is
     * used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) share.getView().findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T mainView(int id) {
        return (T) main.findViewById(id);
    }

    private String cardName() {
        // The name label above the pager; it is empty once no card is left.
        return text(view(R.id.tvGroupName));
    }

    private Fragment page(int index) {
        // Delegates to the support class's page lookup for the card pager.
        return page(view(R.id.pagerGroup), index);
    }

    /** The card page's permission spinner once the page has loaded, its first selection went through and no request is in flight. */
    private static Spinner loadedSpinner(Fragment page) {
        Spinner spinner = page.getView().findViewById(R.id.spn_permission);
        // A spinner with no pending layout has been measured and laid out, and the listener being
        // set shows the page has wired it up.
        until("the loaded card page", () -> spinner.getOnItemSelectedListener() != null && !spinner.isLayoutRequested()
                && requestsInFlight() == 0);
        // The extra settle gives the first selection's callback and any request it starts time to
        // finish.
        settle(500, true);
        return spinner;
    }

    /** The list of the shown choose-image or choose-file window. */
    private static RecyclerView chooser() {
        // Each call waits for the popup again, so callers may call it repeatedly while the list
        // refills.
        until("the chooser", () -> popup() != null && popup().isShowing());
        return popup().getContentView().findViewById(R.id.rcv_main);
    }

    /** How many of the chooser's rows are ticked. */
    private static int ticked(RecyclerView chooser) {
        int ticked = 0;
        // Only attached rows are counted, which covers every row only while all of them fit on
        // screen.
        for (int i = 0; i < chooser.getChildCount(); i++) {
            ticked += ((CheckBox) chooser.getChildAt(i).findViewById(R.id.checkbox)).isChecked() ? 1 : 0;
        }
        return ticked;
    }

    /** A long press on one item and a drag to a little past the middle of another. */
    private static void drag(RecyclerView list, int from, int to) {
        View a = list.getLayoutManager().findViewByPosition(from);
        View b = list.getLayoutManager().findViewByPosition(to);
        // Both points are view centres in the list's coordinates.
        float x0 = a.getLeft() + a.getWidth() / 2f;
        float y0 = a.getTop() + a.getHeight() / 2f;
        // The target is pushed a quarter size past b's centre, away from a. For example, with a at
        // left 0 and b at left 100, both 100 wide, x0 is 50 and x1 is 150 + 25 = 175. In the same
        // column the signum is 0 and x stays at the centre.
        float x1 = b.getLeft() + b.getWidth() / 2f + Math.signum(b.getLeft() - a.getLeft()) * b.getWidth() / 4f;
        float y1 = b.getTop() + b.getHeight() / 2f + Math.signum(b.getTop() - a.getTop()) * b.getHeight() / 4f;
        // Every event shares this down time, so they form one gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Holding past the long-press timeout, plus 100 ms, starts the drag before any move
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Four quarter steps with 50 ms idles between them let the drag follow the finger
        // gradually instead of jumping.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        settle(500, true);
    }

    /** Runs the main looper with its clock moving (frames, animations) until the condition holds. */
    private static void until(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each pass advances the clock by 10 ms before checking, so frames and posted work run
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    // ------------------------------------------------------------------ the backend

    private static LoginRsp seenGuide(LoginRsp login) {
        // The flag is stored before the activity starts; the login is returned so the call can
        // wrap storedSession inline.
        AppSp.getInstance(RuntimeEnvironment.getApplication()).setIsGuided(true);
        return login;
    }

    private Store.Card stored(String cardId) {
        // Linear search over the user's cards; returns null when the id is absent, as after a
        // delete.
        for (Store.Card card : backend().cardsOf(me.userId)) {
            if (card.id.equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /** The ids of the card's images or files in their order. */
    private List<String> content(String cardId, String kind) {
        // Reads through the backend's request path with the user's token, as the app would, and
        // takes data.content[kind]. A missing key makes the Gson calls throw.
        JsonObject card = JsonParser.parseString(backend().request("GET", "/card/get/" + cardId, me.token, null))
                .getAsJsonObject().getAsJsonObject("data");
        List<String> ids = new ArrayList<>();
        for (JsonElement item : card.getAsJsonObject("content").getAsJsonArray(kind)) {
            ids.add(item.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }
}
