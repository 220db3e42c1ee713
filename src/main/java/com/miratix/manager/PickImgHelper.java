package com.miratix.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.miratix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take a photo or pick one from the album, optionally crops it, and hands the path
 * of a local copy to the listener (null when the user cancels). The activities are started from
 * the Activity or Fragment given to the constructor, so that object's onActivityResult must pass
 * every result to receiveActivityResult; results with other request codes are ignored. Files go
 * to files/pick/, shared with the camera and the cropper through the app's FileProvider.
 */
public class PickImgHelper {
    private static final String TAG = "PickImgHelper";
    private static final String AUTHORITY = "com.miratix.fileprovider";
    private static final String ACTION_CROP = "com.android.camera.action.CROP";

    private static final int REQUEST_CODE_CAPTURE = 0x3A01;
    private static final int REQUEST_CODE_ALBUM = 0x3A02;
    private static final int REQUEST_CODE_CROP = 0x3A03;

    private final Activity activity;
    private final Fragment fragment;

    private boolean cropAfterCapture = true;
    private boolean cropAfterAlbum = true;

    private int cropWidth;
    private int cropHeight;
    private OnPickResultListener listener;

    private File captureFile;
    private File cropFile;

    public interface OnPickResultListener {
        /**
         * @param filePath a local image file, or null when the user cancelled or it failed
         */
        void onPickResult(String filePath);
    }

    public PickImgHelper(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    /**
     * Results come back to the fragment's onActivityResult.
     */
    public PickImgHelper(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /**
     * Whether a taken photo and an album pick are cropped; both are by default.
     */
    public void setNeedCrop(boolean cropAfterCapture, boolean cropAfterAlbum) {
        this.cropAfterCapture = cropAfterCapture;
        this.cropAfterAlbum = cropAfterAlbum;
    }

    /**
     * Shows the two choices; width and height are the crop's output size in px.
     */
    public void showPickImgDialog(int width, int height, OnPickResultListener listener) {
        this.cropWidth = width;
        this.cropHeight = height;
        this.listener = listener;
        Context context = getContext();
        String[] items = {context.getString(R.string.pick_img_take_photo),
                context.getString(R.string.pick_img_from_album)};
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startCapture();
                        } else {
                            startAlbum();
                        }
                    }
                })
                .show();
    }

    public void receiveActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE:
                if (resultCode == Activity.RESULT_OK && captureFile != null && captureFile.length() > 0) {
                    onImageReady(captureFile, cropAfterCapture);
                } else {
                    deliver(null);
                }
                break;
            case REQUEST_CODE_ALBUM:
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    File copy = copyToLocal(data.getData());
                    if (copy != null) {
                        onImageReady(copy, cropAfterAlbum);
                    } else {
                        deliver(null);
                    }
                } else {
                    deliver(null);
                }
                break;
            case REQUEST_CODE_CROP:
                if (resultCode == Activity.RESULT_OK && cropFile != null && cropFile.length() > 0) {
                    deliver(cropFile.getAbsolutePath());
                } else {
                    deliver(null);
                }
                break;
            default:
                break;
        }
    }

    private void startCapture() {
        captureFile = newPickFile("IMG_", "jpg");
        Uri uri = FileProvider.getUriForFile(getContext(), AUTHORITY, captureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(intent, REQUEST_CODE_CAPTURE);
    }

    private void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startForResult(intent, REQUEST_CODE_ALBUM);
    }

    /**
     * Crops when wanted and some app handles the crop intent; otherwise the image itself is the
     * result.
     */
    private void onImageReady(File image, boolean crop) {
        if (!crop) {
            deliver(image.getAbsolutePath());
            return;
        }
        Context context = getContext();
        cropFile = newPickFile("CROP_", "jpg");
        Uri source = FileProvider.getUriForFile(context, AUTHORITY, image);
        Uri output = FileProvider.getUriForFile(context, AUTHORITY, cropFile);
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", cropWidth);
        intent.putExtra("aspectY", cropHeight);
        intent.putExtra("outputX", cropWidth);
        intent.putExtra("outputY", cropHeight);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags cover the data URI and the clip's URI, so the cropper may write the output.
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Log.w(TAG, "no app can crop; using the image uncropped");
            deliver(image.getAbsolutePath());
            return;
        }
        startForResult(intent, REQUEST_CODE_CROP);
    }

    /**
     * Copies the picked content into files/pick/, keeping its type's extension (jpg if unknown).
     */
    private File copyToLocal(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File file = newPickFile("IMG_", TextUtils.isEmpty(ext) ? "jpg" : ext);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "cannot copy " + uri, e);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The prefix keeps a crop output apart from its source even when both are made in the same
     * millisecond.
     */
    private File newPickFile(String prefix, String ext) {
        File dir = new File(getContext().getFilesDir(), "pick");
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + "." + ext);
    }

    private void deliver(String path) {
        if (listener != null) {
            listener.onPickResult(path);
        }
    }

    private Context getContext() {
        return fragment != null ? fragment.requireContext() : activity;
    }

    private void startForResult(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
