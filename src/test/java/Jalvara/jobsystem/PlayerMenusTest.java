/*
 * Drives the player-facing /job menus on a test server through commands, slot clicks, chat input
 * and ticks, and checks menu titles, messages and balances. MISSIONS and ACHIEVEMENTS are written
 * into the config folder before start so the server reads them at startup. minerBreaks joins Steve
 * to the miner job through the main menu and supplies the job activity that missions,
 * achievements, the calendar and boosters count. Money rewards pass through a buffer, so tests
 * tick 100 before reading balances.
 */
package Jalvara.jobsystem;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PlayerMenusTest extends ServerTest {

    /**
     * One daily mission asks for two miner breaks and rewards money, XP, a diamond and a personal
     * money booster; the daily active-count of 3 is larger than its pool, and the weekly pool
     * offers two missions for one slot. Miner story stage 0 also requires 2.
     */
    static final String MISSIONS = """
            config-version: 47
            missions:
              daily:
                active-count: 3 # more than the pool holds
                pool:
                  ores:
                    job: miner
                    action: BREAK
                    required: 2
                    rewards: {money: 100, xp: 10, item: {material: DIAMOND, amount: 1}, booster: {enabled: true, target: MONEY, multiplier: 2, duration-minutes: 5}}
              weekly:
                active-count: 1
                pool:
                  w1: {action: FISH, required: 5}
                  w2: {action: KILL, required: 5}
            story:
              miner:
                0: {description-key: story_miner_0, required: 2, reward-money: 250, reward-item: IRON_PICKAXE}
            """;
    /**
     * Ores completes after two miner breaks and grants a title and a cosmetic; Missions completes
     * on the first finished mission and pays 7.
     */
    static final String ACHIEVEMENTS = """
            config-version: 47
            achievements:
              ores: {job: miner, action: BREAK, required: 2, name: Ores, rewards: {money: 50, xp: 20, title: "&6[Digger]", cosmetic: sparkle}}
              missions: {type: MISSIONS_COMPLETED, required: 1, name: Missions, rewards: {money: 7}}
            """;

    /** Steve (online) joins the miner job through the main menu and breaks n ores at fresh spots. */
    List<String> minerBreaks(int n) {
        List<String> out = run("cmd Steve job", "click Steve 10");
        // The loop index is the last coordinate, so every break hits a fresh block position.
        for (int i = 0; i < n; i++) out.addAll(run("break Steve IRON_ORE 5 60 " + i));
        return out;
    }

    @Test
    void mainMenuButtonsOpenTheirMenus() {
        start();
        run("join Steve");
        // Each pair is a main-menu slot and the title its menu must show.
        String[][] buttons = {{"4", "Player Profile: Steve"}, {"16", "More Jobs"}, {"37", "Market Trends"},
                {"38", "Savings Bank"}, {"39", "Auction House"}, {"41", "Stock Market"}, {"42", "City Hall"},
                {"46", "Mission Board"}, {"47", "Profession Orders"}, {"48", "Job Contracts Board"}, {"50", "Achievements"}};
        for (String[] b : buttons) {
            List<String> out = run("cmd Steve job", "click Steve " + b[0], "inv Steve");
            assertHas(out, "[Steve:inv] " + b[1]);
            // Every menu must also render without any line containing Missing Lang.
            assertFalse(has(out, "Missing Lang"), String.join("\n", out));
        }
        assertHas(run("cmd Steve job", "click Steve 40"), "Usage: /job company");
        assertHas(run("cmd Steve job", "click Steve 43"), "only at night");
        // Slot 43 refuses by day; setting the world time to 14000 makes it night, and the same
        // click then opens the Black Market.
        assertHas(run("time world 14000", "cmd Steve job", "click Steve 43", "inv Steve"), "[Steve:inv] Black Market");
        assertHas(run("cmd Steve job", "click Steve 49"), "Daily reward claimed");
        assertHas(run("cmd Steve job", "click Steve 52"), "Top Companies");
    }

    @Test
    void missionClaimedByClickRerolledByRightClickAndStoryStageClaimed() throws IOException {
        write("configs/missions.yml", MISSIONS);
        start();
        run("join Steve");
        // Two breaks meet the mission's required count of 2.
        assertHas(minerBreaks(2), "Mission complete");
        assertHas(run("cmd Steve job quest", "click Steve 10"), "Mission reward claimed");
        assertHas(run("inv Steve"), "Claimed");
        // A right click on slot 28 rerolls a mission; the second attempt is refused.
        assertHas(run("click Steve 28 RIGHT"), "Mission rerolled");
        assertHas(run("click Steve 28 RIGHT"), "No reroll available");
        assertHas(run("cmd Steve job boosters", "inv Steve"), "Scope: Personal, miner | Money: 2x");
        assertHas(run("cmd Steve job story miner", "click Steve 13"), "Story quest reward claimed");
        List<String> inv = run("inv Steve");
        assertHas(inv, "DIAMOND x1");
        assertHas(inv, "IRON_PICKAXE x1");
        run("tick 100");
        // 100 mission money + 250 story money + about 0.96 for each of the two ore breaks gives
        // 351.91; the booster was claimed after the breaks, so it does not raise them.
        assertEquals(351.91, balance("Steve"), 0.05);
    }

    @Test
    void achievementsProgressFromRewardsAndMissionsAndClaimByClick() throws IOException {
        write("configs/missions.yml", MISSIONS);
        write("configs/achievements.yml", ACHIEVEMENTS);
        start();
        run("join Steve");
        minerBreaks(1);
        assertHas(run("cmd Steve job achievements", "click Steve 10"), "not complete yet");
        // A second break at a new position brings Ores to its required 2.
        assertHas(run("break Steve IRON_ORE 6 60 0"), "Achievement completed: Ores");
        assertHas(run("cmd Steve job quest", "click Steve 10"), "Achievement completed: Missions");
        // The tick flushes buffered rewards, so before holds no pending money.
        run("tick 100");
        double before = balance("Steve");
        assertHas(run("cmd Steve job achievements", "click Steve 10"), "You claimed the reward for Ores");
        assertHas(run("click Steve 11", "inv Steve"), "Titles: 1 | Cosmetics: 1 | Active title: [Digger]");
        // Ores pays 50 and Missions 7, together 57.
        assertEquals(before + 57, balance("Steve"), 0.001);
        // The 20 XP from Ores and the 10 from the mission join the XP from the two ore breaks.
        assertHas(run("cmd Steve job profile", "inv Steve"), "XP: 40/100");
    }

    @Test
    void statsAndProfileOfOthersAndPrivateProfileRefused() {
        start();
        run("join Steve", "join Alex");
        assertHas(run("cmd Steve job stats Alex", "inv Steve"), "Statistics of Alex");
        assertHas(run("cmd Steve job profile Alex", "inv Steve"), "Player Profile: Alex");
        assertHas(run("cmd Alex job profile privacy private"), "now private");
        assertHas(run("cmd Steve job profile Alex"), "This profile is private.");
        assertHas(run("cmd Alex job profile", "inv Alex"), "Profile: private");
        assertHas(run("cmd Steve job profile Nobody"), "No player found named Nobody");
    }

    @Test
    void leaderboardPagesPastPageTwoAndEntryOpensStatistics() {
        start();
        // 91 players fill three pages for every global key, while the miner board fits on one
        // page.
        for (int i = 1; i <= 91; i++) run("join P" + i);
        for (String key : new String[] {"money", "level", "prestige", "missions"}) {
            assertHas(run("cmd P1 job top " + key, "inv P1"), "(1/3)");
        }
        assertHas(run("cmd P1 job top miner", "inv P1"), "Leaderboard: MINER (1/1)");
        assertHas(run("cmd P1 job top bogus"), "Usage: /job top");
        // Slot 53 pages forward twice to page 3 of Total Level, and slot 45 then goes back to page
        // 2.
        assertHas(run("cmd P1 job top", "click P1 53", "click P1 53", "inv P1"), "Total Level (3/3)");
        List<String> page2 = run("click P1 45", "inv P1");
        // The name of entry #49 sits between "#49 " and the next quote on the slot 3 head line;
        // orElseThrow fails the test if no such line exists.
        String name = page2.stream().filter(l -> l.contains(" 3 PLAYER_HEAD x1 \"#49 ")).findFirst().orElseThrow();
        name = name.substring(name.indexOf("#49 ") + 4, name.indexOf('"', name.indexOf("#49 ")));
        assertHas(run("click P1 3", "inv P1"), "Statistics of " + name);
    }

    @Test
    void calendarNeedsJobActivityAndPaysOncePerDay() {
        start();
        // With no job action that day, the calendar refuses.
        assertHas(run("join Steve", "cmd Steve job calendar", "click Steve 10"), "Work a job today");
        minerBreaks(1);
        assertHas(run("cmd Steve job calendar", "click Steve 10"), "Day 1 claimed");
        assertHas(run("click Steve 11"), "already claimed today's calendar reward");
        run("tick 100");
        // Day 1 of the calendar pays 100 on top of the 0.96 from the single break, giving 100.96;
        // the refused second claim adds nothing.
        assertEquals(100.96, balance("Steve"), 0.001);
    }

    @Test
    void dailyRewardPaysOncePerDay() {
        start();
        assertHas(run("join Steve", "cmd Steve job daily"), "Daily reward claimed: $2,500.00");
        assertHas(run("cmd Steve job daily"), "already claimed today's daily reward");
        assertEquals(2500, balance("Steve"), 0.001);
    }

    @Test
    void eachBoosterScopeRaisesThePayItShould() {
        start();
        run("join Steve", "join Alex", "cmd Alex job", "click Alex 10");
        minerBreaks(1);
        // Steve gets money and op so he can create a company, which gives the company-scoped
        // booster something to apply to.
        run("balance Steve set 100000", "op Steve", "cmd Steve job company create Acme", "tick 100");
        // Giving a booster to Alex in this form is refused with the usage line.
        assertHas(run("cmd Steve job booster give Alex job money 2 10m"), "Usage: /job booster");
        String[] boosters = {"start global", "start job", "start player", "start player_job", "start company",
                "give Steve job", "give Steve player"};
        // Eight breaks at fresh positions: after each break but the last, one more 2x miner money
        // booster starts, so each later pay must be twice the one before, within 5% of it. The
        // first pass only records the base pay.
        double last = balance("Steve"), pay = 0;
        for (int i = 0; i < boosters.length + 1; i++) {
            run("break Steve IRON_ORE 7 60 " + i, "tick 100");
            double now = balance("Steve");
            if (i > 0) assertEquals(2 * pay, now - last, 0.05 * pay, boosters[i - 1]);
            pay = now - last;
            last = now;
            if (i < boosters.length) run("cmd Steve job booster " + boosters[i] + " money 2 10m miner");
        }
        double alex = balance("Alex");
        run("break Alex IRON_ORE 9 60 0", "tick 100");
        // Only two of the seven doublings reach Alex, so his ore pays 4 x 0.96.
        assertEquals(4 * 0.96, balance("Alex") - alex, 0.05);
    }

    @Test
    void bankMovesMoneyByTypedAmountsPaysInterestAndMirrorsVault() throws IOException {
        start();
        run("join Steve", "balance Steve set 1000", "cmd Steve job bank", "click Steve 11");
        // Slot 11 asks for an amount typed into chat; 300 moves from the 1,000 wallet into the
        // bank.
        assertHas(run("chat Steve 300"), "Deposited $300.00");
        assertHas(run("click Steve 15", "chat Steve 100"), "Withdrew $100.00");
        assertHas(run("click Steve 15", "chat Steve 5000"), "does not hold that much");
        assertHas(run("click Steve 11", "chat Steve abc"), "not a valid amount");
        // 1,000 - 300 + 100 leaves 800 in the wallet and 200 in the bank; the refused 5,000 and
        // abc moved nothing.
        assertEquals(800, balance("Steve"), 0.001);
        // 4.00 on the 200 in the bank is 2% interest.
        assertHas(run("tick 72000"), "You received $4.00 in bank interest");
        assertHas(run("cmd Steve job bank", "inv Steve"), "Bank balance: $204.00");
        // The economy config is read at start, so the server is stopped before the edit and
        // restarted after it.
        server.stop();
        edit("configs/economy.yml", "mode: internal", "mode: vault-mirror");
        start();
        // In vault-mirror mode the bank shows the wallet's 800 and refuses deposits.
        assertHas(run("join Steve", "cmd Steve job bank", "inv Steve"), "Bank balance: $800.00");
        assertHas(run("click Steve 11"), "The bank mirrors your balance");
        run("tick 72000");
        // The same 2% on the mirrored 800 adds 16 straight to the balance, giving 816.
        assertEquals(816, balance("Steve"), 0.001);
    }

    @Test
    void rewardsAndStoryMenusOpenTheJobAtSlot26() {
        start();
        // Slots 16 and 19 pick the chef job, whose story chapter slot 26 then opens from the quest
        // menu.
        run("join Steve", "cmd Steve job", "click Steve 16", "click Steve 19");
        assertHas(run("cmd Steve job rewards", "click Steve 26", "inv Steve"), "Battle Pass Rewards");
        assertHas(run("cmd Steve job quest", "click Steve 49", "click Steve 26", "inv Steve"), "Story Chapter - Chef");
    }
}
