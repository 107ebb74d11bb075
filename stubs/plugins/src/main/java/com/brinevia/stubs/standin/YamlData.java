// Helper for the stand-in plug-ins mcMMO, Jobs, Quests, VotingPlugin, Essentials, CMI, LuckPerms and AuraSkills: the YAML file in a data folder that holds a stand-in's data.
package com.brinevia.stubs.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file a person edits while the server runs: it is read again whenever its time or size
 * changes, so an edit takes effect on the next call.
 */
public final class YamlData {
    private final File file;
    private long stamp = Long.MIN_VALUE;
    private long size = -1;
    private YamlConfiguration yaml = new YamlConfiguration();

    /** The file in the folder; when it is missing it is created holding only the header. */
    public YamlData(File folder, String name, String header) {
        this.file = new File(folder, name);
        try {
            if (!file.exists()) {
                Files.createDirectories(folder.toPath());
                Files.writeString(file.toPath(), header, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
    }

    /** The file's current content. */
    public synchronized YamlConfiguration get() {
        if (file.lastModified() != stamp || file.length() != size) {
            stamp = file.lastModified();
            size = file.length();
            yaml = YamlConfiguration.loadConfiguration(file);
        }
        return yaml;
    }

    /** The section at the path, or an empty one. */
    public ConfigurationSection section(String path) {
        ConfigurationSection found = get().getConfigurationSection(path);
        return found != null ? found : new YamlConfiguration();
    }

    /** Writes the content back (after a command changed it). */
    public synchronized void save() throws IOException {
        yaml.save(file);
        stamp = file.lastModified();
        size = file.length();
    }
}
