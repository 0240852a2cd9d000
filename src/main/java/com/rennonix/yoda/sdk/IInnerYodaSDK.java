/*
 * Lets the host hand the core plugin's entry class an IInnerYodaSDK instance and the host's
 * context.
 */
package com.rennonix.yoda.sdk;

import android.content.Context;

/**
 * Host-only calls that the core plugin's entry class takes besides IYodaSDK.
 */
public interface IInnerYodaSDK {
    void setInstance(IInnerYodaSDK instance);

    void setHostContext(Context context);
}
