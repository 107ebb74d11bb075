package com.brinevia.plugin;

import com.brinevia.core.ActionLog;
import com.brinevia.core.AdvancementFiles;
import com.brinevia.core.Baselines;
import com.brinevia.core.Feeds;
import com.brinevia.core.Http;
import com.brinevia.core.MembershipDiff;
import com.brinevia.core.PayloadStore;
import com.brinevia.core.PlaceholderSource;
import com.brinevia.core.PlayerFiles;
import com.brinevia.core.PlayerSync;
import com.brinevia.core.PlayerSyncState;
import com.brinevia.core.Privacy;
import com.brinevia.core.ProgressionSource;
import com.brinevia.core.RankSource;
import com.brinevia.core.ServerBridge;
import com.brinevia.core.ServerIcon;
import com.brinevia.core.StatsFiles;
import com.brinevia.core.StatusHistory;
import com.brinevia.core.SyncState;
import com.brinevia.core.TickMeter;
import com.brinevia.core.TownSource;
import com.brinevia.core.UpdateNotice;
import com.brinevia.core.UserCache;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class BrineviaPlugin extends JavaPlugin {

    private PlaceholderBridge placeholders;

    /** Bridge to optional vote-plugin integrations. */
    private VotingPluginBridge votingBridge;

    private ArmorStandFeed armorStand;

    private AuctionFeed auctions;

    /** Null when EnderAssets isn't installed. */
    private EnderAssetsLink assets;

    /** Reads player ranks and groups; switched by the vault integration. */
    private RankBridge rankBridge;

    /** Placeholder tokens the site has asked to be shown about this server. Refreshed each pull. */
    private volatile List<String> wantedPlaceholders = Collections.emptyList();

    /** The group integrations (towns, factions, islands, ...) found at startup. */
    private List<TownSource> towns = Collections.emptyList();

    private final MembershipDiff membershipDiff = new MembershipDiff();

    /** The progression plugins (jobs, skills, quests) found at startup. */
    private List<ProgressionSource> progression = Collections.emptyList();

    /** Boards the site has turned on, as "source:id" keys. Refreshed each pull. */
    private volatile List<String> wantedProgression = Collections.emptyList();

    private final ServerIcon serverIcon = new ServerIcon();

    /** The icon hash the site last confirmed, so we send it at most once per change. */
    private String iconPushedHash;

    /** Bridges to optional player-data plugins. */
    private PlaytimeBridge playtimeBridge;
    private PunishmentBridge punishmentBridge;
    private EconomyBridge economyBridge;
    private McmmoBridge mcmmoBridge;
    private PlanBridge planBridge;

    private EssentialsBridge essentialsBridge;

    private PlayerStats playerStats;

    /** The Plan stats the site asked for. Refreshed each pull. */
    private volatile List<String> planStats = Collections.emptyList();

    /** Remote actions already performed here. */
    private ActionLog actionLog;

    /** Punishment sync state: the site's punishment source and whether a full sync is due. */
    private SyncState syncState;

    /** The last payload sent on each path, kept so it can be sent again after the site restarts. */
    private PayloadStore payloads;

    /** Per-player starting values for the windowed (weekly, monthly) boards. */
    private Baselines baselines;

    /** The site's boot id at the last pull. A change means it restarted and needs every feed again. */
    private volatile String lastBootId;

    /** Only one resend may be in flight — two boots in quick succession must not compound. */
    private final AtomicBoolean resendPending = new AtomicBoolean(false);

    /** The folder Minecraft keeps per-player data in, when we could find one. */
    private volatile File playerDataDir;

    /** Per-player data read straight off disk, for players Bukkit can no longer see. */
    private volatile PlayerFiles playerFiles = new PlayerFiles(null);

    /** Statistics read off disk. */
    private volatile StatsFiles statsFiles = new StatsFiles(null);

    /** Advancements read off disk. */
    private volatile AdvancementFiles advancementFiles = new AdvancementFiles(null);

    /** Progress of the whole-server player sync; null while it is off. */
    private volatile PlayerSyncState playerSyncState;

    private volatile StatusHistory.Source historySource;

    /** The Plan history source, kept so it can also give Plan's registered-player count. */
    private volatile PlanStatusHistory planHistory;

    private volatile StatusHistory.Sampler historySampler;

    private volatile long historyWatermark;

    /** Samples the server's tick rate once a second. */
    private final TickMeter tickMeter = TickMeter.perSecondOverAMinute();
    TickMeter tickMeter() { return tickMeter; }

    private final ServerBridge serverBridge = new BukkitServerBridge(this);

    /** The server-wide leaderboards the site has asked for, as stat or skill names. Refreshed each pull. */
    private volatile List<String> statBoards = Collections.emptyList();
    private volatile List<String> mcmmoSkills = Collections.emptyList();
    // Fingerprint of the boards the site has turned on. A change means every player is sent again.
    private volatile String lastBoards = null;

    private volatile PrivacyNotice privacyNotice;

    /** Players the site asked to be sent again. */
    private volatile List<String> resyncPlayers = Collections.emptyList();

    /** Oldest-first queues of punishments seen since they were last confirmed sent. */
    private final List<PunishmentBridge.Punish> pendingAdded =
            Collections.synchronizedList(new ArrayList<PunishmentBridge.Punish>());
    private final List<PunishmentBridge.Punish> pendingLifted =
            Collections.synchronizedList(new ArrayList<PunishmentBridge.Punish>());
    /** Cap on each pending queue; the oldest entry is dropped beyond it. */
    private static final int MAX_PENDING = 100;

    /** Only one sync runs at a time. */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    private Object enderMapLink;

    private volatile SiteRequests friendsMessages;

    private volatile DiscordNames discordNames;

    private volatile ChatBridge chatBridge;

    private volatile ModerationWatch moderation;

    private File dataFolder;

    private boolean connected;

    private static final String DEFAULT_API_BASE = "https://api.ingest.example";

    /**
     * Whether an integration feed should be read at all. Either of two shapes:
     *
     * {@code integrations:}
     *   {@code vault: true}                 a plain switch
     *   {@code plan: {enabled: true, weekly-playtime: true}}   a switch with the details alongside it
     */
    private boolean enabled(String name) {
        String path = "integrations." + name;
        if (getConfig().isConfigurationSection(path)) {
            return getConfig().getBoolean(path + ".enabled", true);
        }
        return getConfig().getBoolean(path, true);
    }

    /** Whether the vanilla player sync is switched on. */
    private boolean syncPlayers() {
        return getConfig().getBoolean("integrations.vanilla.sync-players", true);
    }

    /** The Plan extras switched on in config.yml. */
    private List<String> configuredPlanStats() {
        List<String> wanted = new ArrayList<>();
        if (!enabled("plan")) return wanted;
        if (getConfig().getBoolean("integrations.plan.weekly-playtime", false)) {
            wanted.add("weekly");
        }
        return wanted;
    }

    /** Whether the wardrobe is switched on. */
    private boolean wardrobeEnabled() {
        return getConfig().getBoolean("wardrobe.enabled", true);
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Bring a config saved by an older version up to date.
        if (ConfigMigrator.migrate(new File(getDataFolder(), "config.yml"), getLogger())) {
            reloadConfig();
        }
        dataFolder = DataFolder.prepare(getDataFolder(), getLogger());

        // found before dropMovedAssetsSettings, which only acts when EnderAssets is installed
        assets = EnderAssetsLink.find(this);
        dropMovedAssetsSettings();

        boolean vanilla = enabled("vanilla");
        boolean vault   = enabled("vault");

        // every bridge takes its own on/off switch from config.yml
        votingBridge = new VotingPluginBridge(getLogger(), enabled("votingplugin"));
        rankBridge = new RankBridge(getLogger(), vault);
        placeholders = new PlaceholderBridge(getLogger(), enabled("placeholderapi"));
        towns = townSources();
        auctions = auctionFeed();
        progression = progressionSources();
        playtimeBridge   = new PlaytimeBridge(getLogger(), enabled("cmi"), vanilla, () -> statsFiles);
        punishmentBridge = new PunishmentBridge(getLogger(), vanilla, serverRootForBans());
        economyBridge    = new EconomyBridge(getLogger(), vault);
        mcmmoBridge      = new McmmoBridge(getLogger(), enabled("mcmmo"));
        planBridge       = new PlanBridge(getLogger(), enabled("plan"));
        essentialsBridge = new EssentialsBridge(getLogger(), enabled("essentials"));
        playerStats      = new PlayerStats(playtimeBridge, essentialsBridge, planBridge);
        actionLog        = new ActionLog(dataFolder, getLogger());
        syncState        = new SyncState(dataFolder, getLogger());
        payloads    = new PayloadStore(dataFolder, getLogger());
        baselines   = new Baselines(dataFolder, getLogger());

        // registered before the key check, so /brinevia key works on a server without a key
        getCommand("brinevia").setExecutor(this::onBrineviaCommand);

        String key = getConfig().getString("ingest-key", "");
        if (key == null || key.trim().isEmpty()) {
            // the plugin stays enabled, so /brinevia key still answers
            getLogger().warning(
                "No ingest key yet, so BrineVia isn't connected. Add this server under Settings -> "
                + "Minecraft in your BrineVia project, then run /brinevia key <key> (here or in "
                + "game) and restart.");
            return;
        }
        connected = true;

        playerDataDir = findPlayerData();
        playerFiles = new PlayerFiles(playerDataDir);
        statsFiles = new StatsFiles(StatsFiles.locate(worldRoots()));
        advancementFiles = new AdvancementFiles(AdvancementFiles.locate(worldRoots()));

        timingsEnabled = getConfig().getBoolean("debug-push-timings", false);
        if (timingsEnabled) {
            getLogger().info("Push timings are on (debug-push-timings). Each feed will report what it"
                + " cost; turn this off when you are done reading it.");
        }

        // sample the tick rate once a second
        getServer().getScheduler().runTaskTimer(this, tickMeter::sample, 20L, 20L);

        if (getConfig().getBoolean("notify-on-update", true)) {
            getServer().getPluginManager().registerEvents(new UpdateListener(updates), this);
        }

        long pullSeconds = Math.max(15L, tuning("pull-interval-seconds", 30L));
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::pull, 120L, pullSeconds * 20L);

        // the wardrobe draws with EnderAssets, so it needs it installed
        if (wardrobeEnabled() && assets == null) {
            getLogger().warning(
                "The wardrobe is off: it draws with EnderAssets, which isn't installed. Put "
                + "EnderAssets.jar in plugins/ and restart, or set wardrobe.enabled: false to silence this.");
        }
        if (wardrobeEnabled() && assets != null) {
            ArmorStandFeed.Link link = new ArmorStandFeed.Link() {
                @Override public boolean post(String path, String json) {
                    return sendOnce(path, json);
                }
                @Override public String get(String path, int timeoutSeconds) {
                    try {
                        Http.Response response = Http.get(apiBase() + path,
                            getConfig().getString("ingest-key", ""), timeoutSeconds);
                        return response.status < 300 ? response.body : null;
                    } catch (Exception ignored) { return null; }
                }
            };
            armorStand = new ArmorStandFeed(this,
                new HmcCosmeticsBridge(getLogger(), getConfig().getBoolean("wardrobe.hmccosmetics", true)),
                new PetsBridge(getLogger(), getConfig().getBoolean("wardrobe.mcpets", true)),
                link, assets.renderer(getLogger()));
            armorStand.start(Math.max(10L, tuning("wardrobe.interval-seconds", 30L)) * 20L);
            // resend the wardrobe whenever EnderAssets reports a change
            assets.onChange(armorStand::resend);
        }

        // EnderMap is started on the main thread
        getServer().getScheduler().runTask(this, () ->
            enderMapLink = EnderMapHosting.start(this, apiBase(), key, getLogger()));

        EnderAssetsLink drawWith = assets;
        ModerationWatch watch = new ModerationWatch(this,
            drawWith == null ? null : drawWith.renderer(getLogger()),
            // a supplier of "" while EnderAssets is absent, rather than a call on null
            drawWith == null ? (() -> "") : drawWith::version,
            economyBridge, essentialsBridge, this::send, this::sendOnce, getLogger());
        watch.start();
        moderation = watch;
        // friend messages are also passed to the moderation watch
        FriendsNews.messagesAlsoTo = watch::friendMessage;

        // the site chat is off by default
        if (getConfig().getBoolean("site-chat.enabled", false)) {
            ChatBridge bridge = new ChatBridge(this, this::send, essentialsBridge, getLogger());
            bridge.toDiscord = getConfig().getBoolean("site-chat.to-discord", true);
            bridge.keepLines = Math.max(1, Math.min(ChatBridge.MOST_KEPT, getConfig().getInt("site-chat.keep", ChatBridge.KEEP)));
            // kept across a restart
            bridge.saved = new File(dataFolder, ChatBridge.FILE);
            bridge.format = new ChatFormat(this, getLogger());
            bridge.start();
            chatBridge = bridge;
            getLogger().info("This server's chat can be read and joined on your BrineVia site (site-chat.enabled).");
        } else {
            // with the chat off, its saved lines are not kept either
            try {
                Files.deleteIfExists(new File(dataFolder, ChatBridge.FILE).toPath());
            } catch (IOException e) {
                getLogger().warning("Couldn't delete data/chat.json, the site chat's saved lines: " + e.getMessage());
            }
        }

        // the requests the site may make of this server, by name
        Map<String, Function<Map<String, Object>, Map<String, Object>>> offered = new LinkedHashMap<>();
        offered.put("moderation.watch", watch::watch);
        RecipeLookup lookup = new RecipeLookup(this, getLogger());
        offered.put("recipes.for", lookup::recipesFor);
        if (drawWith != null) {
            ItemPictures pictures = new ItemPictures(drawWith.renderer(getLogger()), drawWith::version);
            offered.put("assets.picture", pictures::picture);
            offered.put("assets.pictures", pictures::pictures);
            offered.put("assets.items", pictures::items);
        }
        offered.put("moderation.search", watch::search);
        offered.put("actions.run", body -> { runActions(new Gson().toJsonTree(body).getAsJsonObject()); return Map.of("ok", true); });
        ChatBridge chat = chatBridge;
        if (chat != null) {
            offered.put("chat.recent", chat::recent);
            offered.put("chat.all", chat::all);
            offered.put("chat.access", chat::accessOf);
            offered.put("chat.send", chat::say);
            offered.put("chat.remove", chat::remove);
            offered.put("chat.clear", chat::clear);
            offered.put("chat.channels", chat::channelList);
        }
        getServer().getScheduler().runTask(this, () ->
            friendsMessages = EnderFriendsMessages.start(this,
                () -> SiteRequests.overHttp(this::apiBase, key), getLogger(), offered));
        // asked of the site over HTTP
        discordNames = new DiscordNames(SiteRequests.overHttp(this::apiBase, key), getLogger());

        startSync(vanilla, vault);
    }

    /** Schedule every feed that is switched on. */
    private void startSync(boolean vanilla, boolean vault) {
        if (!advancementFiles.isUsable()) {
            getLogger().info("No advancements folder found \u2014 the advancements board will not be collected."
                + " It appears once somebody has earned one.");
        }
        if (!statsFiles.isUsable()) {
            getLogger().info("No stats folder found \u2014 statistics will be read through Bukkit, which is slower.");
        }
        long seconds = Math.max(10L, tuning("interval-seconds", 30L));
        long ticks = seconds * 20L;

        if (getConfig().getBoolean("status-history", true)) {
            PlanStatusHistory fromPlan = new PlanStatusHistory(getLogger());
            if (enabled("plan") && fromPlan.isAvailable()) {
                historySource = fromPlan;
                planHistory = fromPlan;
                getLogger().info("Reading player-count history from Plan, including everything it recorded"
                    + " before BrineVia was installed.");
            } else {
                // without Plan, sample the player count once a minute
                StatusHistory.Sampler sampler = new StatusHistory.Sampler(serverBridge, 4320);
                historySampler = sampler;
                historySource = sampler;
                getServer().getScheduler().runTaskTimerAsynchronously(this, sampler::sample, 1200L, 1200L);
            }
            getServer().getScheduler().runTaskTimerAsynchronously(this, this::sendStatusHistory, 800L, 6000L);
        }
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::sendServerIcon, 200L, 12000L);
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::sendDirectory, 400L, 2400L);
        if (auctions != null) {
            getServer().getScheduler().runTaskTimerAsynchronously(this, auctions::run, 700L, 2400L);
        }
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::sendProgression, 700L, 6000L);

        privacyNotice = new PrivacyNotice(dataFolder, getLogger());
        privacyNotice.chatOnSite(chatBridge != null);
        getServer().getPluginManager().registerEvents(privacyNotice, this);

        getServer().getScheduler().runTaskTimer(this, this::snapshotAndSend, 100L, ticks);
        // a join or quit changes the player count, so the status goes out soon after
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onJoin(PlayerJoinEvent e) {
                statusSoon();
            }

            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent e) {
                statusSoon();
            }
        }, this);
        getLogger().info("BrineVia enabled \u2014 pushing live data every " + seconds + "s.");

        if (enabled("votingplugin")) {
            long votesSeconds = Math.max(30L, tuning("votes-interval-seconds", 60L));
            getServer().getScheduler().runTaskTimer(this, this::snapshotAndSendVotes, 200L, votesSeconds * 20L);
        }
        if (getConfig().getBoolean("sync-punishments", true)
                && (vanilla || getConfig().getBoolean("litebans.enabled", false))) {
            long punishmentSeconds = Math.max(60L, tuning("punishments-interval-seconds", 300L));
            getServer().getScheduler()
                .runTaskTimer(this, this::snapshotAndSendPunishments, 400L, punishmentSeconds * 20L);
        }
        if (enabled("mcmmo")) {
            long mcmmoSeconds = Math.max(120L, tuning("mcmmo-interval-seconds", 900L));
            getServer().getScheduler().runTaskTimerAsynchronously(this, this::sendMcmmo, 650L, mcmmoSeconds * 20L);
        }
        if (vanilla && syncPlayers()) {
            playerSyncState = new PlayerSyncState(dataFolder, getLogger());
            getServer().getScheduler().runTaskTimerAsynchronously(this, this::runPlayerSync, 400L, 600L);
            getLogger().info("Player sync is on. Your player list will be sent to BrineVia, with playtime,"
                + " statistics and advancements.");
        }
        if (vanilla && advancementFiles.isUsable()) {
            long advancementSeconds = Math.max(300L, tuning("advancements-interval-seconds", 1800L));
            getServer().getScheduler()
                .runTaskTimerAsynchronously(this, this::snapshotAndSendAdvancements, 900L, advancementSeconds * 20L);
        }
        if (vanilla) {
            long statsSeconds = Math.max(300L, tuning("stats-interval-seconds", 1800L));
            getServer().getScheduler()
                .runTaskTimerAsynchronously(this, this::snapshotAndSendStats, 700L, statsSeconds * 20L);
        }
        if (vanilla || enabled("cmi")) {
            long playtimeSeconds = Math.max(120L, tuning("playtime-interval-seconds", 900L));
            getServer().getScheduler()
                .runTaskTimerAsynchronously(this, this::snapshotAndSendPlaytime, 550L, playtimeSeconds * 20L);
        }
        if (vault) {
            long economySeconds = Math.max(120L, tuning("economy-interval-seconds", 900L));
            getServer().getScheduler()
                .runTaskTimerAsynchronously(this, this::snapshotAndSendEconomy, 600L, economySeconds * 20L);
        }

        List<String> off = new ArrayList<>();
        for (String name : Arrays.asList("vanilla", "vault", "votingplugin", "mcmmo", "cmi", "essentials",
                "plan.enabled")) {
            if (!enabled(name)) off.add(name.replace(".enabled", ""));
        }
        if (!off.isEmpty()) {
            getLogger().info("Not read (switched off in config.yml): " + String.join(", ", off));
        }
        List<String> planStatsWanted = configuredPlanStats();
        if (!planStatsWanted.isEmpty()) {
            getLogger().info("Plan extras on: " + String.join(", ", planStatsWanted));
        }

        registerLiteBansEvents();

        if (RankBridge.isAvailable()) {
            long groupsSeconds = Math.max(60L, tuning("groups-interval-seconds", 600L));
            getServer().getScheduler()
                .runTaskTimerAsynchronously(this, this::snapshotAndSendGroups, 700L, groupsSeconds * 20L);
            getServer().getScheduler().runTaskTimerAsynchronously(this, this::sendGroupsIfChanged, 900L, 600L);
            if (LuckPermsRankEvents.register(this, getLogger(), uuid -> groupsDirty.set(true))) {
                getLogger().info("Watching LuckPerms for rank changes \u2014 they reach your site within half a"
                    + " minute instead of waiting for the next sweep.");
            }
        }
    }

    /** A player's Discord name as the site knows it, or null. See {@link DiscordNames}. */
    public CompletableFuture<String> discordName(UUID player) {
        DiscordNames names = discordNames;
        return names == null ? CompletableFuture.completedFuture(null) : names.name(player);
    }

    /** Whether a player has linked Discord on the site, or null when it can't be asked. */
    public CompletableFuture<Boolean> discordLinked(UUID player) {
        DiscordNames names = discordNames;
        return names == null ? CompletableFuture.completedFuture(null) : names.linked(player);
    }

    /** Which friends features this server offers the site: none, messages or groups. */
    private String friendsOffer() {
        SiteRequests relay = friendsMessages;
        if (relay == null || !relay.handlesAny("friends.")) return "none";
        return relay.handles("friends.groups.list") ? "groups" : "messages";
    }

    @Override
    public void onDisable() {
        if (armorStand != null) armorStand.stop();
        if (auctions   != null) auctions.stop();
        EnderMapHosting.stop(enderMapLink);
        enderMapLink = null;
        EnderFriendsMessages.stop(friendsMessages);
        friendsMessages = null;
        DiscordNames names = discordNames;
        if (names != null) names.stop();
        discordNames = null;
        ModerationWatch watch = moderation;
        if (watch != null) watch.stop();
        FriendsNews.messagesAlsoTo = null;
        ChatBridge chat = chatBridge;
        if (chat != null) chat.stop();
    }

    /** {@code /brinevia key|sync|privacy|hide|reload}. */
    private boolean onBrineviaCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length >= 1 && args[0].equalsIgnoreCase("key")) return onKeyCommand(sender, args);
        // the rest need a connected server
        if (!connected) {
            sender.sendMessage("BrineVia isn't set up on this server yet. An operator runs "
                + "/brinevia key <key> with the key from Settings -> Minecraft in the BrineVia "
                + "project, then restarts.");
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("sync"))    return onSyncCommand(sender);
        if (args.length == 1 && args[0].equalsIgnoreCase("privacy")) return onPrivacyCommand(sender);
        if (args.length == 1 && args[0].equalsIgnoreCase("hide"))    return onHideCommand(sender);
        if (args.length == 1 && args[0].equalsIgnoreCase("reload"))  return onReloadCommand(sender);
        sender.sendMessage("Usage: /brinevia privacy | /brinevia hide");
        return true;
    }

    /** {@code /brinevia reload}: read the site chat's chat.yml again. */
    private boolean onReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("brinevia.reload")) {
            sender.sendMessage("You don't have permission to do that.");
            return true;
        }
        ChatBridge chat = chatBridge;
        if (chat == null || chat.format == null) {
            sender.sendMessage("Site chat is off here (site-chat.enabled in config.yml), so there's no chat.yml to read.");
            return true;
        }
        String why = chat.format.reload();
        sender.sendMessage(why == null
            ? "Read chat.yml again: lines from your site use it from now on."
            : "\u00a7c" + why + ".");
        return true;
    }

    private boolean onKeyCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("brinevia.key")) {
            sender.sendMessage("You don't have permission to do that.");
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage("Usage: /brinevia key <key>. The key is under Settings -> "
                + "Minecraft in your BrineVia project, and begins with ebk_.");
            return true;
        }
        final String key = args[1].trim();
        if (!key.matches("ebk_[A-Za-z0-9_\\-]{8,}")) {
            sender.sendMessage("\u00a7cThat doesn't look like an BrineVia key. Copy it again from "
                + "Settings -> Minecraft in your project; it begins with ebk_.");
            return true;
        }
        final String before = getConfig().getString("ingest-key", "");
        if (key.equals(before)) {
            sender.sendMessage("That key is already set." + (connected ? "" : " Restart the server to connect."));
            return true;
        }
        try {
            writeIngestKey(new File(getDataFolder(), "config.yml"), key);
        } catch (IOException e) {
            getLogger().warning("Couldn't write the ingest key to config.yml: " + e);
            sender.sendMessage("\u00a7cCouldn't save the key to config.yml (" + e.getMessage()
                + "). Paste it into ingest-key there instead, and restart.");
            return true;
        }
        getConfig().set("ingest-key", key);
        // logged with who set it; the key itself is not logged
        getLogger().info(sender.getName() + " set the ingest key"
            + (before == null || before.isBlank() ? "" : ", replacing the old one")
            + ". It takes effect on restart.");
        sender.sendMessage("\u00a7aKey set.\u00a7r Restart the server to connect it to BrineVia.");
        return true;
    }

    /**
     * Rewrite the {@code ingest-key} line, or add one at the top, leaving every other line of the
     * file, comments included, as it is. Line by line rather than through a YAML library, which
     * would drop the comments.
     */
    static void writeIngestKey(File file, String key) throws IOException {
        Path path = file.toPath();
        List<String> lines = Files.exists(path)
            ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8))
            : new ArrayList<>();
        final String line = "ingest-key: \"" + key + "\"";
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("ingest-key:")) { lines.set(i, line); replaced = true; break; }
        }
        if (!replaced) lines.add(0, line);
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    private boolean onPrivacyCommand(CommandSender sender) {
        PrivacyNotice notice = privacyNotice;
        for (String line : notice != null ? notice.explainLines() : Privacy.explainLines(privacySiteUrl())) {
            sender.sendMessage(line);
        }
        return true;
    }

    /**
     * Take the player off this server's leaderboards on the website.
     */
    private boolean onHideCommand(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only a player can do this — it is about their own name.");
            return true;
        }
        sender.sendMessage("§7Taking you off this server's leaderboards…");
        getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override public void run() {
                String body = "{\"uuid\":\"" + player.getUniqueId() + "\"}";
                boolean ok = sendOnce("/api/ingest/privacy/leave-leaderboards", body);
                getServer().getScheduler().runTask(BrineviaPlugin.this, new Runnable() {
                    @Override public void run() {
                        if (!player.isOnline()) return; // they left before we could say; nothing to tell them
                        if (ok) {
                            player.sendMessage("§aDone. You are off this server's leaderboards.");
                            player.sendMessage("§7To be shown again, sign in on the website.");
                        } else {
                            player.sendMessage("§cCouldn't reach BrineVia. Nothing has changed — try again in a minute.");
                        }
                    }
                });
            }
        });
        return true;
    }

    /** The site address for the privacy notice, or empty while it isn't known. */
    private String privacySiteUrl() {
        PrivacyNotice notice = privacyNotice;
        return notice == null ? "" : notice.currentSiteUrl();
    }

    /**
     * Twice the rows a board shows, capped at 100, so the site still has enough after leaving out
     * players who asked not to be shown.
     */
    private static int withSlackForPrivacy(int displayLimit) {
        return Math.max(1, Math.min(100, displayLimit * 2));
    }

    /**
     * A numeric tuning value from config.yml. Against the default API the shipped value is always
     * used.
     */
    private long tuning(String key, long shipped) {
        if (DEFAULT_API_BASE.equals(apiBase())) return shipped;
        return getConfig().getLong(key, shipped);
    }

    /** EnderAssets' version, or empty when it isn't installed. */
    String assetsVersion() {
        return assets == null ? "" : assets.version();
    }

    private String apiBase() {
        String base = getConfig().getString("api-base", DEFAULT_API_BASE).trim();
        if (base.isEmpty()) base = DEFAULT_API_BASE;
        return base.replaceAll("/+$", "");
    }

    /** Read one string field out of a JSON text, without a parser. */
    private static String extractJsonString(String json, String key) {
        if (json == null) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private final AtomicBoolean statusSoon = new AtomicBoolean();

    /**
     * Someone has joined or quit, so the player count moved: send the status a second later, once
     * however many joins and quits land in that second.
     */
    private void statusSoon() {
        if (!statusSoon.compareAndSet(false, true)) return;
        getServer().getScheduler().runTaskLater(this, () -> {
            statusSoon.set(false);
            snapshotAndSend();
        }, 20L);
    }

    private void snapshotAndSend() {
        // gather on the server thread, send off it
        String json = buildStatusJson();
        getServer().getScheduler().runTaskAsynchronously(this, () -> send("/api/ingest/status", json));
    }

    /**
     * Send the top voters, all time and for each voting window.
     */
    private void snapshotAndSendVotes() {
        List<VotingPluginBridge.Voter> voters = votingBridge.topVotersAllTime();
        if (voters == null) return; // the plugin is not present, or asking it failed

        // one list per window; the all-time one is already read
        java.util.LinkedHashMap<String, List<VotingPluginBridge.Voter>> windows = new java.util.LinkedHashMap<>();
        for (String window : VotingPluginBridge.WINDOWS) {
            List<VotingPluginBridge.Voter> rows = "alltime".equals(window)
                ? voters : votingBridge.topVoters(window);
            if (rows != null) windows.put(window, rows);
        }

        String json = buildVotesJson(voters, windows);
        getServer().getScheduler().runTaskAsynchronously(this, () -> send("/api/ingest/votes", json));
    }

    private String buildVotesJson(List<VotingPluginBridge.Voter> voters,
                                  java.util.Map<String, List<VotingPluginBridge.Voter>> windows) {
        // "voters" is the all-time list; "windows" holds one list per window alongside it
        StringBuilder sb = new StringBuilder("{\"voters\":");
        appendVoters(sb, voters);
        sb.append(",\"windows\":{");
        boolean firstWindow = true;
        for (java.util.Map.Entry<String, List<VotingPluginBridge.Voter>> entry : windows.entrySet()) {
            if (!firstWindow) sb.append(",");
            firstWindow = false;
            sb.append("\"").append(esc(entry.getKey())).append("\":");
            appendVoters(sb, entry.getValue());
        }
        sb.append("}}");
        return sb.toString();
    }

    private void appendVoters(StringBuilder sb, List<VotingPluginBridge.Voter> voters) {
        sb.append("[");
        boolean first = true;
        for (VotingPluginBridge.Voter v : voters) {
            if (v.uuid() == null) continue; // votes are keyed on the uuid; a name alone cannot be matched
            if (!first) sb.append(",");
            first = false;
            sb.append("{\"name\":\"").append(esc(v.name())).append("\"")
              .append(",\"uuid\":\"").append(esc(v.uuid())).append("\"")
              .append(",\"votes\":").append(v.votes()).append("}");
        }
        sb.append("]");
    }

    private static final class Snapshot {
        final OfflinePlayer player;
        final String username;
        volatile String rank;
        volatile List<String> groups = Collections.emptyList();
        volatile Double balance;
        volatile Integer playtimeMinutes;
        final long firstPlayed, lastSeen;

        Snapshot(OfflinePlayer p, String name, Integer playtimeMins, long firstPlayed, long lastSeen) {
            this.player = p; this.username = name; this.playtimeMinutes = playtimeMins;
            this.firstPlayed = firstPlayed; this.lastSeen = lastSeen;
        }
    }

    /** Tracks the plugin version the site reports, to say when an update is available. */
    private final UpdateNotice updates = new UpdateNotice();

    /** The update line is said at most once. */
    private boolean announcedUpdate = false;

    /** Read {@code pluginVersion} off a pull body, and announce an update if there is one. */
    private void noteVersion(JsonObject body) {
        if (body.has("pluginVersion") && body.get("pluginVersion").isJsonPrimitive()) {
            updates.heard(body.get("pluginVersion").getAsString());
        }
        if (!announcedUpdate && updates.updateAvailable()) {
            announcedUpdate = true;
            getLogger().info(updates.message());
        }
    }

    private volatile boolean saidConnected;

    /**
     * Ask the site what it wants from this server: boards, placeholders, wardrobe and actions.
     * A failed pull is logged and changes nothing.
     */
    private void pull() {
        final String base = apiBase();
        final JsonObject body;
        try {
            Http.Response response = Http.get(base + "/api/ingest/pull?friends=" + friendsOffer(),
                getConfig().getString("ingest-key", ""), 10);
            if (response.status >= 300) {
                getLogger().warning(response.status == 401 || response.status == 403
                    ? "BrineVia didn't accept this server's ingest key (HTTP " + response.status
                      + "). Copy it again from Settings -> Minecraft in your project, run /brinevia"
                      + " key <key>, and restart."
                    : "BrineVia pull failed: HTTP " + response.status);
                return;
            }
            body = JsonParser.parseString(response.body).getAsJsonObject();
            if (!saidConnected) {
                saidConnected = true;
                getLogger().info("BrineVia connected.");
            }
        } catch (Exception e) {
            getLogger().warning("BrineVia pull error: " + e.getMessage());
            return;
        }

        noteVersion(body);

        statBoards = stringsFrom(body, "statBoards");
        mcmmoSkills = stringsFrom(body, "mcmmoSkills");
        planStats = stringsFrom(body, "planStats");
        wantedPlaceholders = stringsFrom(body, "placeholders");
        wantedProgression = stringsFrom(body, "progressionBoards");
        boardsChanged(statBoards, mcmmoSkills, wantedProgression);
        resyncPlayers = stringsFrom(body, "resyncPlayers");
        // the privacy notice names the site, so its address is kept from each pull
        PrivacyNotice notice = privacyNotice;
        if (notice != null && body.has("siteUrl") && body.get("siteUrl").isJsonPrimitive()) {
            notice.siteUrl(body.get("siteUrl").getAsString());
        }
        if (assets != null) {
            if (body.has("resourcePack") && body.get("resourcePack").isJsonObject()) {
                JsonObject pack = body.getAsJsonObject("resourcePack");
                assets.sitePack(
                    pack.has("url") ? pack.get("url").getAsString() : "",
                    pack.has("sha1") ? pack.get("sha1").getAsString() : "");
            } else {
                assets.sitePack("", "");
            }
        }
        // and to a hosted EnderMap, which reads a missing url or sha1 as no pack
        JsonObject mapPack = body.has("resourcePack") && body.get("resourcePack").isJsonObject()
            ? body.getAsJsonObject("resourcePack") : new JsonObject();
        EnderMapHosting.sitePack(mapPack.has("url") ? mapPack.get("url").getAsString() : null,
            mapPack.has("sha1") ? mapPack.get("sha1").getAsString() : null);

        if (body.has("punishmentSource") && body.get("punishmentSource").isJsonPrimitive()
            && syncState.noteSource(body.get("punishmentSource").getAsString())) {
            getLogger().info("Your BrineVia site changed punishment plugin, so its punishment "
                + "history will be sent again.");
        }
        ArmorStandFeed stand = armorStand;
        if (stand != null) {
            stand.wanted(stringsFrom(body, "lookPlayers"),
                body.has("featured") && body.get("featured").isJsonObject()
                    ? body.getAsJsonObject("featured") : null,
                body.has("featuredPets") && body.get("featuredPets").isJsonObject()
                    ? body.getAsJsonObject("featuredPets") : null,
                body.has("outfits") && body.get("outfits").isJsonObject()
                    ? body.getAsJsonObject("outfits") : null);
        }
        noteBootId(body);
        runActions(body);
    }

    /**
     * Spot the site restarting, by a changed boot id, and then send every stored feed again, after
     * a random delay within the window the site gives (300 seconds when it gives none), so that
     * servers don't all resend at once.
     */
    private void noteBootId(JsonObject body) {
        if (!body.has("bootId") || !body.get("bootId").isJsonPrimitive()) return;
        String bootId = body.get("bootId").getAsString();
        String previous = lastBootId;
        lastBootId = bootId;
        if (previous == null || previous.equals(bootId)) return;
        if (!resendPending.compareAndSet(false, true)) return;

        int window = body.has("resendWithinSeconds") && body.get("resendWithinSeconds").isJsonPrimitive()
            ? Math.max(1, Math.min(3600, body.get("resendWithinSeconds").getAsInt())) : 300;

        long delayTicks = (long) (Math.random() * window * 20.0);
        getLogger().info("BrineVia restarted — resending the last data in " + delayTicks / 20L + "s.");
        getServer().getScheduler().runTaskLaterAsynchronously(this, this::resendStored, delayTicks);
        // the auction house and the wardrobe keep their own memory and resend it too
        if (auctions != null) auctions.resend();
        if (armorStand != null) {
            getServer().getScheduler().runTaskLater(this, armorStand::resend, delayTicks);
        }
    }

    private void resendStored() {
        try {
            Map<String, String> stored = payloads.all();
            if (stored.isEmpty()) return;
            // one feed a second, so the resend is not a burst of its own
            for (Map.Entry<String, String> entry : stored.entrySet()) {
                send(entry.getKey(), entry.getValue());
                try { Thread.sleep(1_000L); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            getLogger().info("Resent " + stored.size() + " feeds to BrineVia.");
        } finally {
            resendPending.set(false);
        }
    }

    /** A string array out of {@code body}, or an empty one — never null, so callers don't branch. */
    private static List<String> stringsFrom(JsonObject body, String field) {
        List<String> out = new ArrayList<>();
        if (body.has(field) && body.get(field).isJsonArray()) {
            for (JsonElement element : body.getAsJsonArray(field)) {
                if (element != null && element.isJsonPrimitive()) out.add(element.getAsString());
            }
        }
        return out;
    }

    /**
     * Run the console commands the site sent, each id at most once, then acknowledge the ids.
     */
    private synchronized void runActions(JsonObject body) {
        if (!(body.has("actions") && body.get("actions").isJsonArray())) return;
        List<String> ran = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        for (JsonElement element : body.getAsJsonArray("actions")) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject action = element.getAsJsonObject();
            String id = action.has("id") ? action.get("id").getAsString() : null;
            String command = action.has("command") ? action.get("command").getAsString() : null;
            if (id == null || command == null || command.trim().isEmpty()) continue;
            if (actionLog.hasRun(id)) { ran.add(id); continue; }
            // recorded before it runs, so a repeat delivery never runs it twice
            actionLog.record(id);
            ran.add(id);
            commands.add(command.trim());
        }
        if (ran.isEmpty()) return;
        getServer().getScheduler().runTask(this, () -> {
            for (String cmd : commands) {
                try {
                    getServer().dispatchCommand(getServer().getConsoleSender(), cmd);
                    getLogger().info("Ran an action from your BrineVia site: /" + cmd);
                } catch (Exception e) {
                    getLogger().warning("An action from your BrineVia site failed: /" + cmd + " — " + e.getMessage());
                }
            }
            // acknowledged off the main thread, since it is a blocking HTTP call
            getServer().getScheduler().runTaskAsynchronously(this, () -> acknowledge(ran));
        });
    }

    /** Tell the site which actions were handled. */
    private void acknowledge(List<String> ids) {
        StringBuilder json = new StringBuilder("{\"ids\":[");
        boolean first = true;
        for (String id : ids) {
            if (!first) json.append(",");
            first = false;
            json.append("\"").append(esc(id)).append("\"");
        }
        send("/api/ingest/actions/ack", json.append("]}").toString());
    }

    /**
     * Set when LuckPerms reports a rank change, so the groups are pushed before the next sweep.
     */
    private final AtomicBoolean groupsDirty = new AtomicBoolean(false);

    /** Post each recent player's groups, primary first. */
    private void snapshotAndSendGroups() {
        if (!RankBridge.isAvailable()) return;
        int scan = (int) Math.max(1, Math.min(5000, tuning("groups-scan-limit", 1000L)));
        List<Snapshot> candidates = recentPlayersOffThread(scan);
        final StringBuilder out = new StringBuilder("{\"players\":[");
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            // cleared before the groups are read, so a change reported meanwhile sends them again
            groupsDirty.set(false);
            boolean first = true;
            for (Snapshot snapshot : candidates) {
                List<String> groups = rankBridge.groupsFor(snapshot.player);
                if (groups.isEmpty()) continue;
                if (!first) out.append(',');
                first = false;
                out.append("{\"uuid\":\"").append(snapshot.player.getUniqueId()).append('"')
                   .append(",\"username\":\"").append(esc(snapshot.username)).append('"')
                   .append(",\"primary\":\"").append(esc(groups.get(0))).append('"')
                   .append(",\"groups\":[");
                for (int i = 0; i < groups.size(); i++) {
                    if (i > 0) out.append(',');
                    out.append('"').append(esc(groups.get(i))).append('"');
                }
                out.append(']');
                out.append('}');
            }
            send("/api/ingest/groups", out.append("]}").toString());
        });
    }

    /** Push the group panel only once something has actually changed. */
    private void sendGroupsIfChanged() {
        if (groupsDirty.get()) snapshotAndSendGroups();
    }

    /**
     * Post the mcMMO skill boards the site asked for. POWER_LEVEL is ranked here; the other
     * skills come from mcMMO's own leaderboards.
     */
    private void sendMcmmo() {
        List<String> wanted = mcmmoSkills;
        if (wanted.isEmpty() || !mcmmoBridge.isPresent()) return;
        int limit = withSlackForPrivacy((int) Math.max(1, Math.min(100, tuning("mcmmo-limit", 25L))));

        StringBuilder sb = new StringBuilder("{\"skills\":{");
        boolean firstBoard = true;
        for (String skill : wanted) {
            List<McmmoBridge.SkillRank> rows =
                "POWER_LEVEL".equalsIgnoreCase(skill) ? powerLevelBoard(limit) : mcmmoBridge.leaderboard(skill, limit);
            if (rows.isEmpty()) continue;
            if (!firstBoard) sb.append(",");
            firstBoard = false;
            sb.append("\"").append(esc(skill.toUpperCase(java.util.Locale.ROOT))).append("\":[");
            boolean firstRow = true;
            for (McmmoBridge.SkillRank row : rows) {
                if (!firstRow) sb.append(",");
                firstRow = false;
                sb.append("{\"username\":\"").append(esc(row.username)).append("\"")
                  .append(",\"level\":").append(row.level).append("}");
            }
            sb.append("]");
        }
        if (firstBoard) return; // nothing to rank, so send nothing rather than an empty panel.
        send("/api/ingest/mcmmo", sb.append("}}").toString());
    }

    /**
     * The power-level board, ranked from each recent player's power level. The number of players
     * asked is capped by {@code mcmmo-scan-limit}.
     */
    private List<McmmoBridge.SkillRank> powerLevelBoard(int limit) {
        int scan = (int) Math.max(1, Math.min(5000, tuning("mcmmo-scan-limit", 500L)));
        List<Snapshot> candidates = recentPlayersOffThread(scan);
        List<McmmoBridge.SkillRank> ranked = new ArrayList<>();
        for (Snapshot snapshot : candidates) {
            Integer power = mcmmoBridge.powerLevelOf(snapshot.player);
            if (power != null) ranked.add(new McmmoBridge.SkillRank(snapshot.username, power));
        }
        ranked.sort(Comparator.comparingInt((McmmoBridge.SkillRank r) -> r.level).reversed());
        return ranked.size() > limit ? ranked.subList(0, limit) : ranked;
    }

    /** Names for players the user cache doesn't know, asked of Bukkit. */
    private static final UserCache.Fallback BUKKIT_NAMES = uuid -> Bukkit.getOfflinePlayer(uuid).getName();

    /** When a player first joined, as Bukkit knows it, or null when it doesn't. */
    private static final PlayerSync.FirstJoined BUKKIT_FIRST_JOINED = uuid -> {
        long at = Bukkit.getOfflinePlayer(uuid).getFirstPlayed();
        return at > 0L ? at : null;
    };

    /** Each player's primary group, through the rank bridge. */
    private final RankSource rankSource = new RankSource() {
        @Override public String rankOf(UUID uuid, String name) {
            return rankBridge.primaryGroupFor(Bukkit.getOfflinePlayer(uuid));
        }

        @Override public boolean isAvailable() {
            return RankBridge.isAvailable();
        }
    };

    /**
     * The per-player extras for the player sync (mcMMO, Plan, economy, progression), or null when
     * none of them is on.
     */
    private PlayerSync.Extras bukkitExtras() {
        boolean mcmmo = enabled("mcmmo") && mcmmoBridge.isPresent();
        List<String> wantedPlanStats = configuredPlanStats();
        boolean plan = planBridge.isPresent() && !wantedPlanStats.isEmpty();
        boolean economy = economyBridge != null && economyBridge.isAvailable();
        boolean anyProgression = !wantedProgression.isEmpty() && !progression.isEmpty();

        // No closure when nothing is on: an all-null record per player is wire traffic that says nothing.
        if (!mcmmo && !plan && !economy && !anyProgression) return null;

        boolean wantWeekly = wantedPlanStats.contains("weekly");
        // read once here, so the closure works from one consistent set
        List<String> wantedSkills = mcmmoSkills;
        List<String> wantedBoards = wantedProgression;
        List<ProgressionSource> sources = progression;
        return uuid -> {
            // only the skills the site asked for
            Map<String, Integer> skills = null;
            if (mcmmo && !wantedSkills.isEmpty()) {
                OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
                skills = new java.util.LinkedHashMap<>();
                for (String skill : wantedSkills) {
                    Integer level = mcmmoBridge.levelOf(player, skill);
                    if (level != null && level > 0) skills.put(skill, level);
                }
            }
            // only the progression boards the site asked for, each from the source its prefix names
            Map<String, Integer> levels = null;
            if (!wantedBoards.isEmpty() && !sources.isEmpty()) {
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                levels = new java.util.LinkedHashMap<>();
                for (ProgressionSource source : sources) {
                    if (!source.isAvailable()) continue;
                    for (String board : wantedBoards) {
                        String prefix = source.id() + ":";
                        if (!board.startsWith(prefix)) continue; // another source's board
                        long level = source.levelOf(uuid, name, board.substring(prefix.length()));
                        if (level > 0) levels.put(board, (int) level);
                    }
                }
            }
            return new PlayerSync.Extra(
                mcmmo ? mcmmoBridge.powerLevelOf(Bukkit.getOfflinePlayer(uuid)) : null,
                plan && wantWeekly ? planBridge.recentPlaytimeMinutes(uuid, 7) : null,
                economy ? economyBridge.balanceOf(Bukkit.getOfflinePlayer(uuid)) : null,
                skills,
                levels);
        };
    }

    /**
     * Note the boards the site has turned on, and when they have changed since the last pull,
     * restart the player sync so every player is sent again with them.
     */
    private void boardsChanged(List<String> stats, List<String> skills, List<String> progression) {
        List<String> now = new ArrayList<>();
        now.addAll(stats);
        now.addAll(skills);
        now.addAll(progression);
        Collections.sort(now);
        String fingerprint = now.toString();

        String previous = lastBoards;
        lastBoards = fingerprint;
        if (previous == null || previous.equals(fingerprint)) return;

        PlayerSyncState state = playerSyncState;
        if (state == null) return;
        state.restart();
        getLogger().info("BrineVia: the boards this site shows have changed, so every player is being sent"
            + " again — they will fill in over the next few syncs.");
    }

    private void runPlayerSync() {
        PlayerSyncState state = playerSyncState;
        if (state == null) return;
        PlayerSync.Sources sources = new PlayerSync.Sources(
            playerFiles, statsFiles, advancementFiles, userCacheDirectory(),
            rankSource, BUKKIT_FIRST_JOINED, bukkitExtras(), towns, BUKKIT_NAMES);
        PlayerSync.Outcome outcome = PlayerSync.run(sources, state, this::sendPlayers);
        // reported once, when the backfill finishes
        if (outcome == PlayerSync.Outcome.BACKFILL_COMPLETE) {
            getLogger().info(backfillTally.report(PlayerSync.retainedCount(playerFiles)));
            backfillTally = new BackfillTally();
        }
        sendRequestedPlayers(sources);
    }

    /**
     * Send the players the site asked to be sent again, built the same way as any other chunk.
     */
    private void sendRequestedPlayers(PlayerSync.Sources sources) {
        List<String> wanted = resyncPlayers;
        if (wanted.isEmpty()) return;
        List<UUID> ids = new ArrayList<>();
        for (String raw : wanted) {
            try { ids.add(UUID.fromString(dashed(raw))); } catch (IllegalArgumentException ignored) {}
        }
        if (ids.isEmpty()) return;
        UserCache names = UserCache.read(new File(userCacheDirectory(), "usercache.json")).orAsk(BUKKIT_NAMES);
        String body = PlayerSync.chunk(statsFiles, advancementFiles, playerFiles, names,
            rankSource, ids, BUKKIT_FIRST_JOINED, bukkitExtras(), towns, null, false);
        // cleared only once the site has taken it, so a failed send is tried again
        if (sendOnce("/api/ingest/players", body)) resyncPlayers = Collections.emptyList();
    }

    /** A 32-character uuid with its dashes put back; anything else as given, trimmed. */
    private static String dashed(String raw) {
        String trimmed = raw == null ? "" : raw.trim();
        if (trimmed.length() != 32) return trimmed;
        return trimmed.substring(0, 8) + "-" + trimmed.substring(8, 12) + "-"
             + trimmed.substring(12, 16) + "-" + trimmed.substring(16, 20) + "-" + trimmed.substring(20);
    }

    /**
     * The server's icon, sent only when its hash changes, and cleared on the site when the server
     * has none.
     */
    private void sendServerIcon() {
        String hash = serverIcon.hash();
        if (hash == null) {
            // cleared only once the site has confirmed it, so a failure is tried again
            if (iconPushedHash != null && sendOnce("/api/ingest/icon", "{\"hash\":null,\"png\":null}")) {
                iconPushedHash = null;
            }
            return;
        }
        if (hash.equals(iconPushedHash)) return; // unchanged, or we already told the site
        byte[] png = serverIcon.bytes();
        if (png == null) return;

        String body = "{\"hash\":\"" + hash + "\",\"png\":\"" + Base64.getEncoder().encodeToString(png) + "\"}";
        // marked as sent only once the site has confirmed it, so a failure is tried again
        if (sendOnce("/api/ingest/icon", body)) iconPushedHash = hash;
    }

    /**
     * A listing feed for whichever auction houses are installed, or null when none is or the
     * integration is switched off.
     */
    private AuctionFeed auctionFeed() {
        if (!enabled("auctions")) return null;
        List<AuctionSource> found = new ArrayList<>();
        if (PlayerAuctionsListings.installed())  found.add(new PlayerAuctionsListings());
        ZAuctionHouseListings zah = ZAuctionHouseListings.find();
        if (zah != null) found.add(zah);
        if (found.isEmpty()) return null;

        StringBuilder names = new StringBuilder();
        for (AuctionSource source : found) names.append(names.length() > 0 ? ", " : "").append(source.name());
        getLogger().info("Reading your auction house from: " + names
            + (assets == null ? " (no item pictures without EnderAssets)." : "."));

        EnderAssetsLink link = assets;
        AuctionFeed feed = new AuctionFeed(this, found,
            link == null ? null : link.renderer(getLogger()),
            link == null ? (() -> "") : link::version, this::send, this::sendOnce, getLogger());
        // each auction house's events nudge the feed to send soon
        for (AuctionSource source : found) {
            if (source instanceof PlayerAuctionsListings) {
                getServer().getPluginManager().registerEvents(new PlayerAuctionsEvents(feed::soon), this);
            } else if (source instanceof ZAuctionHouseListings) {
                getServer().getPluginManager().registerEvents(new ZAuctionHouseEvents(feed::soon), this);
            }
        }
        return feed;
    }

    /**
     * The group integrations (towns, nations, factions, lands, islands, plots, parties, jobs) that
     * are installed and switched on.
     */
    private List<TownSource> townSources() {
        List<TownSource> found = new ArrayList<>();
        if (enabled("towny") && TownyTowns.installed())        found.add(new TownyTowns(getLogger(), true));
        if (enabled("towny") && TownyNations.installed())      found.add(new TownyNations(getLogger(), true));
        if (enabled("factions") && FactionsUuidTowns.installed()) found.add(new FactionsUuidTowns(getLogger(), true));
        if (enabled("factions") && FactionsTowns.installed())  found.add(new FactionsTowns(getLogger(), true));
        if (enabled("lands") && LandsTowns.installed())        found.add(new LandsTowns(this, getLogger(), true));
        if (enabled("skyblock") && BentoBoxIslands.installed()) found.add(new BentoBoxIslands(getLogger(), true));
        if (enabled("skyblock") && SuperiorSkyblockIslands.installed()) found.add(new SuperiorSkyblockIslands(getLogger(), true));
        if (enabled("plotsquared") && PlotSquaredPlots.installed()) found.add(new PlotSquaredPlots(getLogger(), true));
        if (enabled("mcmmo") && McmmoParties.installed()) found.add(new McmmoParties(getLogger(), true));
        if (enabled("jobs") && JobsProgression.installed()) found.add(new JobsProgression(getLogger(), true));
        if (!found.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (TownSource source : found) {
                if (names.length() > 0) names.append(", ");
                names.append(source.noun());
            }
            getLogger().info("Reading your directory from: " + names + ".");
        }

        return found;
    }

    /**
     * Post the placeholders the site asked for, then the towns, then the membership changes since
     * the last send.
     */
    private void sendDirectory() {
        List<String> wanted = wantedPlaceholders;
        if (placeholders != null && placeholders.isAvailable() && !wanted.isEmpty()) {
            Map<String, String> values = placeholders.resolve(wanted);
            if (!values.isEmpty()) send("/api/ingest/placeholders", PlaceholderSource.json(values));
        }
        if (towns.isEmpty()) return;
        send("/api/ingest/towns", TownSource.json(towns, TownSource.MAX));
        for (MembershipDiff.Push push : membershipDiff.diff(towns)) {
            if (!sendOnce("/api/ingest/memberships", push.json)) break; // stop at the first failed batch
        }
    }

    /**
     * The progression plugins that are installed and switched on.
     */
    private List<ProgressionSource> progressionSources() {
        List<ProgressionSource> found = new ArrayList<>();
        if (enabled("jobs") && JobsProgression.installed())          found.add(new JobsProgression(getLogger(), true));
        if (enabled("auraskills") && AuraSkillsProgression.installed()) found.add(new AuraSkillsProgression(getLogger(), true));
        if (enabled("quests") && QuestsProgression.installed())      found.add(new QuestsProgression(getLogger(), true));
        if (!found.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (ProgressionSource source : found) {
                if (names.length() > 0) names.append(", ");
                names.append(source.id());
            }
            getLogger().info("Reading progression from: " + names + ".");
        }
        return found;
    }

    /**
     * Send each source's levels for the boards the site turned on.
     */
    private void sendProgression() {
        List<String> wanted = wantedProgression;
        if (wanted.isEmpty() || progression.isEmpty()) return;

        UserCache names = UserCache.read(new File(getServer().getWorldContainer(), "usercache.json"));
        int scan = (int) Math.max(1, Math.min(5000, tuning("staff-scan-limit", 1000L)));
        List<UUID> population = Feeds.candidates(playerFiles, statsFiles, scan);
        String body = ProgressionSource.json(progression, wanted, population, names);
        // sent only when it holds at least one player row
        if (body.contains("\"username\"")) send("/api/ingest/progression", body);
    }

    /**
     * Push the player-count history newer than the watermark, up to 2000 points at a time.
     */
    private void sendStatusHistory() {
        StatusHistory.Source source = historySource;
        if (source == null || !source.isAvailable()) return;
        List<StatusHistory.Point> points = source.since(historyWatermark, 2000);
        if (points.isEmpty()) return;
        // the watermark moves only once the site has accepted the points
        if (!sendOnce("/api/ingest/status-history", StatusHistory.json(points))) return;
        historyWatermark = points.get(points.size() - 1).at;
        StatusHistory.Sampler sampler = historySampler;
        if (sampler != null) sampler.forgetUpTo(historyWatermark); // sent points are released
    }

    /**
     * The advancements panel: who has completed the most, read off the advancement files.
     */
    private void snapshotAndSendAdvancements() {
        int scan = (int) Math.max(1, Math.min(5000, tuning("stats-scan-limit", 500L)));
        int limit = withSlackForPrivacy((int) Math.max(1, Math.min(100, tuning("advancements-limit", 25L))));
        List<Snapshot> candidates = recentPlayersOffThread(scan);
        if (candidates.isEmpty()) return;

        getServer().getScheduler().runTaskAsynchronously(this, () -> timed("advancements",
            candidates.size(), () -> {

            List<Map.Entry<Snapshot, AdvancementFiles.Progress>> ranked = new ArrayList<>();
            for (Snapshot snapshot : candidates) {
                AdvancementFiles.Progress progress = advancementFiles.read(snapshot.player.getUniqueId());
                if (progress == null || progress.completed <= 0) continue;
                ranked.add(new AbstractMap.SimpleEntry<>(snapshot, progress));
            }
            if (ranked.isEmpty()) return;
            // most first; ties go to whoever got there first
            ranked.sort((a, b) -> {
                int byCount = Integer.compare(b.getValue().completed, a.getValue().completed);
                if (byCount != 0) return byCount;
                Long left = a.getValue().latestAt, right = b.getValue().latestAt;
                return (left != null && right != null) ? left.compareTo(right) : 0;
            });
            if (ranked.size() > limit) ranked = ranked.subList(0, limit);

            StringBuilder sb = new StringBuilder("{\"players\":[");
            boolean first = true;
            for (Map.Entry<Snapshot, AdvancementFiles.Progress> row : ranked) {
                if (!first) sb.append(",");
                first = false;
                AdvancementFiles.Progress p = row.getValue();
                sb.append("{\"uuid\":\"").append(row.getKey().player.getUniqueId()).append("\"")
                  .append(",\"username\":\"").append(esc(row.getKey().username)).append("\"")
                  .append(",\"completed\":").append(p.completed)
                  .append(",\"latestAt\":").append(
                      p.latestAt == null ? "null" : "\"" + Instant.ofEpochMilli(p.latestAt) + "\"")
                  .append("}");
            }
            send("/api/ingest/advancements", sb.append("]}").toString());
        }));
    }

    /**
     * The stats panel: top holders of each board the site asked for, with windowed boards counted
     * from their baselines. Off the main thread, like the rest.
     */
    private void snapshotAndSendStats() {
        List<String> wanted = statBoards;
        if (wanted.isEmpty()) return;
        int scan = (int) Math.max(1, Math.min(5000, tuning("stats-scan-limit", 500L)));
        int limit = withSlackForPrivacy((int) Math.max(1, Math.min(100, tuning("stats-limit", 25L))));
        List<Snapshot> candidates = recentPlayersOffThread(scan);

        getServer().getScheduler().runTaskAsynchronously(this, () -> timed("stats",
            candidates.size() * wanted.size(), () -> {
            StringBuilder sb = new StringBuilder("{\"stats\":{");
            // when each windowed board's baseline began, by board
            StringBuilder since = new StringBuilder();
            boolean firstBoard = true;
            for (String name : wanted) {
                String board = boardKeyFor(name);
                if (board == null) continue;

                // a windowed board counts what was gained since its baseline
                String window = Baselines.windowOf(name);
                String stat = window == null ? name : Baselines.statOf(name);

                List<Map.Entry<Snapshot, Integer>> ranked = new ArrayList<>();
                for (Snapshot snapshot : candidates) {
                    Integer value = statisticOf(snapshot, stat);
                    if (value != null && window != null) {
                        Long gained = baselines.windowed(stat, window, snapshot.player.getUniqueId(), value.longValue());
                        value = gained == null ? null : gained.intValue();
                    }
                    if (value != null && value > 0) {
                        ranked.add(new AbstractMap.SimpleEntry<>(snapshot, value));
                    }
                }
                if (ranked.isEmpty()) continue;
                ranked.sort(Comparator.comparingInt(
                    (java.util.Map.Entry<Snapshot, Integer> e) -> e.getValue()).reversed());
                if (ranked.size() > limit) ranked = ranked.subList(0, limit);

                if (!firstBoard) sb.append(",");
                firstBoard = false;
                if (window != null) {
                    if (since.length() > 0) since.append(',');
                    since.append('"').append(esc(board)).append("\":")
                         .append(baselines.since(stat, window));
                }
                sb.append("\"").append(esc(board)).append("\":[");
                boolean firstRow = true;
                for (java.util.Map.Entry<Snapshot, Integer> row : ranked) {
                    if (!firstRow) sb.append(",");
                    firstRow = false;
                    sb.append("{\"uuid\":\"").append(row.getKey().player.getUniqueId()).append("\"")
                      .append(",\"username\":\"").append(esc(row.getKey().username)).append("\"")
                      .append(",\"value\":").append(row.getValue()).append("}");
                }
                sb.append("]");
            }
            baselines.save();
            if (firstBoard) return; // nothing to rank, so send nothing rather than an empty panel.
            sb.append("}");
            if (since.length() > 0) sb.append(",\"since\":{").append(since).append("}");
            send("/api/ingest/stats", sb.append("}").toString());
        }));
    }

    /**
     * Run a feed, and when debug-push-timings is on, log its wall time, CPU time and allocation.
     */
    private volatile boolean timingsEnabled;

    private void timed(String feed, int lookups, Runnable work) {
        if (!timingsEnabled) { work.run(); return; }

        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long id = Thread.currentThread().getId();
        long cpuStart   = threads.isThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : -1L;
        long allocStart = allocatedBytes(threads, id);
        long start      = System.nanoTime();

        work.run();

        long millis = (System.nanoTime() - start) / 1_000_000L;
        long cpuMillis = cpuStart < 0 ? -1L
            : (threads.getCurrentThreadCpuTime() - cpuStart) / 1_000_000L;
        long allocEnd = allocatedBytes(threads, id);
        StringBuilder line = new StringBuilder("push ").append(feed).append(": ").append(millis).append("ms wall");
        if (cpuMillis >= 0) line.append(", ").append(cpuMillis).append("ms cpu");
        if (allocStart >= 0 && allocEnd >= 0) {
            line.append(", ").append((allocEnd - allocStart) / (1024L * 1024L)).append("MB allocated");
        }
        line.append(" for ").append(lookups).append(" lookups");
        getLogger().info(line.toString());
    }

    /**
     * Bytes this thread has allocated, through {@code com.sun.management} looked up by reflection,
     * or -1 where the JVM doesn't offer it.
     */
    private static long allocatedBytes(ThreadMXBean threads, long threadId) {
        try {
            Class<?> sun = Class.forName("com.sun.management.ThreadMXBean");
            if (!sun.isInstance(threads)) return -1L;
            Method m = sun.getMethod("getThreadAllocatedBytes", long.class);
            Object out = m.invoke(threads, threadId);
            return out instanceof Long bytes ? bytes : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * The board key for a name the site sends, trimmed, or null when it is blank.
     */
    private static String boardKeyFor(String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * One player's value for a board: a kill/death ratio, a category total, or a single statistic,
     * read from Bukkit for online players and from the stats files otherwise.
     */
    private Integer statisticOf(Snapshot snapshot, String board) {
        if (Feeds.isRatioBoard(board)) {
            Integer kills = statisticOf(snapshot, "PLAYER_KILLS");
            Integer deaths = statisticOf(snapshot, "DEATHS");
            Long value = Feeds.ratio(
                kills == null ? null : kills.longValue(),
                deaths == null ? null : deaths.longValue(),
                Feeds.ratioMinKills(board));
            return value == null ? null : value.intValue();
        }
        if (Feeds.isCategoryTotal(board)) {
            if (!statsFiles.isUsable()) return null;
            Long total = statsFiles.total(snapshot.player.getUniqueId(), board.trim());
            return total == null ? null : (int) Math.min(Integer.MAX_VALUE, total);
        }
        String category = Feeds.statCategory(board);
        boolean typed = !"minecraft:custom".equals(category);
        if (!typed && snapshot.player.isOnline()) {
            return bukkitStatistic(snapshot, board);
        }
        if (statsFiles.isUsable()) {
            Long value = statsFiles.stat(snapshot.player.getUniqueId(), category, Feeds.statKey(board));
            return value == null ? null : value.intValue();
        }
        // without the stats files only untyped statistics can be read, through Bukkit
        return typed ? null : bukkitStatistic(snapshot, board);
    }

    /** A statistic read through Bukkit, or null when it has no such untyped statistic. */
    private Integer bukkitStatistic(Snapshot snapshot, String board) {
        Statistic stat = statisticNamed(board);
        return stat == null ? null : Compat.statistic(snapshot.player, stat);
    }

    /** Resolve a Statistic by name, or null if absent in this version. */
    private Statistic statisticNamed(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        try {
            Statistic stat = Statistic.valueOf(name.trim().toUpperCase(Locale.ROOT));
            // typed statistics need a material too; keep to the untyped set.
            return stat.getType() == Statistic.Type.UNTYPED ? stat : null;
        } catch (RuntimeException e) {
            return null; // not a constant in this version: quietly skip.
        }
    }

    /**
     * Post the playtime panel: top players by minutes played, with weekly and monthly windows.
     */
    private void snapshotAndSendPlaytime() {
        int scan = (int) Math.max(1, Math.min(5000, tuning("playtime-scan-limit", 1000L)));
        int limit = withSlackForPrivacy((int) Math.max(1, Math.min(100, tuning("playtime-limit", 25L))));
        List<Snapshot> candidates = recentPlayersOffThread(scan);

        getServer().getScheduler().runTaskAsynchronously(this, () -> timed("playtime", candidates.size(), () -> {
            List<Snapshot> ranked = new ArrayList<>();
            for (Snapshot snapshot : candidates) {
                snapshot.playtimeMinutes = playerStats.minutesFor(snapshot.player);
                if (snapshot.playtimeMinutes != null && snapshot.playtimeMinutes > 0) {
                    ranked.add(snapshot);
                }
            }
            if (ranked.isEmpty()) return; // no source reachable for any player: send nothing, never zeros.
            ranked.sort(Comparator.comparingInt((Snapshot s) -> s.playtimeMinutes).reversed());
            if (ranked.size() > limit) ranked = ranked.subList(0, limit);

            StringBuilder sb = new StringBuilder("{\"players\":[");
            boolean first = true;
            for (Snapshot snapshot : ranked) {
                if (!first) sb.append(",");
                first = false;
                sb.append("{\"uuid\":\"").append(snapshot.player.getUniqueId()).append("\"")
                  .append(",\"username\":\"").append(esc(snapshot.username)).append("\"")
                  .append(",\"playtimeMinutes\":").append(snapshot.playtimeMinutes).append("}");
            }
            sb.append("]");
            appendPlaytimeWindows(sb, candidates, limit);
            send("/api/ingest/playtime", sb.append("}").toString());
        }));
    }

    /**
     * Monthly and weekly playtime: from Plan when it is present, otherwise counted from the
     * baselines, with when each baseline began.
     */
    private void appendPlaytimeWindows(StringBuilder sb, List<Snapshot> candidates, int limit) {
        StringBuilder windows = new StringBuilder();
        StringBuilder since = new StringBuilder();
        long now = System.currentTimeMillis();
        for (String period : new String[] {"monthly", "weekly"}) {
            long from = Baselines.periodStart(period, now);

            List<Object[]> fromPlan = planHistory == null ? null : planHistory.playtimeSince(from, limit);
            StringBuilder rows = new StringBuilder();
            if (fromPlan != null) {
                for (Object[] row : fromPlan) {
                    if (rows.length() > 0) rows.append(',');
                    rows.append("{\"uuid\":\"").append(esc(String.valueOf(row[0]))).append("\"")
                        .append(",\"username\":\"").append(esc(String.valueOf(row[1]))).append("\"")
                        .append(",\"playtimeMinutes\":").append(row[2]).append("}");
                }
            } else {
                List<java.util.Map.Entry<Snapshot, Integer>> ranked = new ArrayList<>();
                for (Snapshot snapshot : candidates) {
                    if (snapshot.playtimeMinutes == null) continue;
                    Long gained = baselines.windowed("PLAYTIME", period,
                        snapshot.player.getUniqueId(), snapshot.playtimeMinutes.longValue());
                    if (gained == null || gained <= 0) continue;
                    ranked.add(new AbstractMap.SimpleEntry<>(snapshot, gained.intValue()));
                }
                ranked.sort(java.util.Comparator.comparingInt(
                    (java.util.Map.Entry<Snapshot, Integer> e) -> e.getValue()).reversed());
                if (ranked.size() > limit) ranked = ranked.subList(0, limit);
                for (java.util.Map.Entry<Snapshot, Integer> row : ranked) {
                    if (rows.length() > 0) rows.append(',');
                    rows.append("{\"uuid\":\"").append(row.getKey().player.getUniqueId()).append("\"")
                        .append(",\"username\":\"").append(esc(row.getKey().username)).append("\"")
                        .append(",\"playtimeMinutes\":").append(row.getValue()).append("}");
                }
                if (since.length() > 0) since.append(',');
                since.append('"').append(period).append("\":")
                    .append(baselines.since("PLAYTIME", period));
            }
            if (windows.length() > 0) windows.append(',');
            windows.append('"').append(period).append("\":[").append(rows).append(']');
        }
        baselines.save();
        if (windows.length() > 0) sb.append(",\"windows\":{").append(windows).append('}');
        if (since.length() > 0) sb.append(",\"since\":{").append(since).append('}');
    }

    /**
     * Post the economy panel: top players by balance, and the currency name so the site labels
     * the amounts.
     */
    private void snapshotAndSendEconomy() {
        if (!economyBridge.isAvailable()) return; // Vault or its economy service absent: send nothing.
        int scan = (int) Math.max(1, Math.min(5000, tuning("economy-scan-limit", 1000L)));
        int limit = withSlackForPrivacy((int) Math.max(1, Math.min(100, tuning("economy-limit", 25L))));
        List<Snapshot> candidates = recentPlayersOffThread(scan);

        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            List<Snapshot> ranked = new ArrayList<>();
            // each balance is asked once, before sorting
            for (Snapshot snapshot : candidates) {
                snapshot.balance = economyBridge.balanceOf(snapshot.player);
                if (snapshot.balance != null) ranked.add(snapshot);
            }
            // most money first; balances may be fractional, so order on the double
            ranked.sort(Comparator.comparingDouble((Snapshot s) -> s.balance).reversed());
            if (ranked.size() > limit) ranked = ranked.subList(0, limit);

            StringBuilder sb = new StringBuilder("{\"currency\":");
            String currency = economyBridge.currencyName();
            sb.append(currency == null ? "null" : "\"" + esc(currency) + "\"").append(",\"players\":[");
            boolean first = true;
            for (Snapshot snapshot : ranked) {
                if (!first) sb.append(",");
                first = false;
                sb.append("{\"uuid\":\"").append(snapshot.player.getUniqueId()).append("\"")
                  .append(",\"username\":\"").append(esc(snapshot.username)).append("\"")
                  .append(",\"balance\":").append(String.format(java.util.Locale.ROOT, "%.2f", snapshot.balance)).append("}");
            }
            send("/api/ingest/economy", sb.append("]}").toString());
        });
    }

    /**
     * The recent players, for a caller off the main thread: the online list is read on the main
     * thread and waited for. Empty when that fails.
     */
    private List<Snapshot> recentPlayersOffThread(int limit) {
        List<Player> online;
        try {
            online = getServer().getScheduler()
                .callSyncMethod(this, () -> new ArrayList<Player>(Compat.onlinePlayers())).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Collections.emptyList();
        } catch (ExecutionException e) {
            return Collections.emptyList(); // the next cycle simply tries again
        }
        return recentPlayers(limit, online);
    }

    /**
     * Online players, then recently seen offline ones, up to {@code limit}; players without a
     * name are left out.
     */
    private List<Snapshot> recentPlayers(int limit, List<Player> online) {
        Map<UUID, OfflinePlayer> known = new LinkedHashMap<>();
        for (Player p : online) known.put(p.getUniqueId(), p);
        UUID[] ordered = orderedPlayerIds();
        if (ordered.length > 0) {
            for (UUID id : ordered) {
                if (known.size() >= limit) break;
                known.putIfAbsent(id, Bukkit.getOfflinePlayer(id));
            }
        } else {
            // no player files to order by: ask Bukkit for everybody and keep the most recently seen
            for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                if (p.hasPlayedBefore() && p.getName() != null) known.putIfAbsent(p.getUniqueId(), p);
            }
            List<OfflinePlayer> all = new ArrayList<>(known.values());
            all.sort(Comparator.comparingLong(Compat::lastSeen).reversed());
            if (all.size() > limit) all = all.subList(0, limit);
            known.clear();
            for (OfflinePlayer p : all) known.put(p.getUniqueId(), p);
        }
        List<Snapshot> out = new ArrayList<>();
        for (OfflinePlayer p : known.values()) {
            String name = p.getName();
            if (name == null) continue;
            out.add(new Snapshot(p, name, null, p.getFirstPlayed(), Compat.lastSeen(p)));
        }
        return out;
    }

    /**
     * The folder holding the most recently written usercache.json: the working directory or the
     * world container.
     */
    private File userCacheDirectory() {
        File root = new File(".");
        File container = getServer().getWorldContainer();
        long inRoot = new File(root, "usercache.json").lastModified();
        long inContainer = container == null ? 0L
                : new File(container, "usercache.json").lastModified();
        return inContainer > inRoot ? container : root;
    }

    private File serverRootForBans() {
        // the first of these that holds banned-players.json, else the working directory
        File[] candidates = { new File("."), getServer().getWorldContainer() };
        for (File dir : candidates) {
            if (dir != null && new File(dir, "banned-players.json").isFile()) return dir;
        }
        return candidates[0];
    }

    /** Where the server's data is likely to be, most likely first. */
    private List<File> worldRoots() {
        List<File> roots = new ArrayList<>();
        if (!getServer().getWorlds().isEmpty()) {
            World world = getServer().getWorlds().get(0);
            File folder = world.getWorldFolder();
            roots.add(folder);
            if (folder.getParentFile() != null) roots.add(folder.getParentFile());
            roots.add(new File(getServer().getWorldContainer(), world.getName()));
        }
        roots.add(getServer().getWorldContainer());
        return roots;
    }

    private File findPlayerData() {
        File found = PlayerFiles.locate(worldRoots());
        if (found != null) return found;
        getLogger().info("No playerdata folder found — leaderboards will scan players the slower way.");
        return null;
    }

    /**
     * The player ids in the player files' order, or an empty array when no order is available.
     */
    private UUID[] orderedPlayerIds() {
        return playerFiles.orderedIds();
    }

    /**
     * Listen for LiteBans punishments, when it is switched on in config.yml.
     */
    private void registerLiteBansEvents() {
        ConfigurationSection liteBans = getConfig().getConfigurationSection("litebans");
        if (liteBans == null || !liteBans.getBoolean("enabled", false)) return;
        try {
            LiteBansEvents.register(this::queueAdded, this::queueLifted, getLogger());
            getLogger().info("Listening for LiteBans punishments.");
        } catch (RuntimeException | LinkageError e) {
            getLogger().warning("LiteBans is switched on in BrineVia's config but its API isn't"
                + " available, so new punishments won't be picked up: " + e);
        }
    }

    private void queueAdded(PunishmentBridge.Punish punishment) {
        queue(pendingAdded, punishment);
    }

    private void queueLifted(PunishmentBridge.Punish punishment) {
        queue(pendingLifted, punishment);
    }

    private void queue(List<PunishmentBridge.Punish> into, PunishmentBridge.Punish punishment) {
        synchronized (into) {
            if (into.size() >= MAX_PENDING) {
                into.remove(0);
                getLogger().warning("BrineVia hasn't been reachable for a while, so the oldest unsent"
                    + " punishments are being dropped. Run /brinevia sync once it is back to fill in"
                    + " what was missed.");
            }
            into.add(punishment);
        }
    }

    /**
     * The punishment sweep: the server's own ban list, then LiteBans' full history when a full
     * sync is due, otherwise its queued changes.
     */
    private void snapshotAndSendPunishments() {
        final List<PunishmentBridge.Punish> fromServer = punishmentBridge.fromServerBanList();
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            List<PunishmentBridge.Punish> snapshot = new ArrayList<>(fromServer);
            pushPunishments("vanilla", snapshot, true, null);

            ConfigurationSection liteBans = getConfig().getConfigurationSection("litebans");
            boolean liteBansOn = liteBans != null && liteBans.getBoolean("enabled", false);

            if (liteBansOn && syncState.needsFullSync()) {
                runFullSync(null, liteBans);
                return;
            }

            List<PunishmentBridge.Punish> added;
            synchronized (pendingAdded) { added = new ArrayList<>(pendingAdded); }
            List<PunishmentBridge.Punish> lifted;
            synchronized (pendingLifted) { lifted = new ArrayList<>(pendingLifted); }

            // dropped from the queues only once the site has taken them
            if (added.isEmpty() && lifted.isEmpty()) return;
            if (pushPunishments("litebans", added, false, lifted)) {
                pendingAdded.removeAll(added);
                pendingLifted.removeAll(lifted);
            }
        });
    }

    /** {@code /brinevia sync}: send every player again, and LiteBans' history when it is on. */
    private boolean onSyncCommand(CommandSender sender) {
        if (!sender.hasPermission("brinevia.sync")) {
            sender.sendMessage("You don't have permission to do that.");
            return true;
        }

        PlayerSyncState playerState = playerSyncState;
        if (playerState != null) {
            playerState.restart();
            sender.sendMessage("Sending every player to BrineVia again — this runs in the background over"
                + " the next few minutes.");
        }

        ConfigurationSection liteBans = getConfig().getConfigurationSection("litebans");
        if (liteBans == null || !liteBans.getBoolean("enabled", false)) {
            sender.sendMessage("Punishments aren't synced from LiteBans (it isn't switched on in"
                + " BrineVia's config, under sync.litebans). Bans from the server's own list are sent automatically.");
            return true;
        }
        if (syncing.get()) {
            sender.sendMessage("A sync is already running.");
            return true;
        }

        syncState.markNeedsSync();
        sender.sendMessage("Sending punishment history to BrineVia...");
        getServer().getScheduler().runTaskAsynchronously(this, () -> runFullSync(sender, liteBans));
        return true;
    }

    private void runFullSync(CommandSender sender, ConfigurationSection liteBans) {
        if (!syncing.compareAndSet(false, true)) return; // one sync at a time
        try {
            int limit = (int) Math.max(1, Math.min(20_000, getConfig()
                .getLong("punishments-sync-limit", 5_000L)));
            List<PunishmentBridge.Punish> added;
            synchronized (pendingAdded) { added = new ArrayList<>(pendingAdded); }
            List<PunishmentBridge.Punish> lifted;
            synchronized (pendingLifted) { lifted = new ArrayList<>(pendingLifted); }
            List<PunishmentBridge.Punish> all = punishmentBridge.fromLiteBans(liteBans, limit);
            if (!pushPunishments("litebans", all, true, null, true)) {
                report(sender, "Couldn't send punishment history to BrineVia — it will keep trying.");
                return;
            }
            syncState.markSynced();
            // a full sync already contains everything queued before it read the history
            pendingAdded.removeAll(added);
            pendingLifted.removeAll(lifted);
            report(sender, "Sent " + all.size() + " punishments to BrineVia."
                + (all.size() >= limit ? " That is the configured limit (sync.punishments-sync-limit), so older ones were left out." : ""));
        } finally {
            syncing.set(false);
        }
    }

    /**
     * The console for an automatic run, the sender for {@code /brinevia sync}.
     */
    private void report(CommandSender sender, String message) {
        if (sender == null) getLogger().info(message);
        else sender.sendMessage(message);
    }

    /** Returns true once the site has accepted the batch. */
    private boolean pushPunishments(String source, List<PunishmentBridge.Punish> rows, boolean full,
                                    List<PunishmentBridge.Punish> lifted) {
        return pushPunishments(source, rows, full, lifted, false);
    }

    /**
     * Returns true once the site has accepted the batch; the pending queues are cleared only then.
     * @param history true only for a full LiteBans history sync
     */
    private boolean pushPunishments(String source, List<PunishmentBridge.Punish> rows, boolean full,
                                    List<PunishmentBridge.Punish> lifted, boolean history) {
        String json = buildPunishmentJson(source, rows, full, lifted, history);
        try {
            String base = apiBase();
            Http.Response response = Http.postJson(base + "/api/ingest/punishments", json,
                getConfig().getString("ingest-key", ""), 30);
            if (response.status == 429) {
                getLogger().info("BrineVia is rate-limiting punishment history syncs; will retry.");
                return false;
            }
            if (response.status >= 300) {
                getLogger().warning("BrineVia punishment push failed: HTTP " + response.status);
                return false;
            }
            // a non-zero "dropped" in the reply means some rows weren't stored
            if (response.body != null && response.body.contains("\"dropped\":")
                    && !response.body.contains("\"dropped\":0")) {
                getLogger().warning("BrineVia couldn't store every punishment — this project is out of storage,"
                    + " so the oldest ones aren't shown. Free some space or upgrade your plan in Settings > Plan & Billing.");
            }
            return true;
        } catch (Exception e) {
            getLogger().warning("BrineVia punishment push error: " + e.getMessage());
            return false;
        }
    }

    private String buildPunishmentJson(String source, List<PunishmentBridge.Punish> punishments,
                                       boolean full, List<PunishmentBridge.Punish> lifted, boolean history) {
        // each row also carries its own source
        StringBuilder sb = new StringBuilder("{\"source\":\"").append(esc(source))
            .append("\",\"full\":").append(full)
            .append(",\"history\":").append(history)
            .append(",\"").append(full ? "punishments" : "added").append("\":[");
        boolean first = true;
        for (PunishmentBridge.Punish p : punishments) {
            if (!first) sb.append(",");
            first = false;
            sb.append("{\"source\":\"").append(esc(p.source)).append("\"")
              .append(",\"type\":\"").append(esc(p.type)).append("\"")
              .append(",\"uuid\":").append(p.uuid == null ? "null" : "\"" + esc(p.uuid) + "\"")
              .append(",\"name\":\"").append(esc(p.name)).append("\"")
              .append(",\"reason\":").append(p.reason == null ? "null" : "\"" + esc(p.reason) + "\"")
              .append(",\"actor\":").append(p.actor == null ? "null" : "\"" + esc(p.actor) + "\"")
              .append(",\"issuedAt\":").append(p.issuedAt == null ? "null" : p.issuedAt)
              .append(",\"expiresAt\":").append(p.expiresAt == null ? "null" : p.expiresAt)
              .append(",\"active\":").append(p.active)
              .append(",\"externalId\":\"").append(esc(p.externalId)).append("\"")
              .append("}");
        }
        sb.append("]");
        if (!full) {
            sb.append(",\"lifted\":[");
            boolean firstLifted = true;
            for (PunishmentBridge.Punish p : lifted == null ? Collections.<PunishmentBridge.Punish>emptyList() : lifted) {
                if (!firstLifted) sb.append(",");
                firstLifted = false;
                sb.append("{\"externalId\":\"").append(esc(p.externalId)).append("\"")
                  .append(",\"type\":\"").append(esc(p.type)).append("\"")
                  .append(",\"name\":\"").append(esc(p.name)).append("\"")
                  .append(",\"issuedAt\":").append(p.issuedAt == null ? "null" : p.issuedAt)
                  .append("}");
            }
            sb.append("]");
        }
        return sb.append("}").toString();
    }

    File playerDataDirectory() {
        return playerDataDir;
    }

    /** Matches the "(MC: ...)" part of Bukkit's version string. */
    private static final Pattern MC_VERSION = Pattern.compile("\\(MC:\\s*([^)]+)\\)");
    private static final Pattern LEADING_NUMBERS = Pattern.compile("^\\d+(?:\\.\\d+)*");

    /**
     * The Minecraft version: from "(MC: ...)" in Bukkit's version, else the leading numbers of
     * the Bukkit version, else the Bukkit version as it is.
     */
    static String minecraftVersion() {
        Matcher declared = MC_VERSION.matcher(String.valueOf(Bukkit.getVersion()));
        if (declared.find()) return declared.group(1);
        Matcher leading = LEADING_NUMBERS.matcher(String.valueOf(Bukkit.getBukkitVersion()).trim());
        return leading.find() ? leading.group() : String.valueOf(Bukkit.getBukkitVersion());
    }

    /**
     * With EnderAssets installed, the {@code assets:} section of this config is no longer read;
     * its settings live in plugins/EnderAssets/config.yml, so the section is removed.
     */
    private void dropMovedAssetsSettings() {
        if (assets == null || !getConfig().isConfigurationSection("assets")) return;
        getConfig().set("assets", null);
        saveConfig();
        getLogger().info("Removed the assets: section from this config.yml: client jar and pack settings "
            + "are in plugins/EnderAssets/config.yml now.");
    }

    /**
     * The status body, with Plan's registered-player count when that is higher.
     */
    private String buildStatusJson() {
        return withPlanPlayerCount(Feeds.status(serverBridge,
            getConfig().getBoolean("status-players", true), playerFiles));
    }

    /**
     * What the player backfill sent and what the site kept, for the report at its end.
     */
    private static final class BackfillTally {
        int sent;
        int kept;
        int notAgreed;
        int refused;

        /** Fold in one batch, using what the site said about it. */
        void add(int sentNow, JsonObject reply) {
            sent += sentNow;
            if (reply == null) return;
            kept       += count(reply, "written");
            notAgreed  += count(reply, "withheld");
            refused    += count(reply, "dropped");
        }

        /** The line logged when the backfill finishes. */
        String report(int read) {
            StringBuilder line = new StringBuilder("BrineVia finished syncing players: ")
                .append(read).append(" active in the last year, ").append(sent).append(" sent");
            if (sent < read) line.append(" (").append(read - sent).append(" had no name this server could give)");
            line.append(". BrineVia kept ").append(kept).append(" — only players who agreed");
            line.append(" on your site are kept");
            if (notAgreed > 0) line.append("; ").append(notAgreed).append(" haven't agreed");
            if (refused > 0) line.append("; ").append(refused).append(" couldn't be stored");
            return line.append('.').toString();
        }

        /** A field missing from the reply counts as zero. */
        private static int count(JsonObject reply, String key) {
            return reply.has(key) && reply.get(key).isJsonPrimitive() ? reply.get(key).getAsInt() : 0;
        }
    }

    private BackfillTally backfillTally = new BackfillTally();

    /** POST once, without remembering the payload; true when the site accepted it. */
    private boolean sendOnce(String path, String json) {
        try {
            Http.Response response = Http.postJson(apiBase() + path, json,
                getConfig().getString("ingest-key", ""), 10);
            if (response.status < 300) return true;
            getLogger().warning("BrineVia push to " + path + " failed: HTTP " + response.status);
            return false;
        } catch (Exception e) {
            getLogger().warning("BrineVia push error: " + e.getMessage());
            return false;
        }
    }

    /** Like {@link #sendOnce}, and also counts the batch and the site's reply for the backfill report. */
    private boolean sendPlayers(String path, String json) {
        try {
            Http.Response response = Http.postJson(apiBase() + path, json,
                getConfig().getString("ingest-key", ""), 10);
            if (response.status >= 300) {
                getLogger().warning("BrineVia push to " + path + " failed: HTTP " + response.status);
                return false;
            }
            int sentNow = 0;
            JsonObject reply = null;
            try {
                JsonObject body = JsonParser.parseString(json).getAsJsonObject();
                if (body.has("players") && body.get("players").isJsonArray()) {
                    sentNow = body.getAsJsonArray("players").size();
                }
                reply = JsonParser.parseString(response.body).getAsJsonObject();
            } catch (RuntimeException unparseable) {
                // an unreadable reply still counts as accepted
            }
            backfillTally.add(sentNow, reply);
            return true;
        } catch (Exception e) {
            getLogger().warning("BrineVia push error: " + e.getMessage());
            return false;
        }
    }

    /**
     * POST a feed; once the site has accepted it, the payload is kept so it can be resent after
     * the site restarts.
     */
    private void send(String path, String json) {
        try {
            String base = apiBase();
            Http.Response response = Http.postJson(base + path, json, getConfig().getString("ingest-key", ""), 10);
            if (response.status >= 300) {
                getLogger().warning("BrineVia push to " + path + " failed: HTTP " + response.status);
            } else if (payloads != null) {
                payloads.remember(path, json);
            }
        } catch (Exception e) {
            getLogger().warning("BrineVia push error: " + e.getMessage());
        }
    }

    /** Raise {@code everSeen} in the status to Plan's registered-player count when that is higher. */
    private String withPlanPlayerCount(String statusJson) {
        PlanStatusHistory plan = planHistory;
        if (plan == null) return statusJson;
        int count = plan.registeredPlayers();
        // a negative count means Plan couldn't answer
        if (count < 0) return statusJson;

        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("\"everSeen\":(-?\\d+)").matcher(statusJson);
        if (!m.find()) return statusJson;
        int fromFiles = Integer.parseInt(m.group(1));
        // only ever raised, never lowered
        if (count <= fromFiles) return statusJson;
        return m.replaceFirst("\"everSeen\":" + count);
    }

    private static String instantOrNull(long epochMillis) {
        return epochMillis <= 0 ? "null" : "\"" + Instant.ofEpochMilli(epochMillis) + "\"";
    }

    private static String esc(String s) { return Feeds.escape(s); }

}
