// Stand-in for LiteBans' litebans.api.Database: statements on LiteBans' database (here an H2 file in MySQL mode).
package litebans.api;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class Database {
    private static Database instance;

    /** The database, null while LiteBans isn't enabled. */
    public static Database get() {
        return instance;
    }

    /** Set by the stand-in plug-in when it enables (null when it disables). */
    public static void set(Database database) {
        instance = database;
    }

    public abstract PreparedStatement prepareStatement(String sql) throws SQLException;
}
