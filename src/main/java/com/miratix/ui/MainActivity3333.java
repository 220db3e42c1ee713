/*
 * Shows a demo layout and passes every activity result to a PickImgHelper bound to this activity,
 * so that image picks it starts can return here.
 */
package com.miratix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.base.BaseActivity;
import com.miratix.manager.PickImgHelper;

public class MainActivity3333 extends BaseActivity {
    private PickImgHelper pickImgHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo1_main);
        pickImgHelper = new PickImgHelper(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding after super lets PickImgHelper handle the request codes it issued.
        pickImgHelper.receiveActivityResult(requestCode, resultCode, data);
    }

    public void onGoClick(View view) {
    }
}
