// Stand-in for the IM SDK class com.netease.nimlib.plugin.PluginManager: holds the registered plugin service.
package com.netease.nimlib.plugin;

import com.netease.nimlib.biz.plugin.PluginService;

public class PluginManager {

    private static final PluginManager instance = new PluginManager();

    private volatile PluginService pluginService;

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * Null until a plugin registers one.
     */
    public PluginService getPluginService() {
        return pluginService;
    }

    public void setPluginService(PluginService pluginService) {
        this.pluginService = pluginService;
    }
}
