// Stand-in for the DiscordSRV plug-in: no Discord is reached; its channels, members and links come from plugins/DiscordSRV/config.yml, lines "from Discord" from the discordsay command, and what goes to Discord is written to sent.log.
package github.scarsz.discordsrv;

import github.scarsz.discordsrv.api.ApiManager;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePostBroadcastEvent;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePostProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.objects.managers.AccountLinkManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml on enable: Channels (game channel: Discord channel id, "global" or else the
 * first is the main one), Members (id: name, nickname, avatar, bot, linked player),
 * DiscordChatChannelGameFilters (pattern, replacement) and the switches DiscordRelay reads.
 */
public final class DiscordSRV extends JavaPlugin {
    /** Where listeners subscribe to DiscordSRV's events. */
    public static final ApiManager api = new ApiManager();

    private static volatile DiscordSRV plugin;

    private volatile JDA jda;
    /** Game channel name to Discord channel id, in the file's order. */
    private final Map<String, String> channels = new LinkedHashMap<>();
    private final Map<Pattern, String> gameRegexes = new LinkedHashMap<>();
    private volatile Map<String, Member> members = Map.of();
    private volatile AccountLinkManager links = new AccountLinkManager(Map.of());

    public static DiscordSRV getPlugin() { return plugin; }

    public static FileConfiguration config() { return plugin.getConfig(); }

    /** The Discord connection; null while DiscordSRV is disabled. */
    public JDA getJda() { return jda; }

    public AccountLinkManager getAccountLinkManager() { return links; }

    /** The filters applied to game text going to Discord, in order. */
    public Map<Pattern, String> getGameRegexes() { return gameRegexes; }

    /** The channel of the game channel "global", or else of the first game channel. */
    public TextChannel getMainTextChannel() {
        TextChannel global = getDestinationTextChannelForGameChannelName("global");
        if (global != null || channels.isEmpty()) return global;
        return jda == null ? null : jda.getTextChannelById(channels.values().iterator().next());
    }

    /** The Discord channel linked to a game channel (any case), or null. */
    public TextChannel getDestinationTextChannelForGameChannelName(String name) {
        JDA connection = jda;
        if (connection == null || name == null) return null;
        for (Map.Entry<String, String> e : channels.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return connection.getTextChannelById(e.getValue());
        }
        return null;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        reloadConfig();
        FileConfiguration c = getConfig();
        Map<String, TextChannel> byId = new LinkedHashMap<>();
        ConfigurationSection linked = c.getConfigurationSection("Channels");
        if (linked != null) for (String game : linked.getKeys(false)) {
            String id = String.valueOf(linked.get(game));
            channels.put(game, id);
            byId.putIfAbsent(id, new TextChannel(id, game));
        }
        Map<String, Member> members = new HashMap<>();
        Map<String, UUID> links = new HashMap<>();
        ConfigurationSection people = c.getConfigurationSection("Members");
        if (people != null) for (String id : people.getKeys(false)) {
            ConfigurationSection p = people.getConfigurationSection(id);
            User user = new User(id, p.getString("name", id), p.getString("avatar"), p.getBoolean("bot", false));
            members.put(id, new Member(user, p.getString("nickname")));
            if (p.getString("linked") != null) links.put(id, UUID.fromString(p.getString("linked")));
        }
        for (Map<?, ?> f : c.getMapList("DiscordChatChannelGameFilters")) {
            gameRegexes.put(Pattern.compile(String.valueOf(f.get("pattern"))),
                    f.get("replacement") == null ? "" : String.valueOf(f.get("replacement")));
        }
        this.members = Map.copyOf(members);
        this.links = new AccountLinkManager(links);
        jda = new JDA(byId);
        plugin = this;
        getLogger().info(channels.size() + " channel(s) and " + members.size() + " member(s); lines for Discord go to sent.log");
    }

    @Override
    public void onDisable() {
        jda = null;
        plugin = null;
    }

    /** discordsay &lt;game channel or Discord channel id&gt; &lt;member id or name&gt; &lt;text…&gt; */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || jda == null) return false;
        String game = null;
        for (Map.Entry<String, String> e : channels.entrySet()) {
            if (e.getKey().equalsIgnoreCase(args[0]) || e.getValue().equals(args[0])) {
                game = e.getKey();
                break;
            }
        }
        Member member = member(args[1]);
        if (game == null || member == null) {
            sender.sendMessage(game == null ? "No channel " + args[0] + " in Channels" : "No member " + args[1] + " in Members");
            return true;
        }
        Message message = new Message(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        // As DiscordSRV does: processed, broadcast in game, then told of the broadcast, on one thread.
        if (api.callEvent(new DiscordGuildMessagePostProcessEvent(member, message)).isCancelled()) {
            sender.sendMessage("A listener cancelled the line");
            return true;
        }
        String line = "[Discord | " + member.getEffectiveName() + "] " + message.getContentDisplay();
        Bukkit.getConsoleSender().sendMessage(line);
        for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(line);
        api.callEvent(new DiscordGuildMessagePostBroadcastEvent(game));
        return true;
    }

    /** A member by id, name or nickname. */
    private Member member(String key) {
        Member byId = members.get(key);
        if (byId != null) return byId;
        for (Member m : members.values()) {
            if (m.getUser().getName().equalsIgnoreCase(key) || m.getEffectiveName().equalsIgnoreCase(key)) return m;
        }
        return null;
    }
}
