// Stand-in for the CarbonChat plug-in: its channels from plugins/CarbonChat/channels.yml, and players' chat passed through its chat event.
package com.brinevia.stubs.carbon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.draycia.carbon.api.CarbonChat;
import net.draycia.carbon.api.CarbonChatProvider;
import net.draycia.carbon.api.channels.ChannelPermissionResult;
import net.draycia.carbon.api.channels.ChannelPermissions;
import net.draycia.carbon.api.channels.ChannelRegistry;
import net.draycia.carbon.api.channels.ChatChannel;
import net.draycia.carbon.api.event.CarbonEventHandler;
import net.draycia.carbon.api.event.events.CarbonChatEvent;
import net.draycia.carbon.api.users.CarbonPlayer;
import net.draycia.carbon.api.users.UserManager;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * channels.yml: channels.&lt;name&gt; (command, hear-permission, speak-permission; blank lets
 * everyone), the first being the default, and selected.&lt;uuid&gt; (the channel a player speaks
 * in; {@code carbonchannel <player> <channel>} sets it). Keys are carbon:&lt;name&gt;.
 */
public final class CarbonPlugin extends JavaPlugin implements CarbonChat, ChannelRegistry, UserManager, Listener {
    private static final String FILE = "channels.yml";

    private final CarbonEventHandler events = new CarbonEventHandler();
    private final Map<Key, Channel> channels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Key> selected = new ConcurrentHashMap<>();
    private volatile Key defaultKey;

    @Override
    public void onEnable() {
        if (!new File(getDataFolder(), FILE).exists()) saveResource(FILE, false);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(getDataFolder(), FILE));
        ConfigurationSection all = yml.getConfigurationSection("channels");
        if (all != null) for (String name : all.getKeys(false)) {
            ConfigurationSection c = all.getConfigurationSection(name);
            Key key = Key.key("carbon", name.toLowerCase(Locale.ROOT));
            channels.put(key, new Channel(key, c == null ? name : c.getString("command", name),
                    c == null ? "" : c.getString("hear-permission", ""), c == null ? "" : c.getString("speak-permission", "")));
            if (defaultKey == null) defaultKey = key;
        }
        ConfigurationSection chosen = yml.getConfigurationSection("selected");
        if (chosen != null) for (String id : chosen.getKeys(false)) {
            selected.put(UUID.fromString(id), Key.key("carbon", chosen.getString(id).toLowerCase(Locale.ROOT)));
        }
        CarbonChatProvider.register(this);
        hearChat();
        getLogger().info(channels.size() + " channel(s), default " + defaultKey);
    }

    @Override
    public void onDisable() {
        CarbonChatProvider.register(null);
    }

    @Override public ChannelRegistry channelRegistry() { return this; }
    @Override public UserManager userManager() { return this; }
    @Override public CarbonEventHandler eventHandler() { return events; }

    @Override public Key defaultKey() { return defaultKey; }
    @Override public Set<Key> keys() { synchronized (channels) { return Set.copyOf(channels.keySet()); } }
    @Override public ChatChannel channel(Key key) { return channels.get(key); }

    @Override
    public CompletableFuture<CarbonPlayer> user(UUID uuid) {
        // Completes at once with a new User on every call, holding only the uuid; CarbonChat's own
        // user manager loads the player from its storage, so its future may complete later.
        return CompletableFuture.completedFuture(new User(uuid));
    }

    /** A user; online players' permissions are asked of them, an offline player has an operator's only. */
    private final class User implements CarbonPlayer {
        private final UUID uuid;

        User(UUID uuid) {
            this.uuid = uuid;
        }

        @Override public UUID uuid() { return uuid; }

        @Override
        public boolean hasPermission(String permission) {
            if (permission == null || permission.isBlank()) return true;
            Player online = Bukkit.getPlayer(uuid);
            return online != null ? online.hasPermission(permission) : Bukkit.getOfflinePlayer(uuid).isOp();
        }

        @Override
        public ChatChannel selectedChannel() {
            Key k = selected.get(uuid);
            return k == null ? null : channels.get(k);
        }
    }

    /** A channel from the file. */
    private record Channel(Key key, String commandName, String hear, String speak)
            implements ChatChannel, ChannelPermissions {
        @Override public ChannelPermissions permissions() { return this; }

        @Override
        public ChannelPermissionResult hearingPermitted(CarbonPlayer player) {
            return new ChannelPermissionResult(player.hasPermission(hear));
        }

        @Override
        public ChannelPermissionResult speechPermitted(CarbonPlayer player) {
            return new ChannelPermissionResult(player.hasPermission(speak));
        }

        /** The console and every online player who may hear the channel. */
        @Override
        public List<Audience> recipients(CarbonPlayer sender) {
            List<Audience> out = new ArrayList<>();
            out.add(Bukkit.getConsoleSender());
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (hear.isBlank() || p.hasPermission(hear)) out.add(p);
            }
            return out;
        }
    }

    /**
     * Hears Paper's chat event at NORMAL: the speaker's channel is asked of CarbonChatEvent's
     * subscribers on the chat thread, and those who can't hear the channel are taken off the viewers.
     */
    private void hearChat() {
        getServer().getPluginManager().registerEvent(AsyncChatEvent.class, this, EventPriority.NORMAL, (l, e) -> {
            if (e instanceof AsyncChatEvent c) chat(c);
        }, this, true);
    }

    private void chat(AsyncChatEvent e) {
        User sender = new User(e.getPlayer().getUniqueId());
        ChatChannel channel = sender.selectedChannel() != null ? sender.selectedChannel() : channels.get(defaultKey);
        if (channel == null) return;
        if (!channel.permissions().speechPermitted(sender).permitted()) {
            e.setCancelled(true);
            e.getPlayer().sendMessage("You may not speak in " + channel.key().value());
            return;
        }
        if (events.emit(new CarbonChatEvent(sender, channel, e.message())).cancelled()) {
            e.setCancelled(true);
            return;
        }
        e.viewers().removeIf(a -> a instanceof Player p && !channel.permissions().hearingPermitted(new User(p.getUniqueId())).permitted());
    }

    /** carbonchannel &lt;player&gt; &lt;channel&gt;: the channel the player speaks in, kept in channels.yml. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2) return false;
        Player player = Bukkit.getPlayerExact(args[0]);
        Key key = Key.key("carbon", args[1].toLowerCase(Locale.ROOT));
        if (player == null || !channels.containsKey(key)) {
            sender.sendMessage(player == null ? "No player online called " + args[0] : "No channel " + args[1]);
            return true;
        }
        selected.put(player.getUniqueId(), key);
        File file = new File(getDataFolder(), FILE);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set("selected." + player.getUniqueId(), key.value());
        try {
            yml.save(file);
        } catch (IOException e) {
            getLogger().warning("Couldn't write " + FILE + ": " + e.getMessage());
        }
        sender.sendMessage(player.getName() + " now speaks in " + key.value());
        return true;
    }
}
