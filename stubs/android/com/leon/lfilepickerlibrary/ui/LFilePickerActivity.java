/*
 * Stand-in for LFilePicker's picker screen: the library is not served by a registry. Built in code
 * (no layout resources): the current folder's path above a list of its folders (marked with a
 * trailing "/") and of its files that pass the size filter. A tap on a folder opens it, ".." goes
 * back up (not above the start path), a tap on a file finishes with RESULT_OK and the file's path
 * as the only entry of the "paths" extra. Back cancels.
 */
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LFilePickerActivity extends Activity {
    public static final String EXTRA_START_PATH = "startPath";
    public static final String EXTRA_IS_GREATER = "isGreater";
    public static final String EXTRA_FILE_SIZE = "fileSize";
    public static final String RESULT_PATHS = "paths";

    private static final String UP = "..";

    private File startDir;
    private File currentDir;
    private boolean isGreater;
    private long fileSize;
    private TextView tvPath;
    private ArrayAdapter<String> adapter;
    /** The entries of the list, in the adapter's order; null for the ".." entry. */
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        startDir = new File(intent.getStringExtra(EXTRA_START_PATH));
        isGreater = intent.getBooleanExtra(EXTRA_IS_GREATER, true);
        fileSize = intent.getLongExtra(EXTRA_FILE_SIZE, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        tvPath = new TextView(this);
        root.addView(tvPath, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClicked(entries.get(position));
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        showDir(startDir);
    }

    private void onEntryClicked(File entry) {
        if (entry == null) {
            showDir(currentDir.getParentFile());
        } else if (entry.isDirectory()) {
            showDir(entry);
        } else {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(entry.getAbsolutePath());
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(RESULT_PATHS, paths));
            finish();
        }
    }

    private void showDir(File dir) {
        currentDir = dir;
        tvPath.setText(dir.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        if (!dir.equals(startDir)) {
            entries.add(null);
            names.add(UP);
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                } else if (passesSize(file)) {
                    entries.add(file);
                    names.add(file.getName());
                }
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private boolean passesSize(File file) {
        if (fileSize <= 0) {
            return true;
        }
        return isGreater ? file.length() >= fileSize : file.length() <= fileSize;
    }
}
