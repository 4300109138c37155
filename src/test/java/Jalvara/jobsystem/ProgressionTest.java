package Jalvara.jobsystem;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Jobs G9-G16: alchemist, enchanter, engineer, chef, levels, prestige, anti-exploit, reward buffer and HUD. */
class ProgressionTest extends ServerTest {
    /** A first-day streak (+0.75 %) and the 5 % server tax apply to every job reward. */
    static final double NET = 1.0075 * 0.95;

    /** Starts the server, joins Steve and clicks his way into a job from /job. */
    void startWithJob(int... clicks) {
        start();
        run("join Steve", "cmd Steve job");
        for (int slot : clicks) run("click Steve " + slot);
    }

    /** Flushes the reward buffer and checks the Vault balance. */
    void assertPaid(double expected) {
        run("tick 80");
        assertEquals(expected, balance("Steve"), 0.02);
    }

    @Test
    void alchemistPaysBrewThrowAndPotionSale() {
        startWithJob(16, 11);
        // healing 2.0, strong x1.35, brew action 0.5 per potion, nether wart 0.5
        run("brew Steve NETHER_WART HEALING STRONG_HEALING");
        // splash x1.10 plus the splash throw action 0.5
        run("throw Steve SPLASH HEALING", "give Steve POTION 2", "cmd Steve job potions");
        assertHas(run("click Steve 13"), "Sold 2 potions for $4.00");
        assertPaid(4.0 + (2.0 + 2.7 + 1.0 + 0.5 + 2.2 + 0.5 + 0.2) * NET);
    }

    @Test
    void enchanterPaysLevelCostCappedAt30() {
        startWithJob(16, 12);
        run("enchant Steve DIAMOND_SWORD 3", "enchant Steve BOOK 40");
        assertPaid((3 + 30) * 0.5 * NET);
    }

    @Test
    void engineerPaysRedstonePlacedAndItemsCrafted() {
        startWithJob(16, 16);
        // stone is no engineer block; a shift-craft of 16 rails counts 64, with ingredients for one craft 16
        run("place Steve REPEATER", "place Steve STONE 1 64 5", "craft Steve RAIL 16 shift", "craft Steve RAIL 16 shift 1", "craft Steve HOPPER");
        assertPaid((0.3 + 80 * 0.05 + 1.0) * NET);
    }

    @Test
    void chefPaysFurnaceExtract() {
        startWithJob(16, 19);
        run("furnace Steve COOKED_BEEF 16", "furnace Steve IRON_INGOT 3");
        assertPaid(16 * 0.4 * NET);
    }

    @Test
    void levelUpGivesItemMilestoneAndSkillPoint() throws IOException {
        startWithJob(10);
        edit("Jobs/miner.yml", "money: 250", "money: 250\n    commands: ['job admin %player% addprestige %job% 1']");
        run("cmd console job reload jobs", "cmd console job admin addxp Steve miner 96");
        List<String> out = run("break Steve IRON_ORE");
        assertHas(out, "LEVEL UP! Miner 1 -> 2");
        assertHas(out, "[Steve:title] LEVEL UP!");
        run("close Steve");
        assertHas(run("inv Steve"), "IRON_INGOT x1");
        run("cmd console job admin setlevel Steve miner 4", "cmd console job admin addxp Steve miner 170");
        out = run("break Steve IRON_ORE 0 64 9");
        assertHas(out, "You earned a skill point in Miner");
        assertHas(out, "[console] [Jobs] Prestige added.");
        assertHas(out, "Milestone reached: miner level 5! Reward: $250.00");
        run("cmd Steve job skills miner", "click Steve 11");
        out = run("inv Steve");
        assertHas(out, "Available: 0");
        assertHas(out, "\"Greed\" | +5% money per level | Level: 1");
        assertPaid(250 + 2 * NET);
    }

    @Test
    void prestigeAtMaxLevelAndTalentRaisePay() {
        startWithJob(10);
        assertHas(run("cmd Steve job prestige miner"), "You need level 50 to prestige");
        run("cmd console job admin setlevel Steve miner 50");
        assertHas(run("cmd Steve job prestige miner"), "You reached a new prestige in miner");
        assertHas(run("cmd console job admin inspect Steve"), "miner level 1 (0 XP), prestige 1");
        run("break Steve IRON_ORE", "cmd Steve job talents");
        assertHas(run("click Steve 12"), "not have enough prestige");
        assertHas(run("click Steve 10"), "Talent unlocked: +5% Money");
        run("break Steve IRON_ORE 0 64 7");
        // prestige +10 %, then the talent x1.05
        assertPaid((1.1 + 1.1 * 1.05) * NET);
    }

    @Test
    void antiExploitRefusesCreativePlacedBlocksAndSpawnerMobs() {
        startWithJob(10, 13);
        run("gamemode Steve CREATIVE", "break Steve IRON_ORE", "gamemode Steve SPECTATOR", "kill Steve ZOMBIE",
                "gamemode Steve SURVIVAL", "place Steve IRON_ORE 3 64 3", "break Steve IRON_ORE 3 64 3", "kill Steve ZOMBIE spawner");
        assertPaid(0);
        run("break Steve IRON_ORE", "kill Steve ZOMBIE");
        assertPaid(2 * NET);
        // a builder pays a placement at one position once per place-cooldown-seconds
        run("join Alex", "cmd Alex job", "click Alex 16", "click Alex 13",
                "place Alex STONE 5 64 5", "place Alex STONE 5 64 5", "tick 80");
        assertEquals(0.15 * NET, balance("Alex"), 0.01);
    }

    @Test
    void antiExploitLimitsExplorerCartographyAndActionRate() throws IOException {
        startWithJob(10, 16, 10);
        edit("configs/performance.yml", "max-move-distance: 10", "max-move-distance: 7");
        edit("configs/performance.yml", "max-blocks-per-second: 15", "max-blocks-per-second: 0");
        edit("configs/performance.yml", "max-discoveries-per-minute: 30", "max-discoveries-per-minute: 2");
        edit("configs/performance.yml", "max-cartography-per-minute: 16", "max-cartography-per-minute: 9");
        edit("configs/performance.yml", "max-actions-per-second: 20", "max-actions-per-second: 0");
        run("cmd console job reload performance");
        // new chunk, dimension and biome; then a 7.8-block step (a teleport), refused
        run("move Steve 20 0", "move Steve 44 0");
        // a second discovery pays, the third passes the limit
        run("move Steve 50 0", "move Steve 57 0", "move Steve 64 0");
        // 1 + 8 cartography uses fill the limit of 9, the next one is refused
        run("give Steve MAP", "interact Steve CARTOGRAPHY_TABLE", "craft Steve MAP 1 shift", "interact Steve CARTOGRAPHY_TABLE");
        assertPaid((30.2 + 0.2 + 9) * NET);
        edit("configs/performance.yml", "max-blocks-per-second: 0", "max-blocks-per-second: 1");
        edit("configs/performance.yml", "max-actions-per-second: 0", "max-actions-per-second: 1");
        edit("configs/performance.yml", "max-move-distance: 7", "max-move-distance: 0");
        run("cmd console job reload performance");
        // 16 blocks since the last chunk change in far less than 16 s: too fast
        run("move Steve 80 0");
        run("break Steve STONE", "break Steve STONE");
        assertPaid((30.2 + 0.2 + 9 + 0.05) * NET);
    }

    @Test
    void rewardBufferDefersDepositWithHudAndEarnings() throws IOException {
        startWithJob(10);
        assertHas(run("cmd Steve job earnings"), "no earnings in this period");
        edit("configs/economy.yml", "bossbar: false", "bossbar: true");
        edit("configs/economy.yml", "actionbar-flush-summary: false", "actionbar-flush-summary: true");
        run("cmd console job reload economy");
        assertHas(run("break Steve IRON_ORE"), "+$0.96 | Lv 1");
        List<String> bar = run("bossbar Steve");
        assertHas(bar, "Miner • Lv.1 • ■□□□□□□□□□ 5% (5%)");
        run("tick 79");
        assertEquals(0, balance("Steve"));
        List<String> flush = run("tick 1");
        assertHas(flush, "+$0.96 | Lv 1");
        assertFalse(has(flush, "%job%"));
        assertEquals(NET, balance("Steve"), 0.01);
        assertHas(run("cmd Steve job earnings"), "Blocks: 1");
        // the paycheck summary comes every earnings-summary.interval-seconds (180 s)
        assertHas(run("tick 3600"), "Earnings Summary");
    }
}
