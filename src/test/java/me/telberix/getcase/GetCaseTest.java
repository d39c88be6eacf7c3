/*
 * Starts the server on a temporary plugins folder, drives it with console lines whose printed text
 * is caught in one shared buffer, and checks the plugin's table directly over JDBC as the getcase
 * database user. Each test writes a config before it starts the server. The got_case table is
 * dropped before each test, and the server is stopped after it. The plugin fetches rows and sends
 * notifications off the main thread, so until and await poll up to 100 times, 100 ms apart, which
 * gives about 10 seconds.
 */
package me.telberix.getcase;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin on the stand-in server and MariaDB, as README's test command sets them up. */
class GetCaseTest {

    private static final String NOTIFY = "§aВы можете забрать кейс: введите §e/getcase";
    private static final String GIVEN = "§aВы получили кейс!";
    private static final String ALREADY_GIVEN = "§cВы уже получили кейс.";
    private static final String TIMELEFT = " %getcase_timeleft%";
    /**
     * sql opens and closes its own connection for each call, so any row here is a connection that
     * the plugin still holds open.
     */
    private static final String OTHER_CONNECTIONS =
            "SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'getcase' AND ID <> CONNECTION_ID()";

    @TempDir
    Path plugins;
    /**
     * Grows for the whole test; console takes only the bytes added after its call began.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void emptyDatabase() throws SQLException {
        // Lets enable create the table anew each time, which the first test checks with SHOW
        // TABLES.
        sql("DROP TABLE IF EXISTS got_case");
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Null when the test already stopped the server itself, or failed before starting one.
        if(server != null) {
            server.stop();
        }
    }

    @Test
    void enableCopiesConfigCreatesTableAndRegistersCommandAndPlaceholder() throws Exception {
        server = new Server(plugins.toFile(), new PrintStream(output, true, UTF_8));

        assertEquals(shippedConfig(), Files.readString(plugins.resolve("GetCase/config.yml")));
        assertTrue(output().startsWith("§r[GetCase] §rСлито"), output());
        assertFalse(sql("SHOW TABLES LIKE 'got_case'").isEmpty());
        assertEquals("§cКоманду можно использовать только от имени игрока.", console("getcase"));
        // The placeholder of a player who never joined resolves to an empty string.
        assertEquals("", console("papi Nobody" + TIMELEFT));
    }

    @Test
    void joinFollowsTheStoredRow() throws Exception {
        // The rows are inserted after start because enable is what creates the table.
        start("1h");
        sql("INSERT INTO got_case VALUES (?, ?)", "JoinCan", false);
        sql("INSERT INTO got_case VALUES (?, ?)", "JoinGot", true);
        console("join JoinGot");
        console("join JoinCan");
        console("join JoinNew");
        // The joins run in order, so once the last one's countdown shows, the assertions below
        // assume the first two lookups have finished. With 1h and under a second gone, the
        // remaining 59 minutes plus some seconds print as "59 минут …".
        until("papi JoinNew" + TIMELEFT, "§fКейс через: §e59 минут");
        assertEquals("§aКейс готов: /getcase", console("papi JoinCan" + TIMELEFT));
        assertEquals("", console("papi JoinGot" + TIMELEFT));

        // Only a prefix is checked, because seconds follow the minutes.
        assertTrue(console("cmd JoinNew getcase").startsWith("[JoinNew] §cКейс можно будет забрать через 59 минут"));
        assertEquals("[JoinGot] " + ALREADY_GIVEN, console("cmd JoinGot getcase"));
        console("cmd JoinCan getcase");
        await("[JoinCan] " + GIVEN);
    }

    @Test
    void watcherLetsAPlayerPastTheDurationClaim() throws Exception {
        start("1s");
        console("join Watched");
        await("[Watched] " + NOTIFY);

        assertEquals(List.of(false), sql("SELECT given FROM got_case WHERE player_name = ?", "Watched"));
        assertEquals("§aКейс готов: /getcase", console("papi Watched" + TIMELEFT));
    }

    @Test
    void getCaseHandsOutTheCaseOnce() throws Exception {
        start("1s");
        console("join Claimer");
        await("[Claimer] " + NOTIFY);
        console("cmd Claimer getcase");
        await("[Claimer] " + GIVEN);

        // The plugin hands the case out through the console command "cases give <name>". No plugin
        // here declares it, so dispatchCommand prints it as unknown, which shows that the command
        // was issued.
        assertTrue(output().contains("Unknown command: cases give Claimer"), output());
        assertTrue(output().contains("[Broadcast] §eClaimer §aполучил кейс за время в игре!"), output());
        assertEquals(List.of(true), sql("SELECT given FROM got_case WHERE player_name = ?", "Claimer"));
        assertEquals("[Claimer] " + ALREADY_GIVEN, console("cmd Claimer getcase"));
    }

    @Test
    void placeholderAnswersOnlyTimeleftForWatchedPlayers() throws Exception {
        start("1h");
        console("join Viewer");
        until("papi Viewer" + TIMELEFT, "§fКейс через: §e59 минут");

        assertEquals("", console("papi Viewer %getcase_other%"));
    }

    @Test
    void quitStopsWatchingAndRejoinStartsFromTheStoredRow() throws Exception {
        // Sleeping 3.5 s after quitting passes the 2 s duration. So no notification and no stored
        // row means the countdown stopped on quit, and rejoining counts from scratch.
        start("2s");
        console("join Leaver");
        until("papi Leaver" + TIMELEFT, "§fКейс через");
        console("quit Leaver");
        Thread.sleep(3500);

        assertFalse(output().contains(NOTIFY), output());
        assertEquals(List.of(), sql("SELECT given FROM got_case WHERE player_name = ?", "Leaver"));
        console("join Leaver");
        until("papi Leaver" + TIMELEFT, "§fКейс через");
    }

    @Test
    void stopEndsTheWorkerAndClosesTheConnection() throws Exception {
        start("1h");
        console("join Stopper");
        until("papi Stopper" + TIMELEFT, "§fКейс через");

        List<LogRecord> logged = logged(() -> server.stop());
        server = null;

        assertEquals(List.of(), logged);
        // Waits up to 20 × 100 ms for the worker thread to end and for the database to drop the
        // plugin's connection.
        for(int i = 0; i < 20 && (workerThreadAlive() || !sql(OTHER_CONNECTIONS).isEmpty()); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(), sql(OTHER_CONNECTIONS));
        assertFalse(workerThreadAlive());
    }

    @Test
    void failedEnableDisablesThePluginAndStopsCleanly() throws Exception {
        // Each row holds the shipped config text, what replaces it, and the one log message
        // expected. The last case throws out of onEnable, so the plugin manager logs the message
        // and disables the plugin.
        String[][] cases = {
                {"password: getcase", "password: wrong", "Unexpected exception! Plugin will be disabled!"},
                {"get_case_duration: 1h", "get_case_duration: [1h", "Invalid configuration! Plugin will be disabled!"},
                {"get_case_duration: 1h", "get_case_duration: 5x", "Error occurred while enabling GetCase"},
        };
        for(String[] broken : cases) {
            List<LogRecord> logged = logged(() -> writeConfigAndStart(shippedConfig().replace(broken[0], broken[1])));
            assertEquals(List.of(broken[2]), logged.stream().map(LogRecord::getMessage).toList());
            assertFalse(GetCase.getInstance().isEnabled(), broken[1]);

            // The plugin is already disabled, so stopping must log nothing.
            assertEquals(List.of(), logged(() -> server.stop()), broken[1]);
            server = null;
        }
    }

    private static boolean workerThreadAlive() {
        // Matches any frame of the worker class or of its nested and lambda classes, since their
        // names start with its name.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(PluginAsyncDataWorker.class.getName()));
    }

    private void start(String duration) throws Exception {
        // Needs the shipped config to contain exactly "get_case_duration: 1h"; otherwise the
        // config is left unchanged.
        writeConfigAndStart(shippedConfig().replace("get_case_duration: 1h", "get_case_duration: " + duration));
    }

    private void writeConfigAndStart(String config) throws Exception {
        Path file = plugins.resolve("GetCase/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        server = new Server(plugins.toFile(), new PrintStream(output, true, UTF_8));
    }

    private static String shippedConfig() throws Exception {
        try(InputStream in = GetCaseTest.class.getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private String output() {
        return output.toString(UTF_8);
    }

    /** Runs a console line and gives what it printed. */
    private String console(String line) throws InterruptedException {
        // Server.console returns only after the main thread has run the line, so the bytes past
        // this size are what that line printed.
        int before = output.size();
        server.console(line);
        byte[] all = output.toByteArray();
        return new String(all, before, all.length - before, UTF_8).strip();
    }

    /** Repeats a console line until what it prints starts with the text, e.g. once a join's row is fetched. */
    private void until(String line, String text) throws InterruptedException {
        for(int i = 0; i < 100; i++) {
            if(console(line).startsWith(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail(line + " never printed " + text + "; output:\n" + output());
    }

    private void await(String text) throws InterruptedException {
        for(int i = 0; i < 100 && !output().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(output().contains(text), output());
    }

    private interface Step {
        void run() throws Exception;
    }

    /** The records that the server and the plugin log while the step runs. */
    private static List<LogRecord> logged(Step step) throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // publish is synchronized because the plugin may log from threads other than the test
        // thread.
        Handler handler = new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        List<Logger> loggers = List.of(Logger.getLogger("Server"), Logger.getLogger("GetCase"));
        loggers.forEach(logger -> logger.addHandler(handler));
        try {
            step.run();
        } finally {
            // Removing the handler in finally keeps a failing step from leaving it attached for
            // later tests.
            loggers.forEach(logger -> logger.removeHandler(handler));
        }
        return records;
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/getcase?useSSL=false", "getcase", "getcase");
    }

    /** Runs the statement and gives the first column of each row that it returns. */
    private static List<Object> sql(String sql, Object... params) throws SQLException {
        List<Object> rows = new ArrayList<>();
        try(Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for(int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            // execute returns true only for statements with a result set, so DROP and INSERT give
            // an empty list.
            if(stmt.execute()) {
                ResultSet resultSet = stmt.getResultSet();
                while(resultSet.next()) {
                    rows.add(resultSet.getObject(1));
                }
            }
        }
        return rows;
    }
}
