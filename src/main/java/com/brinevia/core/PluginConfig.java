package com.brinevia.core;

/**
 * A small read-only view of a platform's config. Defaults are supplied on every lookup,
 * so the core never needs the platform's own config class.
 */
public interface PluginConfig {
    /** The string at a dotted {@code path}, or {@code def} when unset. */
    String getString(String path, String def);

    /** The boolean at a dotted {@code path}, or {@code def} when unset. */
    boolean getBoolean(String path, boolean def);

    /** The long at a dotted {@code path}, or {@code def} when unset. */
    long getLong(String path, long def);

    /** Whether {@code path} is present in the config (distinguishes unset from an explicit false/0). */
    boolean contains(String path);
}
