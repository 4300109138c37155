/*
 * Permission node strings under the jobsystem prefix, kept in one place for checks across the
 * plugin; the private constructor keeps the class from being instantiated.
 */
package Jalvara.jobsystem.security;

public final class Permissions {
    public static final String USE = "jobsystem.use";

    // Administrativos
    public static final String ADMIN = "jobsystem.admin";
    /**
     * Each admin node extends the ADMIN string with a dot and a suffix; this class only defines
     * the strings, and nothing here makes ADMIN imply them.
     */
    public static final String ADMIN_DEBUG = "jobsystem.admin.debug";
    public static final String ADMIN_RELOAD = "jobsystem.admin.reload";
    public static final String ADMIN_INSPECT = "jobsystem.admin.inspect";
    public static final String ADMIN_ECONOMY = "jobsystem.admin.economy";
    public static final String ADMIN_JOBS = "jobsystem.admin.jobs";
    public static final String ADMIN_DOCTOR = "jobsystem.admin.doctor";
    public static final String ADMIN_BANK = "jobsystem.admin.bank";
    public static final String ADMIN_UPDATE = "jobsystem.admin.update";

    // Chat
    public static final String CHAT = "jobsystem.chat";

    /**
     * PROFILE_VIEW_PRIVATE nests under this node's string in the same way.
     */
    public static final String PROFILE = "jobsystem.profile";
    public static final String PROFILE_VIEW_PRIVATE = "jobsystem.profile.view-private";
    public static final String CONTRACTS = "jobsystem.contracts";
    public static final String MARKETPLACE = "jobsystem.marketplace";
    /**
     * A different node string from MARKETPLACE, so a check against one string does not match the
     * other.
     */
    public static final String MARKET = "jobsystem.market";
    public static final String QUEST = "jobsystem.quest";
    public static final String ACHIEVEMENTS = "jobsystem.achievements";
    public static final String REWARDS = "jobsystem.rewards";
    public static final String BANK = "jobsystem.bank";
    public static final String MAYOR = "jobsystem.mayor";
    public static final String STOCKS = "jobsystem.stocks";
    public static final String DAILY = "jobsystem.daily";
    public static final String CALENDAR = "jobsystem.calendar";
    public static final String BOOSTERS = "jobsystem.boosters";
    public static final String SKILLS = "jobsystem.skills";
    public static final String PRESTIGE = "jobsystem.prestige";
    public static final String TOP = "jobsystem.top";
    public static final String EMPLOYEE = "jobsystem.employee";
    public static final String BLACKMARKET = "jobsystem.blackmarket";
    /**
     * The player-facing company nodes share the "jobsystem.company." prefix, while company
     * deletion sits under the admin prefix.
     */
    public static final String COMPANY_USE = "jobsystem.company.use";
    public static final String COMPANY_CREATE = "jobsystem.company.create";
    public static final String COMPANY_TAKEOVER = "jobsystem.company.takeover";
    public static final String COMPANY_DISBAND = "jobsystem.company.disband";
    public static final String ADMIN_COMPANY_DELETE = "jobsystem.admin.company.delete";

    private Permissions() {
    }
}
