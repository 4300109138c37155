package Jalvara.jobsystem.utils;

import org.bukkit.entity.Player;

public final class ActionBarUtil {
    private ActionBarUtil() {}

    /**
     * Servers without Player.sendActionBar (plain Spigot) fail with a LinkageError; the text then
     * goes to chat only when fallbackToChat is set. A null or empty text sends nothing.
     */
    public static void send(Player player, String message, boolean fallbackToChat) {
        if (player == null || message == null || message.isEmpty()) return;
        try {
            player.sendActionBar(message);
        } catch (Exception | LinkageError ex) {
            if (fallbackToChat) player.sendMessage(message);
        }
    }
}
