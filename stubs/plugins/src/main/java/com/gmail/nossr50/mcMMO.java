// Stand-in for mcMMO's main class com.gmail.nossr50.mcMMO: skill levels and parties from plugins/mcMMO/data.yml.
package com.gmail.nossr50;

import com.brinevia.stubs.standin.YamlData;
import com.gmail.nossr50.database.DatabaseManager;
import com.gmail.nossr50.party.PartyManager;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "mcMMO". */
public final class mcMMO extends JavaPlugin {
    static final String HEADER = String.join("\n",
            "# Stand-in mcMMO data, read again whenever this file changes.",
            "# players:",
            "#   <uuid>: {name: Steve, skills: {MINING: 120, WOODCUTTING: 45}}",
            "# parties:",
            "#   Miners: {leader: <uuid>, members: [<uuid>, <uuid>], level: 3, locked: false, ally: Builders}",
            "players: {}",
            "parties: {}",
            "");

    /** The running plug-in, null while it isn't enabled. */
    public static mcMMO p;

    private YamlData data;
    private PartyManager parties;
    private DatabaseManager database;

    @Override
    public void onEnable() {
        // Players and parties share one YAML file; mcMMO keeps players in a flatfile or SQL
        // database and parties in their own file.
        data = new YamlData(getDataFolder(), "data.yml", HEADER);
        parties = new PartyManager(data);
        database = new DatabaseManager(data);
        p = this;
    }

    @Override
    public void onDisable() {
        p = null;
    }

    public PartyManager getPartyManager() {
        return parties;
    }

    public static DatabaseManager getDatabaseManager() {
        return p.database;
    }

    /** The data file, for ExperienceAPI. */
    public YamlData data() {
        return data;
    }
}
