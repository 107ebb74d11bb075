// Stand-in for DiscordSRV's github.scarsz.discordsrv.api.ListenerPriority: the order subscribers hear an event in.
package github.scarsz.discordsrv.api;

/** Lowest first, MONITOR last. */
public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
