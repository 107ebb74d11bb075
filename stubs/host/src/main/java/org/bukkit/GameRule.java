// Stand-in for the Bukkit API's org.bukkit.GameRule: a world's game rules, by name.
package org.bukkit;

/** A game rule with a value of type T. */
public final class GameRule<T> {
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements", Boolean.class);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("showDeathMessages", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }

    /** The rule of this name, or null. */
    public static GameRule<?> getByName(String name) {
        if (ANNOUNCE_ADVANCEMENTS.name.equals(name)) return ANNOUNCE_ADVANCEMENTS;
        if (SHOW_DEATH_MESSAGES.name.equals(name)) return SHOW_DEATH_MESSAGES;
        return null;
    }
}
