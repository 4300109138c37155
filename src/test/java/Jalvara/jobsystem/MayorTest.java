/*
 * Runs the mayor system end to end on a test server: elections with fees, votes and playtime
 * checks, policies, paid mayor powers, projects, referendums, approval and the city treasury. Each
 * test starts from startCity, which seeds three players, or from elect, which adds a finished
 * election with Steve as mayor. Commands go through run, and results are checked in its returned
 * output lines or through balance. Deadlines that the plug-in compares with the wall clock are
 * pushed into the past by expire, and a following tick lets the timer act on them.
 */
package Jalvara.jobsystem;

import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MayorTest extends ServerTest {

    /** Starts with the shipped mayor.yml, its playtime minimums set to 0 unless kept. */
    void startCity(boolean playtime) throws Exception {
        String yml = Files.readString(Path.of("src/main/resources/configs/mayor.yml"));
        // String.replace matches only this exact text; if the shipped file words the line
        // otherwise, the 60-minute minimum stays in force.
        if (!playtime) yml = yml.replace("minimum-playtime-minutes: 60", "minimum-playtime-minutes: 0");
        write("configs/mayor.yml", yml);
        start();
        // Steve gets 200,000 so he can pay the candidacy fee, while Alex's 1,000 is too little, as
        // the refusal test shows.
        run("join Steve", "join Alex", "join Sam", "balance Steve set 200000", "balance Alex set 1000");
    }

    /** Steve runs, Alex votes for him and the admin ends the election: Steve is mayor, the treasury holds his fee. */
    void elect() throws Exception {
        startCity(false);
        // The announcement is checked in Sam's output, so it also reaches players who took no part
        // in the election.
        assertHas(run("cmd Steve job mayor run", "cmd Alex job mayor vote Steve", "cmd console job admin election end"),
                "[Sam] Steve is the new mayor!");
    }

    /** Moves a deadline of a plug-in manager into the past: the plug-in times seasons by the clock, `tick` runs the timer. */
    void expire(String manager, String field) throws Exception {
        Object plugin = server.server().getPluginManager().getPlugin("JobSystem");
        // The getter is looked up by name on the plug-in's runtime class and called with no
        // arguments; the field is then read straight off the manager it returns, whatever its
        // access.
        Object owner = plugin.getClass().getMethod(manager).invoke(plugin);
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(owner);
        // Boxed as Long so the same object can be set on a Long field or passed through the Object
        // array to the record constructor.
        Long past = System.currentTimeMillis() - 1;
        // A plain timestamp field is overwritten in place; anything else is handled as a record
        // with an endsAt component. The value must be non-null here, since getClass on null
        // throws.
        if (value instanceof Long) { f.set(owner, past); return; }
        RecordComponent[] parts = value.getClass().getRecordComponents();
        Object[] args = new Object[parts.length];
        Class<?>[] types = new Class<?>[parts.length];
        // Components come in declaration order, which is the parameter order of the canonical
        // constructor; each one is copied through its accessor except endsAt, which gets the past
        // time.
        for (int i = 0; i < parts.length; i++) {
            types[i] = parts[i].getType();
            args[i] = parts[i].getName().equals("endsAt") ? past : parts[i].getAccessor().invoke(value);
        }
        // A record cannot be changed, so a rebuilt instance replaces the old one in the field.
        var ctor = value.getClass().getDeclaredConstructor(types);
        ctor.setAccessible(true);
        f.set(owner, ctor.newInstance(args));
    }

    @Test
    void electionWithCampaignAndClickVoteEndsOnTheSeasonTimer() throws Exception {
        startCity(false);
        assertHas(run("cmd Steve job mayor run"), "You are now a candidate");
        // 200,000 less the fee leaves 100,000, the amount the treasury later lists as the election
        // fee.
        assertEquals(100000, balance("Steve"), 0.001);
        run("cmd Steve job mayor campaign slogan Jobs for all", "cmd Steve job mayor campaign goal 1 Lower taxes",
                "cmd Sam job mayor candidates");
        // The candidates menu shows Steve's head in slot 10 with his slogan beside his name, and
        // clicking that slot casts Sam's vote.
        assertHas(run("inv Sam"), "10 PLAYER_HEAD x1 \"Steve\" | \"Jobs for all\"");
        assertHas(run("click Sam 10"), "[Sam] [Jobs] You voted for Steve.");
        expire("getMayorManager", "electionEndsAt");
        // 600 ticks let the timer see the expired deadline; with one vote cast, Steve holds 100%.
        List<String> out = run("tick 600");
        assertHas(out, "[Alex] Steve is the new mayor!");
        assertHas(out, "Votes: 1 (100.0%)");
    }

    @Test
    void policiesAndPowersChangePayAndSpendTheTreasury() throws Exception {
        elect();
        run("cmd Alex job", "click Alex 10", "cmd Steve job mayor policies");
        // A left click on policy slot 10 raises the server tax from 5% to 6%, which the next ore
        // reward then pays.
        assertHas(run("click Steve 10 LEFT"), "Server Tax is now 6.0%");
        run("break Alex DIAMOND_ORE", "tick 100");
        // 5.00 for the ore, +0.8% streak, -6% tax
        assertEquals(1004.74, balance("Alex"), 0.005);
        run("cmd Steve job mayor");
        assertHas(run("click Steve 43"), "[Alex] A job booster is now active!");
        run("break Alex DIAMOND_ORE", "tick 100");
        // The booster roughly doubles the second ore's pay: 4.74 becomes 9.47, within the 0.01
        // tolerance.
        assertEquals(1004.74 + 9.47, balance("Alex"), 0.01);
        assertHas(run("cmd Steve job mayor proposeevent mining-rush"), "An admin will review it");
        run("op Sam");
        // Proposals wait for an admin; Sam is opped first so the approval command is allowed.
        assertHas(run("cmd Sam jobadmin mayor eventproposal approve"), "[Alex] [Jobs] Event started: Mining Rush");
        run("cmd Steve job mayor", "click Steve 41", "cmd Steve job mayor treasury");
        List<String> out = run("inv Steve");
        assertHas(out, "Source: Weather change | Amount: -$5,000.00");
        assertHas(out, "Treasury: $45,000.");
    }

    @Test
    void projectRaisesPayAndReferendumPassesOnTheTimer() throws Exception {
        elect();
        run("cmd Alex job", "click Alex 10");
        assertHas(run("cmd Steve job mayor project mining_subsidy"), "[Alex] [Jobs] The mayor started the project Mining Subsidy");
        run("break Alex DIAMOND_ORE", "tick 100");
        // 5.00 x 1.15 subsidy, + the streak bonus, -5% tax
        assertEquals(1005.50, balance("Alex"), 0.005);
        assertHas(run("cmd Steve job mayor referendum start lower_tax"), "(5.0% -> 4.0%)");
        assertHas(run("cmd Alex job mayor referendum vote yes"), "Your vote was recorded: Yes");
        run("cmd Sam job mayor referendums");
        assertHas(run("click Sam 20"), "Your vote was recorded: Yes");
        // expire needs a running referendum here, since it reads the field's value; the referendum
        // started above provides it.
        expire("getMayorCivicManager", "referendum");
        // Alex voted by command and Sam through menu slot 20, which gives yes 2, no 0; passing
        // lowers the tax to 4.0%, checked in the policies menu.
        assertHas(run("tick 600"), "Referendum passed: Lower the server tax (yes 2, no 0)");
        run("cmd Sam job mayor policies");
        assertHas(run("inv Sam"), "\"Server Tax\" | Value: 4.0%");
    }

    @Test
    void approvalShowsInStatisticsAndTheEndedTermInHistory() throws Exception {
        elect();
        assertHas(run("cmd Alex job mayor approve"), "You approved of mayor Steve.");
        run("cmd Sam job mayor approval");
        assertHas(run("click Sam 15"), "You disapproved of mayor Steve.");
        run("cmd Sam job mayor statistics");
        // One approval and one disapproval give 50.0%.
        assertHas(run("inv Sam"), "Mayor: Steve | Days in office: 0 | Approval: 50.0%");
        // Ending the term stores it in history as season 1, with the approval figures it had when
        // it ended.
        expire("getMayorManager", "termEndsAt");
        assertHas(run("tick 600"), "The mayor's term has ended.");
        run("cmd Sam job mayor history");
        assertHas(run("inv Sam"), "\"Season 1: Steve\" | Winner votes: 1");
        run("click Sam 10");
        assertHas(run("inv Sam"), "Final approval: 50.0% | Approvals: 1 | Disapprovals: 1");
        // Once the term is over, the next election start is the deadline to move.
        expire("getMayorManager", "electionStartsAt");
        assertHas(run("tick 600"), "[Sam] [Jobs] The mayoral election has started!");
    }

    @Test
    void treasuryTakesFeesAndTaxAndPaysTheSalary() throws Exception {
        elect();
        run("cmd Alex job", "click Alex 10", "break Alex DIAMOND_ORE", "give Alex DIAMOND 1", "hand Alex 0");
        assertHas(run("cmd Alex job ah sell 100"), "Item listed");
        expire("getCityTreasuryManager", "nextSalaryAt");
        assertHas(run("tick 600"), "[Steve] [Jobs] You received your mayor salary of $2,500.00.");
        // The salary comes out of the treasury: Steve's 100,000 left after his fee plus 2,500
        // makes 102,500.
        assertEquals(102500, balance("Steve"), 0.001);
        run("cmd Steve job mayor treasury");
        List<String> out = run("inv Steve");
        assertHas(out, "Source: Auction fee | Amount: +$50.00");
        assertHas(out, "Source: Mayor salary | Amount: -$2,500.00");
        // 100,000 election fee + 50 auction fee + 0.25 tax - 2,500 salary
        assertHas(out, "Treasury: $97,550.25");
        run("cmd Steve job mayor", "click Steve 37");
        // Slot 37 of the mayor menu lists taxpayers; Alex's single ore reward paid the 0.25 in
        // tax.
        assertHas(run("inv Steve"), "\"Alex\" | Tax Paid: $0.25");
    }

    @Test
    void electionRefusesWithoutPlaytimeMoneyOrTwice() throws Exception {
        startCity(true);
        assertHas(run("cmd Steve job mayor run"), "You need 60 min of playtime");
        // At 20 ticks per second, 72000 ticks are the 60 minutes of playtime that the kept minimum
        // asks for.
        run("tick 72000");
        assertHas(run("cmd Alex job mayor run"), "You do not have enough money");
        run("cmd Steve job mayor run");
        // Alex's refused run left him off the candidate list, and it charged nothing: his 1,000 is
        // unchanged at the end.
        assertHas(run("cmd Sam job mayor vote Alex"), "not a candidate");
        run("cmd Sam job mayor vote Steve");
        assertHas(run("cmd Sam job mayor vote Steve"), "You already voted");
        assertEquals(1000, balance("Alex"), 0.001);
    }

    @Test
    void onlyTheMayorUsesPowersWithinTheTreasuryAndATieFails() throws Exception {
        elect();
        run("cmd Alex job mayor policies");
        assertHas(run("click Alex 10 LEFT"), "Only the mayor");
        assertHas(run("cmd Steve job mayor approve"), "You cannot rate yourself.");
        run("cmd Steve job mayor");
        // Each booster is paid from the treasury; the first two go through and the third finds too
        // little left.
        run("click Steve 43");
        run("cmd Steve job mayor");
        run("click Steve 43");
        run("cmd Steve job mayor");
        assertHas(run("click Steve 43"), "The city treasury cannot pay for this.");
        run("cmd Steve job mayor referendum start raise_tax", "cmd Alex job mayor referendum vote yes",
                "cmd Sam job mayor referendum vote no");
        expire("getMayorCivicManager", "referendum");
        // One yes against one no is a tie, and a tie fails, so the tax never reaches 6.0%.
        assertHas(run("tick 600"), "Referendum failed");
        run("cmd Sam job mayor policies");
        assertFalse(has(run("inv Sam"), "Value: 6.0%"));
    }
}
