/*
 * Queues timestamped audit lines in memory, one queue per log file, and appends them to files in
 * the plugin's logs folder from an async timer started in the constructor with a delay and period
 * of 100. The public log methods only enqueue, so callers never wait on disk I/O. Each flush
 * writes at most 500 lines per file; the rest wait for the next run, and lines from failed writes
 * are put back in the queue. readRecent reads the file directly, so lines still in a queue are not
 * included.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.SchedulerUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Asynchronous plain-text audit journals for economy and administrative actions. */
public final class AuditLogManager {
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JobSystem plugin;
    private final Path logDirectory;
    /**
     * Maps each file name to its queue, which is created on the first write. ConcurrentLinkedQueue
     * lets callers enqueue while the async flush drains.
     */
    private final Map<String, Queue<String>> queues = new ConcurrentHashMap<>();

    public AuditLogManager(JobSystem plugin) {
        this.plugin = plugin;
        this.logDirectory = plugin.getDataFolder().toPath().resolve("logs");
        try {
            Files.createDirectories(logDirectory);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not create logs directory: " + e.getMessage());
        }
        SchedulerUtil.runAsyncTimer(plugin, this::flushAll, 100L, 100L);
    }

    public void job(String message) { write("jobs.log", message); }
    public void companyBank(String message) { write("company-bank.log", message); }
    public void companyVault(String message) { write("company-vault.log", message); }
    public void admin(String message) { write("admin-actions.log", message); }
    public void auctionHouse(String message) { write("auctionhouse.log", message); }
    public void treasury(String message) { write("city-treasury.log", message); }

    /** Writes up to 500 queued lines of every log file. */
    public void flushAll() { queues.forEach(this::flush); }

    /** Returns the newest lines of an audit file for administrative inspections. */
    public List<String> readRecent(String fileName, int lines) {
        if (lines <= 0) return Collections.emptyList();
        Path path = logDirectory.resolve(fileName);
        if (!Files.exists(path)) return Collections.emptyList();
        try {
            List<String> all = Files.readAllLines(path, StandardCharsets.UTF_8);
            int from = Math.max(0, all.size() - lines);
            return new ArrayList<>(all.subList(from, all.size()));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not lazy-read audit log " + fileName + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    private void write(String fileName, String message) {
        // The timestamp records when the line was queued, not when it reaches disk.
        String line = "[" + FORMATTER.format(LocalDateTime.now()) + "] " + message;
        queues.computeIfAbsent(fileName, ignored -> new ConcurrentLinkedQueue<>()).add(line);
    }

    /**
     * Polls at most 500 lines and appends them in one write. On an IOException the lines go back
     * to the tail of the queue, so they can end up after lines queued in the meantime.
     */
    private void flush(String fileName, Queue<String> queue) {
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = queue.poll()) != null) {
            lines.add(line);
            if (lines.size() >= 500) break;
        }
        if (lines.isEmpty()) return;
        try {
            // Recreates the folder in case it was removed after startup, so the append does not
            // fail for a missing directory.
            Files.createDirectories(logDirectory);
            Files.write(logDirectory.resolve(fileName), lines, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Requeue the lines for a later retry rather than dropping them.
            lines.forEach(queue::add);
            plugin.getLogger().warning("Could not write audit log " + fileName + ": " + e.getMessage());
        }
    }
}
