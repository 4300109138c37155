/*
 * Tests persistence and the loading of configuration, driving a fresh server in a temporary folder
 * through console lines and reading results from printed output, inventory dumps and the data
 * folder. A test starts a server, acts, and stops it. It then either reads the storage directly
 * through JDBC or starts a second server on the same folder to check that the state came back.
 * Direct database edits are made only while no server is running. One test needs an outside
 * MariaDB server and empties it first.
 */
package Jalvara.jobsystem;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageTest extends ServerTest {

    /**
     * True while the running server counts JobSystem as enabled, so a test can tell a plug-in that
     * disabled itself from one that only logged an error.
     */
    boolean enabled() {
        return server.server().getPluginManager().isPluginEnabled("JobSystem");
    }

    @Test
    void waitsForTheEconomyProvider() {
        // Vault is present but has no Economy provider, so the plug-in has to wait rather than
        // finish starting.
        start(true, false);
        run("tick 50", "economy register");
        // The provider registered at tick 50 is found within the next 10 ticks, and loading
        // completes.
        assertHas(run("tick 10"), "Loaded successfully");
        assertTrue(enabled());

        server.stop();
        // Second run on the same folder, where the provider never appears.
        start(true, false);
        run("tick 99");
        assertTrue(enabled());
        // The plug-in stays enabled through tick 99 and gives up on tick 100; 100 ticks at
        // Minecraft's 20 per second are the 5.0 seconds in the message.
        assertHas(run("tick 1"), "no Vault Economy provider was registered after 5.0 seconds");
        assertFalse(enabled());
    }

    /**
     * Jobs, XP, level, bank, company, auction listing and marketplace order come back after a restart,
     * also with an unreadable auction row beside them.
     */
    @Test
    void dataIsBackAfterRestart() throws Exception {
        start();
        // Creates one of each kind of saved record, each checked after the restart below; the 60
        // ticks advance the scheduler before the stop.
        run("join Steve", "balance Steve set 100000", "cmd Steve job", "click Steve 10", "break Steve IRON_ORE",
                "cmd console job admin setlevel Steve miner 4", "cmd Steve job bank", "click Steve 11", "chat Steve 500",
                "cmd Steve job company create Acme", "give Steve DIAMOND 3", "hand Steve 0", "cmd Steve job ah sell 250",
                "cmd Steve job marketplace create IRON_INGOT 16 400", "cmd Steve job contracts", "tick 60");
        var stop = server.stop();
        // Stopping must log no SEVERE line; on failure the message shows the whole stop output.
        assertFalse(has(stop, "SEVERE"), () -> String.join("\n", stop));
        // With the server stopped, the SQLite file is written directly: a row whose item value the
        // plug-in cannot read.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("database.db")); Statement st = c.createStatement()) {
            st.execute("INSERT INTO auctions (id, seller, item, price, expire) VALUES (99, 'nobody', 'i: x', 1, 0)");
        }

        start();
        run("join Steve", "cmd Steve job");
        // Slot 10 of the job menu shows Miner at the level 4 set by the admin command.
        assertHas(run("inv Steve"), "10 IRON_PICKAXE x1 \"Miner\" | Level: 4");
        run("cmd Steve job bank");
        // The 500 typed in chat after the bank click is the stored bank balance.
        assertHas(run("inv Steve"), "Bank balance: $500.00");
        assertHas(run("cmd Steve job company top"), "#1 Acme");
        run("cmd Steve job ah");
        // The listing of the three diamonds held in slot 0, at 250, loads in spite of the
        // unreadable row 99.
        assertHas(run("inv Steve"), "DIAMOND x3 | ------------------------ | Price: $250.00");
        run("cmd Steve job marketplace");
        // The order for 16 iron ingots is back.
        assertHas(run("inv Steve"), "16x Iron Ingot\" | Order #");
    }

    /** Needs MariaDB from .ci/mariadb (database and user jobsystem on 127.0.0.1); the test empties the database. */
    @Test
    void mysqlStorageSavesAndReadsBack() throws Exception {
        String url = "jdbc:mysql://127.0.0.1:3306/jobsystem";
        // Dropping and recreating the schema means the table count below sees only what the
        // plug-in creates.
        try (Connection c = DriverManager.getConnection(url, "jobsystem", "jobsystem"); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE jobsystem");
            st.execute("CREATE DATABASE jobsystem");
        }
        // A config.yml holding only the storage section; %s is the password, correct at the first
        // start and wrong at the last.
        String mysql = "storage:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    port: 3306\n    database: jobsystem\n"
                + "    username: jobsystem\n    password: %s\n    useSSL: false\n";
        write("config.yml", mysql.formatted("jobsystem"));
        assertHas(start().startLog(), "Storage: MYSQL");
        // The jar's other options are merged into the partial config.yml.
        assertTrue(Files.readString(data("config.yml")).contains("max-jobs: 2"));
        run("join Steve", "balance Steve set 100000", "cmd Steve job", "click Steve 10", "break Steve IRON_ORE",
                "cmd Steve job company create Acme");
        server.stop();
        try (Connection c = DriverManager.getConnection(url, "jobsystem", "jobsystem"); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'jobsystem'");
            rs.next();
            // The plug-in created 15 tables in the schema.
            assertEquals(15, rs.getInt(1));
            rs = st.executeQuery("SELECT xp FROM player_jobs WHERE job = 'miner'");
            assertTrue(rs.next());
            // Breaking one iron ore as a miner was saved as 5 XP.
            assertEquals(5, rs.getInt(1));
        }

        start();
        run("join Steve", "cmd Steve job");
        // The 5 XP is read back from MySQL after the restart.
        assertHas(run("inv Steve"), "XP: 5/100");
        assertHas(run("cmd Steve job company top"), "#1 Acme");

        // A database that refuses the login stops the plug-in instead of running without storage.
        server.stop();
        write("config.yml", mysql.formatted("wrong"));
        assertHas(start().startLog(), "Database connection could not be initialized");
        assertFalse(enabled());
    }

    /** configs/settings.yml, quests.yml and gui.yml move into the modular files, backed up, then removed. */
    @Test
    void legacyLayoutMigrates() throws Exception {
        // Legacy settings allow at most one job and set 5% bank interest.
        write("configs/settings.yml", "max-jobs: 1\nbank:\n  interest-rate: 0.05\n");
        write("configs/quests.yml", "missions:\n  daily:\n    pool:\n      old_ores: {job: miner, action: BREAK, required: 5}\n");
        // Legacy gui.yml turns the bank feature off and gives a mayor item a cost of 777.
        write("configs/gui.yml", "features:\n  bank:\n    enabled: false\nmayor:\n  items:\n    run_for_mayor: {cost: 777}\n");
        var log = start().startLog();
        // Each of the three legacy files is reported as removed and is gone from disk.
        for (String legacy : new String[] {"settings", "quests", "gui"}) {
            assertHas(log, "Removed deprecated configuration file configs/" + legacy + ".yml");
            assertFalse(Files.exists(data("configs/" + legacy + ".yml")));
        }
        try (var backups = Files.walk(data("backups"))) {
            // There are exactly three backups, one per legacy file, each named as the file, then a
            // suffix, then .bak, anywhere under backups.
            assertEquals(3, backups.filter(p -> p.toString().matches(".*(settings|quests|gui)\\.yml\\..*\\.bak")).count());
        }
        assertTrue(Files.readString(data("configs/missions.yml")).contains("old_ores"));
        // The legacy run_for_mayor cost becomes registration-cost in mayor.yml.
        assertTrue(Files.readString(data("configs/mayor.yml")).contains("registration-cost: 777"));
        run("join Steve", "cmd Steve job");
        // With the bank feature off, the job menu has no Bank item.
        assertFalse(has(run("inv Steve"), "\"Bank\""));
        run("click Steve 10", "cmd Steve job");
        // With max-jobs 1, after slot 10 is clicked, the reopened menu refuses the job in slot 11.
        assertHas(run("click Steve 11"), "maximum number of jobs");
        run("cmd Steve job bank");
        // The legacy interest rate of 0.05 shows as 5.0%.
        assertHas(run("inv Steve"), "Interest rate: 5.0%");

        // Once the modular files exist, a settings.yml is only backed up and removed.
        server.stop();
        // A legacy file appears again after migration, this time with a different max-jobs.
        write("configs/settings.yml", "max-jobs: 3\n");
        assertHas(start().startLog(), "Removed deprecated configuration file configs/settings.yml");
        // config.yml still holds the migrated max-jobs 1, so the values of the late settings.yml
        // were not merged.
        assertTrue(Files.readString(data("config.yml")).contains("max-jobs: 1"));
    }
}
