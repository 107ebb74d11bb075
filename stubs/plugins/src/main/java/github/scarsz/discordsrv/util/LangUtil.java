// Stand-in for DiscordSRV's github.scarsz.discordsrv.util.LangUtil: its message formats.
package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.DiscordSRV;

/** The formats DiscordSRV writes with. */
public final class LangUtil {
    private LangUtil() { }

    /** A format; Messages.&lt;NAME&gt; in DiscordSRV's config.yml overrides its default. */
    public enum Message {
        CHAT_TO_DISCORD_NO_PRIMARY_GROUP("**%displayname%** \u00bb %message%");

        private final String fallback;

        Message(String fallback) {
            this.fallback = fallback;
        }

        @Override
        public String toString() {
            return DiscordSRV.config().getString("Messages." + name(), fallback);
        }
    }
}
