// Stand-in for Quests' main class me.pikamug.quests.Quests: each player's completed quests, from plugins/Quests/data.yml.
package me.pikamug.quests;

import com.brinevia.stubs.standin.YamlData;

import java.util.LinkedHashSet;
import java.util.UUID;

import me.pikamug.quests.player.Quester;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "Quests". */
public final class Quests extends JavaPlugin {
    static final String HEADER = String.join("\n",
            "# Stand-in Quests data, read again whenever this file changes.",
            "# players:",
            "#   <uuid>: {completed: [Tutorial, Lost Sheep]}",
            "players: {}",
            "");

    private YamlData data;

    @Override
    public void onEnable() {
        data = new YamlData(getDataFolder(), "data.yml", HEADER);
    }

    /** The player's quester; one the file doesn't list has completed nothing. */
    public Quester getQuester(UUID id) {
        return new Quester(new LinkedHashSet<>(data.get().getStringList("players." + id + ".completed")));
    }
}
