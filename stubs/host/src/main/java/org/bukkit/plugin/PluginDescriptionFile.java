// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** What plugin.yml says: name, main class, version, dependencies, commands and permissions. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<String> loadBefore;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
            if (!(o instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        } catch (YAMLException e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML", e);
        }
        name = text(map.get("name"));
        main = text(map.get("main"));
        // The name is kept as written; Bukkit's replaces spaces with underscores after this check.
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+")) throw new InvalidDescriptionException("name is not defined or invalid");
        // Bukkit also rejects a main class inside org.bukkit; this does not.
        if (main == null) throw new InvalidDescriptionException("main is not defined");
        // A missing version stays null, giving "name vnull" as full name; Bukkit rejects the file.
        version = text(map.get("version"));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        loadBefore = list(map.get("loadbefore"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p) for (Map.Entry<?, ?> pe : p.entrySet()) props.put(String.valueOf(pe.getKey()), pe.getValue());
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            PermissionDefault fallback = map.get("default-permission") == null ? PermissionDefault.OP
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Map<?, ?> p = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                PermissionDefault d = p.get("default") == null ? null : PermissionDefault.getByName(String.valueOf(p.get("default")));
                permissions.add(new Permission(String.valueOf(e.getKey()), d != null ? d : fallback));
            }
        }
    }

    private static String text(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(String.valueOf(o));
        return out;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public List<String> getLoadBefore() { return loadBefore; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
