/*
 * Lets layout XML use bare framework tag names from plugin code. Each bare tag is tried in the
 * widget, webkit and app packages in turn, then handed to the base class. cloneInContext keeps
 * this lookup when the platform rebinds the inflater to another context.
 */
package com.alnovio.cooperationyoda.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Inflates layouts for plugin code. View classes load through the context's class loader, which
 * for a plugin context is the plugin's.
 */
public class PluginLayoutInflater extends LayoutInflater {

    /**
     * Tried in array order, and the first package that yields a class wins, so a name found in two
     * packages resolves to the earlier one.
     */
    private static final String[] CLASS_PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    public PluginLayoutInflater(Context context) {
        super(context);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new PluginLayoutInflater(newContext);
    }

    /**
     * An un-prefixed tag is tried in each framework package, as the platform's own inflater does,
     * then as android.view.
     */
    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : CLASS_PREFIXES) {
            try {
                // A ClassNotFoundException only means the tag is not in this package, so the loop
                // moves on to the next prefix.
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        return super.onCreateView(name, attrs);
    }
}
