/*
 * Base activity that screens extend for shared window styling, a masked content layout and runtime
 * permission handling. onCreate sets mContext and styles the status and navigation bars. A
 * subclass then calls createCommonStyleContentView to place its own layout beneath a shared title
 * bar and mask layer. requestPermissionResult asks only for permissions not yet held. It routes
 * the outcome to onGranted or onRequestButDenied, either at once or through
 * onRequestPermissionsResult, and subclasses override those two methods.
 */
package com.miratix.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.miratix.AppLogger;
import com.miratix.R;
import com.miratix.utils.DisplayUtil;
import com.miratix.utils.PermissionHelper;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.AppTitleBar;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements PermissionHelper.OnPermissionResultListener {

    /**
     * Runtime subclass name, so log lines carry the concrete screen's name rather than
     * BaseActivity.
     */
    private final String mTag = this.getClass().getSimpleName();

    protected Context mContext;

    /**
     * The mask and content containers are looked up in createCommonStyleContentView and stay null
     * until a subclass calls it.
     */
    private FrameLayout mContentMask;

    private FrameLayout mViewBehindMask;

    private Runnable mShowMaskTask;

    private Runnable mHideMaskTask;

    protected AppTitleBar mTitleBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        changeIntoNoNavigationStyle(true);
    }

    /**
     * Reads mContentMask when run, so it must not run before createCommonStyleContentView has set
     * it; ShowMaskRunnable has the same requirement.
     */
    private class HideMaskRunnable implements Runnable {
        @Override
        public void run() {
            mContentMask.setVisibility(View.GONE);
            log("hideMask");
        }
    }

    private class ShowMaskRunnable implements Runnable {
        @Override
        public void run() {
            mContentMask.setVisibility(View.VISIBLE);
            log("showMask");
        }
    }

    /**
     * Used instead of setContentView: the subclass layout is inflated into the content_layer frame
     * and attached immediately, so mask_layer and title_bar from common_content_with_mask stay
     * alongside it.
     */
    protected void createCommonStyleContentView(int mainContentLayoutId, boolean showTitleBar) {
        setContentView(R.layout.common_content_with_mask);
        mContentMask = findViewById(R.id.mask_layer);
        mViewBehindMask = findViewById(R.id.content_layer);
        mTitleBar = findViewById(R.id.title_bar);
        LayoutInflater.from(this).inflate(mainContentLayoutId, mViewBehindMask, true);

        mTitleBar.setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        mShowMaskTask = new ShowMaskRunnable();
        mHideMaskTask = new HideMaskRunnable();
    }

    /**
     * On Lollipop and later, when DisplayUtil reports no navigation bar, the window draws its own
     * bar backgrounds with a transparent status bar and a translucent navigation bar; otherwise
     * the status bar is only made translucent.
     */
    private void changeIntoNoNavigationStyle(boolean needDarkText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !DisplayUtil.checkDeviceHasNavigationBar(this)) {
            // 全面屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // On Marshmallow and later, this requests dark status bar icons and lets content lay out
        // under the status bar; setSystemUiVisibility replaces any earlier flags with just these
        // two.
        if (needDarkText) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * Links the views into a vertical focus chain in argument order: for A, B, C, A's down goes to
     * B, B's up goes to A, B's down goes to C and C's up goes to B. The links use view ids, so
     * each view needs an id; a single view is only made focusable.
     */
    protected void buildFocusRelation(View... views) {
        View beforeView = null;
        for (View view : views) {
            view.setFocusable(true);
            if (beforeView != null) {
                beforeView.setNextFocusDownId(view.getId());
                view.setNextFocusUpId(beforeView.getId());
            }
            beforeView = view;
        }
    }

    protected void log(String msg) {
        AppLogger.i(mTag, msg);
    }

    @Override
    public void onRequestButDenied(int requestCode) {
        ToastUtil.showShortToast(mContext, "No permission");
    }

    @Override
    public void onGranted(int requestCode) {

    }

    /**
     * Filters out permissions already held. If none remain, onGranted runs at once with no system
     * dialog; otherwise only the missing ones are requested, and the answer arrives in
     * onRequestPermissionsResult with the same requestCode.
     */
    public void requestPermissionResult(String[] permissions, int requestCode) {
        List<String> deniedPermission = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(permission);
            }
        }
        if (deniedPermission.isEmpty()) {
            onGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, deniedPermission.toArray(new String[deniedPermission.size()]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One refusal is enough to report denial; an empty grantResults array (a cancelled or
        // interrupted request) grants nothing, so it is a denial too.
        boolean hasPermissionDenied = grantResults.length == 0;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                hasPermissionDenied = true;
                break;
            }
        }
        if (hasPermissionDenied) {
            onRequestButDenied(requestCode);
        } else {
            onGranted(requestCode);
        }
    }
}
