// Stand-in for DiscordSRV's github.scarsz.discordsrv.util.TimeUtil: the time stamp in formats.
package github.scarsz.discordsrv.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Now, as text. */
public final class TimeUtil {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtil() { }

    public static String timeStamp() {
        return LocalDateTime.now().format(STAMP);
    }
}
