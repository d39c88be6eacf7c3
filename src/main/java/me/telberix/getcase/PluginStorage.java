/*
 * Wraps a single MySQL JDBC connection and the got_case table, which records for each player name
 * whether the case was handed out. The constructor loads the driver, connects using the db section
 * of the config and creates the table if it is missing. Within the shown code its query methods
 * are called only from PluginAsyncDataWorker's poll thread, so the one connection is used by one
 * thread at a time.
 */
package me.telberix.getcase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginStorage {

    /**
     * The host and database fill the two %s slots; SSL is off and the driver may reconnect a
     * dropped connection.
     */
    private static final String JDBC_CONNECTION_URL =
            "jdbc:mysql://%s/%s" +
            "?useSSL=false&autoReconnect=true";

    private final Connection conn;

    public PluginStorage(YamlConfiguration config) throws ClassNotFoundException, SQLException {
        // Throws ClassNotFoundException if the driver class is not on the classpath, which GetCase
        // turns into disabling the plugin.
        Class.forName("com.mysql.jdbc.Driver");

        ConfigurationSection db = config.getConfigurationSection("db");
        String address = db.getString("address");
        String database = db.getString("database");
        String username = db.getString("username");
        String password = db.getString("password");

        String url = String.format(JDBC_CONNECTION_URL, address, database);

        conn = DriverManager.getConnection(url, username, password);

        initialize();
    }

    private void initialize() throws SQLException {
        // Names are at most 16 characters and unique, so each player name has at most one row;
        // given false means ready but not yet handed out.
        String sql =
                "CREATE TABLE IF NOT EXISTS `got_case` (" +
                "   `player_name` VARCHAR(16) NOT NULL," +
                "   `given` BOOLEAN NOT NULL," +
                "   UNIQUE(`player_name`)" +
                ")";

        try(Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    public PlayerCaseState checkPlayerCaseState(String playerName) throws SQLException {
        String sql = "SELECT `given` FROM `got_case` WHERE `player_name` = ?";

        try(PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            ResultSet resultSet = pstmt.executeQuery();

            if(resultSet.next()) {
                // given true maps to GOT and false to CAN_GET; a missing row maps to WAITING.
                return resultSet.getBoolean(1) ? PlayerCaseState.GOT : PlayerCaseState.CAN_GET;
            } else {
                return PlayerCaseState.WAITING;
            }
        }
    }

    public boolean isRowExists(String playerName) throws SQLException {
        String sql = "SELECT 1 FROM `got_case` WHERE `player_name` = ?";

        try(PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            return pstmt.executeQuery().next();
        }
    }

    public void addToGotCaseTable(String playerName, boolean given) throws SQLException {
        // Columns are set by position: player_name first, then given.
        String sql = "INSERT INTO `got_case` VALUES ( ?, ? )";

        try(PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            pstmt.setBoolean(2, given);
            try {
                pstmt.execute();
            } catch (SQLIntegrityConstraintViolationException e) {
                // A duplicate name violates the UNIQUE constraint; that case is only logged as a
                // warning and not rethrown, so the caller carries on as if the insert worked,
                // while other SQL errors still propagate.
                GetCase.getInstance().getLogger().warning("Impossible exception");
            }
        }
    }

    public void setPlayerCaseGivenTrue(String playerName) throws SQLException {
        // Updates nothing and raises no error when the name has no row, which is why executeUpdate
        // checks isRowExists first.
        String sql = "UPDATE `got_case` SET `given` = true WHERE `player_name` = ?";
        try(PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            pstmt.execute();
        }
    }

    public void shutdown() {
        if(conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // Close errors are only printed so that plugin shutdown continues.
                e.printStackTrace();
            }
        }
    }
}
