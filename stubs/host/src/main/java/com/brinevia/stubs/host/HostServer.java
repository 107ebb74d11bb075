// The host stand-in (a Paper server): loads plug-ins from root/plugins, runs them, and reads console lines, some of which act as players.
package com.brinevia.stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Stream;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.advancement.AdvancementDisplayType;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Recipe;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A stand-in for a Paper server, doing the host's part and no more. Its root folder holds
 * plugins/ (jars, and folders with a plugin.yml), world/ (see {@link HostWorld}), usercache.json,
 * ops.json, banned-players.json, server.properties (motd, max-players, white-list) and
 * server-icon.png. Console lines run plug-in commands as the console, a few of the game's own
 * commands, and verbs that act as players (type "help").
 */
public final class HostServer implements Server {
    private static final String VERBS = "join <name> [uuid] [op] | quit <name> | chat <name> <text or /command> | die <name> [message]"
        + " | advance <name> <key> [task|goal|challenge] [title] | perm <name> <node> [true|false|unset] | vanish <name> [on|off]"
        + " | op <name> | deop <name> | ban <name> [reason] | pardon <name> | gamerule <rule> [value] | say <text> | list | plugins | stop";

    private final Path root;
    private final HostLog log = new HostLog();
    private final HostScheduler scheduler = new HostScheduler(log);
    private final HostServices services = new HostServices();
    private final HostPlugins plugins = new HostPlugins(this, log);
    private final HostWorld world;
    private final Console console = new Console();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<UUID, HostPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Path> extra = new ArrayList<>();
    private final Properties properties = new Properties();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean started;
    private volatile boolean stopping;

    public HostServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
        this.world = new HostWorld(this, this.root);
        Path props = this.root.resolve("server.properties");
        if (Files.isRegularFile(props)) {
            try (Reader r = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
                properties.load(r);
            } catch (IOException e) {
                log.warn("Couldn't read server.properties: " + e);
            }
        }
    }

    /** Starts the server in the folder given (default: the current one) and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        HostServer server = new HostServer(Path.of(args.length > 0 ? args[0] : "."));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "Shutdown"));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopping && (line = in.readLine()) != null; ) {
            if (!line.isBlank()) server.console(line);
        }
        server.stopped.await();
        System.exit(0);
    }

    /** A plug-in jar or folder to load besides those in plugins/; before start. */
    public void addPlugin(Path jarOrDir) {
        extra.add(jarOrDir.toAbsolutePath());
    }

    /** Hands every log line to the listener too. */
    public void onLog(Consumer<String> listener) {
        log.listen(listener);
    }

    /** Loads and enables the plug-ins and starts ticking. */
    public void start() throws Exception {
        if (started) throw new IllegalStateException("already started");
        started = true;
        long began = System.nanoTime();
        Bukkit.setServer(this);
        log.info("Starting " + getName() + " version " + getVersion() + " in " + root);
        List<Path> sources = new ArrayList<>();
        Path folder = root.resolve("plugins");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.sorted().filter(p -> p.toString().endsWith(".jar") && Files.isRegularFile(p)
                    || Files.isRegularFile(p.resolve("plugin.yml"))).forEach(sources::add);
            }
        }
        sources.addAll(extra);
        Files.createDirectories(world.getWorldFolder().toPath().resolve("playerdata"));
        // Plug-ins load, and onLoad runs, on the calling thread before the main thread exists, so
        // isPrimaryThread is false there; Paper loads plug-ins on its server thread, where it is
        // true.
        plugins.load(sources);
        scheduler.start();
        scheduler.runOnMain(plugins::enableAll, null, 600);
        log.info(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - began) / 1e9));
    }

    /** Disables the plug-ins (players leave first) and stops ticking. */
    public void stop() {
        synchronized (this) {
            if (stopping || !started) return;
            stopping = true;
        }
        log.info("Stopping server");
        try {
            scheduler.runOnMain(() -> {
                for (HostPlayer p : new ArrayList<>(online.values())) quit(p, "Server closed");
                plugins.disableAll();
            }, null, 60);
        } catch (Exception e) {
            log.error("Stopping failed", e);
        }
        scheduler.stop();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        stopped.countDown();
    }

    /** Runs one console line on the main thread and waits for it; a chat line is heard on the calling thread, as chat is not on the main thread. */
    public void console(String line) {
        String text = line.strip();
        if (text.startsWith("/")) text = text.substring(1);
        if (text.isEmpty()) return;
        final String run = text;
        if (run.equalsIgnoreCase("stop")) {
            new Thread(this::stop, "Stop").start();
            return;
        }
        String[] chat = run.split("\\s+", 3);
        if (chat.length == 3 && chat[0].equalsIgnoreCase("chat") && !chat[2].startsWith("/")
                && getPlayerExact(chat[1]) instanceof HostPlayer p) {
            chat(p, chat[2]);
            return;
        }
        try {
            scheduler.runOnMain(() -> consoleOnMain(run), null, 600);
        } catch (ExecutionException e) {
            log.error("Console line failed: " + run, e.getCause());
        } catch (Exception e) {
            log.error("Console line failed: " + run, e);
        }
    }

    private void consoleOnMain(String line) {
        String[] w = line.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "help" -> console.sendMessage("Verbs: " + VERBS + "; anything else runs as a command.");
            case "join" -> {
                if (w.length < 2) { console.sendMessage("Usage: join <name> [uuid] [op]"); return; }
                UUID id = w.length > 2 && !w[2].equalsIgnoreCase("op") ? UUID.fromString(w[2]) : null;
                join(w[1], id, Arrays.stream(w).skip(2).anyMatch(s -> s.equalsIgnoreCase("op")));
            }
            case "quit" -> withPlayer(w, 2, p -> quit(p, "Disconnected"));
            case "chat" -> withPlayer(w, 3, p -> chat(p, rest(line, 2)));
            case "die" -> withPlayer(w, 2, p -> die(p, w.length > 2 ? rest(line, 2) : p.getName() + " died"));
            case "advance" -> withPlayer(w, 3, p -> advance(p, w));
            case "perm" -> withPlayer(w, 3, p -> {
                String value = w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "true";
                p.setPermission(w[2], value.equals("unset") ? null : Boolean.valueOf(value));
                console.sendMessage(p.getName() + " " + w[2] + " = " + value);
            });
            case "vanish" -> withPlayer(w, 2, p -> {
                boolean on = w.length < 3 || w[2].equalsIgnoreCase("on") || w[2].equalsIgnoreCase("true");
                p.setMetadata("vanished", new FixedMetadataValue(null, on));
                console.sendMessage(p.getName() + (on ? " is vanished" : " is visible"));
            });
            case "plugins" -> {
                List<String> names = new ArrayList<>();
                for (Plugin p : plugins.getPlugins()) names.add((p.isEnabled() ? "" : "(off) ") + p.getDescription().getFullName());
                console.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
            }
            default -> dispatchCommand(console, line);
        }
    }

    private static String rest(String line, int words) {
        String[] parts = line.strip().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private void withPlayer(String[] w, int needed, Consumer<HostPlayer> then) {
        if (w.length < needed) { console.sendMessage("Usage: " + VERBS); return; }
        HostPlayer p = (HostPlayer) getPlayerExact(w[1]);
        if (p == null) console.sendMessage("No player was found: " + w[1] + " is not online");
        else then.accept(p);
    }

    // ---- what players do

    /** A player logs in: usercache.json (and ops.json) are updated, then PlayerJoinEvent; playerdata is saved when they leave. */
    Player join(String name, UUID given, boolean op) {
        if (getPlayerExact(name) != null) {
            console.sendMessage(name + " is already online");
            return null;
        }
        UUID id = given != null ? given : getOfflinePlayer(name).getUniqueId();
        if (getBanList(BanList.Type.NAME).isBanned(name)) {
            log.info("Disconnecting " + name + ": You are banned from this server.");
            return null;
        }
        if (op) world.setOp(id, name, true);
        world.remember(id, name);
        HostPlayer p = new HostPlayer(this, id, name);
        online.put(id, p);
        log.info(name + "[/127.0.0.1] logged in (uuid " + id + ")");
        PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00a7e" + name + " joined the game");
        plugins.callEvent(e);
        if (e.getJoinMessage() != null) log.info(e.getJoinMessage());
        return p;
    }

    /** A player leaves: play time and leave count go to the stats file, then PlayerQuitEvent. */
    void quit(HostPlayer p, String reason) {
        if (online.get(p.getUniqueId()) != p) return;
        PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00a7e" + p.getName() + " left the game");
        plugins.callEvent(e);
        online.remove(p.getUniqueId());
        world.addStat(p.getUniqueId(), "minecraft:custom", Statistic.PLAY_ONE_MINUTE.getKey().toString(),
            (System.currentTimeMillis() - p.joinedAt()) / 50);
        world.addStat(p.getUniqueId(), "minecraft:custom", Statistic.LEAVE_GAME.getKey().toString(), 1);
        world.touch(p.getUniqueId());
        log.info(p.getName() + " lost connection: " + reason);
        if (e.getQuitMessage() != null) log.info(e.getQuitMessage());
    }

    /**
     * A chat line: a command when it starts with "/", else AsyncPlayerChatEvent off the main thread
     * (on the caller's thread when that is not the main one), then Paper's AsyncChatEvent to the same
     * recipients and the console, cancelled when the first was, then the line as the console sees it.
     */
    void chat(HostPlayer p, String message) {
        if (message.startsWith("/")) {
            log.info(p.getName() + " issued server command: " + message);
            if (isPrimaryThread()) dispatchCommand(p, message.substring(1));
            else getScheduler().runTask(firstPlugin(), () -> dispatchCommand(p, message.substring(1)));
            return;
        }
        Runnable fire = () -> {
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, message, new LinkedHashSet<>(getOnlinePlayers()));
            plugins.callEvent(e);
            Set<Audience> viewers = new LinkedHashSet<>(e.getRecipients());
            viewers.add(console);
            AsyncChatEvent paper = new AsyncChatEvent(true, p, viewers, Component.text(e.getMessage()));
            paper.setCancelled(e.isCancelled());
            plugins.callEvent(paper);
            if (!paper.isCancelled()) log.info("[Async Chat Thread] " + PlainTextComponentSerializer.plainText()
                .serialize(paper.renderer().render(p, p.displayName(), paper.message(), console)));
        };
        if (isPrimaryThread()) new Thread(fire, "Async Chat Thread").start();
        else fire.run();
    }

    private Plugin firstPlugin() {
        for (Plugin p : plugins.getPlugins()) if (p.isEnabled()) return p;
        throw new IllegalStateException("no plug-in is enabled to run the command for");
    }

    /** A death: the deaths statistic goes up, then PlayerDeathEvent and its message. */
    void die(HostPlayer p, String message) {
        world.addStat(p.getUniqueId(), "minecraft:custom", Statistic.DEATHS.getKey().toString(), 1);
        PlayerDeathEvent e = new PlayerDeathEvent(p, message);
        plugins.callEvent(e);
        if (e.getDeathMessage() != null && !Boolean.FALSE.equals(world.getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES))) {
            log.info(e.getDeathMessage());
        }
    }

    /** advance &lt;name&gt; &lt;key&gt; [task|goal|challenge] [title]: written to the advancements file, then the event and the chat line. */
    private void advance(HostPlayer p, String[] w) {
        NamespacedKey key = NamespacedKey.fromString(w[2]);
        if (key == null) { console.sendMessage("Not an advancement key: " + w[2]); return; }
        int next = 3;
        AdvancementDisplayType frame = AdvancementDisplayType.TASK;
        if (w.length > 3) {
            for (AdvancementDisplayType t : AdvancementDisplayType.values()) {
                if (t.name().equalsIgnoreCase(w[3])) { frame = t; next = 4; }
            }
        }
        String title = w.length > next ? String.join(" ", Arrays.copyOfRange(w, next, w.length)) : titleOf(key.getKey());
        if (world.isDone(p.getUniqueId(), key.toString())) {
            console.sendMessage(p.getName() + " already has " + key);
            return;
        }
        world.award(p.getUniqueId(), key.toString(), "done");
        HostAdvancement advancement = new HostAdvancement(key, title, frame);
        plugins.callEvent(new PlayerAdvancementDoneEvent(p, advancement));
        AdvancementDisplay display = advancement.getDisplay();
        if (display != null && display.shouldAnnounceChat() && !Boolean.FALSE.equals(world.getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS))) {
            String how = frame == AdvancementDisplayType.CHALLENGE ? "has completed the challenge"
                : frame == AdvancementDisplayType.GOAL ? "has reached the goal" : "has made the advancement";
            log.info(p.getName() + " " + how + " [" + title + "]");
        }
    }

    /** "story/mine_stone" shows as "Mine Stone" when no title is given. */
    private static String titleOf(String key) {
        StringBuilder out = new StringBuilder();
        for (String word : key.substring(key.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    // ---- commands

    /** Registers a plug-in's plugin.yml commands under their names, "plugin:name" and their aliases. */
    void registerCommands(JavaPlugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            Map<String, Object> props = e.getValue();
            PluginCommand c = new PluginCommand(e.getKey(), plugin);
            if (props.get("usage") != null) c.setUsage(String.valueOf(props.get("usage")));
            if (props.get("permission") != null) c.setPermission(String.valueOf(props.get("permission")));
            if (props.get("permission-message") != null) c.setPermissionMessage(String.valueOf(props.get("permission-message")));
            List<String> aliases = new ArrayList<>();
            if (props.get("aliases") instanceof List<?> l) for (Object a : l) aliases.add(String.valueOf(a));
            else if (props.get("aliases") != null) aliases.add(String.valueOf(props.get("aliases")));
            String name = e.getKey().toLowerCase(Locale.ROOT);
            commands.putIfAbsent(name, c);
            commands.put(prefix + name, c);
            for (String a : aliases) {
                commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
                commands.put(prefix + a.toLowerCase(Locale.ROOT), c);
            }
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A plug-in's command, or one of the game's the host has; answered "Unknown command" otherwise. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        if (!isPrimaryThread() && scheduler.isTicking()) throw new IllegalStateException("Asynchronous command dispatch!");
        String text = line.strip();
        if (text.startsWith("/")) text = text.substring(1);
        String[] parts = text.split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (text.isEmpty()) return false;
        PluginCommand command = commands.get(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (Throwable e) {
                log.error("Unhandled exception executing command '" + text + "' in plugin " + command.getPlugin().getDescription().getFullName(), e);
                sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            }
            return true;
        }
        if (game(sender, label, args, text)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** The few commands of the game's own the host has: op, deop, ban, pardon, gamerule, say, list. */
    @SuppressWarnings("unchecked")
    private boolean game(CommandSender sender, String label, String[] a, String text) {
        if (!List.of("op", "deop", "ban", "pardon", "gamerule", "say", "list").contains(label)) return false;
        // Every one of these needs op here; in the game /list needs no operator level, so only
        // this stub refuses /list to a player who is not op.
        if (!sender.isOp()) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        switch (label) {
            case "op", "deop" -> {
                if (a.length < 1) { sender.sendMessage("Usage: /" + label + " <name>"); return true; }
                OfflinePlayer p = getOfflinePlayer(a[0]);
                p.setOp(label.equals("op"));
                sender.sendMessage(label.equals("op") ? "Made " + a[0] + " a server operator" : "Made " + a[0] + " no longer a server operator");
            }
            case "ban" -> {
                if (a.length < 1) { sender.sendMessage("Usage: /ban <name> [reason]"); return true; }
                String reason = a.length > 1 ? rest(text, 2) : null;
                getBanList(BanList.Type.NAME).addBan(a[0], reason, null, sender.getName());
                Player p = getPlayerExact(a[0]);
                if (p != null) quit((HostPlayer) p, "You are banned from this server.");
                sender.sendMessage("Banned " + a[0] + ": " + (reason == null ? "Banned by an operator." : reason));
            }
            case "pardon" -> {
                if (a.length < 1) { sender.sendMessage("Usage: /pardon <name>"); return true; }
                getBanList(BanList.Type.NAME).pardon(a[0]);
                sender.sendMessage("Unbanned " + a[0]);
            }
            case "gamerule" -> {
                GameRule<?> rule = a.length > 0 ? GameRule.getByName(a[0]) : null;
                if (rule == null) { sender.sendMessage("Unknown game rule" + (a.length > 0 ? ": " + a[0] : "")); return true; }
                if (a.length > 1) world.setGameRule((GameRule<Boolean>) rule, Boolean.valueOf(a[1]));
                sender.sendMessage("Gamerule " + rule.getName() + " is " + world.getGameRuleValue(rule));
            }
            case "say" -> log.info("[" + sender.getName() + "] " + rest(text, 1));
            case "list" -> {
                List<String> names = new ArrayList<>();
                for (Player p : getOnlinePlayers()) names.add(p.getName());
                sender.sendMessage("There are " + names.size() + " of a max of " + getMaxPlayers() + " players online: " + String.join(", ", names));
            }
            default -> { return false; }
        }
        return true;
    }

    // ---- Server

    Path root() { return root; }
    HostWorld world() { return world; }
    HostLog log() { return log; }
    boolean isTicking() { return scheduler.isTicking(); }

    @Override public String getName() { return "BrineVia host stand-in"; }
    @Override public String getVersion() { return "standin-1 (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public List<World> getWorlds() { return List.of(world); }
    /**
     * The name must match exactly; CraftServer looks worlds up regardless of case, so a name in
     * another case gives null only here.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public File getWorldContainer() { return root.toFile(); }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    @Override public String getMotd() { return properties.getProperty("motd", "A Minecraft Server"); }
    @Override public boolean hasWhitelist() { return Boolean.parseBoolean(properties.getProperty("white-list", "false")); }

    @Override
    public int getMaxPlayers() {
        try { return Integer.parseInt(properties.getProperty("max-players", "20").trim()); } catch (NumberFormatException e) { return 20; }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // This is a snapshot taken under the map's lock; CraftServer returns a live
            // unmodifiable view, so players who join or quit after the call are not reflected in
            // this list.
            return List.copyOf(online.values());
        }
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new HostOfflinePlayer(this, id, null);
    }

    /** By name: online, then usercache.json, else the offline-mode id for the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (Map.Entry<UUID, String> e : world.userCache().entrySet()) {
            if (e.getValue().equalsIgnoreCase(name)) return new HostOfflinePlayer(this, e.getKey(), e.getValue());
        }
        // An unknown name always gets the offline-mode id here; an online-mode Paper server may
        // instead look the name up with the profile service and get the account's own id.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new HostOfflinePlayer(this, id, name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        for (UUID id : world.knownPlayers()) out.add(getOfflinePlayer(id));
        return out.toArray(new OfflinePlayer[0]);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) {
        return (T) (type == BanList.Type.IP ? new HostBans(this, root.resolve("banned-ips.json"), "ip")
            : new HostBans(this, root.resolve("banned-players.json"), "name"));
    }

    /** The crafting recipes in root/recipes.json, read anew each time (none without the file). */
    @Override
    public Iterator<Recipe> recipeIterator() {
        // Only the recipes in the file are returned, built anew on each call; Paper's iterator
        // also yields the game's own recipes and those added with addRecipe.
        return HostRecipes.read(root.resolve("recipes.json"), log).iterator();
    }

    /** The console: holds every permission; what it is told is logged. */
    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { log.info(message); }
        @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
        @Override public String getName() { return "CONSOLE"; }
        /**
         * Every node is granted here, even one registered with default false; Bukkit's console is
         * op, and a node that defaults to false stays false for it there.
         */
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
    }
}
