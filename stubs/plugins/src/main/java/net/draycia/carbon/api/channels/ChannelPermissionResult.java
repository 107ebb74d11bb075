// Stand-in for CarbonChat's net.draycia.carbon.api.channels.ChannelPermissionResult: the answer of a channel check.
package net.draycia.carbon.api.channels;

/** Whether the check passed. */
public record ChannelPermissionResult(boolean permitted) {
}
