// Stand-in for ModelEngine's ModeledEntity: an entity that wears models.
package com.ticxo.modelengine.api.model;

import java.util.Map;

/** The models an entity wears, by blueprint id. */
public final class ModeledEntity {
    private final Map<String, ActiveModel> models;

    public ModeledEntity(Map<String, ActiveModel> models) {
        this.models = models;
    }

    public Map<String, ActiveModel> getModels() { return models; }
}
