/*
 * Keeps a day of what happened in the open on this server (public chat, a chat plug-in's included,
 * joins, quits, deaths) and
 * who wrote to whom in the friend messages EnderFriends reports, for the site's moderators. search
 * answers from that record; watch answers a player's state now and keeps sending it to the site
 * while the watch lasts. The words of private messages are never kept, nor commands, as the
 * privacy notice promises. Server state is read on the main thread; item
 * pictures are drawn and sent on one background thread, each picture once, as AuctionFeed does.
 */
package com.brinevia.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * What the site's moderators can ask of this server: a search of the last day's public events and
 * friend messages, and a watch on one player.
 */
final class ModerationWatch implements Listener {

    /** How long anything heard is kept: a day, as the privacy notice says of chat. */
    static final long KEEP_MS = TimeUnit.DAYS.toMillis(1);

    /** The most events kept; the oldest go first. */
    static final int MOST_KEPT = 5000;

    /** The most hits one search answers with. */
    static final int MOST_HITS = 100;

    /** How long a watch lasts unless the request names its minutes. */
    static final int WATCH_MINUTES = 10;

    /** How often watched players are sent again: every ten seconds. */
    static final long PERIOD_TICKS = 200L;

    private static final Gson GSON = new Gson();

    /** One thing that happened; to and toName only for a friend message, which has no text. */
    private record Heard(long at, String kind, String player, String name, String to, String toName, String text) {}

    private final Plugin plugin;
    private final LookRenderer renderer;
    private final Supplier<String> assetsVersion;
    private final EconomyBridge economy;
    private final EssentialsBridge essentials;
    private final BiConsumer<String, String> send;
    private final BiPredicate<String, String> sendOnce;
    private final Logger log;

    /** Newest last. Written from the chat thread, the main thread and EnderFriends' thread. */
    private final ConcurrentLinkedDeque<Heard> heard = new ConcurrentLinkedDeque<>();

    /** Watched players and when their watch ends, in unix milliseconds. */
    private final Map<UUID, Long> watched = new ConcurrentHashMap<>();

    /** Keys of the item pictures the site holds. Only touched on the drawing thread. */
    private final Set<String> sentIcons = new HashSet<>();

    private final ExecutorService drawing = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BrineVia moderation watch");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private int task = -1;

    /** The chat plug-in's channels, once found; from then on chat is taken from it. */
    private volatile ChatChannels channels;

    /** renderer may be null: then items go without pictures. */
    ModerationWatch(Plugin plugin, LookRenderer renderer, Supplier<String> assetsVersion,
                    EconomyBridge economy, EssentialsBridge essentials,
                    BiConsumer<String, String> send, BiPredicate<String, String> sendOnce, Logger log) {
        this.plugin = plugin;
        this.renderer = renderer;
        this.assetsVersion = assetsVersion;
        this.economy = economy;
        this.essentials = essentials;
        this.send = send;
        this.sendOnce = sendOnce;
        this.log = log;
    }

    /** Listen to the server's events and send the watched players every PERIOD_TICKS. */
    void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        claimOnPaper();
        // Once the other plug-ins are up, chat in a chat plug-in's channels is heard from it, as ChatBridge hears it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            ChatChannels found = ChatChannels.find(log);
            if (found == null) return;
            found.listen(plugin, (p, channel, text) -> channelChat(found, p, channel, text));
            channels = found;
        });
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::sendWatched, PERIOD_TICKS, PERIOD_TICKS).getTaskId();
    }

    void stop() {
        HandlerList.unregisterAll(this);
        if (task != -1) Bukkit.getScheduler().cancelTask(task);
        drawing.shutdownNow();
    }

    /**
     * Only chat every online player sees, from a player who isn't vanished, as ChatBridge takes it;
     * with a chat plug-in, what it tells instead.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (channels != null || e.getRecipients().size() < Bukkit.getOnlinePlayers().size()) return;
        publicChat(p, e.getMessage());
    }

    /** On Paper, a chat plug-in's view of the line (CarbonChat's) is claimed from Paper's chat event, as ChatBridge claims it. */
    @SuppressWarnings("unchecked")
    private void claimOnPaper() {
        final Class<? extends Event> type;
        try {
            type = (Class<? extends Event>) Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
        } catch (ClassNotFoundException | LinkageError notPaper) {
            return;
        }
        Bukkit.getPluginManager().registerEvent(type, this, EventPriority.MONITOR, (l, event) -> {
            ChatChannels ch = channels;
            if (ch == null || !type.isInstance(event) || !(event instanceof PlayerEvent said)) return;
            ChatBridge.Said s = ch.claim(said.getPlayer().getUniqueId());
            if (s != null && s != ChatBridge.Said.NOTHING) channelChat(ch, said.getPlayer(), s.channel(), s.text());
        }, plugin, true);
    }

    /** A line in a chat plug-in's channel, kept only when every online player may hear that channel. */
    private void channelChat(ChatChannels ch, Player p, String channel, String text) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!ch.access(online.getUniqueId(), channel).read()) return;
        }
        publicChat(p, text);
    }

    /** A public chat line, kept unless its speaker is vanished. */
    private void publicChat(Player p, String text) {
        if (Vanish.isVanished(p)) return;
        keep(new Heard(System.currentTimeMillis(), "chat", p.getUniqueId().toString(), p.getName(), null, null, text));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        keep(new Heard(System.currentTimeMillis(), "join", p.getUniqueId().toString(), p.getName(), null, null, null));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        keep(new Heard(System.currentTimeMillis(), "quit", p.getUniqueId().toString(), p.getName(), null, null, null));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        keep(new Heard(System.currentTimeMillis(), "death", p.getUniqueId().toString(), p.getName(), null, null, e.getDeathMessage()));
    }

    /**
     * A friend message EnderFriends heard: from, fromName, to, toName (its text is not kept).
     * Called on EnderFriends' thread, so it only records.
     */
    void friendMessage(Map<String, Object> event) {
        keep(new Heard(System.currentTimeMillis(), "friend", string(event.get("from")), string(event.get("fromName")),
            string(event.get("to")), string(event.get("toName")), null));
    }

    private void keep(Heard h) {
        heard.addLast(h);
        long old = System.currentTimeMillis() - KEEP_MS;
        // The oldest leave first, by age or once there are too many.
        for (Heard first = heard.peekFirst(); first != null && (first.at() < old || heard.size() > MOST_KEPT);
             first = heard.peekFirst()) {
            heard.pollFirst();
        }
    }

    /**
     * The last day's events that match: text (words anywhere, any case), player (a name or a
     * UUID, either side of a friend message), kind and since (unix milliseconds). Newest first, at
     * most limit of them.
     */
    Map<String, Object> search(Map<String, Object> request) {
        String text = string(request.get("text"));
        String player = string(request.get("player"));
        if ((text == null || text.isBlank()) && (player == null || player.isBlank())) {
            return Map.of("ok", false, "why", "no-query");
        }
        String kind = string(request.get("kind"));
        long since = request.get("since") instanceof Number n ? n.longValue() : 0L;
        int limit = request.get("limit") instanceof Number n ? Math.clamp(n.intValue(), 1, MOST_HITS) : MOST_HITS;
        String words = text == null ? null : text.trim().toLowerCase(Locale.ROOT);
        long old = System.currentTimeMillis() - KEEP_MS;

        JsonArray hits = new JsonArray();
        for (Iterator<Heard> it = heard.descendingIterator(); it.hasNext() && hits.size() < limit; ) {
            Heard h = it.next();
            if (h.at() < Math.max(old, since)) break;
            if (kind != null && !kind.equals(h.kind())) continue;
            if (player != null && !player.isBlank() && !player.equalsIgnoreCase(h.player())
                && !player.equalsIgnoreCase(h.name()) && !player.equalsIgnoreCase(h.to())
                && !player.equalsIgnoreCase(h.toName())) continue;
            if (words != null && !words.isEmpty()
                && (h.text() == null || !h.text().toLowerCase(Locale.ROOT).contains(words))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("at", h.at());
            o.addProperty("kind", h.kind());
            if (h.player() != null) o.addProperty("player", h.player());
            if (h.name() != null) o.addProperty("name", h.name());
            if (h.to() != null) o.addProperty("to", h.to());
            if (h.toName() != null) o.addProperty("toName", h.toName());
            if (h.text() != null) o.addProperty("text", h.text());
            hits.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("hits", hits);
        return SiteRequests.map(out);
    }

    /**
     * A player's state now, and a watch on them for minutes (default WATCH_MINUTES; 0 ends it),
     * during which their state is sent to /api/ingest/moderation/watch every PERIOD_TICKS.
     */
    Map<String, Object> watch(Map<String, Object> request) {
        OfflinePlayer who = find(string(request.get("player")));
        if (who == null) return Map.of("ok", false, "why", "no-player");
        int minutes = request.get("minutes") instanceof Number n ? Math.max(0, n.intValue()) : WATCH_MINUTES;
        UUID id = who.getUniqueId();
        JsonObject state;
        try {
            // The answer is made on the relay's thread, so it may wait for the main thread.
            JsonObject read = Bukkit.getScheduler().callSyncMethod(plugin, () -> state(who)).get(10, TimeUnit.SECONDS);
            state = drawing.submit(() -> withPictures(List.of(read)).getFirst()).get(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Map.of("ok", false, "why", "failed");
        } catch (Exception e) {
            log.log(Level.WARNING, "Couldn't read " + who.getName() + " for the moderation watch", e);
            return Map.of("ok", false, "why", "failed");
        }
        if (minutes == 0) watched.remove(id);
        else watched.put(id, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes));
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("player", state);
        if (minutes > 0) out.addProperty("until", watched.get(id));
        return SiteRequests.map(out);
    }

    /** On the main thread: read the watched players who are online, then draw and send them. */
    private void sendWatched() {
        long now = System.currentTimeMillis();
        watched.values().removeIf(until -> until < now);
        List<JsonObject> states = new ArrayList<>();
        for (UUID id : watched.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) states.add(state(p));
        }
        if (states.isEmpty()) return;
        drawing.execute(() -> {
            try {
                JsonArray players = new JsonArray();
                withPictures(states).forEach(players::add);
                JsonObject body = new JsonObject();
                body.add("players", players);
                send.accept("/api/ingest/moderation/watch", GSON.toJson(body));
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Couldn't send the watched players to the site", e);
            }
        });
    }

    /** A player's state, read on the main thread. */
    private JsonObject state(OfflinePlayer who) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", who.getUniqueId().toString());
        if (who.getName() != null) o.addProperty("name", who.getName());
        Player p = who.getPlayer();
        o.addProperty("online", p != null);
        Boolean afk = essentials.afk(who.getUniqueId());
        if (afk != null) o.addProperty("afk", afk);
        Double balance = economy.balanceOf(who);
        if (balance != null) {
            o.addProperty("balance", balance);
            String text = economy.format(balance);
            if (text != null) o.addProperty("balanceText", text);
        }
        if (p == null) return o;
        o.addProperty("world", p.getWorld().getName());
        o.addProperty("health", p.getHealth());
        JsonArray items = new JsonArray();
        ItemStack[] armor = p.getInventory().getArmorContents();
        String[] slots = { "feet", "legs", "chest", "head" };
        for (int i = 0; i < armor.length && i < slots.length; i++) item(items, slots[i], armor[i]);
        item(items, "hand", p.getInventory().getItemInMainHand());
        o.add("items", items);
        return o;
    }

    private static void item(JsonArray items, String slot, ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return;
        JsonObject one = new JsonObject();
        one.addProperty("slot", slot);
        one.add("item", JsonParser.parseString(ItemJson.of(stack, true)));
        items.add(one);
    }

    /**
     * On the drawing thread: each item's tooltip and picture key, uploading the pictures the site
     * lacks. Items go without an icon when there is no renderer; a failed upload goes again next time.
     */
    private List<JsonObject> withPictures(List<JsonObject> states) {
        JsonObject pending = new JsonObject();
        for (JsonObject state : states) {
            if (!state.has("items")) continue;
            for (var e : state.getAsJsonArray("items")) {
                JsonObject one = e.getAsJsonObject();
                JsonObject item = one.getAsJsonObject("item");
                one.add("item", LookRenderer.tooltip(item));
                if (renderer == null) continue;
                String key = AuctionFeed.hash(assetsVersion.get() + "|" + AuctionFeed.DRAWING + "|" + LookRenderer.item(item));
                if (!sentIcons.contains(key) && !pending.has(key)) {
                    byte[] png = renderer.icon(item);
                    if (png == null) continue;
                    pending.addProperty(key, LookRenderer.base64(png));
                }
                one.addProperty("icon", key);
            }
        }
        if (!pending.isEmpty()) {
            JsonObject body = new JsonObject();
            body.add("icons", pending);
            if (sendOnce.test("/api/ingest/moderation/icons", GSON.toJson(body))) sentIcons.addAll(pending.keySet());
        }
        return states;
    }

    /** A player by UUID, or by the name of one online or known to the server; null when none. */
    private static OfflinePlayer find(String player) {
        if (player == null || player.isBlank()) return null;
        try {
            OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(player));
            return p.isOnline() || p.hasPlayedBefore() ? p : null;
        } catch (IllegalArgumentException notUuid) {
            Player online = Bukkit.getPlayerExact(player);
            if (online != null) return online;
            for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                if (player.equalsIgnoreCase(p.getName())) return p;
            }
            return null;
        }
    }

    private static String string(Object o) {
        return o instanceof String s ? s : null;
    }
}
