// Stand-in for the MythicMobs plug-in (MythicBukkit): mob types read from plugins/MythicMobs/Mobs/*.yml.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.api.mobs.MythicMob;
import io.lumine.mythic.core.mobs.MobExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Reads every top-level section of Mobs/*.yml as a mob type; {@code mm reload} reads them again. */
public final class MythicBukkit extends JavaPlugin {
    private static volatile MythicBukkit inst;
    private volatile MobExecutor mobs = new MobExecutor(Map.of());

    public static MythicBukkit inst() { return inst; }

    public MobExecutor getMobManager() { return mobs; }

    @Override
    public void onEnable() {
        inst = this;
        load();
    }

    private void load() {
        File folder = new File(getDataFolder(), "Mobs");
        folder.mkdirs();
        Map<String, MythicMob> read = new HashMap<>();
        // Only .yml files directly in Mobs/ are read; MythicMobs itself also reads mob files in
        // subfolders.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) for (File f : files) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
            for (String name : yml.getKeys(false)) {
                ConfigurationSection mob = yml.getConfigurationSection(name);
                if (mob == null) continue;
                read.put(name, () -> key -> {
                    List<String> list = mob.getStringList(key);
                    return list == null ? List.of() : list;
                });
            }
        }
        mobs = new MobExecutor(read);
        getLogger().info("Read " + read.size() + " mob type(s) from Mobs/");
    }

    /** mm reload */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !args[0].equalsIgnoreCase("reload")) return false;
        load();
        sender.sendMessage("MythicMobs reloaded");
        return true;
    }
}
