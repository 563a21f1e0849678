package net.melvora.immerge.swingGUI;

import net.melvora.immerge.LogFolder;

/**
 * Wrapper for LogFolder and FolderOptionsDialog: a label for log folder in the
 * JLists of Input/Output folders. 
 */
class FolderItem {
    LogFolder logFolder;
    FolderOptionsDialog options;
    PluginItem pluginItem;

    FolderItem(LogFolder f, FolderOptionsDialog o) {
        logFolder = f;
        options = o;
    }
    
    /**
     * The two-argument constructor leaves pluginItem null.
     */
    FolderItem(LogFolder f, FolderOptionsDialog o, PluginItem pi) {
        logFolder = f;
        options = o;
        pluginItem = pi;
    }

    @Override
    public String toString() {
        // The list label is "[abbrev] path". Either field being null shows an error text instead.
        if (logFolder == null) {
            return "Error: NO FOLDER?";
        }
        if (options == null) {
            return "Error: NO OPTIONS?";
        }
        return "[" + logFolder.getAbbrev() + "] " + logFolder.getPath();
    }
}
