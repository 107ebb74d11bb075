// Stand-in for the LuckPerms plug-in: a LuckPerms API (net.luckperms:api) over plugins/LuckPerms/users.yml that fires UserDataRecalculateEvent when a user's entry changes.
package com.brinevia.stubs.luckperms;

import com.brinevia.stubs.standin.ApiProxy;
import com.brinevia.stubs.standin.YamlData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in "LuckPerms". Its API is given by LuckPermsProvider.get() and the services manager.
 * users.yml is checked each second: a user whose entry was added, changed or removed gets a
 * UserDataRecalculateEvent. The command edits the file the same way:
 * <pre>
 * lp user &lt;player&gt; parent add|remove|set &lt;group&gt;
 * </pre>
 */
public final class LuckPermsStandIn extends JavaPlugin {
    static final String HEADER = String.join("\n",
            "# Stand-in LuckPerms data, read again whenever this file changes: each user's groups.",
            "# users:",
            "#   <uuid>: {name: Steve, primary: vip, groups: [default, vip]}",
            "users: {}",
            "");

    private YamlData data;
    private StandInEventBus bus;
    private LuckPerms api;
    /** Each user's entry as last seen, by uuid. */
    private Map<String, Object> seen = new HashMap<>();

    @Override
    public void onEnable() {
        data = new YamlData(getDataFolder(), "users.yml", HEADER);
        bus = new StandInEventBus(getLogger());
        // The handler returns null for every method but getEventBus, so calls such as
        // getUserManager or getGroupManager get nothing here, where real LuckPerms returns its
        // managers.
        api = ApiProxy.of(LuckPerms.class, (method, args) -> method.getName().equals("getEventBus") ? bus : null);
        seen = snapshot();
        ApiProxy.provide(LuckPermsProvider.class, "register", LuckPerms.class, api);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getServer().getScheduler().runTaskTimer(this, this::check, 20L, 20L);
    }

    @Override
    public void onDisable() {
        ApiProxy.provide(LuckPermsProvider.class, "unregister", null, null);
        getServer().getServicesManager().unregister(LuckPerms.class, api);
    }

    /** Fires a recalculation for each user whose entry differs from the last look. */
    private synchronized void check() {
        Map<String, Object> now = snapshot();
        for (String uuid : union(now, seen)) {
            if (!Objects.equals(now.get(uuid), seen.get(uuid))) recalculated(UUID.fromString(uuid));
        }
        seen = now;
    }

    private Map<String, Object> snapshot() {
        Map<String, Object> out = new HashMap<>();
        ConfigurationSection users = data.section("users");
        for (String uuid : users.getKeys(false)) {
            ConfigurationSection user = users.getConfigurationSection(uuid);
            out.put(uuid, user == null ? users.get(uuid) : user.getValues(true));
        }
        return out;
    }

    private static List<String> union(Map<String, Object> a, Map<String, Object> b) {
        List<String> out = new ArrayList<>(a.keySet());
        for (String key : b.keySet()) if (!a.containsKey(key)) out.add(key);
        return out;
    }

    private void recalculated(UUID uuid) {
        String name = data.get().getString("users." + uuid + ".name", getServer().getOfflinePlayer(uuid).getName());
        // This User answers only its uuid, username and primary group; its handler returns null
        // for the rest, such as getNodes or getCachedData, which real LuckPerms users provide.
        User user = ApiProxy.of(User.class, (method, args) -> switch (method.getName()) {
            case "getUniqueId" -> uuid;
            case "getUsername" -> name;
            case "getPrimaryGroup" -> data.get().getString("users." + uuid + ".primary", "default");
            default -> null;
        });
        bus.post(ApiProxy.of(UserDataRecalculateEvent.class, (method, args) -> switch (method.getName()) {
            case "getUser" -> user;
            case "getLuckPerms" -> api;
            case "getEventType" -> UserDataRecalculateEvent.class;
            default -> null;
        }));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every other lp subcommand that LuckPerms itself offers, such as group, track or
        // permission edits, returns false here, so the server prints the usage.
        if (args.length < 5 || !args[0].equalsIgnoreCase("user") || !args[2].equalsIgnoreCase("parent")) return false;
        OfflinePlayer player = getServer().getOfflinePlayer(args[1]);
        String path = "users." + player.getUniqueId();
        String group = args[4];
        List<String> groups = new ArrayList<>(data.get().getStringList(path + ".groups"));
        switch (args[3].toLowerCase(java.util.Locale.ROOT)) {
            case "add" -> { if (!groups.contains(group)) groups.add(group); }
            case "remove" -> groups.remove(group);
            case "set" -> { groups.clear(); groups.add(group); }
            default -> { return false; }
        }
        String primary = data.get().getString(path + ".primary");
        if (args[3].equalsIgnoreCase("set") || primary == null || !groups.contains(primary)) {
            primary = groups.isEmpty() ? "default" : groups.get(groups.size() - 1);
        }
        data.get().set(path + ".name", player.getName());
        data.get().set(path + ".groups", groups);
        data.get().set(path + ".primary", primary);
        try {
            data.save();
        } catch (IOException e) {
            sender.sendMessage("LuckPerms: couldn't save users.yml: " + e.getMessage());
            return true;
        }
        sender.sendMessage("LuckPerms: " + player.getName() + " is in " + groups + ", primary " + primary);
        check();
        return true;
    }
}
