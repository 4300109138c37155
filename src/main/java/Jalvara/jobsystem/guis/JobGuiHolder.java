/*
 * Tags a GUI inventory with its screen type and a private copy of key-value data, so click
 * handling can tell screens apart and read stored values by key.
 */
package Jalvara.jobsystem.guis;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Lightweight inventory holder that identifies GUI screens without coupling them to a shared base class.
 */
public final class JobGuiHolder implements InventoryHolder {
    private final GuiType type;
    private final Map<String, Object> data;

    public JobGuiHolder(GuiType type) {
        this(type, Map.of());
    }

    public JobGuiHolder(GuiType type, Map<String, Object> data) {
        this.type = type;
        this.data = new HashMap<>(data);
    }

    public GuiType type() {
        return type;
    }

    /**
     * Map.copyOf returns an unmodifiable copy and rejects null keys or values, so a null entry
     * passed to the constructor makes this call throw.
     */
    public Map<String, Object> data() {
        return Map.copyOf(data);
    }

    public Optional<String> string(String key) {
        Object value = data.get(key);
        return value instanceof String string ? Optional.of(string) : Optional.empty();
    }

    /**
     * Any Number is truncated, so a stored 2.9 reads as 2; a missing key or another type gives the
     * fallback.
     */
    public int intValue(String key, int fallback) {
        Object value = data.get(key);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * The holder only carries metadata and never owns a real inventory, so asking it for one
     * throws.
     */
    @Override
    public @NotNull Inventory getInventory() {
        throw new UnsupportedOperationException("JobGuiHolder is only used as inventory metadata.");
    }
}
