// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection: a section held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values in insertion order; nested sections are MemorySections too. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;

    /** For the root, which is its own root. */
    protected MemorySection() {
        // Bukkit throws IllegalStateException for a root that is not a Configuration; this cast
        // fails with ClassCastException instead.
        this.root = (Configuration) this;
        this.path = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.root = (Configuration) parent.getRoot();
        this.path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Bukkit also adds the defaults' keys when the root's copyDefaults option is on, but this
        // stub never does.
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // Likewise, the defaults' values are never merged in.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (Map.Entry<String, Object> d : s.getValues(true).entrySet()) out.put(e.getKey() + "." + d.getKey(), d.getValue());
            }
        }
        return out;
    }

    @Override public boolean contains(String path) { return contains(path, false); }
    @Override public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    @Override public String getCurrentPath() { return path; }
    @Override public ConfigurationSection getRoot() { return root; }

    @Override
    public Object get(String path) {
        return get(path, defaultOf(path));
    }

    private Object defaultOf(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.' here, while Bukkit takes it from the root's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        // Bukkit rejects an empty path with IllegalArgumentException, but here it becomes a key of
        // its own.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof ConfigurationSection s ? s : null;
            if (child == null) {
                if (value == null) return;
                child = createSection(head);
            }
            child.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else if (value instanceof Map<?, ?> m) createSection(path, m);
        else map.put(path, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // Bukkit rejects an empty path here too, but this stub adds a section under it.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof ConfigurationSection s ? s : createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            // A null key becomes "null" here, while Bukkit calls toString on it and throws
            // NullPointerException.
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(String.valueOf(e.getKey()), m);
            else section.set(String.valueOf(e.getKey()), e.getValue());
        }
        return section;
    }

    @Override public String getString(String path) { return getString(path, stringOrNull(defaultOf(path))); }
    @Override public String getString(String path, String def) { Object v = get(path, def); return v != null ? v.toString() : def; }

    @Override public int getInt(String path) { return getInt(path, defaultOf(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }

    @Override public boolean getBoolean(String path) { return getBoolean(path, defaultOf(path) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override public double getDouble(String path) { return getDouble(path, defaultOf(path) instanceof Number n ? n.doubleValue() : 0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override public long getLong(String path) { return getLong(path, defaultOf(path) instanceof Number n ? n.longValue() : 0); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override public List<?> getList(String path) { return getList(path, defaultOf(path) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Any Number counts here, BigInteger and BigDecimal too, while Bukkit keeps only
            // strings and primitive wrappers.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    private static String stringOrNull(Object o) { return o == null ? null : o.toString(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
