/*
 * Full-screen viewer for one image whose URL and name come from the extras set by enter(). A tap
 * on the image closes it, the download icon queues the URL with the system DownloadManager into
 * the public Downloads folder, and share sends the URL as plain text. onCreate reads the extras
 * before loading the picture, so url is set when the load starts.
 */
package com.miratix.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.manager.ThreadManager;
import com.miratix.manager.UIHelper;
import com.miratix.utils.ToastUtil;

public class ImageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys written by enter() and read by handleIntent.
     */
    public static final String EXTRA_STR_URL = "extra_url";
    public static final String EXTRA_STR_NAME = "extra_name";

    private ImageView ivMain;
    private ImageView ivDownload;
    private String url;
    private String name;
    private ImageView ivShare;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCommonStyleContentView(R.layout.activity_image, false);
        initView();
        // Must run before loadPicSafely below, which needs url.
        handleIntent();
        UIHelper.loadPicSafely(mContext, url, -1, ivMain);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        url = intent.getStringExtra(EXTRA_STR_URL);
        name = intent.getStringExtra(EXTRA_STR_NAME);
    }

    public void shareTo() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        intent.putExtra(Intent.EXTRA_TITLE, name);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(Intent.createChooser(intent, getString(R.string.str_choose)));
    }

    private void initView() {
        ivMain = findViewById(R.id.iv_main);
        ivMain.setOnClickListener(this);
        ivDownload = findViewById(R.id.iv_download);
        ivDownload.setOnClickListener(this);
        ivShare = findViewById(R.id.iv_share);
        ivShare.setOnClickListener(this);
    }

    /**
     * Packs name and url into the extras and starts the viewer from the given context.
     */
    public static void enter(Context context, String name, String url) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra(EXTRA_STR_NAME, name);
        intent.putExtra(EXTRA_STR_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_main:
                finish();
                break;
            case R.id.iv_download:
                DownloadManager dm = (DownloadManager) getApplication().getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The file is saved under name in the public Downloads folder, and the same name
                // is used as the notification title.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                request.setTitle(name);
                request.setDescription(getString(R.string.str_downloading));
                // Allows download over both Wi-Fi and mobile networks; the notification stays
                // after completion.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                dm.enqueue(request);
                ToastUtil.showLongToast(mContext, getString(R.string.str_downloading));
                // 防止重复点击，5秒后恢复
                v.setEnabled(false);
                // Re-enables the same button after 5000 ms, on the UI thread.
                ThreadManager.executeOnUiThreadDelay(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 5000L);
                break;
            case R.id.iv_share:
                shareTo();
            default:
                break;
        }
    }
}
