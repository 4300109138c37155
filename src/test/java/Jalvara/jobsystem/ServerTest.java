package Jalvara.jobsystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test support: starts the stand-in server in a fresh folder with the plug-in from target/classes,
 * as the console does, and runs console lines against it.
 */
abstract class ServerTest {
    static final Path PLUGIN = Path.of("target/classes");

    @TempDir
    Path dir;
    Console server;

    Console start() {
        return start(true, true);
    }

    Console start(boolean vault, boolean economy) {
        server = Console.start(dir, PLUGIN, vault, economy);
        return server;
    }

    /** Stops the running server and starts a new one on the same folder. */
    Console restart() {
        server.stop();
        return start();
    }

    /** Runs the lines in order and returns everything they printed. */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    static void assertHas(List<String> out, String text) {
        assertTrue(has(out, text), () -> "expected \"" + text + "\" in:\n" + String.join("\n", out));
    }

    /** A file in the plug-in's data folder. */
    Path data(String file) {
        return dir.resolve("plugins/JobSystem/" + file);
    }

    /** Writes a file into the plug-in's data folder. */
    void write(String file, String text) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }

    /** Replaces text in a file of the plug-in's data folder; the text must be there. */
    void edit(String file, String from, String to) throws IOException {
        String text = Files.readString(data(file));
        assertTrue(text.contains(from), file + " lacks " + from);
        Files.writeString(data(file), text.replace(from, to));
    }

    /** The Vault balance that the console's balance line reports. */
    double balance(String player) {
        String line = server.run("balance " + player).get(0);
        return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterEach
    void stopServer() {
        if (server != null && !server.isStopped()) server.stop();
    }
}
