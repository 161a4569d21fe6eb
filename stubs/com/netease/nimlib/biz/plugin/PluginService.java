// Stand-in for the IM SDK interface com.netease.nimlib.biz.plugin.PluginService: a plugin's service.
package com.netease.nimlib.biz.plugin;

public interface PluginService {
}
