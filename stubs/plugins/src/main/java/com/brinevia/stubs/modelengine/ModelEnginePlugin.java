// Stand-in for the ModelEngine plug-in: the models each entity wears, from plugins/ModelEngine/models.yml.
package com.brinevia.stubs.modelengine;

import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** models.yml: an entity's uuid, then the list of blueprint ids it wears. */
public final class ModelEnginePlugin extends JavaPlugin {
    private static volatile File file;

    @Override
    public void onEnable() {
        file = new File(getDataFolder(), "models.yml");
        if (!file.exists()) {
            try {
                getDataFolder().mkdirs();
                new YamlConfiguration().save(file);
            } catch (IOException e) {
                getLogger().warning("Couldn't write models.yml: " + e.getMessage());
            }
        }
    }

    @Override
    public void onDisable() {
        file = null;
    }

    /** The models the entity wears as the file says now, or null for none. */
    public static ModeledEntity modeled(UUID entity) {
        File f = file;
        if (f == null) return null;
        Map<String, ActiveModel> models = new LinkedHashMap<>();
        for (String id : YamlConfiguration.loadConfiguration(f).getStringList(entity.toString())) {
            models.put(id, new ActiveModel(id));
        }
        return models.isEmpty() ? null : new ModeledEntity(models);
    }
}
