/*
 * Holds one plugin's settings as Gson fills them from JSON. The class has no setters or
 * constructor arguments, so Gson's reflection is what sets the fields.
 */
package com.alnovio.cooperationyoda.container.bean;

/**
 * A plugin's entry in the assets' config file, read and written with Gson.
 */
public class PluginConfig {
    /** The apk's file name. */
    private String name;
    /**
     * Key under which PluginManager stores the plugin, and the id shown in install logs and error
     * messages.
     */
    private String packageId;
    /**
     * Names the version folder that PluginVersion builds inside the plugin's PluginDir.
     */
    private String version;
    /** The plugin's entry class. */
    private String enter;
    /** Ends with "/". */
    private String assetsPath;
    private boolean base;
    private boolean hasSoLib;

    public String getName() {
        return name;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getVersion() {
        return version;
    }

    public String getEnter() {
        return enter;
    }

    public String getAssetsPath() {
        return assetsPath;
    }

    public boolean isBase() {
        return base;
    }

    public boolean isHasSoLib() {
        return hasSoLib;
    }
}
