// Stand-in for DiscordSRV's github.scarsz.discordsrv.api.events.Event: what its event bus carries.
package github.scarsz.discordsrv.api.events;

/** A DiscordSRV event. */
public abstract class Event {
}
