// Stand-in for the Factions plug-in (com.massivecraft.factions): factions read from plugins/Factions/factions.yml.
package com.brinevia.stubs.factions;

import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.Faction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/** Factions over one file the operator edits (see FactionsFile). Read once on enable. */
public final class FactionsPlugin extends JavaPlugin {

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
            factions.add(new Faction(special, false, null, null, 0, false, 0, 0));
        }
        List<FPlayer> players = new ArrayList<>();
        for (FactionsFile.Entry e : entries) {
            Faction faction = new Faction(e.tag(), true, e.admin() == null ? null : e.admin().toString(),
                    e.description(), e.founded(), e.open(), e.land(), e.power());
            for (Map.Entry<String, UUID> m : e.members().entrySet()) {
                FPlayer member = new FPlayer(m.getValue().toString(), m.getKey(), faction);
                faction.getFPlayers().add(member);
                players.add(member);
            }
            factions.add(faction);
        }
        return new Loaded(factions, players);
    }
}
