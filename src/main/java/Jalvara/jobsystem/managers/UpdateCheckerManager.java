/*
 * Fetches the project's published versions over HTTP, picks the newest one the configured channel
 * accepts, and compares it numerically with the running plugin version. start schedules a
 * repeating async check and checkNow runs one on demand. Both go through check, which stores the
 * outcome in the volatile cached field and then hands any message to the global scheduler.
 * sendCachedStatus only reads that field, so it reports "not checked" until a fetch has finished.
 * The JSON answer is read with a brace scanner and a regex.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Asks the update server (Modrinth API form: GET <api-url>/project/<project-id>/version) for the
 * project's versions, picks the newest one on the configured channel and compares it with the
 * running version. Requests run async; the answer is cached for /job version.
 */
public final class UpdateCheckerManager {
    private static final String DEFAULT_API_URL = "https://api.modrinth.com/v2";

    private final JobSystem plugin;
    /**
     * Non-null while a timer runs; start and shutdown are synchronized, so two concurrent starts
     * cannot schedule two timers.
     */
    private SchedulerUtil.TaskHandle task;
    /**
     * Written by the async check thread and read by command handlers; volatile makes a finished
     * Result visible to them. Null means no check has finished since construction or the last
     * restart.
     */
    private volatile Result cached;

    public UpdateCheckerManager(JobSystem plugin) {
        this.plugin = plugin;
    }

    /** Enabled needs update-checker.enabled and a project id (integrations.yml). */
    public boolean isEnabled() {
        // The project id defaults to empty, so without one the checker stays off even when enabled
        // is true.
        return settings().getBoolean("update-checker.enabled", true) && !projectId().isBlank();
    }

    /**
     * Checks shortly after start, then every interval-hours (1 to 168, default 6).
     */
    public synchronized void start() {
        if (task != null || !isEnabled()) return;
        // Clamped to 1..168 hours; a configured 500 becomes 168 and 0 becomes 1.
        long hours = Math.max(1L, Math.min(168L, settings().getLong("update-checker.interval-hours", 6L)));
        // The first run comes after 100 ticks (5 seconds at 20 ticks per second). The period
        // converts hours to ticks at 72,000 per hour, so the default 6 gives 432,000 ticks.
        task = SchedulerUtil.runAsyncTimer(plugin, () -> check(null), 100L, hours * 72_000L);
    }

    public synchronized void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Drops the cached answer, because the project, channel or address may have changed. */
    public void restart() {
        shutdown();
        // Cleared between shutdown and start, so a status request made before the next check
        // reports "not checked" instead of an answer fetched under the old settings.
        cached = null;
        start();
    }

    public void checkNow(CommandSender sender) {
        if (!isEnabled()) {
            sender.sendMessage(Lang.get("update_disabled"));
            return;
        }
        sender.sendMessage(Lang.get("update_checking"));
        // The HTTP call blocks for up to the timeout, so it runs off the main thread; the sender
        // is told that the check is running before it starts.
        SchedulerUtil.runAsync(plugin, () -> check(sender));
    }

    public void sendCachedStatus(CommandSender sender) {
        if (!isEnabled()) {
            sender.sendMessage(Lang.get("update_disabled"));
            return;
        }
        Result result = cached;
        if (result == null) sender.sendMessage(Lang.get("update_not_checked"));
        else send(sender, result);
    }

    /**
     * Runs async. The answer goes to the sender, or to the log for a timed check, on the main
     * thread.
     */
    private void check(CommandSender sender) {
        Result result = fetch();
        cached = result;
        // Bukkit refuses to schedule tasks for a disabled plugin, so after shutdown the result is
        // only cached.
        if (!plugin.isEnabled()) return;
        SchedulerUtil.runGlobal(plugin, () -> {
            if (sender != null) send(sender, result);
            else if (result.error() != null) plugin.getLogger().warning("Update check failed: " + result.error());
            else if (result.newer()) plugin.getLogger().info("A new version is available: " + result.latest() + " (running " + result.current() + "). Download: " + result.url());
        });
    }

    private void send(CommandSender sender, Result result) {
        if (result.error() != null) sender.sendMessage(Lang.format("update_failed", "%error%", result.error()));
        else if (result.newer()) sender.sendMessage(Lang.format("update_available", "%current%", result.current(), "%latest%", result.latest(), "%url%", result.url()));
        else sender.sendMessage(Lang.format("update_latest", "%current%", result.current(), "%latest%", result.latest()));
    }

    private Result fetch() {
        YamlConfiguration settings = settings();
        String current = plugin.getDescription().getVersion();
        // Clamped to 2..30 seconds and used both as the connect timeout and as the timeout for the
        // whole request.
        long timeout = Math.max(2L, Math.min(30L, settings.getLong("update-checker.timeout-seconds", 5L)));
        String channel = settings.getString("update-checker.channel", "release");
        channel = channel == null ? "release" : channel.toLowerCase(Locale.ROOT);
        String base = settings.getString("update-checker.api-url", DEFAULT_API_URL);
        // Trailing slashes are stripped so that appending "/project/" never gives a double slash;
        // a missing or blank value uses the default API.
        base = base == null || base.isBlank() ? DEFAULT_API_URL : base.trim().replaceAll("/+$", "");
        try {
            // Encoding the project id keeps characters such as '/' or '?' from changing the
            // request path.
            URI uri = URI.create(base + "/project/" + URLEncoder.encode(projectId(), StandardCharsets.UTF_8) + "/version");
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout)).build();
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(timeout))
                    .header("User-Agent", "JobSystem/" + current)
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 becomes an error such as "HTTP 404". That includes
            // redirects, which the default HttpClient does not follow.
            if (response.statusCode() != 200) return Result.failed(current, "HTTP " + response.statusCode());

            // The newest version by date_published among the types the channel accepts: release
            // takes releases, beta also betas, alpha every type.
            String latest = null;
            String latestDate = "";
            String fileUrl = "";
            for (String version : topLevelObjects(response.body())) {
                String type = field(version, "version_type");
                // Channel beta accepts the types release and beta, and alpha accepts every type.
                // Any other channel value behaves like release, since only the "release" type
                // passes then.
                boolean accepted = channel.equals("alpha") || "release".equals(type) || (channel.equals("beta") && "beta".equals(type));
                String number = field(version, "version_number");
                String date = field(version, "date_published");
                if (!accepted || number == null) continue;
                // Dates compare as plain strings. The first accepted version is kept unless a
                // later one has a strictly greater date string, so an equal or missing date keeps
                // the earlier entry.
                if (latest == null || (date != null && date.compareTo(latestDate) > 0)) {
                    latest = number;
                    latestDate = date == null ? "" : date;
                    String url = field(version, "url");
                    fileUrl = url == null ? "" : url;
                }
            }
            if (latest == null) return Result.failed(current, "no " + channel + " version found");
            String downloadUrl = settings.getString("update-checker.download-url", "");
            // A non-blank download-url from the config replaces the file URL found in the
            // response.
            String url = downloadUrl == null || downloadUrl.isBlank() ? fileUrl : downloadUrl;
            // newer is true only when the server's version is numerically greater, so a running
            // build ahead of the server reads as up to date.
            return new Result(current, latest, url, compareVersions(latest, current) > 0, null);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the thread running the check still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return Result.failed(current, "interrupted");
        } catch (Exception ex) {
            // Every other failure, from a malformed URI to a refused connection, becomes the
            // exception's simple name plus its message when there is one, e.g. "ConnectException:
            // ...".
            return Result.failed(current, ex.getClass().getSimpleName() + (ex.getMessage() == null ? "" : ": " + ex.getMessage()));
        }
    }

    /**
     * Splits a JSON array into its top-level object texts, skipping braces inside strings.
     */
    private static List<String> topLevelObjects(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                // Depth 1 means directly inside the outer array, so only its elements start a
                // capture; nested objects and arrays just change the depth. For example,
                // [{"a":{"b":1}},{}] yields two texts.
                if (c == '{' && depth == 1) start = i;
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
                // start >= 0 keeps a closing brace that reaches depth 1 without an opened capture
                // from adding a substring.
                if (c == '}' && depth == 1 && start >= 0) {
                    objects.add(json.substring(start, i + 1));
                    start = -1;
                }
            }
        }
        return objects;
    }

    /**
     * The first string value of the named key, nested ones included, so "url" finds the first
     * entry of files[].
     */
    private static String field(String object, String key) {
        // The value group accepts escaped characters, so a string holding \" is captured whole.
        // Only string values match, so a numeric or boolean value gives null.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(object);
        // Only \/ and \" are unescaped; other escapes such as \n stay as written.
        return matcher.find() ? matcher.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
    }

    /**
     * Compares the numeric parts in order, a missing part counting as 0: 1.10 is newer than 1.9,
     * and 1.2 equals 1.2.0. Text such as "-beta" is ignored.
     */
    private static int compareVersions(String left, String right) {
        // Each run of non-digits becomes one space, so "1.2.0-beta" gives parts 1, 2, 0. A text
        // with no digits splits into one empty part, read as 0.
        String[] a = left.replaceAll("[^0-9]+", " ").trim().split(" ");
        String[] b = right.replaceAll("[^0-9]+", " ").trim().split(" ");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? parse(a[i]) : 0L;
            long y = i < b.length && !b[i].isEmpty() ? parse(b[i]) : 0L;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static long parse(String digits) {
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException ex) {
            // A digit run too long for a long counts as the largest value, so it compares newer
            // than any part that parses.
            return Long.MAX_VALUE;
        }
    }

    private String projectId() {
        String id = settings().getString("update-checker.project-id", "");
        return id == null ? "" : id.trim();
    }

    private YamlConfiguration settings() {
        return plugin.getConfigManager().getSettings();
    }

    private record Result(String current, String latest, String url, boolean newer, String error) {
        static Result failed(String current, String error) {
            // A failed result shows "-" as latest and is never newer, so send reports only the
            // error.
            return new Result(current, "-", "", false, error);
        }
    }
}
