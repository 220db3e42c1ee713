/*
 * Base fragment that wraps a subclass layout in a shared masked container, keeps that view for the
 * fragment's whole life and runs one-time setup. onCreateView builds the view once, calling
 * getContentLayoutId and initWidget, and returns the cached view on later calls. onViewCreated
 * calls doInitializationJob only the first time. showLoading and hideLoading toggle the mask layer
 * through ThreadManager's UI thread handler. Permission requests go through the hosting activity
 * and are sorted into granted or denied the same way as in BaseActivity.
 */
package com.miratix.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.miratix.AppLogger;
import com.miratix.R;
import com.miratix.manager.ThreadManager;
import com.miratix.utils.PermissionHelper;
import com.miratix.utils.ToastUtil;
import com.miratix.widget.AppTitleBar;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends Fragment implements PermissionHelper.OnPermissionResultListener {

    private final String mTag = this.getClass().getSimpleName();

    /**
     * Set in onAttach; null until the fragment is first attached.
     */
    protected Context mContext;

    /**
     * Kept across onDestroyView, so a recreated view reuses the same tree and widget state.
     */
    private View mContentView;

    private FrameLayout mContentMask;

    private FrameLayout mViewBehindMask;

    private Runnable mHideMaskTask;

    protected AppTitleBar mTitleBar;

    /**
     * Makes doInitializationJob run once per fragment instance, even though onViewCreated fires on
     * every view creation.
     */
    private boolean mIsInitializationDone = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    class HideMaskRunnable implements Runnable {
        @Override
        public void run() {
            mContentMask.setVisibility(View.GONE);
            log("hideMask");
        }
    }

    /**
     * Cancels any pending hide before showing the mask, then schedules a hide 45 × 1000 ms = 45 s
     * later, so the mask clears on its own if hideLoading never comes. Calling it again restarts
     * the 45 s timer. onCreateView must have built the view first.
     */
    public void showLoading() {
        ThreadManager.getUiThreadHandler().removeCallbacks(mHideMaskTask);
        mContentMask.setVisibility(View.VISIBLE);
        ThreadManager.getUiThreadHandler().postDelayed(mHideMaskTask, 45 * 1000);
    }

    /**
     * Removes the pending timed hide and hides the mask immediately; if the mask is already
     * hidden, nothing visible changes.
     */
    public void hideLoading() {
        ThreadManager.getUiThreadHandler().removeCallbacks(mHideMaskTask);
        mContentMask.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        log("onViewCreated");
        if (!mIsInitializationDone) {
            mIsInitializationDone = true;
            doInitializationJob();
            log("doInitializationJob");
        }
    }

    /**
     * mTitleBar is null until onCreateView has built the view.
     */
    protected void showTitlebar() {
        mTitleBar.setVisibility(View.VISIBLE);
    }

    protected abstract void doInitializationJob();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mContentView == null) {

            int mainContentLayoutId = getContentLayoutId();

            View view = inflater.inflate(R.layout.common_content_with_mask, container, false);
            mContentMask = view.findViewById(R.id.mask_layer);
            mViewBehindMask = view.findViewById(R.id.content_layer);
            mTitleBar = view.findViewById(R.id.title_bar);
            // The subclass layout goes into content_layer and is attached at once, leaving
            // mask_layer and title_bar from the shared layout alongside it.
            inflater.inflate(mainContentLayoutId, mViewBehindMask, true);
            mHideMaskTask = new HideMaskRunnable();
            mContentView = view;
            // initWidget receives the whole wrapper view, not just the subclass layout, and runs
            // only when the view is first built.
            initWidget(mContentView);
            log("onCreateView -- mView rebuild");
        } else {
            // A view can have only one parent, so the cached view is removed from the container it
            // was last added to before it is returned for reattachment.
            if (mContentView.getParent() != null) {
                ((ViewGroup) (mContentView.getParent())).removeView(mContentView);
            }
            log("onCreateView -- mView exist and parent == null");
        }
        return mContentView;
    }

    protected abstract int getContentLayoutId();

    protected abstract void initWidget(View view);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        log("onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        log("onDetach");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        log("onDestroyView");
    }

    protected void log(String msg) {
        AppLogger.i(mTag, msg);
    }

    @Override
    public void onRequestButDenied(int requestCode) {
        ToastUtil.showShortToast(getActivity(), "No permission");
    }

    @Override
    public void onGranted(int requestCode) {

    }

    /**
     * Same filtering as BaseActivity, but the check and the request go through getActivity(), so
     * the fragment must be attached.
     */
    public void requestPermissionResult(String[] permissions, int requestCode) {
        List<String> deniedPermission = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermission.add(permission);
            }
        }
        if (deniedPermission.isEmpty()) {
            onGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(getActivity(), deniedPermission.toArray(new String[deniedPermission.size()]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any refusal reports denial; an empty grantResults array grants nothing and is one too.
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
