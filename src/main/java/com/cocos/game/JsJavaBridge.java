/*
 * Static bridge between the game's script layer and Android, built around the current
 * AppActivity.instance. init fills the version and package fields, then clears stale downloaded
 * resources and registers one callback that routes each script key to a PlatformSDK call.
 * emitEvent sends messages the other way. The rest are helpers for network state, URLs, toasts,
 * APK install and external storage. Most helpers return a default when no activity is set, but
 * init and getNetState need one.
 */
package com.cocos.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cocos.lib.JsbBridge;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class JsJavaBridge {
    private static final String TAG = "JsJavaBridge";

    public static String version = "1.0.0";

    /**
     * Stays 0 until init runs; checkVersion compares the stored launch code against this value.
     */
    public static int versionCode = 0;

    public static String packageName = "";

    /**
     * Cache for getLocalIpAddress. An empty string means no lookup has been made yet, so a lookup
     * that returns empty is repeated on the next call.
     */
    static String hostIpAddress = "";

    /**
     * Set from the logout message: any nonzero "isCB" gives true, and 0 gives false.
     */
    static boolean isLogoutCB = true;

    private static void setPushTags(Context context, String tag, int type) {

    }

    private static void bindPushAlias(Context context, String alias, String aliasType) {

    }

    private static void bindPushDeleteAlias(Context context, String alias, String aliasType) {

    }

    /**
     * Order matters: versionCode and packageName must be filled before checkVersion, because it
     * compares against the first and builds the folder path from the second. Needs
     * AppActivity.instance to be set, or the keep-screen-on call throws.
     */
    public static void init() {
        version = getVersion();
        versionCode = getVersionCode();
        packageName = getPackageName();
        checkVersion();
        AppActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // JS calls into native
        JsbBridge.setCallback((key, jsonStr) -> {
            Log.i(TAG, " --->>> onScript:  key=" + key + "   jsonStr=  " + jsonStr);
            // Messages that arrive while no activity is set are dropped, since many handlers below
            // use it.
            if (AppActivity.instance == null) return;
            try {
                // A blank payload gives null jsonData. Keys that read fields from it (logout,
                // alert, copyClipboard) then throw, and the catch below logs the error.
                JSONObject jsonData = jsonStr.isBlank() ? null : new JSONObject(jsonStr);
                        switch (key) {
                            case "init":PlatformSDK.init();break;
                            case "login":PlatformSDK.loginSDK();break;
                            case "logout":
                                // For example, {"isCB":1} sets the flag true before logoutSDK is
                                // called.
                                isLogoutCB  = jsonData.getInt("isCB")!=0;
                                PlatformSDK.logoutSDK();break;
                            case "pay": PlatformSDK.pay(jsonData);break;
                            case "commitUserInfo": PlatformSDK.commitUserInfo(jsonData);break;
                            case "showExit":PlatformSDK.showExit();break;
                            case "doExit":PlatformSDK.doExit();break;
                            // toastType goes straight to Toast as its duration: 0 is LENGTH_SHORT
                            // and 1 is LENGTH_LONG.
                            case "alert":  showToast(jsonData.getString("msg"),jsonData.getInt("toastType"));break;
                            case "copyClipboard": PlatformSDK.copyClipboard(jsonData.getString("content"));break;
                            case "playAd":PlatformSDK.playAd(jsonData);break;
                            case "initAd":PlatformSDK.initAd(jsonData);break;
                            case "showCService":PlatformSDK.showCService();break;
                            case "switchAccount":PlatformSDK.switchAccount();break;
                            case "linkAccount":PlatformSDK.linkAccount(jsonData);break;
                            case "getLinkedList":PlatformSDK.getLinkedList();break;
                            case "showAppRating":PlatformSDK.showAppRating();break;
                            // Unknown keys are only logged; nothing is sent back to the script.
                            default:
                                Log.e(JsJavaBridge.TAG,"not find jsb key="+key);
                        }
            } catch (Exception e) {
                // Parse errors, missing fields and handler exceptions all end here and are not
                // rethrown out of the callback.
                Log.e(JsJavaBridge.TAG, "--->>> onScript Exception error:  ", e);
            }
        });
    }

    // native calls into JS
    public static void emitEvent(String key) {
        // Sends the key with no payload; the log shows an empty jsonStr.
        JsbBridge.sendToScript(key);
        Log.i(TAG, "emitEvent  key== " + key + "   jsonStr == ");
    }

    public static void emitEvent(String key, String jsonStr) {
        JsbBridge.sendToScript(key, jsonStr);
        Log.i(TAG, "emitEvent  key== " + key + "   jsonStr == " + jsonStr);
    }


    public static String getLocalIpAddress() {
        // The address is resolved once and then reused, even if the network changes later.
        if (hostIpAddress.isEmpty()) hostIpAddress = NetworkAddresses.getIPAddress(AppActivity.instance);
        return hostIpAddress;
    }

    /**
     * Does nothing without an activity. The stored code defaults to 1, so on a first launch of
     * version code 1 nothing is deleted, while a first launch of code 5 clears the folder. The
     * current code is written on every run.
     */
    public static void checkVersion() {
        if (AppActivity.instance != null) {
            SharedPreferences sp = AppActivity.instance.getSharedPreferences("UserAppInfo", Context.MODE_PRIVATE);
            int version = sp.getInt("app_ver_code", 1);
            if (version != versionCode) {
                // Clears downloaded resources under files/update_res when the installed version
                // code differs from the one recorded at the last launch.
                AppCacheManager.deleteFolderFile("/data/data/" + packageName + "/files/update_res", false);
            }
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("app_ver_code", versionCode);
            // apply commits asynchronously, so the new code may not be on disk yet when this
            // returns.
            editor.apply();
        }
    }
    public static void restartApp(){
        PlatformSDK.restart();
    }

    public static void openURL(String url) {
        if (AppActivity.instance == null) return;
        // Uri.parse does not validate the string; a malformed URL still produces an intent.
        Uri webAddress = Uri.parse(url);
        Intent browser = new Intent(Intent.ACTION_VIEW, webAddress);
        safedk_AppActivity_startActivity_f753efa811341288915b30985e71d6af(AppActivity.instance, browser);
    }

    public static void showToast(final String msg,int toastType) {
        if (AppActivity.instance == null) return;
        // Posting to the UI thread lets callers on any thread show the toast.
        AppActivity.instance.runOnUiThread(() ->{
            Toast.makeText(AppActivity.instance, msg, toastType).show();
        });
    }
    @SuppressLint("WifiManagerLeak")
    public static int getNetState() {
        // Returns 0 when there is no usable network, or when the lookup throws (including null
        // active network info), 2 when the active network is Wi-Fi, and 1 otherwise.
        int netType = 0;
        // Needs AppActivity.instance to be set.
        ConnectivityManager connManager = (ConnectivityManager) AppActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            boolean present;
            boolean wifi;
            try {
                present = connManager.getActiveNetworkInfo().isAvailable();
                wifi = connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
            } catch (Exception e) {
                return 0;
            }

            if (!present) return 0;

            // 2 needs the active network to be Wi-Fi; an enabled Wi-Fi radio alone is not enough.
            WifiManager wifiManager =  (WifiManager) AppActivity.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // If Wi-Fi is the active type but the radio state is not ENABLED, the result falls
            // back to 1.
            if (wifi && wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                netType = 2;
            } else {
                netType = 1;
            }
        }
        return netType;
    }

    public static String getPackageName() {
        // Returns an empty string, not null, when no activity is set.
        if (AppActivity.instance == null) return "";
        return AppActivity.instance.getPackageName();
    }

    /**
     * Returns "" when the package lookup fails or no activity exists.
     */
    public static String getVersion() {
        if (AppActivity.instance == null) return "";
        String ver = "";
        try {
            PackageInfo packageInfo = AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0);
            ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG,"包信息获取错误： ",e);
        }
        return ver;
    }

    /**
     * Returns 0 when the lookup fails or no activity exists. Reads the int versionCode field.
     */
    public static int getVersionCode() {
        if (AppActivity.instance == null) return 0;
        int ver = 0;
        try {
            PackageInfo packageInfo = AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0);
            System.out.print(packageInfo.versionCode);
            ver = packageInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG,"包信息获取错误： ",e);
        }
        return ver;
    }

    /**
     * Returns silently when there is no activity or the file is missing.
     */
    public static void installApk(String filePath) {
        if (AppActivity.instance == null) {
            return;
        }
        File apkFile = new File(filePath);
        if (!apkFile.exists()) {
            return;
        }
        try {
            // Mode 604 gives the owner read and write and everyone else read. A failure is only
            // logged, and exec does not wait for the command to finish.
            String[] command = {"chmod", "604", filePath};
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            Log.e(TAG,"IO error： ",e);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The installer reads the package through the app's FileProvider; a file URI is refused.
        intent.setDataAndType(FileProvider.getUriForFile(AppActivity.instance, AppActivity.instance.getPackageName() + ".fileprovider", apkFile), "application/vnd.android.package-archive");
        safedk_AppActivity_startActivity_f753efa811341288915b30985e71d6af(AppActivity.instance, intent);
        // The app process is killed right after the installer is started, so callers never get
        // control back.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount gives false.
     */
    public static boolean ExistSDCard() {
        String sdcard = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();
        if (state.equals(sdcard)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the external storage root path, or "" when storage is not mounted.
     */
    public static String getSDCardPath() {
        File sdDir = null;
        String sdcard = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();
        //判断sd卡是否存在
        if (state.equals(sdcard)) {
            sdDir = Environment.getExternalStorageDirectory();//获取根目录
            return sdDir.getPath();
        } else {
            return "";
        }

    }
    public static void  initRecord(Context context){

    }

    // Starts an activity through the SafeDK ad-click detection hook; null intents are ignored.
    public static void safedk_AppActivity_startActivity_f753efa811341288915b30985e71d6af(AppActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cocos/game/AppActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // The intent goes through the ad-click check before the activity is started.
        BrandSafetyUtils.detectAdClick(intent, "com.chukong.cocosplay");
        activity.startActivity(intent);
    }
}
