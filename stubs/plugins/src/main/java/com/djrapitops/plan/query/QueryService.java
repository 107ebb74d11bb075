// Stand-in for Plan's com.djrapitops.plan.query.QueryService: this server's UUID and queries on Plan's database (here an H2 file in MySQL mode).
package com.djrapitops.plan.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;

public interface QueryService {

    /** The service; throws while Plan isn't enabled. */
    static QueryService getInstance() {
        QueryService service = Holder.service;
        if (service == null) throw new IllegalStateException("Plan is not enabled");
        return service;
    }

    /** Set by the stand-in plug-in when it enables (null when it disables). */
    static void set(QueryService service) {
        Holder.service = service;
    }

    Optional<UUID> getServerUUID();

    CommonQueries getCommonQueries();

    /** Prepares the SQL, hands the statement to the function and closes it after. */
    <T> T query(String sql, ThrowingFunction<PreparedStatement, T> performQuery);

    @FunctionalInterface
    interface ThrowingFunction<T, R> {
        R apply(T t) throws SQLException;
    }

    /** Where the running service is kept. */
    final class Holder {
        private static volatile QueryService service;

        private Holder() { }
    }
}
