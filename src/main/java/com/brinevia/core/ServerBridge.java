/*
 * Abstracts the host server so the core can read players, settings and performance, and act
 * through the console, without depending on any platform API. Optional abilities, the mod list and
 * direct messages, have defaults so a simpler platform need not implement them.
 */
package com.brinevia.core;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Everything the core needs from the server it is running in. Each platform
 * implements it.
 */
public interface ServerBridge {

    /** Who is online right now. */
    List<OnlinePlayer> onlinePlayers();

    /** Maximum players. */
    int maxPlayers();

    /** The Minecraft version string. */
    String minecraftVersion();

    /** The server's MOTD. */
    String motd();

    /** Whether the whitelist is enabled. */
    boolean whitelistEnabled();

    /** Recent TPS, or {@code null} on platforms without one. */
    Double tps();

    /** The directory player data is read from. */
    File playerDataDirectory();

    /** The mods/plugins this server is running; empty by default. */
    default List<String> mods() {
        // Collections.emptyList is an immutable shared list, so callers must not add to what this
        // default returns.
        return java.util.Collections.emptyList();
    }

    /** Run a command as console. */
    void runConsoleCommand(String command);

    /** Tell one player something; does nothing by default. */
    default void sendMessage(UUID player, String[] lines) {}

    Logger logger();

    /** A connected player. */
    final class OnlinePlayer {
        public final UUID uuid;
        public final String name;

        public OnlinePlayer(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }
}
