/*
 * Host-side singleton that loads the core plugin and forwards the IYodaSDK calls to the
 * implementation class inside it. prepare first runs emulator detection. prepareInMain then copies
 * and looks up the plugin on a worker thread and, back on the main thread, instantiates the
 * plugin's entry class into privateSdkImpl. Calls routed through asyncGetSdkInMain before that are
 * queued in prepareFinishCallbackList and replayed once loading succeeds; later calls run directly
 * on the main thread. Calls that pass a Context to the plugin wrap it in an SDKContextWrapper for
 * the core package id.
 */
package com.rennonix.yoda.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.alnovio.cooperationyoda.container.exception.SDKException;
import com.alnovio.cooperationyoda.container.util.log.Logger;
import com.alnovio.cooperationyoda.internal.CrashHandler;
import com.alnovio.cooperationyoda.internal.OpenPlugin;
import com.alnovio.cooperationyoda.internal.Plugin;
import com.alnovio.cooperationyoda.internal.PluginManager;
import com.rennonix.sdk.IYodaSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class YodaSDK implements IYodaSDK {
    private static final String TAG = "YodaSDK";

    private static final String DEFAULT_PLUGIN_PACKAGEID = "com.rennonix.yoda.core";
    /**
     * Always true, so both prepare and login stop when isEmulator reports an emulator.
     */
    final public  boolean checkEmulator = true;
    /**
     * Used by runOnMain to move work from other threads onto the main thread.
     */
    Handler  mainHandler = new Handler(Looper.getMainLooper());

    private static Boolean lock = new Boolean(false);
    private static YodaSDK sInstance = null;
    /**
     * Besides holding the application context, a non-null value marks that prepare has already
     * started and not failed.
     */
    private WeakReference<Context> applicationContext = null;
    private int                    appId = 0;
    private IYodaSDK privateSdkImpl = null;
    interface PrepareFinishCallback { // 插件加载完后的回调，在这个回调里可以执行插件的接口。
        void on(IYodaSDK privateSdkImpl);
    }
    /**
     * Holds calls made before the plugin is loaded. prepareInMain runs them in insertion order on
     * the main thread.
     */
    List<PrepareFinishCallback> prepareFinishCallbackList = new ArrayList<PrepareFinishCallback>();

    private SDKContextWrapper coreContextWrapper = null;



    /**
     * Creation is synchronized, so concurrent first calls get the same instance.
     */
    public static synchronized IYodaSDK sharedInstance(){ // 这里特别声明， sdk是单例的，全局就一个实例
        if (sInstance == null) {
            sInstance = new YodaSDK();
        }

        return sInstance;
    }

    private YodaSDK () {
    }



    @Override
    public void prepare(Context context, int appId, String publicKey) {
        prepare(context, appId, publicKey, null);
    }

    @Override
    public void prepare(final Context inContext, final int appId, final String publicKey, final PrepareRsp prepareRsp) {
        // isEmulator is evaluated here only for the log, so its checks run twice per prepare.
        Log.d(TAG, "" + isEmulator(inContext));
        Logger.prepare(inContext);

        if(checkEmulator) {
            // On an emulator, prepare returns without calling prepareRsp, and queued calls are
            // never run.
            if (isEmulator(inContext)) {
                return;
            }
        }

        // prepareInMain must start on the main thread. From any other thread it is posted to the
        // main looper, and prepare returns before it runs.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            prepareInMain(inContext, appId, publicKey, prepareRsp);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    prepareInMain(inContext, appId, publicKey, prepareRsp);
                }
            });
        }
    }

    @Override
    public void createWindowWithMiniButtonOrigin(final Context context, final int touchMoveType, final int x, final int y, final CreateWindowRsp rsp) {
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                // The caller's context is wrapped so the plugin resolves services such as the
                // layout inflater through SDKContextWrapper.
                privateSdkImpl.createWindowWithMiniButtonOrigin(new SDKContextWrapper(context, DEFAULT_PLUGIN_PACKAGEID), touchMoveType, x, y, rsp);
            }
        });
    }

    @Override
    public void setDevMode(final int isDev) {
        // Queued like the other calls, so a dev mode set before prepare reaches the plugin after
        // its own prepare.
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.setDevMode(isDev);
            }
        });
    }

    @Override
    public void login(final Context context, final String guid, final String openId, final String token, final LoginRsp callback) {
        if(checkEmulator) {
            if (isEmulator(context)) {
                // Runs on the main thread because it shows a Toast. The callback gets YodaError
                // code -1, and login is not forwarded.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "你的系统暂时不支持观看直播", Toast.LENGTH_LONG).show();

                        if (callback != null) {
                            callback.onResult(new YodaError(-1, "do not support emulator"));
                        }
                    }
                });


                return;
            }
        }

        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.login(new SDKContextWrapper(context, DEFAULT_PLUGIN_PACKAGEID), guid, openId, token, callback);
            }
        });
    }

    @Override
    public void createWindow(final Context context, final CreateWindowRsp createWindowRsp) {
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.createWindow(new SDKContextWrapper(context, DEFAULT_PLUGIN_PACKAGEID), createWindowRsp);
            }
        });
    }

    @Override
    public String getVersionInfo() {
        if (privateSdkImpl != null) {
            // Once the plugin is loaded, the host build string is combined with the plugin's own
            // version info; before that, only the host part is returned.
            return "sdk build:40582_2018-09-12 18:24:18 " + privateSdkImpl.getVersionInfo();
        }
        return "sdk build:40582_2018-09-12 18:24:18";
    }

    @Override
    public boolean isCreatedWindow() {
        // Answers false until the plugin is loaded, and is not queued.
        if (privateSdkImpl != null) {
            return privateSdkImpl.isCreatedWindow();
        }
        return false;
    }

    @Override
    public void maximizeWindow() {

        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.maximizeWindow();
            }
        });
    }



    void asyncGetSdkInMain (final PrepareFinishCallback callback) { // 所有的这些api接口，都得保证插件被加载之后才能执行
        Logger.d(TAG, "privateSdkImpl : start" + privateSdkImpl +  " callback: " +callback);
        // privateSdkImpl is the only gate: once prepareInMain assigns it, calls stop being queued.
        // If loading fails, queued calls stay in the list for a later successful prepare.
        if (privateSdkImpl == null) {// 插件还没加载, 先把回调加到队列里。
            prepareFinishCallbackList.add(callback); // 后面插件被加载后，会执行这个回调。
            return;
        }

        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.on(privateSdkImpl); // 可以开始调用接口了。
                Logger.d(TAG, "asyncGetSdkInMain : run()"+ privateSdkImpl+  " callback: " +callback);
            }
        });


    }
    /**
     * Runs inline when already on the main thread, so the call completes before returning;
     * otherwise it is posted to mainHandler.
     */
    private void runOnMain (Runnable runnable) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
           mainHandler.post(runnable);
            Logger.d(TAG, "runOnMain : post");
        }
    }


    @Override
    public void close() {
        // Like the other forwarded calls, close is queued while the plugin is not loaded, and it
        // does not reset this singleton.
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.close();
            }
        });
    }

    void prepareInMain (final Context inContext, final int appId, final String publicKey, final PrepareRsp prepareRsp) {
        // applicationContext is set before the worker starts, so a second prepare is rejected
        // while loading is still in flight.
        if (applicationContext != null) {
            Logger.w(TAG, "Yoda SDK has preare"); // sdk是单例模式，保证prepare 只会被调用一次。
            return;
        }

        CrashHandler.getInstance().init(inContext);

        applicationContext = new WeakReference<>(inContext.getApplicationContext()); // 先保存下，保存为弱引用
        // This application context is used for copying and for the plugin's prepare; inContext
        // itself is handed to the plugin through setHostContext.
        final Context context = applicationContext.get();
        // A null context is only logged; the worker thread still starts with it.
        if (context == null) {
            Logger.d(TAG, "no context");
        }

        Logger.d(TAG, "sdk build time:2018-09-12 18:24:18");
        Logger.d(TAG, "prepare: ");
        // Copying and looking up the plugin happen on a worker thread. When that or loading the
        // plugin fails, the error is logged and applicationContext cleared, so prepare can be
        // called again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OpenPlugin.prepare(context, false); // 插件apk 拷贝
                final Plugin plugin = PluginManager.getInstance().getPlugin(DEFAULT_PLUGIN_PACKAGEID); // 获取上面拷贝后的plugin object
                if (plugin == null) {
                    Logger.e(new SDKException("plugin content is null"));
                    applicationContext = null;
                    return;
                }

                // Class loading, the plugin's prepare and the replay of queued calls all run on
                // the main thread.
                runOnMain(new Runnable() {
                    @Override
                    public void run() {


                        try { // 创建插件的 IYodaSDK 实现类的实例。
                            // The class named by the plugin config's entry is loaded through the
                            // plugin's class loader. It must implement both IYodaSDK and
                            // IInnerYodaSDK; a failed cast is logged as an SDKException.
                            Object newInstance = plugin.getClassLoader().loadClass(plugin.getConfig().getEnter()).newInstance();
                            privateSdkImpl = (IYodaSDK)newInstance; // 保存， 由于就是用 IYodaSDK 一套接口，故这里直接像下面一样造型，exception 另论。
                            ((IInnerYodaSDK)newInstance).setInstance((IInnerYodaSDK)newInstance);
                            // The plugin receives the caller's original context through
                            // setHostContext, while its prepare below gets the application context
                            // in a wrapper.
                            Log.d(TAG, privateSdkImpl.toString());
                            ((IInnerYodaSDK)newInstance).setHostContext(inContext);
                        } catch (Exception e) {
                            Logger.e(new SDKException(e));
                            // privateSdkImpl is cleared as well, because its assignment may have
                            // succeeded before a later cast or setter threw.
                            privateSdkImpl = null;
                            applicationContext = null;
                            return;
                        }

                        // The plugin's prepare runs before prepareRsp and before the queued calls,
                        // so those calls reach an initialised plugin.
                        privateSdkImpl.prepare(new SDKContextWrapper(context, DEFAULT_PLUGIN_PACKAGEID), appId, publicKey); // 可以插件里初始化了
                        if (prepareRsp != null) {
                            // Already on the main thread here, so runOnMain calls onPrepared
                            // inline, before the queued calls are replayed.
                            runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    prepareRsp.onPrepared(); // 这个回调是给调用方的，只是为了尽早告知发起prepare 的客户端。
                                }
                            });
                        }

                        // Queued calls are replayed in the order they were made, each receiving
                        // the loaded implementation.
                        if (!prepareFinishCallbackList.isEmpty()) {
                            for (PrepareFinishCallback callback: prepareFinishCallbackList) {
                                callback.on(privateSdkImpl);
                            }
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public void setSkinInfo(final String url, final String status) {
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.setSkinInfo(url, status);
            }
        });
    }

    @Override
    public void setOnCloseCallback(final CloseRsp closeRsp) {
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.setOnCloseCallback(closeRsp);
            }
        });
    }

    @Override
    public void onPause() {
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.onPause();
            }
        });
    }

    @Override
    public void onResume() {
        asyncGetSdkInMain(new PrepareFinishCallback() {
            @Override
            public void on(IYodaSDK privateSdkImpl) {
                privateSdkImpl.onResume();
            }
        });
    }

    /**
     * Returns true when any Build field matches an emulator pattern. The operator name and dialer
     * check are only logged and do not affect the result. From Android 8 every device's serial reads
     * "unknown", so that value only counts before it.
     */
    public boolean isEmulator(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("tel:123456"));
        intent.setAction(Intent.ACTION_DIAL);
        boolean hasCallApp = intent.resolveActivity(context.getPackageManager()) != null;

        // The log also records whether the fingerprint contains test-keys, which, like the
        // operator name, does not affect the result.
        StringBuffer sbf = new StringBuffer();
        sbf.append("Build.FINGERPRINT.startsWith(\"generic\"):")
                .append(Build.FINGERPRINT.startsWith("generic")).append(",").append(Build.FINGERPRINT).append("\n")
                .append("Build.FINGERPRINT.toLowerCase().contains(\"vbox\"):")
                .append(Build.FINGERPRINT.toLowerCase().contains("vbox")).append(",").append("10").append("Build.FINGERPRINT.toLowerCase().contains(\"test-keys\"):").append(Build.FINGERPRINT.toLowerCase().contains("test-keys")).append(",").append("10").append("Build.MODEL.contains(\"google_sdk\"):")
                .append(Build.MODEL.contains("google_sdk")).append(",").append(Build.MODEL).append("\n")
                .append("Build.MODEL.contains(\"Emulator\"):").append(Build.MODEL.contains("Emulator")).append(",").append(Build.MODEL).append("\n")
                .append("Build.SERIAL.equalsIgnoreCase(\"unknown\"):").append(Build.SERIAL.equalsIgnoreCase("unknown")).append(",").append(Build.SERIAL).append("\n")
                .append("Build.SERIAL.equalsIgnoreCase(\"android\"):").append(Build.SERIAL.equalsIgnoreCase("android")).append(",").append(Build.SERIAL).append("\n")
                .append("Build.MODEL.contains(\"Android SDK built for x86\"):").append(Build.MODEL.contains("Android SDK built for x86")).append(",").append(Build.MODEL).append("\n")
                .append("Build.MANUFACTURER.contains(\"Genymotion\"):").append(Build.MANUFACTURER.contains("Genymotion")).append(",").append(Build.MANUFACTURER).append("\n")
                .append("(Build.BRAND.startsWith(\"generic\") && Build.DEVICE.startsWith(\"generic\")):")
                .append((Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))).append(",").append(Build.BRAND).append(",").append(Build.DEVICE).append("\n")
                .append("\"google_sdk\".equals(Build.PRODUCT):").append(("google_sdk".equals(Build.PRODUCT))).append(",").append(Build.PRODUCT).append('\n')
                .append(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toLowerCase().equals("android")).append(',')
                .append(Build.SERIAL).append(",")
                .append(!hasCallApp);

        Logger.d(TAG, sbf.toString());

        // Each check is one OR term. For example, a MODEL of "Android SDK built for x86" matches
        // on its own, while a BRAND starting with "generic" matches only if DEVICE does too.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Build.SERIAL.equalsIgnoreCase("unknown"))
                || Build.SERIAL.equalsIgnoreCase("android")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }
}
