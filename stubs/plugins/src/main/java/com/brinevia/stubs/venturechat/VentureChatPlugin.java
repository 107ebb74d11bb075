// Stand-in for the VentureChat plug-in: its channels from plugins/VentureChat/channels.yml; it delivers players' chat by channel and fires VentureChatEvent.
package com.brinevia.stubs.venturechat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mineverse.Aust1n46.chat.api.MineverseChatAPI;
import mineverse.Aust1n46.chat.api.MineverseChatPlayer;
import mineverse.Aust1n46.chat.api.events.VentureChatEvent;
import mineverse.Aust1n46.chat.channel.ChatChannel;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * channels.yml: channels.&lt;Name&gt; (alias, permission to read, speak-permission; blank lets
 * everyone; default: true marks the default, else the first). A player speaks in the default
 * channel until {@code vchannel <player> <channel>} moves them.
 */
public final class VentureChatPlugin extends JavaPlugin implements Listener {
    private static final String FILE = "channels.yml";

    @Override
    public void onEnable() {
        if (!new File(getDataFolder(), FILE).exists()) saveResource(FILE, false);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(getDataFolder(), FILE));
        List<ChatChannel> read = new ArrayList<>();
        ChatChannel marked = null;
        ConfigurationSection all = yml.getConfigurationSection("channels");
        if (all != null) for (String name : all.getKeys(false)) {
            ConfigurationSection c = all.getConfigurationSection(name);
            ChatChannel channel = new ChatChannel(name, c.getString("alias"), c.getString("permission", ""),
                    c.getString("speak-permission", ""));
            read.add(channel);
            if (marked == null && c.getBoolean("default", false)) marked = channel;
        }
        ChatChannel fallback = marked != null ? marked : read.isEmpty() ? null : read.get(0);
        ChatChannel.initialize(read, fallback);
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info(read.size() + " channel(s), default " + (fallback == null ? "none" : fallback.getName()));
    }

    /** Takes the line over: delivered to who hears the speaker's channel, then told as VentureChatEvent. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void chat(AsyncPlayerChatEvent e) {
        MineverseChatPlayer who = MineverseChatAPI.getMineverseChatPlayer(e.getPlayer());
        ChatChannel channel = who.getCurrentChannel();
        if (channel == null) return;
        e.setCancelled(true);
        if (channel.hasSpeakPermission() && !e.getPlayer().hasPermission(channel.getSpeakPermission())) {
            e.getPlayer().sendMessage("You may not speak in " + channel.getName());
            return;
        }
        // Every channel uses this one fixed layout, whereas VentureChat builds the line from the
        // channel's own format and colour.
        String line = "[" + channel.getName() + "] " + e.getPlayer().getName() + ": " + e.getMessage();
        Bukkit.getConsoleSender().sendMessage(line);
        for (MineverseChatPlayer p : MineverseChatAPI.getOnlineMineverseChatPlayers()) {
            if (p.isListening(channel.getName())) p.getPlayer().sendMessage(line);
        }
        getServer().getPluginManager().callEvent(new VentureChatEvent(who, channel, e.getMessage(), e.isAsynchronous()));
    }

    /** vchannel &lt;player&gt; &lt;channel&gt;: the channel the player speaks in. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 2) return false;
        Player player = Bukkit.getPlayerExact(args[0]);
        ChatChannel channel = ChatChannel.getChannel(args[1]);
        if (player == null || channel == null) {
            sender.sendMessage(player == null ? "No player online called " + args[0] : "No channel " + args[1]);
            return true;
        }
        MineverseChatAPI.getMineverseChatPlayer(player).setCurrentChannel(channel);
        sender.sendMessage(player.getName() + " now speaks in " + channel.getName());
        return true;
    }
}
