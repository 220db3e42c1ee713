/*
 * Tests the home screen's Drive tab (tab index 1): the file list, the empty state and the storage
 * line, uploads from the file picker, the camera and the album, deletion after a confirm dialog,
 * and opening or sharing a file's URL. The fields me, main and drive carry the session, the home
 * activity and the tab's root view, and the list, row, space and fileUrl helpers read from them.
 * Runtime permission prompts, picker results and camera results are simulated with Robolectric
 * shadows. The backend store is queried directly to check which bytes and names arrived.
 */
package com.miratix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.entity.rsp.UserSpaceDetailRsp;
import com.google.gson.Gson;
import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class HomeSpaceFragmentTest extends AppTestSupport {

    /**
     * openDrive fills all three fields. Tests that call openDrive(null) must first set me
     * themselves.
     */
    private LoginRsp me;
    private MainActivity main;
    private View drive;

    /**
     * A new user first sees the empty state, a hidden list and the 100 MB limit line. After two
     * uploads and a pull, each row shows a name and a readable size, the PDF gets its type icon
     * and the PNG gets a thumbnail that loads later.
     */
    @Test
    public void listShowsFilesWithIconAndSizeTheEmptyStateAndReloadsOnPull() throws Exception {
        openDrive("Dana");
        View nothing = drive.findViewById(R.id.layout_nothing);
        assertEquals(View.VISIBLE, nothing.getVisibility());
        assertEquals(Arrays.asList("No files", "Upload photos and files from your phone"), texts(nothing));
        assertEquals(View.GONE, list().getVisibility());
        assertEquals("You can upload files up to 100 MB", space());

        upload(me, "report.pdf", new byte[2048]);
        byte[] png = png(8, 8);
        upload(me, "photo.png", png);
        pull(drive.findViewById(R.id.refresh_layout));
        waitFor("the reloaded list", () -> list().getChildCount() == 2);
        assertEquals(View.GONE, nothing.getVisibility());
        // photo.png comes first although it was uploaded second. 2048 bytes display as "2 KB",
        // while the small PNG displays its exact byte count followed by " B".
        assertEquals(Arrays.asList("photo.png", png.length + " B", "report.pdf", "2 KB"), texts(list()));
        ImageView pdfIcon = row(1).findViewById(R.id.iv_symbol);
        assertEquals(R.drawable.ic_file_pdf, icon(pdfIcon));
        ImageView thumbnail = row(0).findViewById(R.id.iv_symbol);
        // The thumbnail is set asynchronously, so the test polls for a drawable instead of
        // asserting it at once.
        waitFor("the thumbnail", () -> thumbnail.getDrawable() != null);
    }

    /**
     * The first attempt grants write but denies read, which must give a "No permission" toast and
     * must not open the picker. Write was granted in that round, so the second request names read
     * alone, and granting it opens the file picker at the external storage root.
     */
    @Test
    public void addButtonAsksForStorageThenUploadsThePickedFileUnderTheMask() throws Exception {
        openDrive("Erin");
        drive.findViewById(R.id.iv_add).performClick();
        answerPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        drive.findViewById(R.id.iv_add).performClick();
        answerPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PackageManager.PERMISSION_GRANTED);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(LFilePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("/storage/emulated/0", picker.getStringExtra(LFilePickerActivity.EXTRA_START_PATH));

        // The picked file is written into the app cache so that its path exists. The picker's
        // result carries the path in the "paths" string-list extra.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(chosen.toPath(), new byte[3 * 1024]);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(chosen.getAbsolutePath()));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        // The mask must be shown as soon as the upload starts and hidden again once the new row is
        // in the list.
        View mask = drive.findViewById(R.id.mask_layer);
        assertEquals(View.VISIBLE, mask.getVisibility());
        waitFor("the uploaded file in the list", () -> list().getChildCount() == 1);
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(Arrays.asList("notes.txt", "3 KB"), texts(list()));
        assertEquals(3 * 1024, backend().filesOf(me.userId).get(0).bytes.length);
    }

    /**
     * With all three permissions granted, a dialog offers the camera and the album. A taken photo
     * is uploaded byte for byte, while an album pick that is cancelled uploads nothing and leaves
     * the mask hidden.
     */
    @Test
    public void cameraButtonUploadsATakenPhotoAndNothingWhenCancelled() throws Exception {
        openDrive("Finn");
        drive.findViewById(R.id.iv_camera).performClick();
        answerPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Take a photo, Choose from album]", Arrays.toString(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        byte[] photo = png(8, 8);
        // The camera writes the photo into the app's file behind the uri (its "files" root).
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stripping the leading "/files/" from the uri path leaves the name relative to
        // getFilesDir(), for example "/files/a.png" gives "a.png". The photo bytes are written
        // there before the result is delivered.
        Files.write(new File(main.getFilesDir(), output.getPath().substring("/files/".length())).toPath(), photo);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the photo in the list", () -> list().getChildCount() == 1);
        Store.StoredFile stored = backend().filesOf(me.userId).get(0);
        assertArrayEquals(photo, stored.bytes);
        // The first row's text must equal the name the backend stored for the upload.
        assertEquals(stored.name, texts(list()).get(0));

        drive.findViewById(R.id.iv_camera).performClick();
        // Every tap builds a new choice dialog. No permission round is answered this time because
        // all three permissions were granted above.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != choice);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, drive.findViewById(R.id.mask_layer).getVisibility());
        assertEquals(1, backend().filesOf(me.userId).size());
    }

    /**
     * The files are uploaded before the screen opens, so openDrive(null) keeps this session.
     * Deleting row 1 must leave keep.txt in the list, and the storage line stays the same.
     */
    @Test
    public void deleteIconAsksThenTheListReloadsWithoutTheFile() throws Exception {
        me = storedSession("Gwen");
        upload(me, "old.pdf", new byte[100]);
        upload(me, "keep.txt", new byte[10]);
        openDrive(null);
        waitFor("two rows", () -> list().getChildCount() == 2);
        row(1).findViewById(R.id.iv_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm dialog must already be showing after the click, before the test reads its
        // title and message.
        assertTrue(dialog.isShowing());
        assertEquals("Delete", text(dialog.findViewById(R.id.title)));
        assertEquals("Delete this file?", text(dialog.findViewById(R.id.content)));
        dialog.findViewById(R.id.confirm).performClick();
        waitFor("the list without it", () -> list().getChildCount() == 1);
        assertFalse(dialog.isShowing());
        assertEquals("keep.txt", texts(list()).get(0));
        assertEquals(1, backend().filesOf(me.userId).size());
        assertEquals("You can upload files up to 100 MB", space());
    }

    /**
     * A tap on a row must start a plain ACTION_VIEW intent whose data is the file's URL.
     */
    @Test
    public void tapOnAFileOpensItsUrlInTheBrowser() throws Exception {
        me = storedSession("Hugo");
        upload(me, "menu.pdf", new byte[10]);
        openDrive(null);
        waitFor("the row", () -> list().getChildCount() == 1);
        row(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(fileUrl(), view.getDataString());
    }

    /**
     * A long press opens a popup with one option. That option starts a chooser wrapping a send
     * intent that carries the URL as text and the file's details as JSON.
     */
    @Test
    public void longPressOnAFileSharesItsUrlThroughTheChooser() throws Exception {
        me = storedSession("Iris");
        upload(me, "deck.ppt", new byte[10]);
        openDrive(null);
        waitFor("the row", () -> list().getChildCount() == 1);
        assertTrue(row(0).performLongClick());
        ListView options = popupList();
        // The first option's view is taken straight from the popup list's adapter and then
        // clicked.
        View option = options.getAdapter().getView(0, null, options);
        assertEquals(Arrays.asList("Open with other apps"), texts(option));
        option.performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(fileUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
        // The JSON extra is parsed back with Gson, so its id and name can be compared with the
        // backend's stored file.
        UserSpaceDetailRsp.FileInfo info = new Gson().fromJson(send.getStringExtra("extra_full_file_info"), UserSpaceDetailRsp.FileInfo.class);
        assertEquals(backend().filesOf(me.userId).get(0).id, info.id);
        assertEquals("deck.ppt", info.name);
    }

    // ------------------------------------------------------------------ helpers

    /** A stored session (a new user unless nickname is null) → the home screen → the Drive tab, with its first list in. */
    private void openDrive(String nickname) {
        // A null nickname keeps the session the test already stored, together with its uploads.
        if (nickname != null) {
            me = storedSession(nickname);
        }
        main = startMain();
        drive = openTab(main, 1).getView();
        // A non-empty storage line marks the end of the first load, so tests read the list only
        // after this wait.
        waitFor("the disk line", () -> !space().isEmpty());
    }

    private String space() {
        return text(drive, R.id.tv_space);
    }

    private RecyclerView list() {
        return drive.findViewById(R.id.rcv_main);
    }

    /**
     * The index counts attached child views of the RecyclerView, not adapter positions. It matches
     * the list only while every row is laid out.
     */
    private View row(int index) {
        return list().getChildAt(index);
    }

    /**
     * Always uses the first stored file of me. The tests that call it upload exactly one file.
     */
    private String fileUrl() {
        return fileUrl(me, backend().filesOf(me.userId).get(0).id);
    }

    /** The system's side: checks the request the screen made, grants as the user chose and answers it. */
    private void answerPermissions(String[] expected, int... results) {
        // Robolectric records a runtime permission request as a started activity. Its names extra
        // must equal the expected permissions in the same order.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertArrayEquals(expected, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // results must have at least as many entries as expected. Only the granted entries are
        // added to the application shadow, so later permission checks see them.
        for (int i = 0; i < expected.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(expected[i]);
            }
        }
        // Delivers the result the system dialog would send, with the names and their grant
        // results.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, expected)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    private ListView popupList() {
        // Windows are searched from the most recently added backwards, so the newest popup holding
        // lv_main is returned. The test fails if no such popup is shown.
        ShadowWindowManagerImpl wm = Shadow.extract(main.getWindowManager());
        List<View> views = wm.getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View list = views.get(i).findViewById(R.id.lv_main);
            if (list != null) {
                return (ListView) list;
            }
        }
        throw new AssertionError("no popup with a list is shown");
    }
}
