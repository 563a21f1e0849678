package net.melvora.immerge.swingGUI;

import net.melvora.immerge.Plugin;

/**
 * Wrapper for a Plugin and its PluginOptionsDialog. AddWindow's log format list shows it by the
 * plugin's name.
 */
class PluginItem {
    Plugin plugin;
    PluginOptionsDialog options;

    PluginItem(Plugin plugin, PluginOptionsDialog options) {
        this.plugin = plugin;
        this.options = options;
    }

    @Override
    public String toString() {
        return plugin.getName();
    }
}
