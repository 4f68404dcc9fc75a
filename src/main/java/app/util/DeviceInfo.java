/*
 * Provides one shared object for describing the device and the installed app. It reports a
 * human-readable device name, the hardware model and the app's version name. getDeviceName reads
 * the context held by AccountManager, so that context must already be set before it is called.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import core.AccountManager;

public class DeviceInfo {
    public final String preferenceKey;
    private final String cacheSubdir;
    private final String fileSuffix;

    /**
     * Uses the holder idiom: INSTANCE is built when this nested class is first used, which happens
     * on the first getInstance call, and the JVM makes that initialization thread-safe.
     */
    private abstract static class InstanceHolder {
        private static final DeviceInfo INSTANCE = new DeviceInfo();

        static DeviceInfo getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as it is; null or empty input gives
     * "", and for example "abc x1" becomes "Abc x1".
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static DeviceInfo getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 获取设备名
     * @return 设备名
     */
    public String getDeviceName() {
        // From API 25 on, the result is the device name stored in global settings, which can be
        // null if no value is stored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ContentResolver cr = AccountManager.getInstance().getContext().getContentResolver();
            return Settings.Global.getString(cr, Settings.Global.DEVICE_NAME);
        } else {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // The check is case-sensitive. With manufacturer "abc" and model "abc X1" the result
            // is "Abc X1", and with model "X1" the result is also "Abc X1".
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }
    }

    /**
     * 获取手机型号
     * @return 手机型号
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取包版本号
     * @return 包版本号
     */
    public String getAppVersion(Context mContext) {
        // Looks up this app's own package. If the lookup fails, the error is logged and the result
        // is "" instead of an exception.
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLog.log("获取版本号错误");
        }
        String version = "";
        if (info != null) {
            version = info.versionName;
        }
        return version;
    }

    /**
     * Private, so the holder's INSTANCE is the only object of this class.
     */
    private DeviceInfo() {
        preferenceKey = "SHARE_PREFERCE_DEVICE_ID";
        cacheSubdir = "aray/cache/devices";
        fileSuffix = ".DEVICES";
    }
}
