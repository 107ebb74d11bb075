// Stand-in for ModelEngine's ActiveModel: one model put on an entity.
package com.ticxo.modelengine.api.model;

/** A model on an entity, by the blueprint's id. */
public final class ActiveModel {
    private final String id;

    public ActiveModel(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return id; }
}
