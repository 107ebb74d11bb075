// Stand-in for mcMMO's com.gmail.nossr50.api.ExperienceAPI: offline levels from plugins/mcMMO/data.yml.
package com.gmail.nossr50.api;

import com.gmail.nossr50.api.exceptions.InvalidPlayerException;
import com.gmail.nossr50.datatypes.skills.PrimarySkillType;
import com.gmail.nossr50.mcMMO;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public final class ExperienceAPI {
    private ExperienceAPI() { }

    /** The sum of the player's skill levels. */
    public static int getPowerLevelOffline(UUID uuid) {
        ConfigurationSection skills = player(uuid).getConfigurationSection("skills");
        int sum = 0;
        if (skills != null) {
            for (String skill : skills.getKeys(false)) sum += skills.getInt(skill);
        }
        return sum;
    }

    /** The player's level in the skill (its enum name, any case); 0 when they have none. */
    public static int getLevelOffline(UUID uuid, String skillType) {
        PrimarySkillType skill = PrimarySkillType.valueOf(skillType.toUpperCase(Locale.ROOT));
        return player(uuid).getInt("skills." + skill.name());
    }

    private static ConfigurationSection player(UUID uuid) {
        ConfigurationSection player = mcMMO.p.data().section("players").getConfigurationSection(uuid.toString());
        if (player == null) throw new InvalidPlayerException();
        return player;
    }
}
