/*
 * Runs the plugin on a test server started through the Console harness and drives it with scripted
 * lines such as join, op, cmd, click, inv, break, chat, tick and balance. The tests then check the
 * printed output, files in the data folder and player balances. Each test first starts the server
 * through ServerTest and then passes lines to run, which returns the output lines. The update test
 * instead starts the server itself with an update port, so the plugin can reach a local version
 * server.
 */
package Jalvara.jobsystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import standin.Console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdminTest extends ServerTest {

    @Test
    void dashboardButtonsOpenTheirScreensForAnOpOnly() {
        start();
        // Only one player is made op, so each of the two admin command forms sends the non-op the
        // permission message, which must appear exactly twice.
        List<String> out = run("join Steve", "join Alex", "op Steve", "cmd Alex job admin", "cmd Alex jobadmin");
        assertEquals(2, out.stream().filter(l -> l.equals("[Alex] [Jobs] You do not have permission for this.")).count());
        assertHas(run("cmd Steve jobadmin", "inv Steve"), "Admin Control Center");
        // Each pair is a dashboard slot and the title its screen must show; the dashboard is
        // reopened before every click, so each click starts from the same menu.
        for (String[] button : new String[][] {{"11", "Admin Player List"}, {"15", "Admin Company List"}, {"22", "Admin Job Events"},
                {"33", "Admin Audit Log"}, {"20", "Active Boosters"}, {"29", "Economy Report"}, {"31", "Config Doctor"}}) {
            assertHas(run("cmd Steve job admin", "click Steve " + button[0], "inv Steve"), button[1]);
        }
    }

    @Test
    void jobEditorSavesWithBackupAndTheEditedRewardPays() throws IOException {
        start();
        // The job list shows one line per job with its name, enabled state, max level and reward
        // count.
        assertHas(run("join Steve", "op Steve", "cmd Steve job admin jobs", "inv Steve"), "\"Chef\" | Enabled: enabled | Max level: 50 | Rewards: 5");
        assertHas(run("click Steve 24", "click Steve 24"), "Saved miner: job.max-level=55");
        assertHas(run("click Steve 31", "click Steve 14", "click Steve 25"), "Saved miner: blocks.IRON_ORE.money=2.0");
        // The saved miner file must hold both edited values in inline map form.
        String yml = Files.readString(data("Jobs/miner.yml"));
        assertTrue(yml.contains("max-level: 55") && yml.contains("IRON_ORE: { money: 2.0, xp: 5 }"), yml);
        // A miner.yml.bak under backups shows the editor copied the file before writing it.
        try (Stream<Path> files = Files.walk(data("backups"))) {
            assertTrue(files.anyMatch(p -> p.toString().endsWith("miner.yml.bak")));
        }
        // Joins the miner job and breaks iron ore; the 100 ticks let the payout run, and the
        // expected balance reflects the edited money value.
        run("cmd Steve job", "click Steve 10", "break Steve IRON_ORE", "tick 100");
        assertEquals(1.91, balance("Steve"), 0.01);
    }

    @Test
    void doctorFindsAndFixesBrokenFiles() throws IOException {
        start();
        run("join Steve", "join Alex", "op Steve");
        assertHas(run("cmd Alex job doctor"), "You do not have permission");
        List<String> out = run("cmd Steve job doctor", "cmd console job admin configcheck");
        assertHas(out, "No automatic fixes needed");
        assertHas(out, "All config files are valid.");
        // A mob entry placed under blocks is the fixable issue, while the broken YAML appended to
        // events.yml is only reported. That gives one available fix and one error.
        edit("Jobs/miner.yml", "blocks:\n", "blocks:\n  ZOMBIE: { money: 2.0, xp: 4 }\n");
        Files.writeString(data("configs/events.yml"), "oops: [broken\n", StandardOpenOption.APPEND);
        out = run("cmd Steve job doctor", "cmd Steve job admin configcheck");
        assertHas(out, "1 fix(es) available");
        assertHas(out, "configs/events.yml: invalid YAML");
        assertHas(out, "[Steve] Errors: 1");
        assertHas(run("cmd Steve job doctor fix"), "Fixed 1 config issues.");
        // The fix moves the ZOMBIE entry out of blocks into the mobs section.
        assertTrue(Files.readString(data("Jobs/miner.yml")).contains("mobs:\n  ZOMBIE: { money: 2.0, xp: 4 }"));
        assertHas(run("cmd console jobadmin doctor player Alex"), "Player: Alex");
        // The player doctor needs an online player, so a name that never joined is refused.
        assertHas(run("cmd Steve job doctor player Nobody"), "That player must be online.");
    }

    @Test
    void reloadOfOneModuleAppliesItsFileAndUnknownModulesAreRefused() throws IOException {
        start();
        run("join Steve", "join Alex", "op Steve", "cmd Steve job", "click Steve 10");
        assertHas(run("cmd Alex job reload"), "You do not have permission");
        // The edited money value only applies after a reload. Both the single jobs module and a
        // full reload are accepted, while an unknown module name is refused.
        edit("Jobs/miner.yml", "IRON_ORE: { money: 1.0", "IRON_ORE: { money: 3.0");
        assertHas(run("cmd console job reload jobs"), "Configuration reloaded. (jobs)");
        assertHas(run("cmd Steve job reload"), "Configuration reloaded. (all)");
        assertHas(run("cmd Steve job admin reload bogus"), "Unknown module: bogus");
        run("break Steve IRON_ORE", "tick 100");
        assertEquals(2.87, balance("Steve"), 0.01);
    }

    @Test
    void economyReportCountsRewardsAuctionInterestAndPayroll() {
        start();
        // Sets up each money flow the report counts. That means a mining reward earned by a
        // company member, an auction listing bought by the other player, and a bank amount typed
        // as chat. The 72,000 ticks, one hour at 20 per second, let interest and payroll run.
        run("join Steve", "join Alex", "op Steve", "balance Steve set 100000", "balance Alex set 5000",
                "cmd Steve job company create Acme", "cmd Steve job company deposit 20000", "cmd Steve job company invite Alex",
                "cmd Alex job company join Acme", "cmd Alex job", "click Alex 10", "break Alex DIAMOND_ORE", "tick 100",
                "give Steve DIAMOND 1", "cmd Steve job ah sell 300", "cmd Alex job ah", "click Alex 10", "click Alex 11",
                "cmd Steve job bank", "click Steve 11", "chat Steve 1000", "tick 72000");
        List<String> out = run("cmd console job admin economy");
        // One reward tops the job, player and company rankings alike, so the report credits that
        // payout to all three.
        for (String line : List.of("Money generated today: $25.04", "Auction house turnover: $300.00", "Bank interest paid: $20.00",
                "Company payroll paid: $0.09", "#1 miner - $5.04", "#1 Alex - $5.04", "#1 Acme - $5.04")) assertHas(out, line);
    }

    @Test
    void playerToolsChangeProgressWithinTheirLimits() {
        start();
        run("join Steve", "join Alex", "op Steve");
        assertHas(run("cmd Alex job admin Alex addxp miner 100"), "You do not have permission");
        List<String> out = run("cmd Steve job admin setlevel Alex miner 5", "cmd console job admin addxp Alex miner 50");
        assertHas(out, "Set Alex's miner level to 5.");
        assertHas(out, "Added 50 XP to Alex in miner.");
        // An out-of-range level and a negative XP amount both give "Invalid number". Both argument
        // orders, "setlevel <player> <job>" and "<player> setlevel <job>", are accepted.
        assertHas(run("cmd Steve job admin setlevel Alex miner 9999"), "Invalid number.");
        assertHas(run("cmd Steve job admin Alex addxp miner -5"), "Invalid number.");
        assertHas(run("cmd Steve job admin setlevel Alex nojob 3"), "Job nojob not found.");
        assertHas(run("cmd console job admin setlevel Ghost miner 3"), "Player Ghost not found.");
        out = run("cmd Steve job admin Alex addxp miner 100", "cmd Steve job admin Alex removexp miner 30",
                "cmd console job admin Alex setlevel miner 3", "cmd Steve job admin Alex addprestige miner 2",
                "cmd Steve job admin player Alex", "cmd console job admin inspect Alex", "cmd Steve job admin mission Alex");
        // The player and inspect commands each print the job summary line, so it appears twice. It
        // shows the level, XP and prestige left by the add, remove, setlevel and addprestige
        // steps.
        assertEquals(2, out.stream().filter(l -> l.endsWith("- miner level 3 (220 XP), prestige 2")).count());
        assertHas(out, "Missions of Alex");
        assertHas(run("cmd Steve job admin inspect Alex", "inv Steve"), "[Steve:inv] Admin Inspect - Alex");
        assertHas(run("cmd console job admin resetstats Alex"), "Statistics of Alex reset.");
    }

    @Test
    void companyBankAndEventToolsFromPlayerAndConsole() {
        start();
        run("join Steve", "join Alex", "op Steve", "balance Steve set 100000", "balance Alex set 250",
                "cmd Steve job company create Acme", "cmd Steve job company invite Alex", "cmd Alex job company join Acme");
        // The company view shows the balance set by the op, formatted as currency.
        assertHas(run("cmd Steve job admin company setbank Acme 12345", "cmd console job admin company Acme"), "Bank: $12,345.00");
        assertHas(run("cmd Steve job admin company kick Alex"), "Alex was removed from Acme.");
        // After the first kick the player has no company, so a second kick is refused.
        assertHas(run("cmd console job admin company kick Alex"), "That player is not in a company.");
        // Sync copies the player's Vault balance of 250 into the internal bank; reset then sets it
        // to 0.
        assertHas(run("cmd Steve job admin bank sync Alex", "cmd console job admin inspect Alex"), "Bank: $250.00");
        assertHas(run("cmd console jobadmin bank reset Alex", "cmd console job admin inspect Alex"), "Bank: $0.00");
        // The event start is broadcast, so the non-op player receives it too.
        assertHas(run("cmd Steve job admin event start mining-rush 5"), "[Alex] [Jobs] Event started: Mining Rush for 5 minutes!");
        assertHas(run("cmd console jobadmin event stop mining-rush"), "The event Mining Rush has ended.");
        assertHas(run("cmd Steve job admin company delete Acme"), "Company Acme deleted.");
        assertHas(run("cmd console job admin company Acme"), "Company not found.");
    }

    @Test
    void updateCheckReportsNewerSameAndServerDown() throws IOException {
        // Port 0 lets the update server take any free port. The config's port-0 address is then
        // replaced with the server's real one, and only the integrations module is reloaded.
        server = Console.start("--dir", dir.toString(), "--plugin", PLUGIN.toString(), "--update-port", "0");
        // The update server lists the versions given after the command; the plugin under test runs
        // 1.0.0.
        run("join Steve", "join Alex", "op Steve", "update-server 1.2.0 1.1.0");
        edit("configs/integrations.yml", "http://127.0.0.1:0/v2", server.updateServerUrl());
        run("cmd console job reload integrations");
        // Reloading restarts the checker and clears the cache, and the first timed check waits 100
        // ticks, so the version command has no result yet.
        assertHas(run("cmd Alex job version"), "No update check has finished yet.");
        assertHas(run("cmd Steve job admin updatecheck"), "Update available: 1.2.0 (running 1.0.0)");
        // The explicit check left its result in the cache, so the non-op's version command now
        // shows it.
        assertHas(run("cmd Alex job version"), "Update available: 1.2.0 (running 1.0.0)");
        assertHas(run("update-server 1.0.0", "cmd console job admin updatecheck"), "You run the latest version (1.0.0, newest 1.0.0).");
        // With the server off the connection is refused, and the error text starts with the
        // exception's simple name.
        assertHas(run("update-server off", "cmd Steve job admin updatecheck"), "Update check failed: ConnectException");
        // The failure is cached as well, so the version command repeats it.
        assertHas(run("cmd console job version"), "Update check failed: ConnectException");
        assertHas(run("cmd Alex job admin updatecheck"), "You do not have permission");
    }

    @Test
    void helpForEveryoneDebugForAdmins() {
        start();
        run("join Steve", "join Alex", "op Steve");
        // Help lists the admin line even for non-ops, while the debug command itself is refused.
        assertHas(run("cmd Alex job help"), "/job admin|reload|doctor|debug - admin");
        assertHas(run("cmd console job help"), "Jobs - Help");
        assertHas(run("cmd Alex job debug"), "You do not have permission");
        List<String> out = run("cmd Steve job debug", "cmd console job debug");
        // The op and the console both get the debug output, so the config version line must appear
        // twice.
        assertEquals(2, out.stream().filter(l -> l.endsWith("Config version: 47/47")).count());
        assertHas(out, "Economy: StandinEconomy");
    }

    @Test
    void auditLogsReceiveRewardBankCompanyAndAdminEntries() throws IOException {
        start();
        run("join Steve", "op Steve", "balance Steve set 100000", "cmd Steve job", "click Steve 10", "break Steve IRON_ORE",
                "cmd Steve job company create Acme", "cmd Steve job company deposit 500", "cmd Steve job admin bank sync Steve", "tick 100");
        for (String[] log : new String[][] {{"jobs.log", "Steve earned"}, {"company-bank.log", "Steve deposited 500.0 into Acme"},
                {"admin-actions.log", "Steve synced internal bank from Vault for Steve"}}) {
            List<String> lines = Files.readAllLines(data("logs/" + log[0]));
            // Each log must contain its entry and hold no blank lines.
            assertTrue(lines.stream().anyMatch(l -> l.contains(log[1])) && lines.stream().noneMatch(String::isBlank), log[0] + ": " + lines);
        }
        // The audit log screen shows the admin action as a paper item.
        assertHas(run("cmd Steve job admin", "click Steve 33", "inv Steve"), "10 PAPER x1 \"Admin action\" | [");
    }

    @Test
    void metricsStartOnlyWhenConfiguredAndSendNothing() throws IOException {
        // bStats' own switch: target/classes holds it unrelocated (the jar relocates it)
        System.setProperty("bstats.relocatecheck", "false");
        // Metrics enabled in integrations.yml log that they started.
        assertHas(start().startLog(), "bStats metrics enabled.");
        assertHas(run("cmd console job debug"), "Metrics: true");
        // bStats' own config is written with enabled: false and no bStats-Metrics thread exists,
        // so nothing is sent.
        assertTrue(Files.readString(dir.resolve("plugins/bStats/config.yml")).contains("enabled: false"));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("bStats-Metrics")));
        edit("configs/integrations.yml", "metrics:\n  enabled: true", "metrics:\n  enabled: false");
        // After metrics are switched off and the server restarts, the start log names the disabled
        // setting and debug reports false.
        assertHas(restart().startLog(), "bStats metrics are disabled in configs/integrations.yml.");
        assertHas(run("cmd console job debug"), "Metrics: false");
    }
}
