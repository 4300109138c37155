// Stand-in for Bukkit's SkullMeta, written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.UUID;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(OfflinePlayer p) { owner = p == null ? null : p.getUniqueId(); return true; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> m = super.serialize();
        // Bukkit stores a player profile here, not a bare UUID.
        if (owner != null) m.put("skull-owner", owner.toString());
        return m;
    }
    @Override protected void read(Map<?, ?> m) {
        super.read(m);
        if (m.get("skull-owner") != null) owner = UUID.fromString(String.valueOf(m.get("skull-owner")));
    }
}
