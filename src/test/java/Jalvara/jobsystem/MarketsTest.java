/*
 * Exercises market features on a test server: payout trends, the auction house with its fees,
 * categories and cancelling, the black market at night and smuggling runs, contracts, marketplace
 * orders with refunds, admin and automatic events, equipment multipliers and reputation,
 * placeholders under two prefixes, and custom items used as icons and as calendar rewards.
 * Commands go through run, and their output is checked with assertHas or find. Where behaviour
 * runs on wall-clock time or an internal timer, the helpers call, set and get reach into the
 * plug-in by reflection to move a stored time, so the test does not have to wait.
 */
package Jalvara.jobsystem;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarketsTest extends ServerTest {

    /** Calls a public method by name and argument count, starting from the plug-in object. */
    Object call(Object target, String method, Object... args) throws Exception {
        // A null target stands for the plug-in itself, found by its registered name.
        if (target == null) target = server.server().getPluginManager().getPlugin("JobSystem");
        // getMethods lists only public methods, inherited ones included; the first one with a
        // matching name and argument count is invoked, whatever its parameter types.
        for (var m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** Sets a field (public or not, final too) of an object of the plug-in. */
    static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only in the object's own class, not in its superclasses;
        // setAccessible lets private fields be written.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object get(Object target, String name) throws Exception {
        // getField finds only public fields, inherited ones included.
        return target.getClass().getField(name).get(target);
    }

    Object jobPlayer(String name) throws Exception {
        // Gets the job data of an online player, looked up by UUID through the data manager.
        return call(call(null, "getDataManager"), "getJobPlayer", server.server().getPlayerExact(name).getUniqueId());
    }

    static String find(List<String> out, String regex) {
        // Joining the lines lets a pattern span them; group 1 of the first match is returned, and
        // a miss fails with the whole output.
        Matcher m = Pattern.compile(regex).matcher(String.join("\n", out));
        assertTrue(m.find(), () -> regex + " not in:\n" + String.join("\n", out));
        return m.group(1);
    }

    void joinMiner(String player) {
        // Slot 10 of the job menu is the miner job.
        run("join " + player, "cmd " + player + " job", "click " + player + " 10");
    }

    @Test
    void marketShowsEveryJobsPayoutRate() {
        start();
        var out = run("join Steve", "cmd Steve job market", "inv Steve");
        assertHas(out, "Market Trends");
        assertHas(out, "\"CHEF\" | ──────────────────── | Payout: ● 100%");
    }

    @Test
    void auctionSellSearchBuyAndHistory() {
        start();
        run("join Steve", "join Alex", "balance Steve set 1000", "balance Alex set 1000", "give Steve DIAMOND 3 &bShiny");
        // Listing at 100 charges a 50 fee, leaving 950.
        assertHas(run("cmd Steve job ah sell 100"), "Item listed for $100.00.");
        assertEquals(950, balance("Steve"), 0.001);
        // The fee goes into the mayor treasury.
        assertHas(run("cmd Steve job mayor treasury", "inv Steve"), "Source: Auction fee | Amount: +$50.00");
        // The search matches the item's display name regardless of case.
        assertHas(run("cmd Alex job ah search shiny", "inv Alex"), "10 DIAMOND x3 \"Shiny\"");
        run("click Alex 10");
        assertHas(run("click Alex 11"), "[Steve] [Jobs] Alex bought your item for $100.00.");
        assertEquals(900, balance("Alex"), 0.001);
        // The buyer has 1000 - 100 = 900; the seller has 950 + 100 = 1050.
        assertEquals(1050, balance("Steve"), 0.001);
        // The bought item lands in the buyer's inventory.
        assertHas(run("close Alex", "inv Alex"), "0 DIAMOND x3 \"Shiny\"");
        assertHas(run("cmd Alex job ah history", "inv Alex"), "Seller: Steve | Buyer: Alex");
    }

    @Test
    void auctionRulesAndCancellingOwnListing() {
        start();
        run("join Steve", "balance Steve set 60");
        // Nothing is held in hand yet.
        assertHas(run("cmd Steve job ah sell 100"), "Hold the item");
        run("give Steve IRON_SWORD");
        // A price below 1.00 is refused.
        assertHas(run("cmd Steve job ah sell 0.5"), "between $1.00 and");
        assertHas(run("cmd Steve job ah sell 40"), "Item listed");
        run("give Steve DIRT");
        // The first listing's fee left 10, which is short of a second fee.
        assertHas(run("cmd Steve job ah sell 40"), "not have enough money");
        // the house filters by category: the sword is a weapon, not a tool
        run("cmd Steve job ah", "click Steve 46", "click Steve 46");
        assertFalse(has(run("inv Steve"), "IRON_SWORD"));
        // A third click on the same category button lists the sword again.
        assertHas(run("click Steve 46", "inv Steve"), "IRON_SWORD");
        run("click Steve 51", "click Steve 10");
        assertHas(run("click Steve 11"), "Listing cancelled, item returned.");
        assertHas(run("close Steve", "inv Steve"), "IRON_SWORD x1");
        // Cancelling returns the item but not the 50 fee, so 10 remains.
        assertEquals(10, balance("Steve"), 0.001);
    }

    @Test
    void blackMarketAtNightSalesAndSmugglingRuns() throws Exception {
        start();
        run("join Steve", "balance Steve set 100000", "give Steve DIAMOND", "give Steve EMERALD",
                "give Steve NETHERITE_INGOT", "give Steve ANCIENT_DEBRIS", "cmd Steve job");
        // The black market is closed by day.
        assertHas(run("click Steve 43"), "only at night");
        // A time of 14000 counts as night.
        run("time world 14000", "cmd Steve job", "click Steve 43");
        assertHas(run("click Steve 0"), "Sold to the black market.");
        // Selling the valuables added at least 3000.
        assertTrue(balance("Steve") >= 103000);
        // Each of these ends a run early: teleporting, gliding, and moving after the run has
        // expired.
        String[] fails = {"tp Steve 50 50", "glide Steve on", "move Steve 1 1"};
        for (String fail : fails) {
            run("balance Steve set 100000", "cmd Steve job", "click Steve 43", "click Steve 7");
            // Each run costs 25000 to start.
            assertEquals(75000, balance("Steve"), 0.001);
            // the run's time is wall-clock: let it run out
            if (fail.startsWith("move")) set(jobPlayer("Steve"), "activeSmugglerExpiresAt", 1L);
            assertHas(run(fail), "Smuggling run failed");
        }
        var started = run("cmd Steve job", "click Steve 43", "click Steve 7");
        // The start message gives the X and Z of the drop point; moving there completes the
        // delivery.
        assertHas(run("move Steve " + find(started, "X (-?\\d+)") + " " + find(started, "Z (-?\\d+)")), "Delivery complete!");
        assertEquals(100000, balance("Steve"), 0.001);
        // quitting ends a run silently: a later teleport reports nothing
        run("cmd Steve job", "click Steve 43", "click Steve 7", "quit Steve", "join Steve");
        assertFalse(has(run("tp Steve 9 9"), "failed"));
    }

    @Test
    void contractsAcceptProgressAndClaim() throws Exception {
        start();
        // Lowering the target from 200 to 3 lets three stone breaks finish the contract.
        edit("configs/contracts.yml", "target: 200\n", "target: 3\n");
        run("cmd console job reload all");
        joinMiner("Steve");
        // A new miner lacks the reputation this contract needs.
        assertHas(run("cmd Steve job contract accept harvest-week"), "need more reputation");
        assertHas(run("cmd Steve job contract accept stone-breaker"), "Contract accepted: Stone Breaker");
        run("break Steve STONE", "break Steve STONE");
        assertHas(run("cmd Steve job contract claim stone-breaker"), "not complete yet");
        run("break Steve STONE");
        assertHas(run("cmd Steve job contract claim stone-breaker"), "Contract reward claimed: Stone Breaker");
        run("tick 100");
        // The reward is paid out once the reward buffer runs.
        assertTrue(balance("Steve") > 1500);
    }

    @Test
    void marketplaceOrdersDeliveredCollectedCancelledAndExpired() throws Exception {
        start();
        run("join Steve", "join Alex", "balance Steve set 1000");
        String id = find(run("cmd Steve job marketplace create WHEAT 10 200"), "#(\\d+)");
        // The player who created an order cannot take it.
        assertHas(run("cmd Steve job marketplace accept " + id), "your own order");
        run("cmd Alex job marketplace accept " + id, "give Alex WHEAT 6");
        assertHas(run("cmd Alex job marketplace deliver " + id), "Progress: 6/10");
        run("give Alex WHEAT 6");
        // The second 6 wheat covers the 4 still needed.
        assertHas(run("cmd Alex job marketplace deliver " + id), "You earned $200.00");
        // The creator collects the 10 wheat that were delivered.
        assertHas(run("cmd Steve job marketplace collect " + id), "Collected 10x Wheat");
        run("tick 100");
        assertEquals(200, balance("Alex"), 0.001);
        String dirt = find(run("cmd Steve job marketplace create DIRT 5 100"), "#(\\d+)");
        assertHas(run("cmd Steve job marketplace cancel " + dirt), "was cancelled");
        String sand = find(run("cmd Steve job marketplace create SAND 5 300"), "#(\\d+)");
        // The wheat order's 200 and the sand order's 300 are held, and the cancelled dirt order's
        // 100 came back: 1000 - 200 - 300 = 500.
        assertEquals(500, balance("Steve"), 0.001);
        // orders run on wall-clock time: put this one past its end, then the timer refunds it
        set(((Map<?, ?>) get(call(null, "getDataManager"), "professionOrders")).get(Long.valueOf(sand)), "expiresAt", 1L);
        run("tick 1200");
        // The expired order refunds its 300: 500 + 300 = 800.
        assertEquals(800, balance("Steve"), 0.001);
    }

    @Test
    void eventsByAdminOrAutomaticRaisePay() throws Exception {
        start();
        joinMiner("Steve");
        // Iron ore pays 0.96 when no event is running.
        assertHas(run("break Steve IRON_ORE"), "+$0.96");
        assertHas(run("cmd Steve job admin event start mining-rush 5"), "permission");
        run("op Steve");
        assertHas(run("cmd Steve job admin event start mining-rush 5"), "Event started: Mining Rush for 5 minutes!");
        run("break Steve IRON_ORE", "tick 100");
        // During the rush the second ore pays 1.44, which is 1.5 times the usual 0.96.
        assertEquals(0.96 + 1.44, balance("Steve"), 0.02);
        assertHas(run("cmd Steve job admin event stop mining-rush"), "has ended");
        edit("configs/events.yml", "enabled: false", "enabled: true");
        edit("configs/events.yml", "chance-percent: 10.0", "chance-percent: 100");
        run("cmd console job reload events");
        set(call(null, "getJobEventManager"), "nextAutomaticCheck", 0L);
        assertHas(run("tick 20"), "Event started:");
    }

    @Test
    void equipmentMultipliesAndRewardsBuildReputation() {
        start();
        run("join Steve", "give Steve GOLDEN_PICKAXE", "give Steve GOLDEN_HELMET", "hand Steve 1", "wear Steve", "hand Steve 0");
        joinMiner("Steve");
        // 0.96 x pickaxe 1.10 x helmet 1.05 x prospector set 1.10
        assertHas(run("break Steve IRON_ORE"), "+$1.22");
        // A single reward gives one reputation point.
        assertHas(run("cmd Steve job profile", "inv Steve"), "Reputation: Unknown Worker (1)");
    }

    @Test
    void placeholdersUnderBothIdentifiers() {
        start();
        joinMiner("Steve");
        run("break Steve IRON_ORE", "tick 100");
        // After one iron ore: level 1, 5 XP and 0.96 earned.
        assertHas(run("papi Steve %jobsystem_job% %jobsystem_level_miner% %jobsystem_xp_miner% %jobsystem_money_earned%"), "~ Miner 1 5 $0.96");
        // The same values appear under the second prefix; Miner is the only active job, hence 1.
        assertHas(run("papi Steve %vrxjobs_job% %vrxjobs_active_jobs%"), "~ Miner 1");
    }

    @Test
    void nexoItemsAsJobIconAndCalendarReward() throws Exception {
        start();
        edit("Jobs/miner.yml", "  icon: IRON_PICKAXE\n", "  icon: IRON_PICKAXE\n  nexo-item: miner_badge\n");
        edit("configs/reward_calendar.yml", "      money: 100\n", "      money: 100\n      nexo-item:\n        id: golden_coin\n        amount: 2\n");
        run("cmd console job reload all", "join Steve", "cmd Steve job");
        // The custom item id replaces the job icon, which shows as an iron nugget named Miner.
        assertHas(run("inv Steve"), "10 IRON_NUGGET x1 \"Miner\"");
        run("click Steve 10", "break Steve IRON_ORE", "cmd Steve job calendar", "click Steve 10");
        // The calendar reward gives two of the custom coin.
        assertHas(run("close Steve", "inv Steve"), "GOLD_NUGGET x2 \"Golden Coin\"");
    }
}
