// Stand-in for Plan's com.djrapitops.plan.query.CommonQueries: the ready-made queries on Plan's database.
package com.djrapitops.plan.query;

import java.util.UUID;

public interface CommonQueries {
    /** Millis the player played on the server between the two times (sessions cut to the window). */
    long fetchPlaytime(UUID playerUUID, UUID serverUUID, long after, long before);

    /** Millis of the player's session in progress, 0 when they are offline. */
    long fetchCurrentSessionPlaytime(UUID playerUUID);

    /** The end of the player's last session on the server, epoch millis; 0 when none. */
    long fetchLastSeen(UUID playerUUID, UUID serverUUID);

    boolean doesDBHaveTable(String table);
}
