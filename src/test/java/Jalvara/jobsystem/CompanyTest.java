/*
 * Drives the company features end to end on a test server: founding and membership, the company
 * bank, home and vault, roles made through chat, payroll, bonuses and dividends, shares and
 * takeovers, explorer contracts with levelling, sabotage at night, and company chat. Each test
 * first calls acme, which starts the server, has one player found Acme and brings in the named
 * members. Commands go through run, and the checks read the returned output, player balances, or
 * files and the SQLite database in the data folder. Some tests stop the server to read or edit
 * stored data and then start it again, so that state must survive a restart.
 */
package Jalvara.jobsystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class CompanyTest extends ServerTest {

    /** Starts the server, Steve founds Acme with 100000 in hand and the named players join it. */
    void acme(String... members) {
        start();
        run("join Steve", "balance Steve set 100000", "cmd Steve job company create Acme");
        // Each member has to be on the server and invited before the join command can succeed.
        for (String m : members) run("join " + m, "cmd Steve job company invite " + m, "cmd " + m + " job company join");
    }

    @Test
    void createInviteKickTransferDisband() {
        acme("Alex", "Sam");
        // Founding Acme took 50000 of the 100000 set in acme.
        assertEquals(50000, balance("Steve"), 0.001);
        assertHas(run("cmd Steve job company promote Alex"), "Alex was promoted");
        assertHas(run("cmd Steve job company kick Sam"), "Sam was kicked");
        // The kicked member is already out, so leaving is refused.
        assertHas(run("cmd Sam job company leave"), "not in a company");
        assertHas(run("cmd Steve job", "click Steve 40", "inv Steve"), "Company: Overview");
        assertHas(run("cmd Steve job company transfer Alex"), "Ownership transferred to Alex");
        // After the transfer, the former owner no longer has the right to disband.
        assertHas(run("cmd Steve job company disband"), "Only the owner");
        run("cmd Alex job company disband");
        // A disband waits for confirmation; cancelling clears the request, so the confirm that
        // follows finds none.
        assertHas(run("cmd Alex job company canceldisband", "cmd Alex job company confirmdisband"), "No disband");
        assertHas(run("cmd Alex job company disband", "cmd Alex job company confirmdisband"), "Acme was disbanded");
        // Disbanding removed every member, the former owner included.
        assertHas(run("cmd Steve job company leave"), "not in a company");
    }

    @Test
    void bankHomeAndVault() throws Exception {
        acme("Alex");
        run("cmd Steve job company deposit 20000", "cmd Steve job company withdraw 5000");
        // 50000 after founding, minus the 20000 deposit, plus the 5000 withdrawal, gives 35000.
        assertEquals(35000, balance("Steve"), 0.001);
        // The bank holds 20000 - 5000 = 15000, one short of this request.
        assertHas(run("cmd Steve job company withdraw 15001"), "company bank does not have enough");
        // A member with the default role may not withdraw.
        assertHas(run("cmd Alex job company withdraw 1"), "role does not allow");
        // Moving away after setting home makes the home teleport observable.
        run("tp Steve 100 200", "cmd Steve job company sethome", "tp Steve 0 0");
        assertHas(run("cmd Steve job company home"), "Welcome to your company HQ");
        run("give Steve DIAMOND 5", "cmd Steve job", "click Steve 40", "click Steve 24", "click Steve 81", "close Steve");
        // Reopening the vault shows the diamonds in its first slot, so the vault kept them after
        // it was closed.
        assertHas(run("cmd Steve job", "click Steve 40", "click Steve 24", "inv Steve"), "0 DIAMOND x5");
        // Stopping the server before reading lets the bank log be written out.
        server.stop();
        List<String> log = Files.readAllLines(data("logs/company-bank.log"));
        // One deposit, one withdrawal and two refused withdrawals must leave exactly two lines.
        assertEquals(2, log.size(), log::toString);
        assertHas(log, "Steve withdrew 5000.0 from Acme");
    }

    @Test
    void roleCreatedInChatGrantsItsPermission() {
        acme("Alex");
        run("cmd Steve job company deposit 1000", "cmd Steve job", "click Steve 40", "click Steve 21", "click Steve 4");
        // The role name is taken from the next chat message and shown in upper case.
        assertHas(run("chat Steve Banker"), "Role BANKER created");
        run("click Steve 11", "click Steve 14", "cmd Steve job company members", "click Steve 1", "click Steve 2");
        // The earlier clicks gave the new role to the member and let it withdraw, so this
        // withdrawal from the 1000 deposit now passes.
        assertHas(run("cmd Alex job company withdraw 10"), "Withdrew 10.0");
        // A priority of 150 is reported as set to 100, so the value is capped.
        assertHas(run("cmd Steve job company rolepriority BANKER 150"), "set to 100");
    }

    @Test
    void payrollBonusAndDividendsReachMembers() throws Exception {
        acme("Alex");
        run("cmd Steve job company deposit 40000", "cmd Steve job company salary MEMBER 700",
                "cmd Steve job company bonus Alex 300", "tick 5");
        // The bonus is paid out within a few ticks, before any payroll runs.
        assertEquals(300, balance("Alex"), 0.001);
        server.stop();
        // The first payroll falls due one interval after the last: move the stored one a day back.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + data("database.db"))) {
            c.createStatement().executeUpdate("UPDATE companies SET vault = replace(vault, 'last-payroll: 0', 'last-payroll: 1')");
        }
        start();
        run("tick 12005");
        // After the restart the payroll pays the 700 salary, so the member holds 300 + 700 = 1000.
        assertEquals(1000, balance("Alex"), 0.001);
        // The founder joins again on the restarted server before using the menu.
        run("join Steve", "cmd Steve job", "click Steve 40", "click Steve 29", "tick 5");
        // The founder held 100000 - 50000 - 40000 = 10000, so the dividend payout added 10000.
        assertEquals(20000, balance("Steve"), 0.001);
    }

    @Test
    void sharesAndTakeoverAboveHalf() {
        acme();
        run("join Sam", "balance Sam set 100000", "cmd Steve job company shareprice 500", "cmd Steve job", "click Steve 40");
        for (int i = 0; i < 6; i++) run("click Steve 30");
        run("cmd Sam job stocks");
        // Each right click buys 10 shares here: after five the buyer holds 50, which the takeover
        // then rejects.
        for (int i = 0; i < 5; i++) run("click Sam 10 RIGHT");
        assertHas(run("cmd Sam job company takeover Acme"), "more than 50 shares");
        assertHas(run("click Sam 10"), "Bought 1 shares of Acme for $500.00");
        // The one extra share makes 51, enough to take over.
        assertHas(run("cmd Sam job company takeover Acme"), "You took over Acme");
        assertHas(run("cmd Sam job company sellshares Acme 1"), "Sold 1 shares");
        // 100000 - 51 x 500 + 500 for the one share sold back = 75000.
        assertEquals(75000, balance("Sam"), 0.001);
    }

    @Test
    void explorerWorkCompletesContractAndLevelsCompany() throws Exception {
        acme();
        Path cfg = data("configs/companies.yml");
        // Turns off the contract that was enabled, turns on chunk exploration and sets its target
        // to one chunk at every level, so a single move finishes it.
        Files.writeString(cfg, Files.readString(cfg)
                .replace("enabled: true\n      display-key", "enabled: false\n      display-key")
                .replace("EXPLORE_CHUNKS:\n      enabled: false", "EXPLORE_CHUNKS:\n      enabled: true")
                .replace("base-target: 80\n      target-per-level: 8", "base-target: 1\n      target-per-level: 0"));
        // Reloading applies the edited file; the two clicks then take the explorer job from the
        // more-jobs page.
        run("cmd console job reload companies", "cmd Steve job", "click Steve 16", "click Steve 10");
        List<String> out = run("move Steve 40 0");
        assertHas(out, "Acme completed the contract Explore Chunks");
        assertHas(out, "Acme reached level 2");
        assertHas(run("cmd Steve job top company"), "#1 Acme Lv 2");
    }

    @Test
    void sabotageAtNightIsPaidByOwnBank() {
        acme();
        // A second company, Beta, is founded by another player to serve as the target.
        run("join Alex", "balance Alex set 50000", "cmd Alex job company create Beta",
                "balance Steve set 300000", "cmd Steve job company deposit 300000", "cmd Steve job");
        // By day, the black-market action is refused.
        assertHas(run("click Steve 43"), "only at night");
        run("time world 14000", "cmd Steve job", "click Steve 43", "click Steve 8");
        assertHas(run("click Steve 0"), "Sabotage done");
        // Acme's bank fell from 300000 to 50000, so the sabotage cost 250000 and was paid from the
        // saboteur's own bank.
        assertHas(run("cmd console job admin company Acme"), "Bank: $50,000.00");
        assertHas(run("cmd console job admin company Beta"), "Value: $22,125.00");
    }

    @Test
    void companyChatReachesOnlineMembersOnly() {
        acme("Alex");
        run("join Sam", "quit Alex");
        List<String> out = run("cmd Steve fc hello");
        // Each output line starts with the name of the player who received it.
        assertHas(out, "[Steve] [Acme] OWNER Steve: hello");
        // The online non-member receives nothing, and the offline member cannot.
        assertFalse(has(out, "[Sam]"));
        assertHas(run("cmd Sam fc hi"), "not in a company");
    }
}
