// Stand-in for the FactionsUUID plug-in (dev.kitteh.factions): factions read from plugins/FactionsUUID/factions.yml.
package com.brinevia.stubs.factionsuuid;

import com.brinevia.stubs.factions.FactionsFile;

import dev.kitteh.factions.FPlayer;
import dev.kitteh.factions.Faction;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/** FactionsUUID over one file the operator edits, in the Factions stand-in's form (see FactionsFile). */
public final class FactionsUuidPlugin extends JavaPlugin {

    /** The factions (the three special ones first) and the players in them. */
    public record Loaded(List<Faction> factions, List<FPlayer> players) { }

    private static volatile Loaded loaded = load(List.of());

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "factions.yml");
        if (!file.exists()) saveResource("factions.yml", false);
        loaded = load(FactionsFile.read(file));
        getLogger().info("Read " + (loaded.factions().size() - 3) + " factions from " + file);
    }

    @Override
    public void onDisable() {
        loaded = load(List.of());
    }

    /** What the enabled stand-in read; only the special factions while it isn't enabled. */
    public static Loaded loaded() {
        return loaded;
    }

    private static Loaded load(List<FactionsFile.Entry> entries) {
        List<Faction> factions = new ArrayList<>();
        for (String special : List.of("Wilderness", "SafeZone", "WarZone")) {
            factions.add(new Faction(special, false, null, null, null, false, 0, 0));
        }
        List<FPlayer> players = new ArrayList<>();
        for (FactionsFile.Entry e : entries) {
            Faction faction = new Faction(e.tag(), true, e.admin(), e.description(),
                    e.founded() > 0 ? Instant.ofEpochMilli(e.founded()) : null, e.open(), e.land(), e.power());
            for (Map.Entry<String, UUID> m : e.members().entrySet()) {
                FPlayer member = new FPlayer(m.getValue(), m.getKey(), faction);
                faction.members().add(member);
                players.add(member);
            }
            factions.add(faction);
        }
        return new Loaded(factions, players);
    }
}
