/*
 * Checks what each job pays for its game action: joining and leaving jobs, block breaking and its
 * exclusions, job priority and perks, building, hunting, fishing, crafting, trading and exploring.
 * Each test starts the server through startWithJobs, performs actions through run, then compares
 * the balance with assertPaid, which waits for the reward buffer and applies tax and streak. The
 * base given to assertPaid is the running total of all rewards so far, because the balance keeps
 * adding up within a test.
 */
package Jalvara.jobsystem;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Jobs pay from their game actions (G1-G8). */
class GameplayTest extends ServerTest {

    /** Starts, joins Steve and clicks the given slots ("m" first opens the more-jobs page). */
    void startWithJobs(String... slots) {
        start();
        run("join Steve");
        for (String slot : slots) {
            run("cmd Steve job");
            // A leading m opens the second page first; the rest of the text is the slot clicked
            // there.
            if (slot.startsWith("m")) run("click Steve 16");
            run("click Steve " + slot.replace("m", ""));
        }
    }

    /** The Vault balance once the reward buffer has paid out. */
    double paid() {
        run("tick 100");
        return balance("Steve");
    }

    /** Asserts the balance is the sum of the base rewards after the 5 % tax and the 0.75 % day-1 streak. */
    void assertPaid(double base) {
        // For a base of 1.0 this expects 0.957125, within 0.03.
        assertEquals(base * 0.95 * 1.0075, paid(), 0.03);
    }

    @Test
    void g1JoinLeaveAndMaxJobs() {
        startWithJobs("10", "11");
        // Two jobs are held already, so a third is refused.
        assertHas(run("cmd Steve job", "click Steve 12"), "maximum number of jobs");
        assertHas(run("cmd Steve job leave miner", "inv Steve"), "Yes, quit");
        assertHas(run("click Steve 11"), "You left the job miner");
        assertHas(run("cmd Steve job leave miner"), "not active");
        // A shift-right click on a job opens the same quit confirmation.
        assertHas(run("cmd Steve job", "click Steve 11 SHIFT_RIGHT", "inv Steve"), "Yes, quit");
        assertHas(run("click Steve 15"), "cancelled");
        // The item for the job just left now says it is not held.
        assertHas(run("cmd Steve job selection", "inv Steve"), "\"Miner\" | You don't have this job");
    }

    @Test
    void g2BlockBreakPaysButNotUnripeOrPlaced() {
        startWithJobs("10", "12");
        run("break Steve IRON_ORE");
        assertPaid(1.0);
        // Unripe wheat and ore the player placed pay nothing, so the total stays at 1.0.
        run("break Steve WHEAT 1 64 5 age=3", "place Steve IRON_ORE 2 64 2", "break Steve IRON_ORE 2 64 2");
        assertPaid(1.0);
        run("break Steve WHEAT 1 64 6");
        // Ripe wheat adds 0.25.
        assertPaid(1.25);
    }

    @Test
    void g2BlockJobPriorityPicksTheFirstListedJob() throws IOException {
        write("Jobs/miner.yml", "blocks:\n  GLASS: {money: 1.0, xp: 1}\n");
        write("Jobs/digger.yml", "blocks:\n  GLASS: {money: 3.0, xp: 1}\n");
        // Both jobs pay for glass; the priority list makes the first one, at 1.0, the only payer.
        write("configs/economy.yml", "reward:\n  block-job-priority: [miner, digger]\n");
        startWithJobs("10", "m14");
        run("break Steve GLASS");
        assertPaid(1.0);
    }

    @Test
    void g2AutoSmeltAndTimberPerks() throws IOException {
        // A chance of 100 makes both perks fire every time.
        write("config.yml", "gameplay:\n  perks:\n    auto-smelt-chance: 100\n    timber-chance: 100\n");
        startWithJobs("10", "11");
        run("op Steve", "cmd Steve job admin setlevel Steve miner 30", "cmd Steve job admin setlevel Steve lumberjack 40");
        assertHas(run("break Steve IRON_ORE"), "drop IRON_INGOT x1");
        run("block world 0 65 1 OAK_LOG", "block world 0 66 1 OAK_LOG", "block world 0 67 1 STONE");
        var out = run("break Steve OAK_LOG");
        assertHas(out, "drop OAK_LOG x1 at 0,66,1");
        // The stone above the logs stops the felling.
        assertFalse(has(out, "0,67,1"));
        // The ore's 1.0, plus three logs at 0.3 each.
        assertPaid(1.0 + 3 * 0.3);
    }

    @Test
    void g3BuilderPaysEntriesAndDefaultOncePerSpot() {
        startWithJobs("m13");
        run("place Steve BRICKS 3 64 3", "place Steve REDSTONE_TORCH 4 64 3");
        assertPaid(0.3);
        run("place Steve BRICKS 3 64 3");
        // A second placement on the same spot adds nothing.
        assertPaid(0.3);
        run("place Steve COBBLESTONE 5 64 3");
        // Cobblestone adds 0.15.
        assertPaid(0.45);
    }

    @Test
    void g4HunterPaysByTypeOrAnyButNotSpawnerMobs() {
        startWithJobs("13");
        run("kill Steve ZOMBIE", "kill Steve SKELETON spawner");
        // The mob from the spawner pays nothing; the zombie pays 1.0.
        assertPaid(1.0);
        run("kill Steve COW");
        // A cow adds 0.3.
        assertPaid(1.3);
    }

    @Test
    void g5FishermanPaysByFishOrAny() {
        startWithJobs("14");
        run("fish Steve COD");
        assertPaid(1.0);
        run("fish Steve LEATHER_BOOTS");
        // The boots add 0.5.
        assertPaid(1.5);
    }

    @Test
    void g6CrafterPaysPerItemAndShiftClick() {
        startWithJobs("15");
        run("craft Steve CHEST", "craft Steve TORCH 4 shift", "craft Steve DIAMOND_SWORD");
        // The shift craft is paid as 32 torches at 0.05 each; the other two crafts add 0.4.
        assertPaid(0.4 + 32 * 0.05);
        // The same three crafts give 34 XP.
        assertHas(run("cmd Steve job", "inv Steve"), "XP: 34/100");
    }

    @Test
    void g7TraderPaysListedTradesPerItem() {
        startWithJobs("m15");
        run("trade Steve EMERALD 2", "trade Steve DIAMOND");
        // The three traded items pay 2.0 in all.
        assertPaid(2.0);
    }

    @Test
    void g8ExplorerDiscoveriesStreakCartographyAndGrace() throws IOException {
        write("configs/performance.yml", "anti-exploit:\n  explorer:\n    max-blocks-per-second: 0\n");
        write("Jobs/explorer.yml", "settings:\n  discovery-streak:\n    reward-every: 2\n");
        startWithJobs("m10");
        // chunk 0.2 + dimension 25 + biome 5 + the village 15
        run("structure world VILLAGE 40 40", "move Steve 20 0");
        assertPaid(45.2);
        // chunk 0.2 + desert 5 + streak of 2 chunks 3
        run("move Steve 40 0 DESERT");
        assertPaid(53.4);
        // a teleport starts the movement grace
        run("tp Steve 200 0", "move Steve 220 0");
        assertPaid(53.4);
        // cartography table 1 + shift-crafted maps 8
        run("give Steve MAP", "hand Steve 0", "block world 0 64 1 CARTOGRAPHY_TABLE", "interact Steve CARTOGRAPHY_TABLE", "craft Steve MAP 1 shift");
        assertPaid(62.4);
    }
}
