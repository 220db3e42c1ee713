/*
 * Shows toasts on the UI thread while suppressing a repeat of the same text for five seconds after
 * it was shown.
 */
package com.miratix.utils;

import android.content.Context;
import android.widget.Toast;

import com.miratix.manager.ThreadManager;

public class ToastUtil {
    private static boolean sValid = true;
    private static boolean sIsShowing;
    private static CharSequence sLastText = "";

    private static final long INTERVAL_BETWEEN_SAME_TEXT = 5000;

    private static void showToast(final Context context, final CharSequence text, final int duration) {
        if (sValid) {
            // Same text is dropped until the delayed runnable clears sLastText 5000 ms later, e.g.
            // "Saved" at 0 s shows, at 2 s is dropped, at 6 s shows; a different text in between
            // replaces sLastText, so the earlier text can show again sooner.
            if (sLastText == null || !sLastText.equals(text)) {
                sLastText = text;
                ThreadManager.executeOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, duration).show();
                    }
                });
                //同样的text 间隔多长才弹
                ThreadManager.getUiThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears only if this text is still the latest, so an older timer does not
                        // reopen a newer text's window.
                        if (sLastText != null && sLastText.equals(text)) {
                            sLastText = null;
                        }
                    }
                }, INTERVAL_BETWEEN_SAME_TEXT);
            }
        }
    }

    public static void showShortToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void showDBGToast(Context context, CharSequence text) {
    }
}
