/*
 * Masked popup that shows a QR code, either for a shared card with a title image and title text,
 * or for a profile with no title. Each setData fills the text views at once. It then encodes the
 * given URL into a bitmap on a worker thread through ThreadManager and posts the finished image
 * back to the UI thread, because views may only be touched there.
 */
package com.miratix.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.miratix.R;
import com.miratix.manager.ThreadManager;
import com.miratix.manager.UIHelper;

public class QrDisplayWindow extends BasePopupWindow implements View.OnClickListener {

    private ImageView ivClose;
    private ImageView ivQr;
    private ImageView ivTitle;
    private TextView tvTitle, tvHint;

    public QrDisplayWindow(Context context) {
        super(context, R.layout.window_qr_display);
        initView(getContentView());
        setNeedMask(true);
    }

    private void initView(View contentView) {
        ivClose = contentView.findViewById(R.id.iv_close);
        ivQr = contentView.findViewById(R.id.iv_qr);
        ivTitle = contentView.findViewById(R.id.iv_title);
        tvTitle = contentView.findViewById(R.id.tv_title);
        tvHint = contentView.findViewById(R.id.tv_hint);

        ivClose.setOnClickListener(this);
    }

    /**
     * Card mode: shows the title image and the card hint, loads the title image from titleUrl,
     * then encodes shareUrl at a size of 114 dp converted to pixels.
     */
    public void setData(String titleUrl, String title, String shareUrl) {
        ivTitle.setVisibility(View.VISIBLE);
        tvHint.setText(R.string.scan_card_qrcode_desc);
        UIHelper.loadPicSafely(context, titleUrl, -1, ivTitle);
        tvTitle.setText(title);
        ThreadManager.executeOnSubThread(new Runnable() {
            @Override
            public void run() {
                // Encoding runs off the UI thread; the bitmap is handed to executeOnUiThread
                // rather than set here, because views belong to the UI thread.
                Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(shareUrl, BGAQRCodeUtil.dp2px(context, 114));
                ThreadManager.executeOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivQr.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    public void setData(String profileUrl) {
        // Profile mode hides the title image and clears any title text an earlier card call left,
        // so a reused window shows no stale title.
        ivTitle.setVisibility(View.GONE);
        tvTitle.setText("");
        tvHint.setText(R.string.scan_profile_qrcode_desc);
        ThreadManager.executeOnSubThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(profileUrl, BGAQRCodeUtil.dp2px(context, 114));
                ThreadManager.executeOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivQr.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            dismiss();
        }
    }
}
