/*
 * Declares the SDK surface: prepare with an app id and public key, login, create and maximize the
 * window, close, and lifecycle calls. Asynchronous steps report through the nested single-method
 * callbacks. The host facade and the plugin entry class both implement it, so the host can forward
 * each call unchanged.
 */
package com.rennonix.sdk;

import android.content.Context;

/**
 * The live-streaming SDK's interface, implemented by the host facade and by the core plugin's entry
 * class.
 */
public interface IYodaSDK {

    interface PrepareRsp {
        void onPrepared();
    }

    interface LoginRsp {
        void onResult(YodaError error);
    }

    interface CreateWindowRsp {
        void onResult(YodaError error);
    }

    interface CloseRsp {
        void onClose();
    }

    /**
     * Both fields are public and final, so callers read them directly and an error cannot change
     * after it is built.
     */
    class YodaError {
        public final int code;
        public final String message;

        public YodaError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    void prepare(Context context, int appId, String publicKey);

    void prepare(Context context, int appId, String publicKey, PrepareRsp prepareRsp);

    void createWindowWithMiniButtonOrigin(Context context, int touchMoveType, int x, int y, CreateWindowRsp rsp);

    void setDevMode(int isDev);

    void login(Context context, String guid, String openId, String token, LoginRsp callback);

    void createWindow(Context context, CreateWindowRsp createWindowRsp);

    String getVersionInfo();

    boolean isCreatedWindow();

    void maximizeWindow();

    void close();

    void setSkinInfo(String url, String status);

    void setOnCloseCallback(CloseRsp closeRsp);

    void onPause();

    void onResume();
}
