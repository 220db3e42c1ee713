/*
 * EditText that reports each text context menu action id, such as cut, copy or paste, to an
 * optional listener before the normal handling runs.
 */
package com.miratix.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * provide {@link MenuOpListener} for onTextContextMenuItem
 *
 */
public class MenuOpListenableEditText extends AppCompatEditText {

    private MenuOpListener menuOpListener;

    public MenuOpListenableEditText(Context context) {
        super(context);
    }

    public MenuOpListenableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (menuOpListener != null){
            // Called before the base class acts, so the listener sees the id while the text is
            // still unchanged.
            menuOpListener.onMenuOp(id);
        }
        return super.onTextContextMenuItem(id);
    }

    public void setMenuOpListener(MenuOpListener menuOpListener) {
        this.menuOpListener = menuOpListener;
    }

    public interface MenuOpListener{
        void onMenuOp(int menuId);
    }

}
