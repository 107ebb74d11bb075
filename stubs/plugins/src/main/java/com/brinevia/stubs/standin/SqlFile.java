// Helper for the stand-in plug-ins LiteBans and Plan: their database, an H2 file in MySQL mode in the data folder, seeded from seed.sql.
package com.brinevia.stubs.standin;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public final class SqlFile {
    private SqlFile() { }

    /**
     * The H2 file {@code name}.mv.db in the folder, in MySQL mode, with the schema made; then the
     * folder's seed.sql, when there is one, is run once and renamed seed.sql.done.
     */
    public static Connection open(File folder, String name, List<String> schema) throws SQLException {
        folder.mkdirs();
        Connection connection = new org.h2.Driver().connect("jdbc:h2:file:" + new File(folder, name).getAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE", new Properties());
        try (Statement st = connection.createStatement()) {
            for (String sql : schema) st.execute(sql);
        }
        File seed = new File(folder, "seed.sql");
        if (seed.isFile()) {
            try (PreparedStatement st = connection.prepareStatement("RUNSCRIPT FROM ?")) {
                st.setString(1, seed.getAbsolutePath());
                st.execute();
            }
            File done = new File(folder, "seed.sql.done");
            done.delete();
            seed.renameTo(done);
        }
        return connection;
    }
}
