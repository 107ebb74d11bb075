// Stand-in helper for the Factions and FactionsUUID stand-ins: reads the factions.yml both keep.
package com.brinevia.stubs.factions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The players' factions of a factions.yml. Players are named; players.&lt;name&gt; gives a uuid, and
 * a name not listed there gets the offline-mode uuid.
 */
public final class FactionsFile {

    /** One faction: its members by name (the admin first), founded in epoch millis, land in chunks. */
    public record Entry(String tag, UUID admin, Map<String, UUID> members, String description,
                        long founded, boolean open, int land, double power) { }

    private FactionsFile() { }

    public static List<Entry> read(File file) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection names = yml.getConfigurationSection("players");
        List<Entry> out = new ArrayList<>();
        ConfigurationSection in = yml.getConfigurationSection("factions");
        for (String tag : in == null ? List.<String>of() : in.getKeys(false)) {
            ConfigurationSection f = in.getConfigurationSection(tag);
            if (f == null) continue;
            Map<String, UUID> members = new LinkedHashMap<>();
            String admin = f.getString("admin");
            if (admin != null) members.put(admin, uuid(names, admin));
            for (String name : f.getStringList("members")) members.put(name, uuid(names, name));
            out.add(new Entry(tag, admin == null ? null : members.get(admin), members,
                    f.getString("description"), f.getLong("founded"), f.getBoolean("open"),
                    f.getInt("land"), f.getDouble("power")));
        }
        return out;
    }

    /** The uuid players.&lt;name&gt; gives, else the offline-mode one. */
    private static UUID uuid(ConfigurationSection names, String name) {
        String given = names == null ? null : names.getString(name);
        return given != null ? UUID.fromString(given)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
