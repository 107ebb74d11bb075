// Stand-in for ModelEngine's ModelEngineAPI: which models an entity wears, from plugins/ModelEngine/models.yml.
package com.ticxo.modelengine.api;

import com.brinevia.stubs.modelengine.ModelEnginePlugin;
import com.ticxo.modelengine.api.model.ModeledEntity;

import org.bukkit.entity.Entity;

/** Static access to ModelEngine. */
public final class ModelEngineAPI {
    private ModelEngineAPI() { }

    /** The entity's models, or null when it wears none. */
    public static ModeledEntity getModeledEntity(Entity entity) {
        return ModelEnginePlugin.modeled(entity.getUniqueId());
    }
}
