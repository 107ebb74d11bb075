// Stand-in for the Bukkit API's org.bukkit.configuration.file.YamlConfiguration: a configuration in YAML (read with SnakeYAML), comments kept.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML text to sections and back. The comments above a key and after its value are kept by
 * path, so a config saved again keeps the comments of the keys it still has.
 */
public class YamlConfiguration extends FileConfiguration {
    private final Map<String, List<CommentLine>> above = new HashMap<>();
    private final Map<String, List<CommentLine>> after = new HashMap<>();
    private List<CommentLine> end;

    /**
     * The indent of 2, the unlimited line width and comment handling are fixed here and always on,
     * whereas Bukkit takes indent, width and whether comments are parsed from options() each time
     * it loads or saves.
     */
    private static Yaml yaml() {
        LoaderOptions load = new LoaderOptions();
        load.setProcessComments(true);
        load.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dump = new DumperOptions();
        dump.setProcessComments(true);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Yaml yaml = yaml();
        Object values;
        Node node;
        try {
            values = yaml.load(contents);
            node = yaml.compose(new java.io.StringReader(contents));
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (values != null && !(values instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        above.clear();
        after.clear();
        end = null;
        if (values instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        }
        if (node instanceof MappingNode root) {
            readComments(root, "");
            end = root.getEndComments();
        }
    }

    private void readComments(MappingNode node, String prefix) {
        for (NodeTuple t : node.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            if (key.getBlockComments() != null) above.put(path, key.getBlockComments());
            List<CommentLine> inline = t.getValueNode().getInLineComments() != null
                ? t.getValueNode().getInLineComments() : key.getInLineComments();
            if (inline != null) after.put(path, inline);
            if (t.getValueNode() instanceof MappingNode child) readComments(child, path + ".");
        }
    }

    @Override
    public String saveToString() {
        Map<String, Object> plain = plain(this);
        Yaml yaml = yaml();
        Node node = yaml.represent(plain);
        if (node instanceof MappingNode root) {
            writeComments(root, "");
            if (end != null) root.setEndComments(end);
        }
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        String text = out.toString();
        return text.equals("{}\n") ? "" : text;
    }

    private void writeComments(MappingNode node, String prefix) {
        for (NodeTuple t : node.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode key)) continue;
            String path = prefix + key.getValue();
            if (above.containsKey(path)) key.setBlockComments(above.get(path));
            if (after.containsKey(path)) {
                if (t.getValueNode() instanceof MappingNode) key.setInLineComments(after.get(path));
                else t.getValueNode().setInLineComments(after.get(path));
            }
            if (t.getValueNode() instanceof MappingNode child) writeComments(child, path + ".");
        }
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof ConfigurationSection s ? plain(s) : e.getValue());
        }
        return out;
    }

    /** The file's configuration; empty (and logged) when it can't be read, empty when it is missing. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** The reader's configuration; empty (and logged) when it can't be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
