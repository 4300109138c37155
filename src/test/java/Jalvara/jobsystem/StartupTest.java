/*
 * Checks how the plug-in starts: with Vault and an economy it logs success and answers the version
 * command, and without Vault it logs why and never reports success.
 */
package Jalvara.jobsystem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class StartupTest extends ServerTest {

    @Test
    void enablesWithVaultAndEconomy() {
        assertHas(start().startLog(), "Loaded successfully");
        assertHas(run("join Steve", "cmd Steve job version"), "Version 1.0.0");
    }

    @Test
    void disablesItselfWithoutVault() {
        var log = start(false, true).startLog();
        assertHas(log, "Vault is missing or not enabled");
        assertFalse(has(log, "Loaded successfully"));
    }
}
