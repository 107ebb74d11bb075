// Stand-in for CarbonChat's net.draycia.carbon.api.event.CarbonEvent: what CarbonChat's event bus carries.
package net.draycia.carbon.api.event;

/** A CarbonChat event. */
public interface CarbonEvent {
}
