/*
 * Application subclass whose onCreate logs a trace line and passes the app to
 * DexBridge.appClassOnCreateBefore before running the parent onCreate.
 */
package com.cocos.game;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.pridavo.sdk.Stardust_Application;

public class GameApplication extends Stardust_Application{
    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/cocos/game/GameApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
    }
}
