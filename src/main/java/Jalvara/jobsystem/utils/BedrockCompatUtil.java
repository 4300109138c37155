/*
 * Decides whether a player is treated as a Bedrock client, according to a configured mode. FORCE
 * answers yes for everyone, DISABLED answers no, and AUTO asks Geyser and then Floodgate through
 * reflection. The mode and the right-click fallback are static volatile fields written by
 * configure and read by every check. isSecondaryRightClick relies on this to let a plain right
 * click stand in for shift-right-click.
 */
package Jalvara.jobsystem.utils;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

public final class BedrockCompatUtil {
    private static volatile Mode mode = Mode.AUTO;
    private static volatile boolean rightClickFallback = true;

    /**
     * Both bridges are built once when the class loads. If a class or method is missing, the
     * bridge holds nulls and reports itself unavailable.
     */
    private static final ApiBridge GEYSER = ApiBridge.create("org.geysermc.geyser.api.GeyserApi", "api", "isBedrockPlayer");
    private static final ApiBridge FLOODGATE = ApiBridge.create("org.geysermc.floodgate.api.FloodgateApi", "getInstance", "isFloodgatePlayer");

    private BedrockCompatUtil() {}

    public static void configure(String configuredMode, boolean enableRightClickFallback) {
        mode = Mode.parse(configuredMode);
        rightClickFallback = enableRightClickFallback;
    }

    public static boolean isBedrockPlayer(Player player) {
        if (player == null || mode == Mode.DISABLED) return false;
        if (mode == Mode.FORCE) return true;
        UUID uuid = player.getUniqueId();
        return GEYSER.test(uuid) || FLOODGATE.test(uuid);
    }

    public static boolean isGeyserAvailable() { return GEYSER.available(); }
    public static boolean isFloodgateAvailable() { return FLOODGATE.available(); }
    public static String platform(Player player) { return isBedrockPlayer(player) ? "BEDROCK" : "JAVA"; }

    public static boolean isSecondaryRightClick(Player player, ClickType click) {
        // && binds tighter than ||, so shift-right always counts, while a plain right click counts
        // only with the fallback on and a Bedrock player. Under FORCE, every right click qualifies
        // while the fallback is on.
        return click == ClickType.SHIFT_RIGHT || rightClickFallback && click == ClickType.RIGHT && isBedrockPlayer(player);
    }

    private enum Mode {
        AUTO, FORCE, DISABLED;
        /**
         * Null and any unrecognised text fall back to AUTO; matching ignores case and surrounding
         * spaces, so " Off " gives DISABLED.
         */
        private static Mode parse(String raw) {
            if (raw == null) return AUTO;
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "force", "true", "enabled" -> FORCE;
                case "disabled", "false", "off" -> DISABLED;
                default -> AUTO;
            };
        }
    }

    // Reflective access to an optional API, so the plugin runs without Geyser or Floodgate installed.
    private record ApiBridge(Method instanceMethod, Method testMethod) {
        private static ApiBridge create(String className, String instanceMethodName, String testMethodName) {
            try {
                // Passing false loads the class without running its static initialisers.
                Class<?> apiClass = Class.forName(className, false, BedrockCompatUtil.class.getClassLoader());
                Method instance = apiClass.getMethod(instanceMethodName);
                Method test = apiClass.getMethod(testMethodName, UUID.class);
                return new ApiBridge(instance, test);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return new ApiBridge(null, null);
            }
        }

        private boolean available() { return instanceMethod != null && testMethod != null; }

        private boolean test(UUID uuid) {
            if (!available() || uuid == null) return false;
            try {
                // The static instance method is invoked with a null receiver on every test rather
                // than cached, and a null instance means no answer.
                Object api = instanceMethod.invoke(null);
                if (api == null) return false;
                Object result = testMethod.invoke(api, uuid);
                // A null or non-Boolean result counts as false, as does any exception from either
                // call.
                return result instanceof Boolean value && value;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
    }
}
