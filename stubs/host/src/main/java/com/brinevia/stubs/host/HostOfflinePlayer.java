// Part of the host stand-in (a Paper server): a player the server may have seen, read from the world's files.
package com.brinevia.stubs.host;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/** A player by id; name from usercache.json, times from playerdata, statistics from stats. */
class HostOfflinePlayer implements OfflinePlayer {
    protected final HostServer server;
    protected final UUID id;
    private final String name;

    HostOfflinePlayer(HostServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override public String getName() { return name != null ? name : server.world().userCache().get(id); }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }
    @Override public boolean hasPlayedBefore() { return server.world().hasPlayed(id); }
    @Override public long getFirstPlayed() { return server.world().firstPlayed(id); }
    @Override public long getLastPlayed() { return server.world().lastPlayed(id); }
    @Override public boolean isOp() { return server.world().isOp(id); }
    @Override public void setOp(boolean op) { server.world().setOp(id, getName(), op); }

    /** An untyped statistic from the stats file. */
    @Override
    public int getStatistic(Statistic statistic) {
        if (statistic.getType() != Statistic.Type.UNTYPED) throw new IllegalArgumentException("Must supply additional parameter for this statistic");
        return (int) Math.min(Integer.MAX_VALUE, server.world().stat(id, "minecraft:custom", statistic.getKey().toString()));
    }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + "{name=" + getName() + "}"; }
}
