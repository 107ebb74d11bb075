// Stand-in for the AuraSkills plug-in: an AuraSkillsApi (dev.aurelium:auraskills-api) over plugins/AuraSkills/users.yml, given by AuraSkillsApi.get().
package com.brinevia.stubs.auraskills;

import com.brinevia.stubs.standin.ApiProxy;
import com.brinevia.stubs.standin.YamlData;

import dev.aurelium.auraskills.api.AuraSkillsApi;
import dev.aurelium.auraskills.api.AuraSkillsProvider;
import dev.aurelium.auraskills.api.registry.GlobalRegistry;
import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.skill.Skills;
import dev.aurelium.auraskills.api.user.SkillsUser;

import java.util.Arrays;
import java.util.UUID;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in "AuraSkills": its skills are AuraSkills' own (Skills), each player's levels are
 * users.yml's, by skill key; a skill the file doesn't give is level 0.
 */
public final class AuraSkillsStandIn extends JavaPlugin {
    static final String HEADER = String.join("\n",
            "# Stand-in AuraSkills data, read again whenever this file changes: skill levels by skill key.",
            "# users:",
            "#   <uuid>: {mining: 12, farming: 30}",
            "users: {}",
            "");

    private YamlData data;
    private AuraSkillsApi api;

    @Override
    public void onEnable() {
        data = new YamlData(getDataFolder(), "users.yml", HEADER);
        // Only AuraSkills' built-in skills are listed; the real registry also holds custom skills
        // other plug-ins register.
        GlobalRegistry registry = ApiProxy.of(GlobalRegistry.class, (method, args) ->
                method.getName().equals("getSkills") ? Arrays.<Skill>asList(Skills.values()) : null);
        api = ApiProxy.of(AuraSkillsApi.class, (method, args) -> switch (method.getName()) {
            case "getGlobalRegistry" -> registry;
            case "getUser" -> user((UUID) args[0]);
            default -> null;
        });
        ApiProxy.provide(AuraSkillsProvider.class, "register", AuraSkillsApi.class, api);
        getServer().getServicesManager().register(AuraSkillsApi.class, api, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        ApiProxy.provide(AuraSkillsProvider.class, "unregister", null, null);
        getServer().getServicesManager().unregister(AuraSkillsApi.class, api);
    }

    private SkillsUser user(UUID uuid) {
        return ApiProxy.of(SkillsUser.class, (method, args) -> switch (method.getName()) {
            case "getUuid" -> uuid;
            case "getSkillLevel" -> data.get().getInt("users." + uuid + "." + ((Skill) args[0]).getId().getKey());
            default -> null;
        });
    }
}
