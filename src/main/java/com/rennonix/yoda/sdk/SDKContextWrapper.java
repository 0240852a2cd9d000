/*
 * Plugin context wrapper that returns its own layout inflater in place of the system one. Views
 * inflated through this context then use a PluginLayoutInflater or whatever inflater
 * setLayoutInflater supplied.
 */
package com.rennonix.yoda.sdk;

import android.content.Context;
import android.view.LayoutInflater;

import com.alnovio.cooperationyoda.container.PluginLayoutInflater;
import com.alnovio.cooperationyoda.internal.PluginContextWrapper;

public class SDKContextWrapper extends PluginContextWrapper {

    LayoutInflater layoutInflater;

    public SDKContextWrapper(Context base, String packageId) {
        super(base, packageId);
    }

    public void setLayoutInflater (LayoutInflater inflater) {
        this.layoutInflater = inflater;
    }

    @Override
    public Object getSystemService(String name) {
        // The inflater is created on the first request for any service, not only for the inflater.
        // A later setLayoutInflater replaces it.
        if (layoutInflater == null) {
            layoutInflater = new PluginLayoutInflater(this);
        }
        if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
            if (layoutInflater != null) {
                return layoutInflater;
            }
        }
        return super.getSystemService(name);
    }
}
