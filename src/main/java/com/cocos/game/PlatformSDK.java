/*
 * Connects the game's JavaScript layer to the Stardust_SDK account, payment, ad and analytics
 * calls, and reports results back as named events through JsJavaBridge.emitEvent with JSON string
 * payloads. init reads string resources and, when isLocal is "0", calls initSDK; its success
 * callback calls loginSDK, and a successful SDK login calls login, which emits sdk_login. Login
 * state lives in static fields shared by login, logout, changeAccount, switchAccount and the
 * userId guards in pay and commitUserInfo. The on* methods pass Activity lifecycle calls to
 * Stardust_SDKAndroid, and most methods read AppActivity.instance, so that must be set before they
 * run.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;
import com.pridavo.sdk.Stardust_ChargeOptions;
import com.pridavo.sdk.Stardust_DataCharge;
import com.pridavo.sdk.Stardust_DataInit;
import com.pridavo.sdk.Stardust_DataLogin;
import com.pridavo.sdk.Stardust_SDK;
import com.pridavo.sdk.Stardust_SDKActiveCallback;
import com.pridavo.sdk.Stardust_SDKAndroid;
import com.pridavo.sdk.Stardust_SDKCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK {
    private static final String TAG = "PlatformSDK";
    private static String appName = "";
    /**
     * Read from the "channel" string resource in init, then sent in both the native_inited and
     * sdk_login payloads.
     */
    public static String channel = "0";
    private static String userId = "";
    private static String userToken = "";
    /**
     * Set only by login and cleared by logout and changeAccount; loginSDK and logoutSDK branch on
     * it.
     */
    private static boolean isLogin = false;
    private static boolean isSdkInit = false;
    private static boolean isRealName = false;
    private static int realAge = 0;
    private static boolean isFirstLogin = false;
    private static String mDeviceId = "";
    private static String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Last orientation reported to JS; it starts at 0, so an orientation value of 0 is not
     * reported until some other value has been reported first.
     */
    private static int _orientation = 0;

    /**
     * Throws Resources.NotFoundException through getRes if any of the looked-up string resources
     * is missing, before native_inited is emitted.
     */
    public static void init() throws JSONException, PackageManager.NameNotFoundException {
        String debug = getRes("isLocal");
        channel = getRes("channel");
        // Only the exact string "0" starts the SDK; any other value, such as "1", skips SDK init,
        // so no sdk_inited or sdk_login events follow from this path.
        if (debug.equals("0")) {
            initSDK();
        }
        JSONObject json = new JSONObject();
        json.put("group", getRes("group"));
        json.put("pid", getRes("pid"));
        json.put("channel", channel);
        json.put("deviceProduct", Build.MANUFACTURER);
        json.put("deviceType", Build.MODEL);
        json.put("isDebug", debug);
        json.put("versionName", JsJavaBridge.version);
        json.put("versionCode", JsJavaBridge.versionCode);
        json.put("packageName", JsJavaBridge.packageName);
        json.put("flag", getRes("flag"));
        json.put("ip", JsJavaBridge.getLocalIpAddress());
        json.put("mac", NetworkAddresses.getMac(AppActivity.instance));
        // Emitted whether or not initSDK ran, and before its asynchronous result arrives.
        JsJavaBridge.emitEvent("native_inited", json.toString());
        initScreenOrient();
    }

    /**
     * Zero means no request is pending; both timestamps are volatile so a write on one thread is
     * seen by reads on another.
     */
    private static volatile long initSdkStartTime = 0;
    private static volatile long loginSdkStartTime = 0;

    // 初始化SDK
    public static void initSDK() {
        // Throttles repeat calls: if init started at time t and no callback has arrived, a call at
        // t+3000 ms is ignored and one at t+6000 ms starts a new init. The start value of 0 lets
        // the first call through.
        if (!isSdkInit && (System.currentTimeMillis() - initSdkStartTime) > 5000) {
            initSdkStartTime = System.currentTimeMillis();
            Stardust_SDK.init("游戏版本", new Stardust_SDKCallback<Stardust_DataInit>() {
                @Override
                public void handle(int ret, String msg, Stardust_DataInit data) {
                    // Clearing the timestamp on any result lets the next initSDK call retry at
                    // once, without waiting out the 5000 ms window.
                    initSdkStartTime = 0;
                    if (ret == 1) {
                        Log.i(TAG, "SDK 初始化成功");
                        isSdkInit = true;
                        JSONObject json = new JSONObject();
                        try {
                            json.put("code", 0);
                        } catch (JSONException e) {
                            Log.e(TAG, "json 封装错误： ", e);
                        }
                        JsJavaBridge.emitEvent("sdk_inited", json.toString());
                        // Chains straight into login, so a loginSDK call that arrived before init
                        // finished is resumed here.
                        loginSDK();
                    } else {
                        Log.e(TAG, "SDK 初始化失败");
                        JSONObject json = new JSONObject();
                        try {
                            json.put("code", -1);
                        } catch (JSONException e) {
                            Log.e(TAG, "json 封装错误： ", e);
                        }
                        // The failure path emits the same event name with code -1 and does not
                        // retry; isSdkInit stays false, so a later loginSDK call starts initSDK
                        // again.
                        JsJavaBridge.emitEvent("sdk_inited", json.toString());
                    }
                }
            });

            //设置支付回调
            Stardust_SDK.chargeSetCallback(new Stardust_SDKCallback<Stardust_DataCharge>() {
                @Override
                public void handle(int ret, String msg, Stardust_DataCharge data) {
                    Log.i(TAG, "支付回调  ret = " + ret + "msg = " + msg);
                    if (ret == 1 && data != null) {
                        data.getConsume_ext();
                        data.getProductId();
                        data.getOrderSn();
                        data.is_effect();
                        data.getProductType();
                        data.getExpires();
                    }
                }
            });

            //设置客服消息报点回调
            Stardust_SDK.getCustomerServiceDot(new Stardust_SDKCallback<Object>() {
                @Override
                public void handle(int ret, String msg, Object data) {
                    Log.i(TAG, "收到sdk客服消息  ret=" + ret);
                    if (ret == 1) {
                        JsJavaBridge.emitEvent("new_cservice_msg");
                    }
                }
            });

            //设置SDK事件回调（账号页登出、删除账号）
            Stardust_SDK.activeSetCallback(new Stardust_SDKActiveCallback<String>() {
                @Override
                public void handle(String event, String data) {
                    Log.i(TAG, "收到sdk事件  event=" + event);
                    // Only the "logout" event is acted on; other event strings are logged and
                    // ignored.
                    if ("logout".equals(event)) {
                        logout();
                    }
                }
            });
        }
    }

    // 登录SDK
    public static void loginSDK() {
        // Returns with no event, so JS gets no sdk_login reply in this case.
        if (AppActivity.instance == null) {
            return;
        }
        if (!isSdkInit) {
            Log.i(TAG, "SDK未初始化完成，等待登录");
            // Starts initialization and returns; the init success callback calls loginSDK again.
            initSDK();
            return;
        }
        // Ignores calls within 15000 ms of a pending login; the callback resets the timestamp to
        // 0, which reopens the gate right away.
        if (System.currentTimeMillis() - loginSdkStartTime <= 15000) {
            Log.i(TAG, "sdk 登录中。。。");
            return;
        }
        // With a session already held, the cached userId and userToken are re-sent to JS without
        // another SDK login.
        if (isLogin) {
            login();
        } else {
            loginSdkStartTime = System.currentTimeMillis();
            Stardust_SDK.login(new Stardust_SDKCallback<Stardust_DataLogin>() {
                @Override
                public void handle(int ret, String msg, Stardust_DataLogin data) {
                    loginSdkStartTime = 0;
                    if (ret == 1 && data != null) {
                        Log.i(TAG, "SDK 登录成功");
                        userId = data.getUid();
                        userToken = data.getSid();
                        login();
                    } else {
                        Log.e(TAG, "SDK 登录失败");
                        JSONObject json = new JSONObject();
                        try {
                            json.put("code", -1);
                        } catch (JSONException e) {
                            Log.e(TAG, "json 封装错误： ", e);
                        }
                        JsJavaBridge.emitEvent("sdk_login", json.toString());
                    }
                }
            });
        }
    }

    // 登出SDK
    public static void logoutSDK() {
        // When not logged in nothing is sent to the SDK and no event reaches JS.
        if (isLogin) {
            Stardust_SDK.logout(new Stardust_SDKCallback<Object>() {
                @Override
                public void handle(int ret, String msg, Object data) {
                    Log.i(TAG, "SDK 登出回调 ret = " + ret);
                    if (ret == 1) {
                        Log.i(TAG, "SDK 登出账号成功");
                        logout();
                    }
                }
            });
        }
    }

    public static void switchAccount() {
        // Passes an empty string as the first argument; success and failure are reported like
        // loginSDK, using the same sdk_login event.
        Stardust_SDK.switchAccount("", new Stardust_SDKCallback<Stardust_DataLogin>() {
            @Override
            public void handle(int ret, String msg, Stardust_DataLogin data) {
                Log.i(TAG, "sdk 切换账号  ret=" + ret + "  msg=" + msg);
                if (ret == 1 && data != null) {
                    userId = data.getUid();
                    userToken = data.getSid();
                    login();
                } else {
                    Log.e(TAG, "SDK 切换账号失败 ");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("code", -1);
                    } catch (JSONException e) {
                        Log.e(TAG, "json 封装错误： ", e);
                    }
                    JsJavaBridge.emitEvent("sdk_login", json.toString());
                }
            }
        });
    }

    public static void linkAccount(JSONObject params) throws JSONException {
        // A missing "type" key throws JSONException to the caller before any SDK call is made.
        String type = params.getString("type");
        Log.i(TAG, "调用link type=" + type);
        Stardust_SDK.link(type, new Stardust_SDKCallback<Object>() {
            @Override
            public void handle(int ret, String msg, Object o) {
                Log.i(TAG, "sdk 关联账号  ret=" + ret);
                // Re-sends the linked-account list before the link result, so JS gets
                // sdk_linked_list even when linking fails.
                getLinkedList();
                JSONObject json = new JSONObject();
                try {
                    if(ret == 1){
                        json.put("code", 0);
                    }else{
                        json.put("code", -1);
                    }
                    json.put("msg", msg);
                } catch (JSONException e) {
                    Log.e(TAG, "json封装错误： ", e);
                }
                JsJavaBridge.emitEvent("link_account", json.toString());
            }
        });
    }

    public static void login() {
        // An empty userId means no SDK login has succeeded, so this emits nothing and leaves
        // isLogin unchanged.
        if ("".equals(userId)) {
            return;
        }
        isLogin = true;
        JSONObject json = new JSONObject();
        try {
            json.put("code", 0);
            json.put("account", userId);
            json.put("token", userToken);
            json.put("channel", channel);
            // These three values are sent exactly as the fields hold them; logout resets them to
            // false, 0 and false.
            json.put("isRealName", isRealName);
            json.put("realAge", realAge);
            json.put("isFirstLogin", isFirstLogin);
        } catch (JSONException e) {
            Log.e(TAG, "json封装错误： ", e);
        }
        JsJavaBridge.emitEvent("sdk_login", json.toString());
    }

    /**
     * Unlike logout, this keeps isRealName and realAge and emits sdk_account_changed instead of
     * sdk_logout.
     */
    public static void changeAccount() {
        isLogin = false;
        userId = "";
        userToken = "";
        isFirstLogin = false;
        JsJavaBridge.emitEvent("sdk_account_changed");
    }

    public static void logout() {
        isLogin = false;
        userId = "";
        userToken = "";
        isRealName = false;
        realAge = 0;
        isFirstLogin = false;
        Log.i(TAG, "注销 11111");
        // The first logout seen while isLogoutCB is false only sets the flag and sends nothing to
        // JS; once the flag is true, later logouts emit sdk_logout.
        if (JsJavaBridge.isLogoutCB) {
            Log.i(TAG, "注销回调 js sdk_logout");
            JsJavaBridge.emitEvent("sdk_logout");
        } else {
            JsJavaBridge.isLogoutCB = true;
        }
    }

    public static void copyClipboard(String target) {
        // Needs AppActivity.instance to be non-null; a null clipboard service skips the copy
        // without any error.
        ClipboardManager mClipboardManager = (ClipboardManager) AppActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", target);
        if (mClipboardManager != null) mClipboardManager.setPrimaryClip(mClipData);
    }

    public static void statusBarOrientation(int orientation) {
        // Drops repeats, so reports of 1, 1, 2 send only two orientation_change events, "1" and
        // "2".
        if (_orientation == orientation) return;
        _orientation = orientation;
        JsJavaBridge.emitEvent("orientation_change", Integer.toString(orientation));
    }

    public static void enterWaitingScene() {
        JsJavaBridge.emitEvent("onEnterWaiting", "true");
    }

    static void showExit() {
        // The dialog is built and shown on the UI thread, which Android requires for AlertDialog,
        // so showExit can be called from any thread.
        AppActivity.instance.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.instance);
            builder.setTitle("Sure to quit the game?");
            // Only the quit button exits; cancel passes a null listener, which just closes the
            // dialog.
            builder.setPositiveButton("quit", (dialogInterface, i) -> doExit());
            builder.setNegativeButton("cancel", null);
            builder.show();

        });
    }

    static void doExit() {
        Log.i(TAG, "调用游戏内部退出界面退出游戏");
        AppActivity.instance.finish();
        // Runs after finish() and ends the process straight away, so no later lifecycle code of
        // this class runs.
        System.exit(0);
    }

    //支付
    public static void pay(JSONObject params) {
        // Without a logged-in userId the request is dropped with no event sent to JS.
        if ("".equals(userId)) {
            return;
        }
        try {
            // All six keys must be present; if any is missing, getString throws, the error is
            // logged and charge is never called.
            Stardust_SDK.charge(new Stardust_ChargeOptions(params.getString("payId"), params.getString("extra"),
                    params.getString("roleId"), params.getString("roleName"), params.getString("zoneId"),
                    params.getString("productId")));
        } catch (JSONException e) {
            Log.e(TAG, "json 解析错误： ", e);
        }
    }

    //提交角色信息
    public static void commitUserInfo(JSONObject params) {
        if ("".equals(userId)) {
            return;
        }
        try {
            String actionType = params.getString("actionType");
            // One map is reused across the pushes in a case, so each later event also carries the
            // keys put in before it.
            Map<String, String> kvs = new HashMap();
            switch (actionType) {
                case "ShowZoneServerUI":// 玩家开始登录，显示了区服列表：
                    kvs.put("Init_process","1");
                    Stardust_SDK.pushEvent("initiate",kvs);
                    kvs.put("login_step", "srv_login_token_req");
                    // By this point the map holds both Init_process "1" and login_step, so the
                    // login_data event carries both keys.
                    Stardust_SDK.pushEvent("login_data", kvs);
                    break;
                case "ZoneActive":
                    kvs.put("Init_process","2");
                    Stardust_SDK.pushEvent("initiate",kvs);
                    break;
                case "LoginFailedForServer": //登录失败
                    kvs.put("Init_process","3");
                    Stardust_SDK.pushEvent("initiate",kvs);
                    kvs.put("login_step", "srv_login_token_fail");
                    Stardust_SDK.pushEvent("login_data", kvs);
                    break;
                case "SelectedSvr":
                    kvs.put("Init_process","4");
                    Stardust_SDK.pushEvent("initiate",kvs);
                    break;
                case "StartLoadingRes": // 开始加载资源
                    kvs.put("Init_process","5");
                    Stardust_SDK.pushEvent("initiate",kvs);
                    kvs.put("login_step", "config_req");
                    Stardust_SDK.pushEvent("login_data", kvs);
                    break;
                case "CreateRole": // 加载&新建角色界面
                    kvs.put("Init_process","6");
                    Stardust_SDK.pushEvent("initiate",kvs);
                    break;
                case "EnterGameSuc": // 进入游戏成功
                    kvs.put("Init_process","7");
                    Stardust_SDK.pushEvent("initiate",kvs);
                    kvs.put("login_step", "enter_game");
                    Stardust_SDK.pushEvent("login_data", kvs);
                    // If any of these role keys is missing, the two events above have already been
                    // pushed, but pushRoleData and getLinkedList are skipped.
                    Stardust_SDK.pushRoleData(params.getString("roleId"), params
                            .getString("roleName"), params.getString("zoneId"), params
                            .getString("roleLevel"));
                    getLinkedList();
                    break;
                case "RoleInfo": // 角色信息
                    kvs.put("Camp",  params.getString("camp"));
                    kvs.put("Role_Race", params.getString("race"));
                    kvs.put("Class", params.getString("vocationName"));
                    Stardust_SDK.pushEvent("Role_info", kvs);
                    break;
                case "EnterMap": // 进入地图
                // EnterMap falls through into RoleDie, so an EnterMap request must also include
                // killerId; if it is missing, getString throws and no Dev_status event is pushed.
                case "RoleDie": // 角色死亡
                    kvs.put("Map_enter", params.getString("curMapId"));//地图id
                    kvs.put("Killer_id", params.getString("killerId"));//角色死亡时填
                    kvs.put("Role_Lv", params.getString("roleLevel"));//角色等级
                    kvs.put("Role_CP", params.getString("zhanli"));//角色战力
                    kvs.put("Gear_Lv", params.getString("itemLv"));//装备等级
                    kvs.put("Gear_CP", params.getString("itemZhanli"));//装备战力
                    kvs.put("Collect_number", params.getString("cangpinNum"));//图鉴数量
                    kvs.put("Collect_Lv", params.getString("cangpinLv"));//图鉴等级
                    kvs.put("Collect_star", params.getString("cangpinStar"));//图鉴星级
                    kvs.put("Shirt_Lv", params.getString("chenyiLv"));//衬衣等级
                    kvs.put("Shirt_star", params.getString("chenyiStar"));//衬衣星级
                    kvs.put("Cape_Lv", params.getString("dashiguan1Lv"));//披风等级
                    // The push happens only after every key has been read, so a single missing
                    // field means nothing is sent for this case.
                    Stardust_SDK.pushEvent("Dev_status", kvs);
                    break;
                case "TaskInfo": // 任务信息
                    kvs.put("Quest_mode",  params.getString("taskStatus"));//任务模式
                    kvs.put("Quest_type", params.getString("taskType"));//任务类型
                    kvs.put("Quest_id", params.getString("taskId"));//任务id
                    Stardust_SDK.pushEvent("Quest", kvs);
                    break;
                case "TeamInfo": // 队伍信息
                    kvs.put("Dungeon_id",  params.getString("curMapId"));//副本id
                    kvs.put("Member_number", params.getString("teamPlayerNum"));//队伍人数
                    kvs.put("Team_CP", params.getString("teamZhanli"));//队伍战力
                    kvs.put("Mentor_if", params.getString("isMentor"));
                    kvs.put("Trainee_if", params.getString("isTrainee"));
                    Stardust_SDK.pushEvent("Team_info", kvs);
                    break;
                // Unknown actionType values do nothing and produce no log.
                default: break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "json解析错误： ", e);
        }
    }

    public static void initScreenOrient() {
        ScreenOrientationHelper helper = new ScreenOrientationHelper();
        // 使用 Listener 监听
        helper.init(AppActivity.instance, (screenOrientation) -> {
            Log.i(TAG, "" + screenOrientation);
            statusBarOrientation(screenOrientation);
        });
    }

    public static void restart() {
        // The launch intent can be null; the start helper below then skips starting and simply
        // returns.
        Intent intent = AppActivity.instance.getPackageManager()
                .getLaunchIntentForPackage(AppActivity.instance.getPackageName());
        if (null != intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Finishes the current activity before starting the new launch intent.
        AppActivity.instance.finish();
        safedk_AppActivity_startActivity_f753efa811341288915b30985e71d6af(AppActivity.instance, intent);
        // Registers a hook that asks for the launch intent again and starts it while the process
        // shuts down from System.exit below.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Intent intent = AppActivity.instance.getPackageManager()
                        .getLaunchIntentForPackage(AppActivity.instance.getPackageName());
                if (null != intent) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                safedk_AppActivity_startActivity_f753efa811341288915b30985e71d6af(AppActivity.instance, intent);
            }
        });
        System.exit(0);
    }

    public static String getRes(String resName) {
        Resources resources = AppActivity.instance.getResources();
        // getIdentifier returns 0 when no string resource has that name, and getString(0) then
        // throws Resources.NotFoundException.
        int id = resources.getIdentifier(resName, "string", AppActivity.instance.getPackageName());
        return resources.getString(id);
    }

    public static void initAd(JSONObject params) {
        Log.i(TAG, "初始化广告sdk");
        // The params argument is not read; this only preloads a reward ad.
        Stardust_SDK.rewardAdPreload();
    }

    public static void playAd(JSONObject params) throws JSONException {
        Log.i(TAG, "播放广告");
        String adId = params.getString("adId");
        Stardust_SDK.rewardAdShow(adId, new Stardust_SDKCallback<String>() {
            @Override
            public void handle(int ret, String msg, String data) {
                Log.d(TAG, "ad reward ret = " + ret);
                // Preloads the next ad before reporting, so every result, success or not, queues
                // another ad.
                Stardust_SDK.rewardAdPreload();
                JSONObject json = new JSONObject();
                try {
                    json.put("adId", adId);
                    // isValid carries the raw SDK ret code, not a boolean, so JS must compare it
                    // with 1 itself.
                    json.put("isValid", ret);
                } catch (JSONException e) {
                    Log.e(TAG, "json封装错误  ", e);
                }
                JsJavaBridge.emitEvent("sdk_ad_reward", json.toString());
            }
        });
    }

    // 打开客服
    public static void showCService() {
        Log.i(TAG, "sdk 显示客服");
        Stardust_SDK.showCustomerService();
    }

    // 获取账号绑定列表
    public static void getLinkedList() {
        Log.i(TAG, "sdk 获取绑定账号列表2");
        JSONObject json = new JSONObject();
        List<String> linkedList = Stardust_SDK.getLinkedList();
        Log.i(TAG, "linkedList=" + linkedList.toString());
        try {
            // The list is wrapped as a JSON array under "linkedIds"; an empty list gives an empty
            // array.
            json.put("linkedIds", new JSONArray(linkedList));
            JsJavaBridge.emitEvent("sdk_linked_list", json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "linkedList json封装错误： ", e);
        }
    }

    // 引导评价
    public static void showAppRating() {
        Log.i(TAG, "sdk 引导评价");
        Stardust_SDK.requestStoreGuide(new Stardust_SDKCallback<Object>() {
            @Override
            public void handle(int ret, String msg, Object o) {
                Log.i(TAG, "引导评价 ret=" + ret);
                JSONObject json = new JSONObject();
                try {
                    if (ret == 1) {
                        json.put("code", 0);
                    } else {
                        // Failure here is reported as code 1, not the -1 the other result events
                        // use.
                        json.put("code", 1);
                    }
                    JsJavaBridge.emitEvent("app_rating_result", json.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "引导评价 json封装错误： ", e);
                }
            }
        });
    }

    /**
     * Several lifecycle hooks here are empty and exist only so the activity can call them;
     * onCreate, onResume, onPause, onStop, onDestroy and the two result callbacks forward to
     * Stardust_SDKAndroid.
     */
    public static void onBackPressed() {
    }

    public static void onConfigurationChanged(Configuration newConfig) {
    }

    public static void onCreate(Activity activityInstance) {
        Stardust_SDKAndroid.onCreate(activityInstance);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void onRestart(Activity activityInstance) {
    }

    public static void onSaveInstanceState(Bundle outState) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
        // Call StardustSDK onStop
        Stardust_SDKAndroid.onStop();
    }

    public static void onResume(Activity activity) {
        Stardust_SDKAndroid.onResume(activity);
    }

    public static void onPause(Activity activity) {
        Stardust_SDKAndroid.onPause(activity);
    }

    public static void onDestroy(Activity activity) {
        Stardust_SDKAndroid.onDestroy();
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The activity argument is not forwarded; only the request code, result code and data
        // reach the SDK.
        Stardust_SDKAndroid.onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Stardust_SDKAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // intent 为空时不启动，否则上报点击后启动
    public static void safedk_AppActivity_startActivity_f753efa811341288915b30985e71d6af(AppActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cocos/game/AppActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Passes the intent to BrandSafetyUtils.detectAdClick with a fixed package string before
        // the activity is started.
        BrandSafetyUtils.detectAdClick(intent, "com.chukong.cocosplay");
        activity.startActivity(intent);
    }
}
