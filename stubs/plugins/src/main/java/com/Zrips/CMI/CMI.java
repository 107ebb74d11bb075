// Stand-in for CMI's main class com.Zrips.CMI.CMI: users from plugins/CMI/data.yml.
package com.Zrips.CMI;

import com.brinevia.stubs.standin.YamlData;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "CMI". */
public final class CMI extends JavaPlugin {
    static final String HEADER = String.join("\n",
            "# Stand-in CMI data, read again whenever this file changes (times in epoch millis, play time in millis).",
            "# players:",
            "#   <uuid>: {lastLogin: 1700000000000, lastLogoff: 1700003600000, totalPlayTime: 7200000}",
            "players: {}",
            "");

    private static CMI instance;
    private YamlData data;

    @Override
    public void onEnable() {
        data = new YamlData(getDataFolder(), "data.yml", HEADER);
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public static CMI getInstance() {
        return instance;
    }

    /** The data file, for CMIUser. */
    public YamlData data() {
        return data;
    }
}
