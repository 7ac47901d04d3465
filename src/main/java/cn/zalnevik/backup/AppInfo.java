/*
 * Reads the app's package details once, when the singleton is first created, and serves version,
 * label, install time and manifest meta-data from them. getUniqueId picks an identifier through a
 * chain of fallbacks: the configured username, then the device ID when READ_PHONE_STATE is
 * granted, then the Android ID, then the first install time.
 */
package cn.zalnevik.backup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.zalnevik.App;
import cn.zalnevik.h.settings.AppConfig;

/**
 *
 * 应用信息管理
 * 用来获取应用版本信息,首次安装时间
 */

public class AppInfo {
    private static volatile AppInfo instance;

    private Context context;

    private String appLabel;
    private String versionName;
    private int versionCode;
    private long firstInstallTime;

    private AppInfo(){
        context = App.getAppContext();
        // If the package lookup fails, the stack trace is printed and the fields keep their
        // defaults: null strings and zero numbers.
        loadPackageInfo();
    }

    public static AppInfo getInstance() {
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
    }

    private void loadPackageInfo(){

        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo pkgInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = pkgInfo.versionCode;
            versionName = pkgInfo.versionName;
            firstInstallTime = pkgInfo.firstInstallTime;
            appLabel = (String) pkgInfo.applicationInfo.loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * get custom data from manifest config meta
     */
    public String getMetaData(String key){
        String value;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Returns null when the package name is not found.
            value = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            value = null;
        }
        return value;
    }

    public String getUniqueId(){
        String id = AppConfig.getInstance().getUsername();
        // A null or empty username moves on to the fallback chain.
        if (TextUtils.isEmpty(id)){
            id = getFallbackId();
        }
        return id;
    }

    public String getFallbackId(){
        String fallbackId = getImei();
        // Example: without the permission and with the Android ID treated as absent, the result is
        // the install time in milliseconds as a decimal string, such as "1500000000000".
        if (TextUtils.isEmpty(fallbackId)){
            fallbackId = getAndroidId();
            if (TextUtils.isEmpty(fallbackId)) {
                fallbackId = String.valueOf(firstInstallTime);
            }
        }
        return fallbackId;
    }
    public String getAndroidId(){
        // This fixed value is treated as no ID and returned as null, so getFallbackId moves on to
        // the install time.
        final String fake = "9774d56d682e549c";
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return fake.equals(androidId) ? null : androidId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public long getFirstInstallTime(){
        return firstInstallTime;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPackageName(){
        return context.getPackageName();
    }

    /**
     * 有READ_PHONE_STATE权限时返回设备号，否则返回null
     */
    @SuppressLint("HardwareIds")
    public String getImei(){
        // Stays null unless checkSelfPermission returns PERMISSION_GRANTED for READ_PHONE_STATE and a telephony
        // service exists.
        String deviceId = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (tm != null) {
                //取出IMEI
                deviceId = tm.getDeviceId();
            }
        }
        return deviceId;
    }
}
