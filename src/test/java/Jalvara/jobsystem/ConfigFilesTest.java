/*
 * Checks that a first start writes the whole default configuration set and passes the built-in
 * config check and doctor. Also checks that a file with an older config version is upgraded with
 * its missing keys, while the old file is kept as a backup.
 */
package Jalvara.jobsystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigFilesTest extends ServerTest {

    @Test
    void firstStartWritesEveryFileAndConfigCheckPasses() {
        start();
        for (String file : List.of("config.yml", "languages/en.yml", "gui/main.yml", "gui/company.yml", "Jobs/miner.yml", "Jobs/chef.yml",
                "configs/economy.yml", "configs/performance.yml", "configs/missions.yml", "configs/mayor.yml", "configs/companies.yml")) {
            assertTrue(Files.isRegularFile(data(file)), file);
        }
        var out = run("cmd console job admin configcheck");
        assertHas(out, "All config files are valid.");
        assertFalse(has(out, "Missing Lang"));
        assertHas(run("cmd console job doctor"), "No critical errors found.");
    }

    @Test
    void olderConfigVersionGetsMissingKeysAndBackup() throws IOException {
        // The file holds only an old version number, so every other key must come from the merge.
        write("configs/streaks.yml", "config-version: 40\n");
        start();
        String merged = Files.readString(data("configs/streaks.yml"));
        assertTrue(merged.contains("config-version: 47"), merged);
        // More than two lines shows that keys were added, not just the version rewritten.
        assertTrue(merged.lines().count() > 2, merged);
        try (Stream<Path> backups = Files.walk(data("backups"))) {
            // The backup name carries the old version, and the backup keeps the file unchanged.
            Path backup = backups.filter(p -> p.getFileName().toString().equals("streaks.yml.migration-v40.bak")).findFirst().orElseThrow();
            assertEquals("config-version: 40\n", Files.readString(backup));
        }
    }
}
