/*
 * Exercises how an activity and a fragment route permission results. Instead of granting anything,
 * each test answers the ACTION_REQUEST_PERMISSIONS intent that Robolectric records. One denied
 * entry among several, or a cancelled request with no results, gives the "No permission" toast and
 * nothing more. All entries granted opens the photo picker dialog on the edit screen.
 */
package com.miratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.ui.MainActivity;
import com.miratix.ui.UserEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionRoutingTest extends AppTestSupport {

    /**
     * Short aliases keep the result arrays readable. Each entry lines up with the permission name
     * at the same position in the request.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;

    @Test
    public void activityRoutesAllGrantedOneDeniedAndAnEmptyResult() {
        storedSession("Kim");
        UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
        View avatar = edit.findViewById(R.id.iv_avatar);

        avatar.performClick();
        answer(edit, new int[]{G, D, G});
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        avatar.performClick();
        answer(edit, new int[]{G, G, G});
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        picker.dismiss();

        // An interrupted request answers with empty arrays, which grant nothing (the same toast
        // shows again once 5 s have passed).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Without this reset, the earlier "No permission" toast would satisfy the check below even
        // if the empty result showed none.
        ShadowToast.reset();
        avatar.performClick();
        answer(edit, null);
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        // The picker from the all-granted round is still the latest dialog, so the empty result
        // opened no new one.
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fragmentRoutesAnEmptyResultToDenied() {
        storedSession("Lou");
        MainActivity main = startMain();
        // Tab 1 is Drive. Its add button asks through the fragment, yet the request still shows up
        // as the activity's next started intent.
        openTab(main, 1).getView().findViewById(R.id.iv_add).performClick();
        answer(main, null);
        assertEquals("No permission", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the empty answer: the denied route stops at the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The permission screen's answer to the request the activity made last (null results: an
     * interrupted request); the routing reads the results alone, so nothing is granted here.
     */
    private static void answer(Activity activity, int[] results) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // A null array is sent back as RESULT_CANCELED with no data. Otherwise the request's own
        // permission names are echoed back together with the given results.
        shadowOf(activity).receiveResult(request, results == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, results == null ? null
                : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }
}
