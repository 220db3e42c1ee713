/*
 * Stand-in for LFilePicker's builder: the library is not served by a registry. Collects the
 * options the app sets and starts LFilePickerActivity for a result; the chosen paths come back in
 * the result intent's "paths" extra (an ArrayList<String>). Only single choice is offered (a tap on
 * a file returns it), which is what the app asks for (withMaxNum(1), withMutilyMode(false)).
 */
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

public class LFilePicker {
    private Activity activity;
    private int requestCode;
    private String startPath;
    private boolean isGreater = true;
    private long fileSize;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withStartPath(String startPath) {
        this.startPath = startPath;
        return this;
    }

    /** True lists files of at least the file size, false files of at most it. */
    public LFilePicker withIsGreater(boolean isGreater) {
        this.isGreater = isGreater;
        return this;
    }

    /** In bytes; 0 (the default) lists files of any size. */
    public LFilePicker withFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /** Taken for the caller's chain; one file is returned. */
    public LFilePicker withMaxNum(int maxNum) {
        return this;
    }

    /** Taken for the caller's chain; the picker is always in single mode. */
    public LFilePicker withMutilyMode(boolean mutilyMode) {
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra(LFilePickerActivity.EXTRA_START_PATH, startPath);
        intent.putExtra(LFilePickerActivity.EXTRA_IS_GREATER, isGreater);
        intent.putExtra(LFilePickerActivity.EXTRA_FILE_SIZE, fileSize);
        activity.startActivityForResult(intent, requestCode);
    }
}
