/*
 * Builds device-identifying strings: the IMEI, Build.SERIAL, a language-country tag from the
 * current locale, and the Wi-Fi MAC address, read in one of three ways depending on the API level.
 * getMac ties these together. It first returns a non-empty value cached through AppSp. Otherwise
 * it picks a MAC source by SDK version, falls back to a random UUID, removes the colons and stores
 * the result, so later calls return the same string. Most failures become an empty string, but
 * getMacDefault returns null when there is no connection info.
 */
package com.miratix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miratix.manager.AppSp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {

    /**
     * 获取设备唯一标识
     */
    @SuppressLint("MissingPermission")
    public static String getIMEI(Context ctx) {
        // getDeviceId throws a SecurityException without phone-state permission; the catch turns
        // that, and any other exception, into "".
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            if (tm != null) {
                imei = tm.getDeviceId();
            }
            // A missing telephony service and a null device id both end as "".
            if (imei == null) {
                imei = "";
            }
        } catch (Exception e) {
            return "";
        }
        return imei;
    }

    /**
     * 获取设备唯一标识
     */
    public static String getDeviceSN() {
        return Build.SERIAL;
    }

    /**
     * 获取语言
     */
    public static String getLanguage(Context ctx) {
        if (null == ctx) {
            return "";
        }
        Locale locale;
        // From N on, the first entry of the configured LocaleList is used; earlier versions read
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = ctx.getResources().getConfiguration().getLocales();
            locale = localeList.get(0);
        } else {
            locale = ctx.getResources().getConfiguration().locale;
        }
        // Gives e.g. "en-US"; a locale with no country gives "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * 获取mac地址
     */
    @SuppressLint("HardwareIds")
    public static String getMacDefault(Context context) {
        if (null == context) {
            return "";
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This path returns null rather than "" when there is no connection info; getMac treats
        // both the same through TextUtils.isEmpty.
        if (info == null) {
            return null;
        }
        String macAddress = info.getMacAddress();
        // Uses the English locale so the hex letters are uppercased the same way under any default
        // locale.
        if (macAddress != null && !macAddress.isEmpty()) {
            macAddress = macAddress.toUpperCase(Locale.ENGLISH);
        }
        if (macAddress == null) {
            macAddress = "";
        }
        return macAddress;
    }

    public static String getMacAddress() {
        String WifiAddress = "";
        String line = "";
        try {
            // Reads the address from the sysfs file through a cat process; an IOException leaves
            // the result as "".
            Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            InputStreamReader isr = new InputStreamReader(process.getInputStream());
            LineNumberReader lnr = new LineNumberReader(isr);

            // 只取第一行
            while (line != null) {
                line = lnr.readLine();
                if (line != null) {
                    WifiAddress = line.trim();
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return WifiAddress;
    }


    public static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                // Only the interface named wlan0 is used; if none exists the loop ends and "" is
                // returned.
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                // A null hardware address on wlan0 returns "" at once, without looking at other
                // interfaces.
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, e.g. 0x0A then -1
                    // give "0A:FF:", and the trailing colon is removed below.
                    res1.append(String.format("%02X:", b));
                }

                if (!TextUtils.isEmpty(res1)) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取mac地址
     */
    public static String getMac(Context context) {
        // A stored non-empty value wins, so later calls skip the hardware lookup and the UUID
        // fallback.
        String mac = AppSp.getInstance(context).getAppUUID();
        if (!"".equals(mac)) {
            return mac;
        }

        // Below M it uses WifiManager, from N on it enumerates network interfaces, and on M itself
        // it reads the sysfs file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mac = getMacDefault(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mac = getMacFromHardware();
        } else {
            mac = getMacAddress();
        }

        // Falls back to a random 32-character hex UUID when no address was found (empty or null).
        if (TextUtils.isEmpty(mac)) {
            UUID uuid = UUID.randomUUID();
            mac = uuid.toString().replace("-", "");
        }

        // e.g. "0A:FF:..." becomes "0AFF..."; the UUID fallback already has no colons.
        if (mac != null && mac.contains(":")) {
            mac = mac.replace(":", "");
        }

        // Stored even when it is a random UUID, so that same UUID is returned from then on.
        AppSp.getInstance(context).setAppUUID(mac);

        return mac;
    }
}
