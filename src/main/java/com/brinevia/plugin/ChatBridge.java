/*
 * Mirrors public in-game chat, joins, leaves, advancements, deaths and Discord messages into an
 * in-memory deque of JSON lines. Each line is capped per channel and aged out after a day, pushed
 * to the site through the send callback, and served back by the request methods below. start()
 * must run first. It loads the saved file, but only when saved was set beforehand. It schedules a
 * minute-by-minute age sweep and registers the listeners, and a later task on the server thread
 * hooks DiscordRelay and ChatChannels. Every read or change of lines happens under
 * synchronized(lines), while file writes and site sends run on two separate single-thread daemon
 * executors. stop() shuts both executors down and writes once more.
 */
package com.brinevia.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Shows the server's chat on your BrineVia site.
 *
 * <p>Players' own messages are still delivered normally and unchanged. A copy of each
 * one goes to your site, which then shows a short list to anyone allowed to read it. Only
 * chat every online player sees is used, so private messages are never sent. Joins, leaves,
 * advancements, deaths and messages from Discord are kept alongside.
 */
final class ChatBridge implements Listener {
  /** Lines kept per channel before the oldest fall away. */
  static final int KEEP = 100;
  /** Most any one channel keeps. */
  static final int MOST_KEPT = 1000;
  /** Lines older than this fall away on their own, however few there are. */
  static final long LONGEST_KEPT = TimeUnit.HOURS.toMillis(24);

  /** Lines kept per channel. */
  volatile int keepLines = KEEP;

  /** The clock, behind a seam so a test can move time without waiting a day. */
  LongSupplier now = System::currentTimeMillis;

  /** The file the lines are kept in. */
  static final String FILE = "chat.json";
  /** Set once the lines have somewhere to be kept; while null nothing is read or written. */
  volatile File saved;
  /** How long after a change the lines are written, so a burst of changes is one write. */
  static final long SAVE_AFTER_SECONDS = 5;
  /** True while a write is waiting. */
  private final AtomicBoolean saveDue = new AtomicBoolean();
  /** Writes the lines away off the server's thread, so writing them never stalls the game. */
  private final ScheduledExecutorService saving = Executors.newSingleThreadScheduledExecutor(r -> {
    // Daemon, so a write still waiting never keeps the JVM from exiting; the one thread also
    // serialises scheduled saves with the age sweep.
    Thread t = new Thread(r, "BrineVia site chat saving");
    t.setDaemon(true);
    return t;
  });

  /** The longest a line will be. More than this is cut away. */
  static final int LONGEST = 300;

  /** What a chat plugin says a player said, and on which channel. */
  record Said(String channel, String text) {
    /** Nothing to show on the site. */
    static final Said NOTHING = new Said(null, null);
  }

  /**
   * One Gson is shared by game threads, the saving thread and request callers; Gson instances hold
   * no per-call state.
   */
  private static final Gson GSON = new Gson();

  private final Plugin plugin;
  /**
   * Takes an API path and a JSON body; it is only ever called from the sending executor, and a
   * RuntimeException from it is logged at fine and otherwise ignored.
   */
  private final java.util.function.BiConsumer<String, String> send;
  private final EssentialsBridge essentials;
  private final Logger log;

  /** The most recent lines, oldest first. */
  private final java.util.Deque<JsonObject> lines = new java.util.ArrayDeque<>();
  /**
   * Seeded with the current time in milliseconds, so ids from one run differ from another's even
   * with no saved file; load raises it past the highest saved id, and ids are written in base 36.
   */
  private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

  /** The chat plugin's channels, when one is found. */
  private volatile ChatChannels channels;

  /** DiscordSRV channel names already warned about, so each leaves one note, not one per message. */
  private final Set<String> unmatchedDiscord = ConcurrentHashMap.newKeySet();

  /** Talks to Discord when the server has DiscordSRV, both ways - maybe null. */
  private volatile DiscordRelay discord;

  /** Whether what is said on the website goes on to Discord too. */
  volatile boolean toDiscord = true;

  /** How a line said on the site is shown in game. */
  volatile ChatFormat format;

  /** Sends lines to the site off the server's thread, one at a time. */
  private final java.util.concurrent.ExecutorService sending = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "BrineVia site chat");
    t.setDaemon(true);
    return t;
  });

  /** Whether the note about reading chat as players see it was logged already. */
  private volatile boolean renderWarned;

  /**
   * Does no work: nothing listens, loads or schedules until start() is called.
   */
  ChatBridge(Plugin plugin, java.util.function.BiConsumer<String, String> send, EssentialsBridge essentials, Logger log) {
    this.plugin = plugin;
    this.send = send;
    // Kept only when isPresent() is true, so the rest of the class needs just a null check before
    // asking about mutes.
    this.essentials = essentials != null && essentials.isPresent() ? essentials : null;
    this.log = log;
  }

  /**
   * Listens for the server's chat, and keeps the lines for the site.
   */
  void start() {
    // Loaded before any listener is registered, so saved lines sit ahead of new ones in the
    // oldest-first deque and new ids continue after the saved ones.
    load();
    // The sweep lets lines age out even when nobody talks, and it writes the file only when
    // something was actually dropped; it runs on the saving thread, so it never overlaps a
    // scheduled save.
    saving.scheduleWithFixedDelay(() -> {
      boolean dropped;
      synchronized (lines) { dropped = forgetOld(); }
      if (dropped) save();
    }, 1, 1, TimeUnit.MINUTES);
    // Registers the @EventHandler methods (join, quit, advancement, death); chat is registered
    // separately below because which chat event exists depends on the server.
    Bukkit.getPluginManager().registerEvents(this, plugin);
    // Run on the server's thread once the other plugins are up, so DiscordSRV and chat plugins can be found.
    Bukkit.getScheduler().runTask(plugin, () -> {
      // The relay is built only when DiscordSRV is enabled; LinkageError is caught as well, so
      // missing classes leave Discord off without stopping the rest of this task.
      if (Bukkit.getPluginManager().isPluginEnabled("DiscordSRV")) {
        try {
          DiscordRelay r = new DiscordRelay(this::fromDiscord, log);
          r.start();
          // Assigned only after start() succeeded, so stop() and say() never see a relay that
          // failed halfway.
          discord = r;
          log.info("Site chat: messages from Discord (DiscordSRV) show on your site too.");
        } catch (RuntimeException | LinkageError e) {
          log.warning("Couldn't hear DiscordSRV for your BrineVia site: " + e.getClass().getSimpleName());
        }
      }
      // A null result means no supported chat plugin, and chat then keeps flowing through the
      // event listeners alone.
      ChatChannels found = ChatChannels.find(log);
      if (found == null) return;
      // The chat plugin tells who said what on which channel.
      found.listen(plugin, (speaker, channel, text) -> heard(speaker, text, channel));
      // Set after listen() is in place. From then on onChat and the Paper listener defer to the
      // chat plugin, and chat said before this task ran went the plain way.
      channels = found;
      log.info("Site chat: " + found.plugin() + "'s channels can be shown on your site.");
    });
    // On Paper and forks, listen to the newer chat event; otherwise to Spigot's.
    if (!listenOnPaper()) {
      // MONITOR sees the final recipient set after other plugins changed it, and the trailing true
      // skips cancelled chat, so a blocked message never reaches the site.
      Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this, EventPriority.MONITOR,
          (l, event) -> { if (event instanceof AsyncPlayerChatEvent e) onChat(e); }, plugin, true);
    }
  }

  /**
   * Listens with the newer chat event (Paper and its forks). Only chat every online player
   * sees is kept, and it is read from the rendered line where the format shows the player's name.
   *
   * @return whether the newer event is there, so Spigot's is not listened to instead
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean listenOnPaper() {
    final Class<? extends Event> type;
    try {
      // Loaded by name so the plugin still loads on Spigot, where this class doesn't exist; not
      // finding it returns false and Spigot's event is used instead.
      type = (Class<? extends Event>) Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
    final java.lang.reflect.Method message, viewers, renderer, render, displayName, serialize;
    final Object plain;
    final Class<?> componentType;
    try {
      // Every reflective handle is resolved once here, so each message costs only invoke calls; if
      // any lookup fails, chat is not mirrored at all on this server rather than failing per
      // message.
      message = type.getMethod("message");
      viewers = type.getMethod("viewers");
      renderer = type.getMethod("renderer");
      Class<?> chatRenderer = Class.forName("io.papermc.paper.chat.ChatRenderer");
      Class<?> audience = Class.forName("net.kyori.adventure.audience.Audience");
      render = chatRenderer.getMethod("render", Player.class, Class.forName("net.kyori.adventure.text.Component"),
          Class.forName("net.kyori.adventure.text.Component"), audience);
      displayName = Player.class.getMethod("displayName");
      Class<?> component = Class.forName("net.kyori.adventure.text.Component");
      componentType = component;
      Class<?> serializer = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
      // plainText() is static, hence the null target; the serializer it returns is reused for
      // every message and for the rendered line.
      plain = serializer.getMethod("plainText").invoke(null);
      serialize = serializer.getMethod("serialize", component);
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      log.warning("Couldn't listen to this server's chat for your BrineVia site: " + e.getClass().getSimpleName());
      // The newer event is there, so Spigot's isn't listened to either.
      return true;
    }
    // MONITOR with ignoreCancelled true, as on Spigot: only messages that were really delivered
    // are mirrored.
    Bukkit.getPluginManager().registerEvent(type, this, EventPriority.MONITOR, (l, event) -> {
      // The executor may be handed events of other types, so the instance check guards the
      // reflective calls, and the PlayerEvent pattern gives access to getPlayer().
      if (!type.isInstance(event) || !(event instanceof PlayerEvent said)) return;
      // A chat plugin with channels tells what was said itself.
      ChatChannels ch = channels;
      if (ch != null) {
        // Claimed by the speaker's UUID; a null or NOTHING answer keeps nothing, and either way
        // the event path stops here so the same message is never kept twice.
        Said s = ch.claim(said.getPlayer().getUniqueId());
        if (s != null && s != Said.NOTHING) heard(said.getPlayer(), s.text(), s.channel());
        return;
      }
      try {
        // Viewers are compared by UUID, since they may be wrapped audiences.
        @SuppressWarnings("unchecked")
        Set<?> seen = (Set<?>) viewers.invoke(event);
        // Viewers without a UUID, such as the console, are simply left out of the set and so never
        // block a message.
        Set<UUID> who = new HashSet<>();
        for (Object v : seen) {
          UUID id = uuidOf(v);
          if (id != null) who.add(id);
        }
        // Example: three players online while the viewers hold the console and two of them, so the
        // third's UUID is missing and the message is dropped as not public.
        for (Player online : Bukkit.getOnlinePlayers()) {
          if (!who.contains(online.getUniqueId())) return; // someone online can't see it: not for the site
        }
        // The typed text, as plain text, is the fallback whenever the rendered line can't be read
        // or doesn't show the name.
        String typed = (String) serialize.invoke(plain, message.invoke(event));
        String shown = null;
        try {
          Object r = renderer.invoke(event);
          Object name = displayName.invoke(said.getPlayer());
          // Rendered first as the console sees it, then as the speaker sees it, stopping at the
          // first rendering that contains the player's name; if neither does, shown keeps the
          // speaker's rendering.
          for (Object viewer : new Object[] { Bukkit.getConsoleSender(), said.getPlayer() }) {
            Object line = render.invoke(r, said.getPlayer(), name, message.invoke(event), viewer);
            shown = (String) serialize.invoke(plain, componentType.cast(line));
            if (shown != null && shown.contains(said.getPlayer().getName())) break;
          }
          // Logged at most once, only when rendering worked but no rendering showed the name.
          if (!renderWarned && shown != null && !shown.contains(said.getPlayer().getName())) {
            renderWarned = true;
            log.info("Site chat: this server's chat format doesn't show the player's name, so what"
                + " players type goes to your site as typed (a chat plugin's filter can't be read from it).");
          }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
          // Warned once: the line goes as typed, without a chat plugin's filter.
          if (!renderWarned) {
            renderWarned = true;
            // An InvocationTargetException wraps whatever the renderer threw, so it is unwrapped
            // to log the real exception's class.
            Throwable cause = e instanceof InvocationTargetException t && t.getCause() != null ? t.getCause() : e;
            log.info("Site chat: couldn't read chat as players see it ("
                + cause.getClass().getSimpleName() + "), so it goes to your site as typed.");
          }
        }
        // Example: shown "[VIP] player1: hi all" with name "player1" gives "hi all", which
        // includes any change a chat plugin's renderer made; a null shown gives the typed text.
        heard(said.getPlayer(), messageOf(shown, said.getPlayer().getName(), typed), null);
      } catch (ReflectiveOperationException | RuntimeException e) {
        // A failure reading viewers or the typed text drops just this message, silently.
        return;
      }
    }, plugin, true);
    return true;
  }

  /** Stop listening, cutting the link to Discord. */
  void stop() {
    // Read once into a local, since discord is volatile and may be set by the start task.
    DiscordRelay d = discord;
    if (d != null) d.stop();
    // shutdownNow discards sends queued but not yet started, so lines not yet passed on are never
    // delivered.
    sending.shutdownNow();
    // Written once more so a restart keeps the last lines.
    saving.shutdownNow();
    // Runs on the caller's thread after the saving executor is shut down, so it stands in for any
    // scheduled save that will now never run.
    save();
    // Emptied after the final write, so what was on disk is the last state the site can get back
    // after a restart.
    synchronized (lines) { lines.clear(); }
  }

  /**
   * Reads the lines saved before a restart, so chat picks up where it was.
   */
  void load() {
    // Does nothing until saved has been set, and nothing when no file exists yet, leaving the
    // deque empty.
    File file = saved;
    if (file == null || !file.isFile()) return;
    try {
      JsonArray was = com.google.gson.JsonParser
          .parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonArray();
      // The highest id read back, so this run's ids carry on after it.
      long lastId = 0;
      synchronized (lines) {
        for (JsonElement e : was) {
          // Only objects carrying "at" are taken, because forgetOld reads "at" from every line it
          // looks at.
          if (e.isJsonObject() && e.getAsJsonObject().has("at")) {
            JsonObject l = e.getAsJsonObject();
            // remember applies the per-channel cap while loading, so a smaller keepLines trims the
            // saved lines as they come back.
            remember(l);
            // Ids are base 36, so "zz" reads as 35 × 36 + 35 = 1295; a line without a readable id
            // is still kept, it just doesn't move lastId.
            try { lastId = Math.max(lastId, Long.parseLong(l.get("id").getAsString(), 36)); }
            catch (RuntimeException ignored) { }
          }
        }
        // Drops lines that went past a day old while the server was down; it only pops from the
        // front, taking the file's order as oldest first.
        forgetOld();
      }
      final long after = lastId;
      // Never moves ids backwards: the next id is above both the clock seed and every saved id.
      ids.updateAndGet(n -> Math.max(n, after));
    } catch (IOException | RuntimeException e) {
      log.warning("Couldn't read the site chat's lines from before the restart (" + e.getMessage()
          + "), so it starts empty.");
    }
  }

  /** Writes the lines a few seconds from now; changes in between share that write. */
  private void saveSoon() {
    // Does nothing before saved is set; compareAndSet lets only one write wait at a time, and
    // because save reads the deque when it runs, it also covers every change made during those
    // five seconds.
    if (saved == null || !saveDue.compareAndSet(false, true)) return;
    // Once the executor is shut down, nothing is scheduled.
    try { saving.schedule(this::save, SAVE_AFTER_SECONDS, TimeUnit.SECONDS); }
    catch (java.util.concurrent.RejectedExecutionException stopping) { saveDue.set(false); }
  }

  /**
   * Writes the lines to the file, minus those aged out; one save at a time, so an older list never
   * lands after a newer one.
   */
  synchronized void save() {
    // Cleared before reading the lines, so a change made during the write schedules another save
    // instead of being lost.
    saveDue.set(false);
    File file = saved;
    if (file == null) return;
    // Copied under the lock, so the write sees a whole list.
    String json;
    // Only the JSON building happens under the lock; the disk write happens outside it, so chat
    // threads never wait on the disk.
    synchronized (lines) {
      forgetOld();
      JsonArray all = new JsonArray();
      for (JsonObject l : lines) all.add(l);
      json = GSON.toJson(all);
    }
    try {
      // Written beside and then moved over, a stop partway through can't leave the file cut off.
      File tmp = new File(file.getAbsoluteFile().getParentFile(), FILE + ".tmp");
      Files.writeString(tmp.toPath(), json, StandardCharsets.UTF_8);
      // Where the file system can't move atomically this throws an IOException, which is logged
      // below like any other write failure.
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      log.warning("Couldn't save the site chat's lines (" + e.getMessage() + "): a restart would forget them.");
    }
  }

  // Joins, leaves, advancements and deaths go to the site too, unless the player is vanished.
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent e) {
    // The player object is captured for the delayed task, which checks isOnline() before using it.
    Player p = e.getPlayer();
    // Shortly after, so vanish plugins have hidden the player first.
    Bukkit.getScheduler().runTaskLater(plugin, () -> {
      // Ten ticks is half a second at 20 ticks per second; a player who left within that time
      // leaves no join line.
      if (p.isOnline() && !Vanish.isVanished(p)) keep(line(p.getName(), p.getUniqueId().toString(), "", "join", null));
    }, 10L);
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent e) {
    Player p = e.getPlayer();
    // The text is left empty: a join or leave line carries its meaning in "from", with the name
    // and UUID beside it.
    if (!Vanish.isVanished(p)) keep(line(p.getName(), p.getUniqueId().toString(), "", "leave", null));
  }

  // An advancement is kept the way the server says it in chat: a task is made, a challenge is
  // completed and a goal is reached.
  @EventHandler(priority = EventPriority.MONITOR)
  public void onAdvancement(PlayerAdvancementDoneEvent e) {
    // Vanished players leave no trace on the site, as with joins, leaves and deaths.
    Player p = e.getPlayer();
    if (Vanish.isVanished(p)) return;
    // The world doesn't announce advancements, so neither does the site.
    if (!announcesAdvancements(p.getWorld())) return;
    // Null covers recipes, hidden advancements, a blank title and any reflection failure, and all
    // of them keep nothing.
    String[] shown = announced(e.getAdvancement());
    if (shown == null) return;
    // Example: a GOAL frame with title "Free the End" gives "player1 has reached the goal Free the
    // End".
    String how = switch (shown[1]) {
      case "GOAL" -> "has reached the goal";
      case "CHALLENGE" -> "has completed the challenge";
      default -> "has made the advancement"; // a task, or any other frame
    };
    keep(line(p.getName(), p.getUniqueId().toString(),
        p.getName() + " " + how + " " + shown[0], "advancement", null));
  }

  /**
   * Whether a world has advancements announced, by its gamerule. The gamerule is read by name
   * rather than compiled against, and when none is found they count as announced.
   */
  static boolean announcesAdvancements(org.bukkit.World world) {
    // Tried under both names the rule has had.
    for (String name : new String[] { "ANNOUNCE_ADVANCEMENTS", "SHOW_ADVANCEMENT_MESSAGES" }) {
      try {
        // The field is static, so it is read with a null target; a missing name throws
        // NoSuchFieldException and the loop tries the other name.
        Object rule = GameRule.class.getField(name).get(null);
        // Only an explicit false hides announcements: a null value counts as announced.
        return !Boolean.FALSE.equals(world.getGameRuleValue((GameRule<?>) rule));
      } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
        // Not under this name: try the next.
      }
    }
    // Reached when neither name exists or both throw.
    return true;
  }

  /**
   * The title and frame of an advancement announced in chat, as {@code [title, frame]}, or null
   * when it isn't announced or can't be read. Read by reflection so Paper's and Spigot's API both work.
   */
  static String[] announced(Advancement advancement) {
    try {
      // Looked up on the runtime class; a null display means there is nothing shown for it in
      // chat.
      Object display = advancement.getClass().getMethod("getDisplay").invoke(advancement);
      if (display == null) return null;
      // Tried in order, so whichever of the two method names this server's API has is used.
      Object announce = call(display, "doesChatAnnounce", "shouldAnnounceChat");
      if (!Boolean.TRUE.equals(announce)) return null; // a recipe, or one kept out of chat
      Object title = call(display, "title", "getTitle");
      // The title may already be a String or may be a component that needs flattening to plain
      // text.
      String text = title instanceof String t ? t : plainText(title);
      Object frame = call(display, "frame", "getType");
      // Colour codes are removed; a title that is empty afterwards makes the whole result null.
      text = text == null ? "" : ChatColor.stripColor(text).trim();
      // The frame becomes its enum constant name; anything that isn't an enum is treated as a
      // task.
      return text.isEmpty() ? null
          : new String[] { text, frame instanceof Enum<?> f ? f.name() : "TASK" };
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return null; }
  }

  /** Calls the first of the given no-argument methods the object has. */
  private static Object call(Object on, String... names) throws ReflectiveOperationException {
    for (String n : names) {
      java.lang.reflect.Method m;
      // A name the object lacks is skipped; the order of names is the order of preference.
      try { m = on.getClass().getMethod(n); } catch (NoSuchMethodException next) { continue; }
      // A public method declared on a non-public class can't be invoked reflectively without this.
      m.setAccessible(true); // the implementing class may not be public
      return m.invoke(on);
    }
    // Reached when the object has none of the names, and the message lists every name tried.
    throw new NoSuchMethodException(String.join(" or ", names));
  }

  /** The plain text of an Adventure component. */
  private static String plainText(Object component) throws ReflectiveOperationException {
    // Resolved on each call rather than cached; it runs once per announced advancement, not once
    // per chat message.
    if (component == null) return null;
    Class<?> type = Class.forName("net.kyori.adventure.text.Component");
    Class<?> serializer = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
    Object plain = serializer.getMethod("plainText").invoke(null);
    return (String) serializer.getMethod("serialize", type).invoke(plain, component);
  }

  /**
   * A death, as the message the game shows for it.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onDeath(PlayerDeathEvent e) {
    Player p = e.getEntity();
    // Null when the death message was cleared, and then no death line is kept.
    String said = e.getDeathMessage();
    if (said == null || Vanish.isVanished(p)) return;
    // Stripped of colour codes so the site gets plain text; a message that is blank afterwards
    // keeps nothing.
    String text = ChatColor.stripColor(said).trim();
    if (!text.isEmpty()) keep(line(p.getName(), p.getUniqueId().toString(), text, "death", null));
  }

  /** The separator a chat format puts between a player's name and what they say. */
  private static final Pattern AFTER_NAME =
      Pattern.compile("^[^\\p{L}\\p{N}]{0,4}?\\s*[:»>›|\\-]+\\s*|^\\s+");

  /**
   * What was said, taken as what the chat format put after the name; what was typed when that can't be found.
   */
  static String messageOf(String shown, String name, String typed) {
    // Falls back to the typed text whenever the rendered line or the name is missing, so the
    // result is never null unless typed is.
    if (shown == null || name == null || name.isEmpty()) return typed;
    // The first occurrence of the name is used, so a name repeated inside a prefix is cut at the
    // first one.
    int at = shown.indexOf(name);
    if (at < 0) return typed;
    // Example: shown "<player1> hello" leaves "> hello"; the pattern eats the "> " and "hello" is
    // returned, while "player1 hi" matches only the leading space and gives "hi".
    String rest = shown.substring(at + name.length());
    Matcher m = AFTER_NAME.matcher(rest);
    String words = (m.find() ? rest.substring(m.end()) : rest).trim();
    // An empty remainder, as when the name ends the rendered line, falls back to the typed text.
    return words.isEmpty() ? typed : words;
  }

  /** The UUID of a chat viewer, or null when it has none. */
  static UUID uuidOf(Object viewer) {
    // Players are entities, so the common case needs no reflection.
    if (viewer instanceof Entity e) return e.getUniqueId();
    if (viewer == null) return null;
    // An Adventure audience with an identity.
    try {
      Object identity = viewer.getClass().getMethod("identity").invoke(viewer);
      Object uuid = identity.getClass().getMethod("uuid").invoke(identity);
      // An identity UUID whose two halves are both zero is passed over, and the pointer lookup
      // below is tried instead.
      if (uuid instanceof UUID u && (u.getMostSignificantBits() | u.getLeastSignificantBits()) != 0) return u;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* ask by pointer instead */ }
    // Otherwise asked for its UUID pointer.
    try {
      Class<?> identityType = Class.forName("net.kyori.adventure.identity.Identity");
      Object pointer = identityType.getField("UUID").get(null);
      // Asks the audience for the UUID pointer; the value comes back as an Optional holding a UUID
      // or nothing.
      java.lang.reflect.Method get = viewer.getClass().getMethod("get", Class.forName("net.kyori.adventure.pointer.Pointer"));
      Object found = get.invoke(viewer, pointer);
      return found instanceof Optional<?> o && o.orElse(null) instanceof UUID u ? u : null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { return null; }
  }

  /** Spigot's chat event: only chat every online player sees goes to the site. */
  private void onChat(AsyncPlayerChatEvent e) {
    // Once a chat plugin's channels are found, its listener reports chat instead, so a message
    // isn't kept twice.
    if (channels != null) return; // a chat plugin with channels tells it itself
    // Only counts are compared: with five online and four recipients the message is taken as not
    // public and skipped.
    if (e.getRecipients().size() < Bukkit.getOnlinePlayers().size()) return;
    heard(e.getPlayer(), e.getMessage(), null);
  }

  /** Told what was said and the channel it was said in (null without a channel). */
  private void heard(Player p, String text, String channel) {
    // Every player chat path ends here, so a vanished player's chat never reaches the site.
    if (Vanish.isVanished(p)) return;
    // Colour codes are removed before the emptiness check, so a message made only of codes keeps
    // nothing.
    String clean = ChatColor.stripColor(text).trim();
    if (clean.isEmpty()) return;
    // Marked "game"; the channel is null for chat taken from the events without a chat plugin.
    keep(line(p.getName(), p.getUniqueId().toString(), clean, "game", null, channel));
  }

  /**
   * A chat message from Discord, handed here by DiscordSRV, kept under the Discord name.
   */
  private void fromDiscord(DiscordRelay.Said said) {
    // Colour codes and control characters are cut out.
    String text = ChatColor.stripColor(said.text()).replaceAll("\\p{Cntrl}", " ").trim();
    // Text left blank after stripping is dropped before any channel lookup, so it never causes a
    // warning either.
    if (text.isEmpty()) return;
    String channel = null;
    ChatChannels ch = channels;
    if (ch != null) {
      // A blank DiscordSRV channel name is treated like no name and goes to the main channel.
      if (said.channel() != null && !said.channel().isBlank()) {
        // DiscordSRV's channel name is matched against the chat plugin's channels; one that
        // doesn't match isn't shown.
        channel = ch.resolve(said.channel());
        // A name the chat plugin can't resolve drops the message.
        if (channel == null) {
          // Said once per channel name rather than on every message.
          if (unmatchedDiscord.add(said.channel()))
            log.warning("Site chat: messages from DiscordSRV's \"" + said.channel()
                + "\" channel aren't shown on your site: " + ch.plugin()
                + " has no channel of that name. Name them the same to show them.");
          // Returns on every unmatched message, not only on the first one that was warned about.
          return;
        }
      } else {
        // No channel given: the main channel.
        channel = ch.resolve("");
      }
    }
    // Control characters are removed from the Discord display name, and a name left empty becomes
    // "Discord".
    String name = said.name().replaceAll("\\p{Cntrl}", "").trim();
    // A Discord user linked to a player account carries that player's UUID; one who isn't linked
    // has no "uuid" field.
    JsonObject l = line(name.isEmpty() ? "Discord" : name,
        said.linked() == null ? null : said.linked().toString(), text, "discord", null, channel);
    // Kept beside the line so the site can tell Discord users apart, and the avatar is added only
    // when DiscordRelay gave one.
    l.addProperty("discordId", said.discordId());
    if (said.avatar() != null) l.addProperty("avatar", said.avatar());
    keep(l);
  }

  /**
   * The same as the full form below with no channel; joins, leaves, advancements and deaths all go
   * through it.
   */
  private JsonObject line(String name, String uuid, String text, String from, String account) {
    return line(name, uuid, text, from, account, null);
  }

  /** One line, as it is kept and sent to the site. */
  JsonObject line(String name, String uuid, String text, String from, String account, String channel) {
    JsonObject l = new JsonObject();
    // incrementAndGet makes each id one above the last, whichever thread asks.
    l.addProperty("id", Long.toString(ids.incrementAndGet(), 36));
    // Taken from the replaceable clock, the same one forgetOld compares against.
    l.addProperty("at", now.getAsLong());
    l.addProperty("name", name);
    if (uuid != null) l.addProperty("uuid", uuid);
    // Cut to the first 300 chars; say() also cuts to 300 before it gets here.
    l.addProperty("text", text.length() > LONGEST ? text.substring(0, LONGEST) : text);
    l.addProperty("from", from);
    if (account != null) l.addProperty("account", account);
    // The channel the line was said on, when there is one.
    if (channel != null) l.addProperty("channel", channel);
    return l;
  }

  // --- the lines themselves -----------------------------------------------------

  /** Keep a line, and send it to the site at once. */
  void keep(JsonObject line) {
    // Old lines are dropped before adding, so the per-channel count in remember only counts lines
    // still inside the day.
    synchronized (lines) {
      forgetOld();
      remember(line);
    }
    // Called outside the lock; at most one write is scheduled however many lines arrive in five
    // seconds.
    saveSoon();
    JsonObject body = new JsonObject();
    JsonArray one = new JsonArray();
    one.add(line);
    body.add("lines", one);
    // Serialised now on the calling thread, so the sending thread gets a fixed string and never
    // reads the shared JsonObject.
    String json = GSON.toJson(body);
    // Sent off the thread the event came on, so a slow site never holds up chat.
    sending.execute(() -> {
      // Each line is a body of the form {"lines":[line]}, sent in the order kept, one at a time.
      try { send.accept("/api/ingest/chat", json); }
      catch (RuntimeException e) { log.fine("Couldn't pass a chat line to the site: " + e.getClass().getSimpleName()); }
    });
  }

  /**
   * Keep a line on its channel and let that channel's oldest fall off once it is full,
   * so one busy channel doesn't push out another's lines.
   */
  private void remember(JsonObject line) {
    // Added to the back, keeping the deque oldest first, which both trimming here and forgetOld
    // rely on.
    lines.addLast(line);
    String channel = channelOf(line);
    // Lines without a channel all count as channel "". Example: with keepLines at 100, a 101st
    // "global" line makes the loop below remove the oldest "global" line only.
    long onChannel = lines.stream().filter(l -> channel.equals(channelOf(l))).count();
    // The list runs oldest first, so what is removed is the channel's oldest.
    java.util.Iterator<JsonObject> it = lines.iterator();
    // Lines of other channels are passed over and never removed here, so a busy channel trims only
    // itself.
    while (onChannel > keepLines && it.hasNext()) {
      if (channel.equals(channelOf(it.next()))) {
        it.remove();
        onChannel--;
      }
    }
  }

  /** Drops the lines older than {@link #LONGEST_KEPT}; whether any went. */
  private boolean forgetOld() {
    // Only the front is checked, so lines go in deque order; this takes each added line as no
    // older than those before it.
    long since = now.getAsLong() - LONGEST_KEPT;
    boolean dropped = false;
    // Every line must have a numeric "at"; lines from a file are checked for it before they are
    // added.
    while (!lines.isEmpty() && lines.peekFirst().get("at").getAsLong() < since) { lines.removeFirst(); dropped = true; }
    return dropped;
  }

  /** The channel a line is on, empty when it has none. */
  static String channelOf(JsonObject line) {
    // The empty string stands for "no channel" everywhere, both in remember's count and in what
    // kept() shows.
    return line.has("channel") ? line.get("channel").getAsString() : "";
  }

  // --- what the site asks for ---------------------------------------------------

  /** The lines of one channel, plus those without a channel, oldest first. */
  JsonArray kept(String channel) {
    // Copied under the lock and trimmed outside it, so the lock is held only while scanning the
    // deque.
    List<JsonObject> shown = new ArrayList<>();
    synchronized (lines) {
      forgetOld();
      for (JsonObject l : lines) {
        String of = channelOf(l);
        // Lines without a channel, such as joins, deaths and chat without a chat plugin, show on
        // every channel.
        if (of.isEmpty() || of.equals(channel)) shown.add(l);
      }
    }
    // At most the last keepLines of them.
    JsonArray out = new JsonArray();
    // Example: 150 matching lines with keepLines at 100 gives subList(50, 150), the newest 100.
    for (JsonObject l : shown.subList(Math.max(0, shown.size() - keepLines), shown.size()))
      out.add(l.deepCopy());
    return out;
  }

  /** The channel asked for, or null when there is no such channel. */
  private String channel(Object asked) {
    // Anything other than a String, including null, asks for the main channel.
    String key = asked instanceof String k ? k.trim() : "";
    ChatChannels ch = channels;
    // Without a chat plugin only the blank main channel exists; any named channel comes back null
    // as unknown.
    if (ch == null) return key.isEmpty() ? "" : null;
    return ch.resolve(key);
  }

  /** What someone may do on a channel. */
  private ChatChannels.Access access(UUID player, String channel) {
    // An unknown channel gives NONE even to operators, because that check comes before isOp; with
    // no chat plugin, a known channel gives full access.
    ChatChannels ch = channels;
    // An unknown channel allows nothing; without a chat plugin, everything.
    if (ch == null || channel == null) return channel == null ? ChatChannels.Access.NONE
        : new ChatChannels.Access(true, true);
    // Operators may read and send on every channel.
    if (isOp(player)) return new ChatChannels.Access(true, true);
    return ch.access(player, channel);
  }

  /** Whether a player is an operator; false when it can't be told. */
  private static boolean isOp(UUID player) {
    // Looked up by UUID, so it works for players who are offline as well.
    try { return Bukkit.getOfflinePlayer(player).isOp(); }
    catch (RuntimeException e) { return false; }
  }

  private static UUID uuid(Object o) {
    // A null value becomes the text "null", which fails to parse and gives null.
    try { return UUID.fromString(String.valueOf(o)); } catch (IllegalArgumentException e) { return null; }
  }

  /**
   * The lines kept for one channel, and what the viewer may do there; the lines only when they may read it.
   */
  java.util.Map<String, Object> recent(java.util.Map<String, Object> body) {
    JsonObject out = new JsonObject();
    // Works from the raw value, so a viewer that isn't a UUID gets false.
    out.addProperty("played", playedHere(body.get("viewer")));
    // A missing or malformed viewer gets NONE below, so no lines are sent for it.
    UUID viewer = uuid(body.get("viewer"));
    fill(out, viewer, body.get("channel"));
    // Further channels asked after in the same request, up to MOST_ASKED of them.
    if (body.get("channels") instanceof List<?> asked) {
      JsonArray each = new JsonArray();
      // Example: 45 channels asked gives answers for the first 30 only, each echoing what was
      // asked.
      for (Object key : asked.subList(0, Math.min(asked.size(), MOST_ASKED))) {
        JsonObject one = new JsonObject();
        one.addProperty("asked", key instanceof String k ? k : "");
        fill(one, viewer, key);
        each.add(one);
      }
      out.add("channels", each);
    }
    return SiteRequests.map(out);
  }

  /**
   * One channel's description and lines into an answer; no lines when the viewer may not read it.
   */
  private void fill(JsonObject out, UUID viewer, Object asked) {
    // describe works out the channel and access once, and the lines are added only when that
    // access allows reading.
    String channel = describe(out, viewer, asked);
    ChatChannels.Access may = viewer == null ? ChatChannels.Access.NONE : access(viewer, channel);
    // An unknown channel reads as NONE, so it gets an empty array rather than the channelless
    // lines.
    out.add("lines", may.read() ? kept(channel) : new JsonArray());
    // The current cap is included so the site knows how many lines a channel can hold.
    out.addProperty("keep", keepLines);
  }

  /**
   * Puts which channel is meant, its name and what the viewer may do on it into an answer.
   */
  private String describe(JsonObject out, UUID viewer, Object asked) {
    String channel = channel(asked);
    ChatChannels.Access may = viewer == null ? ChatChannels.Access.NONE : access(viewer, channel);
    // An unknown channel is written as "" and flagged with unknownChannel, so the site can tell it
    // from the main channel.
    out.addProperty("channel", channel == null ? "" : channel);
    if (channel == null) out.addProperty("unknownChannel", true);
    // Only a channel the chat plugin lists gets a display name.
    String name = nameOf(channel);
    if (name != null) out.addProperty("name", name);
    JsonObject access = new JsonObject();
    access.addProperty("read", may.read());
    access.addProperty("send", may.send());
    out.add("access", access);
    // Returned so fill() can pick lines for the same resolved channel it described.
    return channel;
  }

  /** Most channels one request asks after. */
  static final int MOST_ASKED = 30;

  /**
   * Every channel and every kept line, with how many are kept per channel.
   */
  java.util.Map<String, Object> all(java.util.Map<String, Object> body) {
    JsonObject out = new JsonObject();
    // Unlike recent(), no viewer or access check is made: every kept line of every channel goes
    // out.
    out.addProperty("keep", keepLines);
    // The main channel, blank when there is none.
    String main = channel("");
    // Without a chat plugin channel("") gives "", so "default" is blank; an unresolvable main
    // channel is blank too.
    out.addProperty("default", main == null ? "" : main);
    JsonArray named = new JsonArray();
    ChatChannels ch = channels;
    // An exception from channels() is swallowed, leaving whatever was added before it.
    if (ch != null) try {
      for (ChatChannels.Channel c : ch.channels()) {
        JsonObject one = new JsonObject();
        one.addProperty("key", c.key());
        one.addProperty("name", c.name());
        named.add(one);
      }
    } catch (RuntimeException ignored) { }
    out.add("channels", named);
    JsonArray all = new JsonArray();
    synchronized (lines) {
      forgetOld();
      // Deep copies taken under the lock, so the answer can't change the kept lines.
      for (JsonObject l : lines) all.add(l.deepCopy());
    }
    out.add("lines", all);
    return SiteRequests.map(out);
  }

  /** Most viewers one request asks after. */
  static final int MOST_VIEWERS = 200;

  /**
   * What a set of players may do on a set of channels; the main channel when none are asked for.
   */
  java.util.Map<String, Object> accessOf(java.util.Map<String, Object> body) {
    JsonObject out = new JsonObject();
    JsonObject each = new JsonObject();
    // A missing or non-list value means no viewers and an empty answer.
    List<?> viewers = body.get("viewers") instanceof List<?> v ? v : List.of();
    // A missing or empty list asks about the main channel only.
    List<?> asked = body.get("channels") instanceof List<?> c && !c.isEmpty() ? c : List.of("");
    // At most 200 viewers, each with at most 30 channels, are answered.
    for (Object v : viewers.subList(0, Math.min(viewers.size(), MOST_VIEWERS))) {
      UUID viewer = uuid(v);
      // Values that don't parse as UUIDs are skipped and get no entry at all.
      if (viewer == null) continue;
      JsonObject one = new JsonObject();
      one.addProperty("played", playedHere(viewer.toString()));
      JsonArray chs = new JsonArray();
      for (Object key : asked.subList(0, Math.min(asked.size(), MOST_ASKED))) {
        JsonObject described = new JsonObject();
        described.addProperty("asked", key instanceof String k ? k : "");
        // Only the description is written; no lines are included, whatever the access.
        describe(described, viewer, key);
        chs.add(described);
      }
      one.add("channels", chs);
      each.add(viewer.toString(), one);
    }
    out.add("viewers", each);
    return SiteRequests.map(out);
  }

  /** The name of a channel as the chat plugin gives it, or null. */
  private String nameOf(String channel) {
    ChatChannels ch = channels;
    if (ch == null || channel == null) return null;
    try {
      // Matched by key, the same key resolve() returns; a failure in channels() gives null.
      for (ChatChannels.Channel c : ch.channels()) if (c.key().equals(channel)) return c.name();
    } catch (RuntimeException ignored) { }
    return null;
  }

  /** Every channel with its key and name, and the chat plugin they come from. */
  java.util.Map<String, Object> channelList(java.util.Map<String, Object> body) {
    JsonObject out = new JsonObject();
    ChatChannels ch = channels;
    JsonArray list = new JsonArray();
    if (ch != null) {
      out.addProperty("plugin", ch.plugin());
      // Each channel is given by key and display name, in the order the chat plugin lists them.
      for (ChatChannels.Channel c : ch.channels()) {
        JsonObject o = new JsonObject();
        o.addProperty("key", c.key());
        o.addProperty("name", c.name());
        list.add(o);
      }
    }
    out.add("channels", list);
    return SiteRequests.map(out);
  }

  /**
   * A line sent from the site, said in game as {@code player} on the channel asked for, kept,
   * and passed on to Discord.
   */
  java.util.Map<String, Object> say(java.util.Map<String, Object> body) {
    // Colour codes are stripped first, then control characters and any § left over, so nothing
    // sent from the site can format the game's chat.
    String text = body.get("text") instanceof String t
        ? ChatColor.stripColor(t).replaceAll("[\\p{Cntrl}§]", "").trim() : "";
    if (text.isEmpty()) return java.util.Map.of("ok", false, "why", "empty");
    // Cut after cleaning, so the 300-character limit applies to what is actually said.
    if (text.length() > LONGEST) text = text.substring(0, LONGEST);
    UUID id;
    // A missing player becomes "null", which fails to parse and gives "no-player".
    try { id = UUID.fromString(String.valueOf(body.get("player"))); }
    catch (IllegalArgumentException e) { return java.util.Map.of("ok", false, "why", "no-player"); }
    // Only someone who has played here may talk.
    OfflinePlayer who = Bukkit.getOfflinePlayer(id);
    // The player needn't be online, but must be known to the server.
    if (!who.hasPlayedBefore() && !who.isOnline()) return java.util.Map.of("ok", false, "why", "never-played");
    // Only an explicit true counts as muted, so an unknown mute state lets the line through.
    if (essentials != null && Boolean.TRUE.equals(essentials.muted(id)))
      return java.util.Map.of("ok", false, "why", "muted");
    // The channel must be known, and the player must be allowed to read and send there.
    String channel = channel(body.get("channel"));
    // Operators pass the channel check here, but the mute check above still applies to them.
    ChatChannels.Access may = access(id, channel);
    if (!may.read()) return java.util.Map.of("ok", false, "why", "no-access");
    // Being able to read without sending is answered as "muted".
    if (!may.send()) return java.util.Map.of("ok", false, "why", "muted");
    ChatChannels ch = channels;
    // An offline player whose name the server doesn't know is shown as "Somebody".
    String name = who.getName() == null ? "Somebody" : who.getName();
    String account = body.get("account") instanceof String a && !a.isBlank() ? a : null;
    // A final copy of the cut text for the lambda, since text was reassigned.
    String said = text;
    boolean heard;
    try {
      // Said on the server's thread: through the chat plugin's channel when there is one,
      // otherwise to the console and every online player.
      heard = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
        ChatFormat f = format;
        // With a chat plugin the plugin delivers the line and its answer decides success.
        if (ch != null) return ch.say(id, name, channel, said, f);
        // Without one, the line goes to the console and then to each online player in the same
        // format.
        f.send(Bukkit.getConsoleSender(), id, name, null, said);
        for (Player online : Bukkit.getOnlinePlayers()) f.send(online, id, name, null, said);
        return true;
      }).get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      return java.util.Map.of("ok", false, "why", "failed");
    }
    if (!heard) return java.util.Map.of("ok", false, "why", "failed");
    // The channel is recorded only with a chat plugin, so without one the site line has no channel
    // like the rest of the chat.
    JsonObject line = line(name, id.toString(), said, "site", account, ch == null ? null : channel);
    keep(line);
    // And on to Discord, under the channel's Discord name.
    DiscordRelay relay = discord;
    if (relay != null && toDiscord) try {
      // Whether the line was said on the main channel decides how DiscordRelay routes it; without
      // a chat plugin it always counts as main.
      String main = ch == null ? "" : ch.resolve("");
      String game = ch == null ? null : ch.discordName(channel);
      relay.toDiscord(id, name, game, ch == null || channel.equals(main), said);
    } catch (RuntimeException | LinkageError e) {
      log.fine("Couldn't send a site chat line to Discord: " + e.getClass().getSimpleName());
    }
    // Answers with the kept line itself, so the site learns its id and time.
    return SiteRequests.map(line);
  }

  /**
   * Deletes one kept line by its id.
   */
  java.util.Map<String, Object> remove(java.util.Map<String, Object> body) {
    // A missing id becomes "null", which matches no line and so removes nothing.
    String target = String.valueOf(body.get("id"));
    boolean removed;
    // Every line with that id goes; the deque is searched front to back under the lock.
    synchronized (lines) { removed = lines.removeIf(l -> target.equals(l.get("id").getAsString())); }
    // Only an actual removal schedules a write.
    if (removed) saveSoon();
    return java.util.Map.of("ok", removed);
  }

  /** Forget every kept line, at once. */
  java.util.Map<String, Object> clear(java.util.Map<String, Object> body) {
    // Unlike remove(), the write below is immediate rather than delayed.
    synchronized (lines) { lines.clear(); }
    // Written at once, so an empty list is on disk before the answer returns.
    save();
    return java.util.Map.of("ok", true);
  }

  /**
   * Online players count as having played, and a value that isn't a UUID gives false.
   */
  private static boolean playedHere(Object viewer) {
    try {
      OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(String.valueOf(viewer)));
      return p.isOnline() || p.hasPlayedBefore();
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** A copy of what is kept, for tests. */
  java.util.List<JsonObject> snapshot() {
    // A new list of the same JsonObjects, taken under the lock; the lines themselves are shared,
    // not copied.
    synchronized (lines) { return new java.util.ArrayList<>(lines); }
  }

}
