/*
 * Supplies the guide library with a hint view that shows a message and an operation label, placed
 * relative to the highlighted target. The anchor and horizontal offset come from the constructor.
 * The vertical offset follows from the anchor, and the hint aligns to the end.
 */
package com.miratix.widget.guide;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.binioter.guideview.Component;
import com.miratix.R;

public class MultiComponent implements Component {
    private String text;
    private String opText;
    private int anchor;
    private int xOffset;
    private View.OnClickListener listener;

    public MultiComponent(String text,String opText,int anchor,int xOffset, View.OnClickListener listener){
        this.text = text;
        this.opText = opText;
        this.anchor = anchor;
        this.xOffset = xOffset;
        this.listener = listener;
    }
    @Override
    public View getView(LayoutInflater inflater) {
        View ll = inflater.inflate(R.layout.layout_guide_hint, null);
        TextView tv= ll.findViewById(R.id.tv_content);
        TextView op = ll.findViewById(R.id.tv_operation);
        tv.setText(text);
        op.setText(opText);
        // The listener is set on the root of the inflated layout, so a tap anywhere on the hint
        // triggers it, not only a tap on the operation label.
        ll.setOnClickListener(listener);
        return ll;
    }

    @Override
    public int getAnchor() {
        return this.anchor;
    }

    @Override
    public int getXOffset() {
        return xOffset;
    }

    @Override
    public int getYOffset() {
        // An anchor above the target moves the hint up by 20; every other anchor moves it down by 20.
        if(this.anchor == ANCHOR_TOP) {
            return -20;
        }else{
            return 20;
        }
    }

    @Override
    public int getFitPosition() {
        return FIT_END;
    }
}
