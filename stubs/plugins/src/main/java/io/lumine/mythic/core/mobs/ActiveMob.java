// Stand-in for MythicMobs' ActiveMob: a spawned mob.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.adapters.AbstractEntity;

/** A mob alive in a world, and its entity. */
public final class ActiveMob {
    private final AbstractEntity entity;

    public ActiveMob(AbstractEntity entity) {
        this.entity = entity;
    }

    public AbstractEntity getEntity() { return entity; }
}
