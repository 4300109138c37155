/*
 * Scans every main source file for calls to the four Lang lookup methods, pulls out the literal
 * message keys and the placeholders the caller fills in, and checks them against the shipped
 * English language file. uses does the scan and relies on splitArgs to cut each call's arguments
 * and to find where the call ends, so that chained replace calls can be read. Both tests work from
 * that list: one reports keys that are absent from the file, the other reports placeholders that
 * are absent from the message.
 */
package Jalvara.jobsystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reads the sources' Lang calls and checks them against the shipped English file. */
class LangFileTest {
    /**
     * The match ends at the opening parenthesis, so its end is where splitArgs starts.
     */
    private static final Pattern CALL = Pattern.compile("Lang\\.(get|getNoPrefix|format|formatNoPrefix)\\(");
    /**
     * Matches a Java string literal, escapes allowed; group 1 is its content without the quotes.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Matches only a replace chained directly after the call whose first argument is a literal
     * %name% placeholder.
     */
    private static final Pattern REPLACE = Pattern.compile("\\s*\\.replace\\(\\s*\"(%[a-z_]+%)\"");
    /**
     * The path is relative, so the tests must run from the project root.
     */
    private final YamlConfiguration en = YamlConfiguration.loadConfiguration(new File("src/main/resources/languages/en.yml"));

    /** Each call: its key literals (both keys of a ternary) and the placeholders its caller replaces. */
    private record Use(String where, List<String> keys, List<String> placeholders) {}

    private static List<Use> uses() throws IOException {
        List<Use> uses = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                String src = Files.readString(file);
                Matcher call = CALL.matcher(src);
                while (call.find()) {
                    List<String> args = new ArrayList<>();
                    int end = splitArgs(src, call.end(), args);
                    List<String> keys = new ArrayList<>();
                    // Only the first argument names the key: for flag ? "a.b" : "c.d" both keys
                    // are kept, and for "job." + id none is.
                    Matcher literal = LITERAL.matcher(args.get(0));
                    // A literal followed by "+" only starts a key built at run time.
                    while (literal.find()) if (!args.get(0).substring(literal.end()).trim().startsWith("+")) keys.add(literal.group(1));
                    List<String> placeholders = new ArrayList<>();
                    // The remaining arguments are read as placeholder and value pairs: in
                    // Lang.format("k", "%player%", name), %player% is recorded.
                    for (int i = 1; i < args.size(); i += 2) {
                        if (args.get(i).matches("\\s*\"%[a-z_]+%\"\\s*")) placeholders.add(args.get(i).trim().replace("\"", ""));
                    }
                    // lookingAt on a region that starts at the call's end accepts only a replace
                    // that follows at once, apart from whitespace.
                    Matcher replace = REPLACE.matcher(src).region(end, src.length());
                    while (replace.lookingAt()) {
                        placeholders.add(replace.group(1));
                        List<String> ignored = new ArrayList<>();
                        // Taking the placeholder and its two quotes off the match end gives the
                        // opening quote, just inside the parenthesis, so splitArgs passes over
                        // this replace's arguments and returns the index past its closing
                        // parenthesis.
                        end = splitArgs(src, replace.end() - replace.group(1).length() - 2, ignored);
                        replace.region(end, src.length());
                    }
                    // The location is the file name plus the count of lines up to the call.
                    uses.add(new Use(file.getFileName() + ":" + src.substring(0, call.start()).lines().count(), keys, placeholders));
                }
            }
        }
        return uses;
    }

    /** Splits the arguments that start at from (just after the opening parenthesis); returns the index after the closing one. */
    private static int splitArgs(String src, int from, List<String> args) {
        // Depth counts the parentheses nested inside the arguments; commas and the closing
        // parenthesis count only at depth 0.
        int depth = 0;
        StringBuilder arg = new StringBuilder();
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '"') {
                int close = i + 1;
                while (src.charAt(close) != '"') close += src.charAt(close) == '\\' ? 2 : 1;
                arg.append(src, i, close + 1);
                i = close;
                continue;
            }
            if (c == '(') depth++;
            // The post-decrement tests the depth before lowering it, so only a closing parenthesis
            // at depth 0 ends the call.
            if (c == ')' && depth-- == 0) {
                args.add(arg.toString());
                return i + 1;
            }
            if (c == ',' && depth == 0) {
                args.add(arg.toString());
                arg.setLength(0);
            } else {
                arg.append(c);
            }
        }
        // The text ran out before the closing parenthesis.
        throw new IllegalStateException("unclosed call");
    }

    @Test
    void everyLiteralKeyIsInTheFile() throws IOException {
        List<String> missing = new ArrayList<>();
        for (Use use : uses()) {
            for (String key : use.keys()) if (en.getString(key) == null) missing.add(key + " (" + use.where() + ")");
        }
        assertTrue(missing.isEmpty(), "missing keys: " + missing);
    }

    @Test
    void placeholdersTheCallerReplacesAreInTheMessage() throws IOException {
        List<String> lacking = new ArrayList<>();
        for (Use use : uses()) {
            // Skips ternaries and keys built at run time, which have no single message, and skips
            // keys the other test already reports as missing.
            if (use.keys().size() != 1 || en.getString(use.keys().get(0)) == null) continue;
            for (String placeholder : use.placeholders()) {
                if (!en.getString(use.keys().get(0)).contains(placeholder)) lacking.add(use.keys().get(0) + " " + placeholder + " (" + use.where() + ")");
            }
        }
        assertTrue(lacking.isEmpty(), "placeholders missing from messages: " + lacking);
    }
}
