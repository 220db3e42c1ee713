/*
 * Drives PickImgHelper through the dialog it shows and the activity results it receives, and
 * checks what reaches its callback: a local file path or null. choose opens the dialog and taps
 * camera or album. The test then answers the started request through receiveActivityResult, and
 * each callback value is appended to results, whose full contents the assertions track step by
 * step. Registering a crop activity with the package manager turns the camera result into a crop
 * request, whose output file becomes the result.
 */
package com.miratix.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickImgHelperTest {

    private Activity host;
    private PickImgHelper helper;
    /**
     * Every value the helper passes back, nulls included, in arrival order; one test fills it
     * across all its steps.
     */
    private final List<String> results = new ArrayList<>();

    @Test
    public void resultsGiveALocalFilePathOrNull() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new PickImgHelper(host);
        byte[] bytes = {1, 2, 3};
        File picked = new File(host.getCacheDir(), "picked.png");
        // The picked image is a three-byte file in the cache directory, and its copy is later
        // compared with these bytes.
        Files.write(picked.toPath(), bytes);

        // album: cancelled, no data; a result of another request is not its own
        ShadowActivity.IntentForResult album = choose(1);
        helper.receiveActivityResult(album.requestCode, Activity.RESULT_CANCELED, null);
        helper.receiveActivityResult(album.requestCode, Activity.RESULT_OK, null);
        // Nothing is added for the result under code 2001, so only the two nulls from the cancel
        // and the empty OK are in the list.
        helper.receiveActivityResult(2001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Arrays.asList(null, null), results);
        // a picked image, no app to crop: a copy in files/pick
        helper.receiveActivityResult(album.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // remove(2) takes out the copy's path, the third value, so later assertions start again
        // from the two nulls.
        File copy = new File(results.remove(2));
        // With no crop activity installed, the picked image is copied into files/pick instead of
        // being cropped.
        assertEquals(new File(host.getFilesDir(), "pick"), copy.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        // camera that wrote nothing
        ShadowActivity.IntentForResult camera = choose(0);
        // An OK result with nothing written at the camera's output gives the third null.
        helper.receiveActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(null, null, null), results);

        // a taken photo with a cropper: the crop's output, or null while it is empty
        ComponentName cropper = new ComponentName("com.example.crop", "Crop");
        // The cropper's filter takes the CROP action with the default category and image data, so
        // a lookup for a crop activity finds it.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(cropper, filter);
        camera = choose(0);
        // Writes the photo to the file behind the camera's output uri; only then does the helper
        // go on and start the cropper.
        Files.write(fileBehind(camera.intent), bytes);
        helper.receiveActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop output is still empty at this point, so this result gives the fourth null.
        helper.receiveActivityResult(crop.requestCode, Activity.RESULT_OK, null);
        Files.write(fileBehind(crop.intent), new byte[]{9});
        // Once the crop's output file has content, the same result gives that file's path.
        helper.receiveActivityResult(crop.requestCode, Activity.RESULT_OK, null);
        // The photo's own file is never passed back, only the crop's output.
        assertEquals(Arrays.asList(null, null, null, null, fileBehind(crop.intent).toString()), results);
    }

    /** Opens the helper's dialog, taps its item (0 camera, 1 album) and returns what that started. */
    private ShadowActivity.IntentForResult choose(int item) {
        // the helper names its files by the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        helper.showPickImgDialog(100, 100, results::add);
        // Taps the item in the latest alert dialog, which is the one just shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The action of the started intent shows which path was taken, image capture for the
        // camera or pick for the album; the actual action is the failure message.
        assertTrue(started.intent.getAction(), item == 0 ? MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())
                : Intent.ACTION_PICK.equals(started.intent.getAction()));
        return started;
    }

    /** The app's file behind the output uri the helper handed to the camera or the cropper (its "files" root). */
    private java.nio.file.Path fileBehind(Intent intent) {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Strips the "/files/" prefix from the uri path and resolves the rest under getFilesDir.
        // For example, /files/pick/a.jpg becomes filesDir/pick/a.jpg, so the uri path must start
        // with /files/.
        return new File(host.getFilesDir(), output.getPath().substring("/files/".length())).toPath();
    }
}
