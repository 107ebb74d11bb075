// Stand-in for the Bukkit API's org.bukkit.Statistic: the game's statistics, by Bukkit name.
package org.bukkit;

import java.util.Locale;

/** A statistic, with the key it has in the world's stats files. */
public enum Statistic {
    DAMAGE_DEALT, DAMAGE_TAKEN, DEATHS, MOB_KILLS, PLAYER_KILLS, FISH_CAUGHT, ANIMALS_BRED,
    LEAVE_GAME, JUMP, DROP_COUNT("drop"), PLAY_ONE_MINUTE("play_time"), TOTAL_WORLD_TIME,
    WALK_ONE_CM, WALK_ON_WATER_ONE_CM, FALL_ONE_CM, SNEAK_TIME, CLIMB_ONE_CM, FLY_ONE_CM,
    WALK_UNDER_WATER_ONE_CM, MINECART_ONE_CM, BOAT_ONE_CM, PIG_ONE_CM, HORSE_ONE_CM, SPRINT_ONE_CM,
    CROUCH_ONE_CM, AVIATE_ONE_CM, SWIM_ONE_CM, STRIDER_ONE_CM, TIME_SINCE_DEATH, TIME_SINCE_REST,
    TALKED_TO_VILLAGER, TRADED_WITH_VILLAGER, CAKE_SLICES_EATEN("eat_cake_slice"),
    ITEM_ENCHANTED("enchant_item"), CHEST_OPENED("open_chest"), SLEEP_IN_BED, RAID_WIN, RAID_TRIGGER,
    BELL_RING, TARGET_HIT, DAMAGE_BLOCKED_BY_SHIELD,
    MINE_BLOCK(Type.BLOCK, "mined"), USE_ITEM(Type.ITEM, "used"), BREAK_ITEM(Type.ITEM, "broken"),
    CRAFT_ITEM(Type.ITEM, "crafted"), DROP(Type.ITEM, "dropped"), PICKUP(Type.ITEM, "picked_up"),
    KILL_ENTITY(Type.ENTITY, "killed"), ENTITY_KILLED_BY(Type.ENTITY, "killed_by");

    /** What a statistic counts for. */
    public enum Type { UNTYPED, ITEM, BLOCK, ENTITY }

    private final Type type;
    private final String key;

    Statistic() {
        this(Type.UNTYPED, null);
    }

    Statistic(String key) {
        this(Type.UNTYPED, key);
    }

    Statistic(Type type, String key) {
        this.type = type;
        this.key = key != null ? key : name().toLowerCase(Locale.ROOT);
    }

    public Type getType() { return type; }

    /** minecraft:&lt;key&gt;: for an untyped statistic its key under minecraft:custom, else its category. */
    public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }
}
