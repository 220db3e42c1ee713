/*
 * Inflates a layout into this FrameLayout to build a title bar, then fills in its background,
 * title and two side slots from XML attributes or setters; each slot holds an icon button and a
 * text label. Both constructors call init first, which caches the child views, so every attribute
 * read and every setter depends on it having run. The left icon button gets a default click
 * handler: it looks up a public onBack(View) on the hosting context by reflection and falls back
 * to onBackPressed when the context is an Activity. On KitKat and later, a filler view is sized to
 * the status bar height.
 */
package com.miratix.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miratix.R;
import com.miratix.utils.DisplayUtil;

import java.lang.reflect.Method;

/**
 * 标题栏
 */
public class AppTitleBar extends FrameLayout{

    /**
     * Child views looked up once in init. The setters for each side show either the icon button or
     * the text view and hide the other.
     */
    private ImageButton mIbtRight;
    private TextView mTvTitle;
    private RelativeLayout mRoot;
    private ImageButton mIbtLeft;
    private View mVFilling;
    private TextView mTvRight;
    private TextView mTvLeft;

    public AppTitleBar(@NonNull Context context) {
        super(context);
        init();
    }

    public AppTitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();

        // Attributes are read after init because their values are applied to the inflated
        // children. The array is recycled at the end.
        TypedArray tArray = getContext().obtainStyledAttributes(attrs,R.styleable.AppTitleBar);
        // -1 marks a missing attribute, so any colour whose int value equals -1 is handled as if
        // none were given and the layout's own background stays.
        int bgColor = tArray.getColor(R.styleable.AppTitleBar_atb_background,-1);
        if (bgColor != -1){
            mRoot.setBackgroundColor(bgColor);
        }

        String title = tArray.getString(R.styleable.AppTitleBar_atb_title);

        // A missing or empty title shows the app name instead.
        if(!TextUtils.isEmpty(title)){
            mTvTitle.setText(title);
        }else{
            mTvTitle.setText(R.string.app_name);
        }

        // An icon button is made visible only when an icon is given; otherwise it keeps the
        // visibility set in the layout.
        Drawable rightIcon = tArray.getDrawable(R.styleable.AppTitleBar_atb_rightIcon);
        if (rightIcon!=null) {
            mIbtRight.setVisibility(View.VISIBLE);
            mIbtRight.setImageDrawable(rightIcon);
        }

        Drawable leftIcon = tArray.getDrawable(R.styleable.AppTitleBar_atb_leftIcon);
        if (leftIcon!=null) {
            mIbtLeft.setVisibility(View.VISIBLE);
            mIbtLeft.setImageDrawable(leftIcon);
        }
        tArray.recycle();
    }

    private void init(){
        // Passing true attaches the inflated tree to this view, so the findViewById calls below
        // search it.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_title_bar, this, true);
        mTvTitle = findViewById(R.id.tv_title);
        mTvLeft = findViewById(R.id.tv_left);
        mTvRight = findViewById(R.id.tv_right);
        mIbtLeft = findViewById(R.id.ibt_left);
        mIbtRight = findViewById(R.id.ibt_right);
        mRoot = findViewById(R.id.root);
        mVFilling = findViewById(R.id.v_filling);
        // In the layout editor, the reflective back handler and the status bar sizing are skipped,
        // and only the view references are set.
        if (isInEditMode()){
            return;
        }
        mIbtLeft.setOnClickListener(new OnClickListener() {

            // calls the context's onBack(View) if present, otherwise falls back to onBackPressed
            private String handlerName = "onBack";
            // Kept once a lookup succeeds and reused afterwards. A failed lookup leaves it null,
            // so the lookup runs again on each later click.
            private Method mHandler;

            @Override
            public void onClick(View v) {

                if(mHandler == null) {
                    try {
                        // getMethod finds only public methods, inherited ones included, that take
                        // exactly one View parameter.
                        mHandler = getContext().getClass().getMethod(handlerName,View.class);
                    } catch (NoSuchMethodException e) {
                        Context context = getContext();
                        if (context instanceof Activity){
                            ((Activity)context).onBackPressed();
                        }
                        return;
                    }
                }

                try {
                    // The title bar itself, not the clicked button, is passed as the View
                    // argument. Any failure, including an exception thrown inside onBack (wrapped
                    // by invoke), falls back to onBackPressed.
                    mHandler.invoke(getContext(),AppTitleBar.this);
                } catch (Exception e) {
                    Context context = getContext();
                    if (context instanceof Activity){
                        ((Activity)context).onBackPressed();
                    }
                }
            }
        });

        // Makes the filler as tall as the status bar. The cast requires the filler's parent in the
        // layout to be a RelativeLayout.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVFilling.getLayoutParams();
            layoutParams.height = DisplayUtil.getStatusBarHeight(getContext());
            mVFilling.setLayoutParams(layoutParams);
        }
    }



    public void setTitleText(CharSequence text){
        mTvTitle.setText(text);
    }

    public void setTitleText(int text){
        mTvTitle.setText(text);
    }

    /**
     * Switches the right slot to its icon button and hides the text. A res of -1 keeps the current
     * image. The listener replaces any earlier one, and null clears it.
     */
    public void setRightBtn(int res,View.OnClickListener listener){
        mTvRight.setVisibility(View.GONE);
        if (res != -1)
        mIbtRight.setImageResource(res);
        mIbtRight.setVisibility(View.VISIBLE);
        mIbtRight.setOnClickListener(listener);
    }

    public int getRightTextId(){
        return mTvRight.getId();
    }

    /**
     * Switches the right slot to text and hides the icon button. Null text, a colour of -1 and a
     * null listener each leave the current value unchanged, so one aspect can be changed at a
     * time.
     */
    public void setRightText(String text,View.OnClickListener listener,int textColor){
        mIbtRight.setVisibility(View.GONE);
        mTvRight.setVisibility(View.VISIBLE);
        if (text != null){
            mTvRight.setText(text);
        }
        if (textColor != -1){
            mTvRight.setTextColor(textColor);
        }
        if (listener!=null){
            mTvRight.setOnClickListener(listener);
        }
    }

    /**
     * Mirrors setRightText for the left slot. Hiding the icon button also removes access to the
     * default back handler attached to it in init.
     */
    public void setLeftText(String text,View.OnClickListener listener,int textColor){
        mIbtLeft.setVisibility(View.GONE);
        mTvLeft.setVisibility(View.VISIBLE);
        if (text != null){
            mTvLeft.setText(text);
        }
        if (textColor != -1){
            mTvLeft.setTextColor(textColor);
        }
        if (listener!=null){
            mTvLeft.setOnClickListener(listener);
        }
    }

    /**
     * Setting a listener here replaces the reflective back handler installed in init.
     */
    public void setLeftBtn(int res,View.OnClickListener listener){
        mTvLeft.setVisibility(View.GONE);
        if (res != -1)
            mIbtLeft.setImageResource(res);
        mIbtLeft.setVisibility(View.VISIBLE);
        mIbtLeft.setOnClickListener(listener);
    }

    public void setTitleBarBackground(int bgColor){
        mRoot.setBackgroundColor(bgColor);
    }

    public void setTitleTextColor(int textColor){
        mTvTitle.setTextColor(textColor);
    }
}
