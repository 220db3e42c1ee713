/*
 * Stand-in for BGA QRCode's utility class: the library is not served by a registry. Only the dp to
 * pixel conversion the app calls.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.TypedValue;

public class BGAQRCodeUtil {
    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics());
    }
}
