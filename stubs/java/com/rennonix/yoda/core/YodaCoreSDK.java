// Stand-in for the core plugin "com.rennonix.yoda.core": the live-streaming core is the maker's and
// can't be had. It keeps what it is given, answers through the callbacks it gets and reports its
// own version; it streams nothing and shows no window.
package com.rennonix.yoda.core;

import android.content.Context;
import android.text.TextUtils;

import com.rennonix.sdk.IYodaSDK;
import com.rennonix.yoda.sdk.IInnerYodaSDK;

public class YodaCoreSDK implements IYodaSDK, IInnerYodaSDK {
    public static final String VERSION = "core stand-in 1.0.0";

    IInnerYodaSDK instance;
    Context hostContext;
    /** The context of the latest call that gave one. */
    Context context;
    int appId;
    int devMode;
    String skinUrl;
    String skinStatus;
    boolean paused;
    boolean windowCreated;
    CloseRsp closeRsp;

    @Override
    public void setInstance(IInnerYodaSDK instance) {
        this.instance = instance;
    }

    @Override
    public void setHostContext(Context context) {
        hostContext = context;
    }

    @Override
    public void prepare(Context context, int appId, String publicKey) {
        prepare(context, appId, publicKey, null);
    }

    @Override
    public void prepare(Context context, int appId, String publicKey, PrepareRsp prepareRsp) {
        this.context = context;
        this.appId = appId;
        if (prepareRsp != null) prepareRsp.onPrepared();
    }

    @Override
    public void login(Context context, String guid, String openId, String token, LoginRsp callback) {
        this.context = context;
        if (callback == null) return;
        if (TextUtils.isEmpty(guid) || TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
            callback.onResult(new YodaError(1, "guid, openId and token are required"));
        } else {
            callback.onResult(new YodaError(0, "logged in as " + openId));
        }
    }

    @Override
    public void createWindow(Context context, CreateWindowRsp createWindowRsp) {
        this.context = context;
        windowCreated = true;
        if (createWindowRsp != null) createWindowRsp.onResult(new YodaError(0, "window created"));
    }

    @Override
    public void createWindowWithMiniButtonOrigin(Context context, int touchMoveType, int x, int y, CreateWindowRsp rsp) {
        createWindow(context, rsp);
    }

    @Override
    public void maximizeWindow() {
    }

    @Override
    public boolean isCreatedWindow() {
        return windowCreated;
    }

    @Override
    public void close() {
        windowCreated = false;
        if (closeRsp != null) closeRsp.onClose();
    }

    @Override
    public void setOnCloseCallback(CloseRsp closeRsp) {
        this.closeRsp = closeRsp;
    }

    @Override
    public void setDevMode(int isDev) {
        devMode = isDev;
    }

    @Override
    public void setSkinInfo(String url, String status) {
        skinUrl = url;
        skinStatus = status;
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
    }

    @Override
    public String getVersionInfo() {
        return VERSION;
    }
}
