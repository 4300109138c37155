/*
 * Classifies potion items and reads their base type as a stable lowercase key. Reflection lets the
 * same code work whether PotionMeta offers getBasePotionType or the older getBasePotionData.
 * potionKey tries the newer method first, then the older data object, then maps aliases. The
 * upgraded and extended flags come only from getBasePotionData, so they read false where that
 * method is absent. Failures yield "unknown" or false instead of throwing.
 */
package Jalvara.jobsystem.utils;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public final class PotionUtil {
    private PotionUtil() {}

    public static boolean isPotion(ItemStack item) {
        if (item == null) return false;
        Material type = item.getType();
        return type == Material.POTION
                || type == Material.SPLASH_POTION
                || type == Material.LINGERING_POTION;
    }

    public static boolean isSplash(ItemStack item) {
        return item != null && item.getType() == Material.SPLASH_POTION;
    }

    public static boolean isLingering(ItemStack item) {
        return item != null && item.getType() == Material.LINGERING_POTION;
    }

    /**
     * Example: a base type whose string form is INSTANT_HEAL is normalized to "instant_heal" and
     * then mapped to "healing".
     */
    public static String potionKey(ItemStack item) {
        if (!isPotion(item)) return "unknown";
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof PotionMeta potionMeta) {
            String key = readModernPotionType(potionMeta);
            if (key == null || key.isBlank()) key = readLegacyPotionType(potionMeta);
            if (key == null || key.isBlank()) return "unknown";
            return normalizePotionKey(key);
        }
        return "unknown";
    }

    private static String normalizePotionKey(String key) {
        String normalized = normalize(key);
        // Folds alternative names into one key, for example "speed" to "swiftness"; unmatched
        // values pass through normalized.
        return switch (normalized) {
            case "instant_health", "instant_heal", "heal" -> "healing";
            case "instant_damage", "harm" -> "harming";
            case "regen" -> "regeneration";
            case "speed" -> "swiftness";
            case "jump", "jump_boost" -> "leaping";
            case "slow" -> "slowness";
            case "turtle" -> "turtle_master";
            default -> normalized;
        };
    }

    public static boolean isUpgraded(ItemStack item) {
        if (!isPotion(item)) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof PotionMeta potionMeta) {
            // Null when the method does not exist on this server or the call fails.
            Object data = invokeNoArg(potionMeta, "getBasePotionData");
            if (data == null) return false;
            Object upgraded = invokeNoArg(data, "isUpgraded");
            // A null or non-Boolean result counts as false.
            return upgraded instanceof Boolean b && b;
        }
        return false;
    }

    public static boolean isExtended(ItemStack item) {
        if (!isPotion(item)) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta instanceof PotionMeta potionMeta) {
            Object data = invokeNoArg(potionMeta, "getBasePotionData");
            if (data == null) return false;
            Object extended = invokeNoArg(data, "isExtended");
            return extended instanceof Boolean b && b;
        }
        return false;
    }

    public static String materialKey(ItemStack item) {
        // Null items and AIR both give "unknown"; SPLASH_POTION becomes "splash_potion".
        if (item == null || item.getType() == Material.AIR) return "unknown";
        return normalize(item.getType().name());
    }

    public static String normalize(String value) {
        // Blank input gives "unknown"; otherwise, for example, "Turtle-Master " becomes
        // "turtle_master".
        if (value == null || value.isBlank()) return "unknown";
        return value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    private static String readModernPotionType(PotionMeta meta) {
        Object type = invokeNoArg(meta, "getBasePotionType");
        if (type == null) return null;
        // Uses the returned object's string form, which for an enum constant is normally its name.
        return String.valueOf(type);
    }

    private static String readLegacyPotionType(PotionMeta meta) {
        Object data = invokeNoArg(meta, "getBasePotionData");
        if (data == null) return null;
        Object type = invokeNoArg(data, "getType");
        return type == null ? null : String.valueOf(type);
    }

    private static Object invokeNoArg(Object target, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included; setAccessible lets the
            // call work when the runtime class itself is not public.
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
